/*
 * Shows one inbox message in an embedded web view with a loading spinner over it. Construction
 * observes the item's content-loaded and load-failed notifications and asks the item to load;
 * setContent displays the content only once both the content has arrived and the native web view
 * exists, whichever comes last. Web view callbacks drive the spinner, show retry dialogs on
 * failure and pass close actions to the parent inbox view.
 */
package com.welronix.sauron.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.concreteads.MarketingWebView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.net.URL;
import java.util.Map;

class InboxMessageView extends View implements MarketingWebView.Delegate {
	private InboxItem item;

	/**
	 * Filled by contentDidLoad and read by setContent; contentDisplayed keeps the content from
	 * being loaded into the web view more than once.
	 */
	boolean loading;
	boolean contentDisplayed;
	byte[] content;
	URL contentURL;
	String contentType;
	String charset;
	private NativeViewWrapper webView;
	private NativeViewWrapper spinnerView;
	private ProgressBar nativeSpinner;
	private MarketingWebView nativeWebView;

	public InboxMessageView(InboxItem item, Rect frame) {
		this.item = item;
		NotificationCenter.getDefaultCenter().addObserver(this,
				"contentDidLoad",
				"CSInboxItemContentDidLoadNotification", this.item);
		NotificationCenter
				.getDefaultCenter()
				.addObserver(this, "contentDidFailToLoad",
						"CSInboxItemContentDidFailToLoadNotification",
						this.item);
		this.item.loadContent();
		loading = true;
		// The native view is created on demand; it first shows a grey blank page, then calls
		// setContent in case the content arrived before the view existed.
		webView = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {
			@Override
			public android.view.View createView() {
				nativeWebView = new MarketingWebView();
				nativeWebView.loadData(
						"<HTML><BODY style=\"background-color:#999\"></BODY></HTML>",
						"text/html", "utf-8");
				nativeWebView.setDelegate(InboxMessageView.this);
				setContent();
				return nativeWebView;
			}
		});
		spinnerView = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {
			@Override
			public android.view.View createView() {
				nativeSpinner = new ProgressBar(ConcreteApplication.getConcreteApplication());
				nativeSpinner.setIndeterminate(true);
				return nativeSpinner;
			}
		});
		addSubview(webView);
		addSubview(spinnerView);
		setRect(frame);
		webView.setRect(0, 0, frame.width, frame.height);
		// Centres a 120 by 120 spinner in the web view; a 320 by 480 frame puts it at (100, 180).
		spinnerView.setRect(webView.getX()
				+ (int) ((webView.getWidth() - 120) * 0.5f), webView.getY()
				+ (int) ((webView.getHeight() - 120) * 0.5f), 120, 120);
	}
	
	/**
	 * The runnable reads the field when it runs, so the latest call decides visibility.
	 */
	private void setSpinnerAnimating(boolean animate) {
		loading = animate;
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				spinnerView.setVisible(loading);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	void contentDidLoad(Notification notification) {
		content = (byte[]) notification.getUserInfo().get("CSInboxItemContentKey");
		Map<String, String> headers = (Map<String, String>) notification.getUserInfo().get("CSInboxItemContentHeadersKey");
		String httpContentType = null;
		if (headers != null) {
			httpContentType = headers.get("content-type");
		}
		String[] strings = new String[2];
		HTTPUtils.parseHTTPContentType(httpContentType, "text/html", "", strings);
		contentType = strings[0];
		charset = strings[1];
		contentURL = (URL) notification.getUserInfo().get("CSInboxItemURLKey");
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setContent();
			}
		});
	}
	
	private void setContent() {
		// All four conditions must hold; whichever of createView or contentDidLoad calls this last
		// completes the display.
		if (content != null && !contentDisplayed && nativeWebView != null && contentURL != null) {
			contentDisplayed = true;
			setSpinnerAnimating(true);
			String text = null;
			// Decodes with the parsed charset or UTF-8; if that throws, the platform default
			// charset is used.
			try {
				text = new String(content, (charset != null ? charset : "utf-8"));
			} catch (Exception ex) {}
			if (text == null) {
				try {
					text = new String(content);
				} catch (Exception ex) {}
			}
			Size size = InboxView.getContentSize();
			// Appends the inbox content size and platform to the content URL, so a 300 by 400 size
			// adds &contentWidth=300&contentHeight=400&platform=android.
			nativeWebView.loadData(contentURL.toExternalForm() + "&contentWidth=" + (int) size.width + "&contentHeight=" + (int) size.height + "&platform=android", text, contentType, null, null);
		}
	}
	
	/**
	 * Retry restarts the spinner and asks the item to load again, which leads back here or to
	 * contentDidLoad; contentDisplayed is still false, so a later success is shown.
	 */
	void contentDidFailToLoad(Notification notification) {
		setSpinnerAnimating(false);
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringFetcher stringFetcher = Sauron.getStringFetcher();
				String titleString = getString(stringFetcher, "CSMarketingMessageLoadFailTitle");
				String descString = getString(stringFetcher, "CSMarketingMessageLoadFailDescription");
				String cancelString = getString(stringFetcher, "CSMarketingCancel");
				String retryString = getString(stringFetcher, "CSMarketingRetry");
				new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
				.setTitle(titleString)
				.setMessage(descString)
				.setNeutralButton(cancelString, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
					}
				})
				.setPositiveButton(retryString, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setSpinnerAnimating(true);
						item.loadContent();
					}
				})
				.create().show();
			}
		});
	}
	
	/**
	 * Without a string fetcher the key itself is shown.
	 */
	private static String getString(StringFetcher fetcher, String key) {
		return (fetcher != null) ? fetcher.getString(key) : key;
	}

	public void close(Object sender) {
		removeFromParent();
	}

	@Override
	public boolean webViewShouldStartLoadOfURL(MarketingWebView view, String urlString) {
		return true;
	}

	@Override
	public void webViewDidStartLoad(MarketingWebView view) {
		setSpinnerAnimating(true);
	}

	@Override
	public void webViewDidFinishLoad(final MarketingWebView nativeView) {
		setSpinnerAnimating(false);
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nativeView.requestFocus(android.view.View.FOCUS_DOWN);
			}
		});
	}

	@Override
	public void webViewDidFailLoadWithError(MarketingWebView view,
			int errorCode, String description, String failingURL) {
		// Shows the web view's error description; Retry reloads the web view instead of fetching
		// the item content again.
		StringFetcher stringFetcher = Sauron.getStringFetcher();
		String titleString = getString(stringFetcher, "CSMarketingMessageLoadFailTitle");
		String cancelString = getString(stringFetcher, "CSMarketingCancel");
		String retryString = getString(stringFetcher, "CSMarketingRetry");
		new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
		.setTitle(titleString)
		.setMessage(description)
		.setNeutralButton(cancelString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		})
		.setPositiveButton(retryString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nativeWebView.reload();
			}
		})
		.create().show();
	}

	@Override
	public boolean webViewShouldOpenInternalURL(MarketingWebView view, String urlString) {
		return true;
	}

	@Override
	public boolean webViewShouldOpenExternalURL(MarketingWebView view,
			String urlString) {
		return true;
	}

	@Override
	public void webViewDidReceiveCloseAction(MarketingWebView view) {
		// Closes through the parent only when it is an InboxView; otherwise the action has no
		// effect.
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				View parent = getSuperview();
				if (parent instanceof InboxView) {
					((InboxView)parent).close(null);
				}
			}
		});
	}

}
