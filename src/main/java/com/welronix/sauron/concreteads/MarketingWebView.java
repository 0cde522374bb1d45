/*
 * Hosts marketing HTML pages and turns links with the csmarketing scheme into app actions: opening
 * URLs, stores, purchases, closing, or playing cached videos. Page loads pass through the private
 * WebViewClient, which reports start, finish and failure to an optional Delegate and to
 * NotificationCenter. When a page finishes, a background thread checks the page's csmarketingdata
 * object for an autoplay video. Page data is read by evaluating JavaScript through the CSBridge
 * interface, which blocks the caller until the page answers, so those reads must run off the main
 * thread. Videos are resolved against currentURL, fetched through URLCache and played by one
 * AdVideoPlayer at a time.
 */
package com.welronix.sauron.concreteads;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.URLCache;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class is a WebView that listens for various marketing-related commands and takes action when it sees them.
 */
public class MarketingWebView extends WebView implements AdVideoPlayer.Delegate {
	/**
	 * Each of these three notifications is posted right after the matching Delegate callback; the
	 * fail notification carries ERROR_CODE_KEY, ERROR_DESCRIPTION_KEY and FAILING_URL_KEY as its
	 * user info.
	 */
	public static final String WEB_VIEW_DID_START_LOAD_NOTIFICATION = "CSMarketingWebViewDidStartLoad";
	public static final String WEB_VIEW_DID_FINISH_LOAD_NOTIFICATION = "CSMarketingWebViewDidFinishLoad";
	public static final String WEB_VIEW_DID_FAIL_LOAD_NOTIFICATION = "CSMarketingWebViewDidFailLoad";
	/** If there was an error, an <code>Integer</code>. */
	public static final String ERROR_CODE_KEY = "errorCode";
	/** If there was an error, a <code>String</code>. */
	public static final String ERROR_DESCRIPTION_KEY = "description";
	/** If there was an error, a <code>String</code>. */
	public static final String FAILING_URL_KEY = "failingURL";
	
	/** The name of the action that was taken (if present). */
	public static final String CLICK_ACTION_KEY = "action";
	/** The URL that was clicked. */
	public static final String CLICK_URL_KEY = "url";
	/**
	 * Posted for every link the page follows. For csmarketing links the user info holds
	 * CLICK_URL_KEY and, when the link has an actionName parameter, CLICK_ACTION_KEY; for other
	 * links it holds only CLICK_URL_KEY.
	 */
	public static final String WEB_VIEW_LINK_CLICKED_NOTIFICATION = "CSMarketingWebViewLinkClicked";

	private static final String MARKETING_ACTION_SCHEME = "csmarketing";

	/**
	 * Every method is optional to act on, because each call site checks for a null delegate first;
	 * webViewShouldStartLoadOfURL returning false cancels the navigation.
	 */
	public interface Delegate {
		public boolean webViewShouldStartLoadOfURL(MarketingWebView webView, String url);
		public void webViewDidStartLoad(MarketingWebView webView);
		public void webViewDidFinishLoad(MarketingWebView webView);
		public void webViewDidFailLoadWithError(MarketingWebView webView, int errorCode, String errorDescription, String failingURL);
		/** This method is called when a user clicks a close button in the web view. */
		public void webViewDidReceiveCloseAction(MarketingWebView webView);

		/** Return true to open the specified URL in an internal web view. If you return false, nothing will happen in response. */
		public boolean webViewShouldOpenInternalURL(MarketingWebView webView, String url);
		/** Return true to open the specified URL in the device's web browser. If you return false, nothing will happen in response. */
		public boolean webViewShouldOpenExternalURL(MarketingWebView webView, String url);
	}
	private Delegate delegate;
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	public Delegate getDelegate() {
		return delegate;
	}

	/**
	 * True from onPageStarted until the finish report; when the page names an autoplay video, it
	 * stays true until that video is ready.
	 */
	private boolean loading;
	private boolean audioInterrupted;

	/**
	 * At most one player exists; a new one replaces it only after the old one is detached and
	 * stopped, and the video callbacks set it back to null.
	 */
	private AdVideoPlayer currentPlayer;
	private String onVideoClick;
	private MarketingJavaBridge bridge;
	private boolean playsVideosFullScreen = true;
	private String autoplayVideo;
	/**
	 * Base for resolving relative link and video URLs; only http and https URLs are stored, so
	 * javascript: evaluations sent through loadUrl leave it unchanged.
	 */
	private String currentURL;
	
	/**
	 * Static, so it is shared by all instances; it receives the full parsed parameter map of every
	 * appaction link before the secondaryType, if any, is handled.
	 */
	public interface AppActionDelegate {
		public void userClickedOnCustomAction(MarketingWebView webView, Map<String, String> parameters);
	}
	
	private static AppActionDelegate appActionDelegate;
	public static void setAppActionDelegate(AppActionDelegate aDelegate) {
		appActionDelegate = aDelegate;
	}
	
	private enum QueryTokenType {
		VARIABLE,
		VALUE
	}
	
	/**
	 * Uses the application context rather than an Activity. The bridge must be registered as
	 * CSBridge because the scripts built in stringByEvaluatingJavaScriptFromString call
	 * CSBridge.returnResult by that name.
	 */
	public MarketingWebView() {
		super(ConcreteApplication.getConcreteApplication().getApplicationContext());
		bridge = new MarketingJavaBridge();
		this.getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(bridge, "CSBridge");
		setWebViewClient(myWebViewClient);
	}

	/**
	 * Values of these variables take the rest of the query undecoded, so they may hold their own
	 * ?, & and = characters.
	 */
	private static boolean isVariableFinal(String variableName) {
		return variableName.equals("url") || variableName.equals("onClick");
	}
	
	/**
	 * Splits the text after the first '?' into name/value pairs, decoding each part. Example:
	 * "csmarketing:x?type=internalURL&url=p.html?a=1&b=2" gives type=internalURL at the '&'. At
	 * "url=" the scan stops, and the tail "p.html?a=1&b=2" is stored verbatim. Returns null when
	 * there is no '?'.
	 */
	private static Map<String, String> parseParameters(String url) {
		QueryTokenType state = QueryTokenType.VARIABLE;
		int curStartPosition = url.indexOf('?') + 1;
		int curPosition;
		if (curStartPosition == 0) {
			return null;
		}
		int scanLimit = url.length();
		
		String lastVariableName = null;
		boolean scanningUntilEnd = false;
		
		Map<String, String> parameters = new HashMap<String, String>();

		for (curPosition = curStartPosition; curPosition < scanLimit; curPosition++) {
			char c = url.charAt(curPosition);
			if (state == QueryTokenType.VARIABLE && c == '=') {
				lastVariableName = Uri.decode(url.substring(curStartPosition, curPosition));
				state = QueryTokenType.VALUE;
				curStartPosition = curPosition + 1;
				
				if (isVariableFinal(lastVariableName)) {
					scanningUntilEnd = true;
					break;
				}
			} else if (state == QueryTokenType.VALUE && c == '&') {
				parameters.put(lastVariableName, Uri.decode(url.substring(curStartPosition, curPosition)));
				state = QueryTokenType.VARIABLE;
				curStartPosition = curPosition + 1;
			}
		}
		
		// Stores the last value, which has no trailing '&'; an empty trailing value such as "a="
		// is not stored.
		if (curStartPosition < scanLimit && state == QueryTokenType.VALUE) {
			String endValue = url.substring(curStartPosition, scanLimit);
			if (!scanningUntilEnd) {
				endValue = Uri.decode(endValue);
			}
			parameters.put(lastVariableName, endValue);
		}
		
		return parameters;
	}
	
	private Map<String, String> properties;
	private String getURLForAction(Map<String, String> action) {
		String clickURLString = action.get(CLICK_URL_KEY);
		if (clickURLString == null) {
			return null;
		}
		
		String urlString = clickURLString;
		try {
			urlString = new URL(new URL(currentURL), clickURLString).toString();
		} catch (MalformedURLException e) {
			// keep the URL as given if it can't be resolved against the current page
		}
		
		if (PropertyListFetcher.convertToBoolean(action.get("appendVariables"), false)) {
			Map<String, String> parameterDictionary;
			if (properties != null) {
				parameterDictionary = properties;
			} else {
				parameterDictionary = new HashMap<String, String>();
				AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, false, parameterDictionary);
			}
			urlString = HTTPUtils.createURLByAppendingParameters(parameterDictionary, urlString).toString();
		}
		return urlString;
	}
	/**
	 * Returns false for anything not of the form "csmarketing:..." so normal loading continues.
	 * Otherwise it posts the link-clicked notification, dispatches on the type parameter and
	 * returns true, even for unknown types, so the WebView never loads the custom URL itself.
	 */
	public boolean handleCustomURL(String url) {
		if (!(url.length() > MARKETING_ACTION_SCHEME.length() && url.startsWith(MARKETING_ACTION_SCHEME) && url.charAt(MARKETING_ACTION_SCHEME.length()) == ':')) {
			return false;
		}
		
		Map<String, String> action = parseParameters(url);

		Map<String,Object> notificationMap = new HashMap<String,Object>();

		String actionName = action.get("actionName");
		if (actionName != null) {
			notificationMap.put(CLICK_ACTION_KEY, actionName);
		}
		notificationMap.put(CLICK_URL_KEY, url);
		NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_LINK_CLICKED_NOTIFICATION, this, notificationMap);
		
		String type = action.get("type");

		// An appaction is first passed to the static delegate; if secondaryType is present, it
		// replaces type and is handled by the branches below, otherwise the final appaction branch
		// does nothing.
		if (type.equals("appaction")) {
			if (appActionDelegate != null)
				appActionDelegate.userClickedOnCustomAction(this,action);
			// this is a special action
			if (action.get("secondaryType") != null)
				type = action.get("secondaryType");
			// fall out so we end up the normal cases below
		}

		// Both URL types open only when a url parameter resolved and the delegate, if any, agrees.
		if (type.equals("internalURL")) {
			String urlToPush = getURLForAction(action);
			
			boolean shouldOpenURL = (urlToPush != null);
			
			if (shouldOpenURL && delegate != null) {
				shouldOpenURL = delegate.webViewShouldOpenInternalURL(this, urlToPush);
			}
			
			if (shouldOpenURL) {
				InternalWebViewActivity.showInternalWebView( urlToPush);
			}
		} else if (type.equals("externalURL")) {
			String urlToPush = getURLForAction(action);

			boolean shouldOpenURL = (urlToPush != null);
			
			if (shouldOpenURL && delegate != null) {
				shouldOpenURL = delegate.webViewShouldOpenExternalURL(this, urlToPush);
			}
			
			if (shouldOpenURL) {
				ConcreteApplication.getConcreteApplication().gotoURL(urlToPush);
			}
		} else if (type.equals("close")) {
			if (delegate != null) {
				delegate.webViewDidReceiveCloseAction(this);
			}
		} else if (type.equals("playMovie")) {
			final String videoName = action.get("name");
			// onReady runs on the UI thread after the player is built from csmarketingdata; the
			// link's own onClick, loop and size parameters then override those values for this
			// play.
			prepareToPlayVideo(videoName, new VideoPreparationListener() {

				@Override
				public void onReady() {
					onVideoClick = action.get("onClick");
					
					currentPlayer.setLoop(PropertyListFetcher.convertToBoolean(action.get("loop"), false));
					
					if (!playsVideosFullScreen) {
						currentPlayer.setSize(PropertyListFetcher.convertToSize(action.get("size"), currentPlayer.getNaturalSize()));
					}
					
					doPlay();
				}

				@Override
				public void onFail() {
					System.err.println("Manual video play fail (name=" + videoName + ", params=" + action + ")");
				}
			});
				
		} else if (type.equals("openStore")) {
			// The app's current store is the default, and the store parameter may switch it to
			// google or amazon. The generic package parameter is overridden by the store-specific
			// one, and when neither is present the store opens without an app id.
			AppStore store = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();
			String storeString = PropertyListFetcher.convertToString(action.get("store"), null);
			if ("google".equals(storeString)) {
				store = AppStore.GOOGLE;
			} else if ("amazon".equals(storeString)) {
				store = AppStore.AMAZON;
			}
			String appId;
			switch (store) {
			case GOOGLE:
				String googleId = PropertyListFetcher.convertToString(action.get("package"), null);
				googleId = PropertyListFetcher.convertToString(action.get("googlePackage"), googleId);
				appId = googleId;
				break;
			case AMAZON:
				String amazonId = PropertyListFetcher.convertToString(action.get("package"), null);
				amazonId = PropertyListFetcher.convertToString(action.get("amazonPackage"), amazonId);
				appId = amazonId;
				break;
			default:
				appId = null;
				break;
			}
			if (appId != null) {
				store.openStore(appId);
			} else {
				store.openStore();
			}
		} else if (type.equals("rate")) {
			Sauron.gotoRateApp(null);
		} else if (type.equals("purchase") && Purchase.sharedInstance().isBillingSupported()) {
			String id = PropertyListFetcher.convertToString(action.get("id"), null);
			
			if (id != null ){
				if (Purchase.sharedInstance() != null){
					boolean started = Purchase.sharedInstance().purchase(id);
					if (started){
						Analytics.logEvent("Inbox/Ad started IAP");
					} else {
						// The failure dialog is built on the UI thread because this method can be
						// called from the WebViewClient or elsewhere.
						ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								AlertDialog.Builder dialog = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
								dialog.setTitle("Purchase Failed");
								dialog.setMessage("Sorry, the billing service isn't available.  Please try again later.");
								dialog.setPositiveButton("Ok", null); 
								dialog.show();
							}

						});
					}
				} else {
					Sauron.logV("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
				}
		   
			} else {
				Sauron.logV("Identifier not set for purchase.");
			}
		} else if (type.equals("appaction")) {
			// no op, we did the delegate stuff above
			
			} else {
			System.err.println("Unknown action type: " + type);
		}
		
		return true;
	}

	/**
	 * Empty counts as invalid because the bridge stores "" for scripts that threw.
	 */
	private static boolean isValidJSResult(String jsResult) {
		return jsResult != null && jsResult.length() > 0;
	}

	/**
	 * Returns true when the page names an autoplay video. In that case the finish report is sent
	 * only from onReady, so a video page finishes loading only once its video is cached and a
	 * player exists. Runs on a background thread because it evaluates JavaScript.
	 */
	private boolean loadVideo() {
		autoplayVideo = stringByEvaluatingJavaScriptFromString("csmarketingdata.autoplay");
		if (isValidJSResult(autoplayVideo)) {
			prepareToPlayVideo(autoplayVideo, new VideoPreparationListener() {

				@Override
				public void onReady() {
					ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading = false;
							webViewDidFinishLoad();
						}
					});
					// A window token exists only once the view is attached; otherwise playback
					// starts later from onSizeChanged.
					if (null != getWindowToken()) {
						// can't play video until it is attached to a window
						doPlay();
					}
				}

				@Override
				public void onFail() {
					String message = "Load video fail (" + autoplayVideo + ")";
					System.out.println(message);
					// The failure is reported to the delegate and as a notification only when a
					// delegate is set.
					if (delegate != null) {
						ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webViewDidFailLoadWithError(0, "Load video failed (" + autoplayVideo + ")", currentURL);
							}
						});
					}
				}

			});
			return true;
		} else {
			autoplayVideo = null;
		}
		return false;
	}

	private void webViewDidFinishLoad() {
		if (delegate != null) {
			delegate.webViewDidFinishLoad(this);
		}
		NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_FINISH_LOAD_NOTIFICATION, this);
	}
	
	private void webViewDidFailLoadWithError(int errorCode, String description, String failingURL) {
		if (delegate != null) {
			delegate.webViewDidFailLoadWithError(this, errorCode, description, failingURL);
		}
		NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_FAIL_LOAD_NOTIFICATION, this, 
				Dictionary.dictionaryWithObjectsAndKeys(
						errorCode, ERROR_CODE_KEY,
						description, ERROR_DESCRIPTION_KEY,
						failingURL, FAILING_URL_KEY
				));
	}
	
	private interface VideoPreparationListener {
		public void onReady();
		public void onFail();
	}
	
	/**
	 * Chooses the best source, resolves it against currentURL, and waits for URLCache to hold it.
	 * It then reads onClick, size and loop from csmarketingdata, builds the player on the UI
	 * thread and calls listener.onReady there. onFail is called on the worker thread when the URL
	 * is malformed or the data is not cached.
	 */
	private void prepareToPlayVideo(final String videoName, final VideoPreparationListener listener) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final String videoURLString = getBestSourceForVideo(videoName);
				
				final URLCache cache = URLCache.getSharedCache();
				
				URL url;
				try {
					url = new URL(new URL(currentURL), videoURLString);
				} catch (MalformedURLException e) {
					System.err.println("Couldn't make URL: \"" + videoURLString + "\" from \"" + currentURL + "\"");
					listener.onFail();
					return;
				}
				cache.addURLToCache(url, new Runnable() {
					@Override
					public void run() {
						if (Sauron.isMainThread()) {
							// evaluating javascript blocks, so this must not run on the main thread
							Director.runOnBackgroundThread(this);
							return;
						}
						if (cache.cachedDataExistsForURL(new URL[] { url })) {
							onVideoClick = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\"" + videoName + "\"].onClick");
							String possibleSize = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\"" + videoName + "\"].size");
							final boolean loop = PropertyListFetcher.convertToBoolean(stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\"" + videoName + "\"].loop"), false);

							URL cacheFileURL = cache.getFileURLForCachedDataForURL(new URL[] { url }, false);
							if (cacheFileURL != null) {
								final URL fCacheFileURL = cacheFileURL;
								ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The old player's delegate is cleared before stopping it
										// so its callbacks cannot clear the new currentPlayer.
										if (currentPlayer != null) { 
											currentPlayer.setDelegate(null);
											currentPlayer.stop();
										}
										currentPlayer = new AdVideoPlayer(fCacheFileURL);
										currentPlayer.setPlaysVideosFullScreen(playsVideosFullScreen);
										if (!playsVideosFullScreen) {
											currentPlayer.setSize(PropertyListFetcher.convertToSize(possibleSize, currentPlayer.getNaturalSize()));
										}
										currentPlayer.setDelegate(MarketingWebView.this);
										currentPlayer.setLoop(loop);
										listener.onReady();
									}
								});
							} else {
								System.err.println("video play fail: expected cache file missing for URL " + videoURLString);
								listener.onFail();
							}
						} else {
							listener.onFail();
						}
					}
				});
			}
		};
		
		// The work evaluates JavaScript, which throws on the main thread, so it is moved to a
		// background thread when called from there.
		if (Sauron.isMainThread()) {
			Director.runOnBackgroundThread(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * First collects every source URL of the video and marks those already cached, then runs a
	 * script that picks one source and returns its URL, or "" when there are no sources.
	 */
	private String getBestSourceForVideo(String videoName) {
		// build a string with the URLs of all the different sources for this video. This will be used to return cached file info.
		String allSourceURLsScript = 	"allSourceURLs = \"\";" +
				"for(index in csmarketingdata.videos[\"" + videoName + "\"].sources){" +
				"source = csmarketingdata.videos[\"" + videoName + "\"].sources[index];" +
				"allSourceURLs = allSourceURLs + source.url + \"\\n\";" +
				"}" +
				"allSourceURLs;";
		String allSourceURLsString = stringByEvaluatingJavaScriptFromString(allSourceURLsScript);
		String[] allSourceURLs = allSourceURLsString.split("\n");
		
		URLCache cache = URLCache.getSharedCache();
		
		StringBuffer cachedFilesString = new StringBuffer("{ ");
		
		URL[] url = new URL[1];		
		for (String aSourceURLString : allSourceURLs) {
			try {
				url[0] = new URL(new URL(currentURL), aSourceURLString);
			} catch (MalformedURLException e) {
				continue;
			}
    
			if (cache.cachedDataExistsForURL(url)) {
				cachedFilesString.append("\"");
				cachedFilesString.append(aSourceURLString);
				cachedFilesString.append("\" : true,");
			}
		}
		// Replaces the trailing comma of the last entry with '}'; with no cached entries it
		// replaces the space, giving "{}".
		cachedFilesString.setCharAt(cachedFilesString.length() - 1, '}');
		
		int targetSpeed;
		if (Reachability.getCurrentConnectionType() == Reachability.TYPE_WIFI) {
			targetSpeed = 1024;
		} else {
			targetSpeed = 384;
		}
		
		// Cached sources count as speed 0, so they always meet the target. Example with target 384
		// and sources 200, 500 and 800, where only 800 is cached: 200 is taken first because the
		// start value exceeds the target. 500 is rejected for being over the target, and 800
		// (counted as 0) wins for its higher actual speed. The result depends on source order.
		String obtainCacheScript = 	"cachedFiles = " + cachedFilesString + ";" +
				"targetSpeed = " + targetSpeed + ";"             +
				"bestSpeed = 2000000000;"                        +
				"actualBestSpeed = 0;" +
				"bestURL = \"\";"                                +
				"for(index in csmarketingdata.videos[\""         + videoName + "\"].sources){" +
				"source = csmarketingdata.videos[\""         + videoName + "\"].sources[index];" +
				"actualSpeed = thisSpeed = 0;"                   +
				"if (!(typeof source.speed === \"undefined\"))" +
				"actualSpeed = thisSpeed = source.speed;" +
				"if (cachedFiles[source.url])" +
				"thisSpeed = 0;" +
				"if ((bestSpeed > targetSpeed && thisSpeed < bestSpeed) || (bestSpeed <= targetSpeed && thisSpeed <= targetSpeed && actualSpeed > actualBestSpeed))" +
				"{" +
				"bestSpeed = thisSpeed;" +
				"actualBestSpeed = actualSpeed;" +
				"bestURL = source.url;" +
				"}" +
				"}" +
				"bestURL;";
		return stringByEvaluatingJavaScriptFromString(obtainCacheScript);
	}
	
	/**
	 * Sends the script to the page on the UI thread and blocks until CSBridge.returnResult stores
	 * an answer under this call's key. On the main thread it would wait forever for a UI task that
	 * can never run, so it throws there instead.
	 */
	public String stringByEvaluatingJavaScriptFromString(String script) {
		if( Looper.myLooper( ) == Looper.getMainLooper( )) {
			throw new IllegalStateException( "stringByEvaluatingJavaScriptFromString called on main thread. Throwing exception to avoid deadlock." );
		}
		
		final String[] myKey = new String[1];
				
		final String fScript = script;
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Keys are taken and incremented only on the UI thread, so concurrent callers get
				// distinct keys.
				myKey[0] = String.valueOf(bridge.responseIndex);
				bridge.responseIndex += 1;
				loadUrl("javascript:"+
						"try{" +
						"CSBridge.returnResult(\""+myKey[0]+"\",eval(\"" + 
						escapeScript(fScript) + 
						"\"),false)" +
						"}catch(e){" +
						"CSBridge.returnResult(\""+myKey[0]+"\",e.message,true)}");
			}
			
		});
		
		String result;
		synchronized(bridge) {
		// Every returnResult call wakes all waiters; each one loops until its own key has a
		// result, and a null key means the UI thread has not sent the script yet.
		while( true ) {
				if( myKey[0] != null ) {
					result = bridge.resultTable.get( myKey[0] );
					if( result != null ) {
						break;
					}
				}
				
				try {
					bridge.wait();
				} catch (InterruptedException e) {
					// don't care about this exception
				}
			} 
		}
		// Removing the entry keeps the table from growing with each evaluation.
		bridge.resultTable.remove(myKey[0]);
		return result;
	}

	/**
	 * Backslashes are escaped before quotes so the quote escapes are not doubled; the script can
	 * then sit inside the double-quoted eval argument.
	 */
	private String escapeScript(String script) {
		script = script.replace("\\", "\\\\");
		script = script.replace("\"", "\\\"");
		return script;
	}

	private static class MarketingJavaBridge {
		public int responseIndex;
		public Hashtable<String,String> resultTable = new Hashtable<String,String>();
		
		@JavascriptInterface
		public synchronized void returnResult(String responseID, String result, boolean error) {
			if (error) {
				Sauron.logV("Error evaluating javascript: " + result);
				resultTable.put(responseID,"");
			} else {
				resultTable.put(responseID,result);
			}
			notifyAll();
		}

	}

	private boolean isValidURL(String url) {
		return url != null && (url.startsWith("http:") || url.startsWith("https:"));
	}

	/**
	 * Every load, including javascript: evaluations, goes through here, but only http and https
	 * URLs become the base for later resolution.
	 */
	@Override
	public void loadUrl(String url) {
		if (isValidURL(url)) {
			currentURL = url;
		}
		
		super.loadUrl(url);
	}

	/**
	 * Loads HTML with loadDataWithBaseURL, and uses the base URL for resolving relative links when
	 * it is http or https.
	 */
	public void loadData(String baseUrl, String content, String mimeType, String encoding, String historyUrl) {
		if (isValidURL(baseUrl)) {
			currentURL = baseUrl;
		}
		super.loadDataWithBaseURL(baseUrl, content, mimeType, encoding, historyUrl);
	}

	public boolean isLoading() {
		return loading;
	}

	private Activity myActivity;
	void setActivity(Activity activity) {
		myActivity = activity;
	}

	private WebViewClient myWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (handleCustomURL(url)) {
				return true;
			}
			
			Map<String, Object> extraInformation = Collections.<String,Object>singletonMap(CLICK_URL_KEY, url);
			NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_LINK_CLICKED_NOTIFICATION, MarketingWebView.this, extraInformation);

			boolean shouldOverride = false;
			if (delegate != null) {
				shouldOverride = !delegate.webViewShouldStartLoadOfURL(MarketingWebView.this, url);
			}
			
			if (!shouldOverride) {
				currentURL = url;
			}
			
			return shouldOverride;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			if (delegate != null) {
				delegate.webViewDidStartLoad(MarketingWebView.this);
			}
			NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_START_LOAD_NOTIFICATION, MarketingWebView.this);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Finishing is deferred to a background thread because loadVideo evaluates JavaScript;
			// when there is no video, the delegate and notification are called from that thread.
			Director.runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					if (!loadVideo()) { // should only succeed if we have a video instead of webview content
						webViewDidFinishLoad();
						loading = false;
					}
				}
			});
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			webViewDidFailLoadWithError(errorCode, description, failingUrl);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Plays only when both dimensions are non-zero and both changed: 0x0 to 320x480 plays, but
		// 320x480 to 320x600 does not because the width is unchanged.
		if (w != 0 && h != 0 && w != oldw && h != oldh && currentPlayer != null) {
			doPlay();
		}
	}
	
	/**
	 * The player is handed the parent FrameLayout, so the view must sit directly in one for any
	 * video to play.
	 */
	private void doPlay() {
		// if there is a video ready to play, make sure it gets to a playable state and then start playing
		ViewParent parent = getParent();
		if (parent instanceof FrameLayout) {
			currentPlayer.play((FrameLayout) parent);
		} else {
			System.err.println("MarketingWebViews must be embedded in a FrameLayout for videos to play correctly.");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the WebView's default back handling never runs; the close is
		// reported on key up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (delegate != null) {
				delegate.webViewDidReceiveCloseAction(this);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDetachedFromWindow() {
		// If the current video player is embedded, stop it so we don't lose it
		if (currentPlayer != null && !playsVideosFullScreen) {
			currentPlayer.stop();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void videoWasClicked(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		
		if (onVideoClick != null && onVideoClick.length() > 0) {
			loadUrl(onVideoClick);
		} else {
			loadUrl("javascript:csmarketingdata.onVideoFinish()");
		}
	}

	@Override
	public void videoWasCanceled(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		loadUrl("javascript:csmarketingdata.onVideoFinish()");
	}

	@Override
	public void videoDidFinish(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		loadUrl("javascript:csmarketingdata.onVideoFinish()");
	}
	
	/**
	 * Affects only players created afterwards; when false, each player gets the size from
	 * csmarketingdata or the link, falling back to the video's natural size.
	 */
	public void setPlaysVideosFullScreen(boolean playsFullScreen) {
		playsVideosFullScreen = playsFullScreen;
	}
	
	public boolean getPlaysVideosFullScreen() {
		return playsVideosFullScreen;
	}
}
