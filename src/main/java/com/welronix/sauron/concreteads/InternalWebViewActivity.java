/*
 * Shows a web page full-screen in its own activity, hosting a MarketingWebView that is either
 * created to load the intent's URL or handed over already built through a static field. The static
 * showInternalWebView methods set or clear that field and then ask the application to start this
 * activity for a result. onCreate takes the handed-over view once and clears the field, or else
 * builds a view and loads the intent's data string. The delegate drives a centered spinner from
 * load start, finish and failure, finishes the activity on a close action, and offers Retry and
 * Cancel when a load fails.
 */
package com.welronix.sauron.concreteads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;

public class InternalWebViewActivity extends Activity {
	public static final int ACTIVITY_REQUEST_CODE_FINISHED = 211586686;
	
	/**
	 * Hand-off slot between the static launcher and onCreate; a second launch before the activity
	 * is created overwrites the pending view.
	 */
	private static MarketingWebView viewToUseOnCreation = null;
	
	private FrameLayout layout;
	private MarketingWebView webView;
	private ProgressBar loadingIndicator;
	
	public static void showInternalWebView(String urlString) {
		// Cleared so that a view left by an earlier call is not shown in place of this URL.
		viewToUseOnCreation = null;
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString), app.getApplicationContext(), InternalWebViewActivity.class);
		app.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FINISHED);
	}
	
	public static void showInternalWebView(MarketingWebView webView) {
		viewToUseOnCreation = webView;
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		
		Intent intent = new Intent(app.getApplicationContext(), InternalWebViewActivity.class);
		app.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FINISHED);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		{ // Keep the orientation in sync with what the app wants.
			// A square screen (width equal to height) counts as landscape.
			boolean isLandscape = Director.screenSize.width >= Director.screenSize.height;
			if (isLandscape) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		layout = new FrameLayout(this);
		
		if (viewToUseOnCreation != null) {
			webView = viewToUseOnCreation;
			webView.setDelegate(webViewDelegate);
			// Cleared once taken, so a later URL launch builds its own view instead of reusing
			// this one.
			viewToUseOnCreation = null;
		} else {
			webView = new MarketingWebView();
			webView.setDelegate(webViewDelegate);
			
			Intent intent = getIntent();
			String url = intent.getDataString();
			webView.loadUrl(url);
		}
		
		setContentView(layout);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		loadingIndicator = new ProgressBar(this);
		loadingIndicator.setIndeterminate(true);
		layout.addView(webView, layoutParams);

		// A handed-over view may have started loading before this delegate was attached, so its
		// start callback never reached this activity; the spinner is shown here instead.
		if (webView.isLoading()) {
			setLoadIndicatorVisible(true);
		}
	}	
	
	private MarketingWebView.Delegate webViewDelegate = new MarketingWebView.Delegate() {
		@Override
		public void webViewDidStartLoad(MarketingWebView webView) {
			setLoadIndicatorVisible(true);
		}
		
		@Override
		public void webViewDidReceiveCloseAction(MarketingWebView webView) {
			InternalWebViewActivity.this.finish();
		}
		
		@Override
		public boolean webViewShouldStartLoadOfURL(MarketingWebView webView, String url) {
			return true;
		}
		
		@Override
		public boolean webViewShouldOpenInternalURL(MarketingWebView webView,String url) {
			// Internal links load in this same view rather than opening another activity.
			webView.loadUrl(url);
			return false;
		}
		
		@Override
		public boolean webViewShouldOpenExternalURL(MarketingWebView webView, String url) {
			return true;
		}
		
		@Override
		public void webViewDidFinishLoad(MarketingWebView webView) {
			setLoadIndicatorVisible(false);
		}
		
		@Override
		public void webViewDidFailLoadWithError(final MarketingWebView view, int errorCode, String description, final String failingUrl) {
			setLoadIndicatorVisible(false);
			
			// Without a fetcher, each key name is shown as its own text.
			StringFetcher fetcher = Sauron.getStringFetcher();
			String failTitle = (fetcher != null)? fetcher.getString("CSMarketingInteralWebViewFailTitle") : "CSMarketingInteralWebViewFailTitle";
			String failCancelButton = (fetcher != null)? fetcher.getString("CSMarketingCancel") : "CSMarketingCancel";
			String failRetryButton = (fetcher != null)? fetcher.getString("CSMarketingRetry") : "CSMarketingRetry";
			
			new AlertDialog.Builder(InternalWebViewActivity.this).setTitle(failTitle).setMessage(description)
			.setPositiveButton(failRetryButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry reloads the view that failed; Cancel and a back press only dismiss the
					// dialog and leave the page as it is.
					view.reload();
				}
			})
			.setNeutralButton(failCancelButton,	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing
				}
			})
			.setCancelable(true)
			.create().show();
		}
	};
	
	private void setLoadIndicatorVisible(final boolean visible) {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Acts only when the attached state differs from the wanted one, so repeated calls
				// do nothing and the spinner is never added twice; for example, visible true with
				// no parent gives false != true, so the spinner is added.
				if ((loadingIndicator.getParent() != null) != visible) {
					if (visible) {
						// A fixed 120 by 120 box, centered over the web view.
						LayoutParams params = new LayoutParams(120, 120, Gravity.CENTER);
						layout.addView(loadingIndicator, params);
					} else {
						layout.removeView(loadingIndicator);
					}
				}
			}
		});
	}
}
