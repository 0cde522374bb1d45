/*
 * Wraps the Tapjoy SDK as interstitial ad adapters, one per placement name, and drives the
 * offerwall through the same SDK. initializeTapjoy connects once on the UI thread and hooks
 * activity start and stop. loadAd requests content, and the static tapjoyEventDelegate routes SDK
 * callbacks back to the adapter with the same name in the instances table. That routing marks it
 * loaded, starts and ends the video state, pauses or resumes the Director, and posts
 * notifications. Offerwall placements are told apart from ads by comparing the placement name with
 * offerwallPlacement.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyInterstitialAdapter extends InterstitialAdAdapter {
	public static final String VIDEO_AD_BEGAN_NOTIFICATION = "CSTapjoyVideoAdBegan";
	public static final String VIDEO_AD_ERROR_NOTIFICATION = "CSTapjoyVideoAdError";
	public static final String VIDEO_AD_COMPLETED_NOTIFICATION = "CSTapjoyVideoAdCompleted";
	public static final String TAPJOY_CONNECTED_NOTIFICATION = "TapjoyConnected";
	/**
	 * Copied from initializeTapjoy so the posted UI runnable connects with it.
	 */
	private static String savedAppID;

	private static String offerwallPlacement;
	/**
	 * Set only for a non-null appID, so a null call can be followed by a real one, but a second
	 * real call throws.
	 */
	private static boolean initialized;

	/**
	 * Set on connect failure; the connect callback still runs, so callers must read this to tell
	 * failure from success.
	 */
	public static boolean failedToConnect = false;
	
	private String placementName;
	/**
	 * Keyed by placement name; a later adapter with the same name replaces the earlier one in
	 * callback routing.
	 */
	private static Hashtable<String,TapjoyInterstitialAdapter> instances = new Hashtable<String, TapjoyInterstitialAdapter>();
	public static final String OFFERWALL_CLOSED_NOTIFICATION = "CSTapjoyOfferwallClosed";
	public static final String TAPJOY_CONTENT_DISMISSED = "TapjoyDismissed";
	/**
	 * Set by onContentReady and cleared in showInterstitial, so each load is shown at most once.
	 */
	private TJPlacement loadedPlacement;
	/**
	 * Guards StartVideoIfNotStarted and EndVideoIfNotEnded so the overlapping SDK callbacks fire
	 * each side effect once per play.
	 */
	private boolean isPlayingVideo = false;
	
	public static void initializeTapjoy(final String appID, final Runnable connectedCallback) {
		if (initialized) {
			throw new IllegalStateException("Tapjoy is already initialized.  It cannot be reinitialized.");
		}
		if (appID != null) {
			initialized = true;
			savedAppID = appID;
			// Runs connect on the UI thread; initialized is already true, so a second call throws
			// even before this runs.
			Director.runOnUiThread(new Runnable() {
				public void run() {
					final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
					
					Hashtable<String, String> connectFlags = new Hashtable<String, String>();

					// An empty flag table is passed.
					Tapjoy.connect(app, savedAppID, connectFlags, new TJConnectListener() {

						public void onConnectSuccess() {
							Sauron.logV("Tapjoy connection successful.");
							if (connectedCallback != null) {
								connectedCallback.run();
							}
							
							// Set video listener
							Tapjoy.setVideoListener(tapjoyVideoDelegate);
							NotificationCenter.getDefaultCenter().postNotification(TAPJOY_CONNECTED_NOTIFICATION, null);
						}

						public void onConnectFailure() {
							TapjoyInterstitialAdapter.failedToConnect = true;
							Sauron.logV("Tapjoy connection failed.");
							if (connectedCallback != null) {
								connectedCallback.run();
							}
						}

					});
					// Forwards the app's start and stop events to the SDK for the lifetime of the
					// process.
					app.runBeforeStart(new Runnable() {
						public void run() {
							Tapjoy.onActivityStart(app);
						}
						
					});
					app.runBeforeStop(new Runnable() {
						public void run() {
							Tapjoy.onActivityStop(app);
						}
						
					});
				}
			}, false);
		}
	}

	protected TapjoyInterstitialAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
		
		placementName = config.getString("placement");
		// Registers before any request, so callbacks for this placement can find it.
		instances.put(placementName, this);
		Log.d("Initializing tapjoy interstitial adapter with placement name: " + placementName);
	}

	@Override
	protected void showInterstitial() {
		// Does nothing unless content is ready, so no modal callbacks fire in that case.
		if (loadedPlacement != null && loadedPlacement.isContentReady()) {
			loadedPlacement.showContent();
			// Cleared so the next loadAd sends a new request.
			loadedPlacement = null;
			willShowModalView();
			
			StartVideoIfNotStarted();
		}
	}
	/**
	 * A placement already held from onContentReady reports loaded at once. Otherwise loadedAd
	 * comes later from onContentReady, or failedToLoadAd from failedToSendPlacement.
	 */
	@Override
	protected void loadAd() {
		if (loadedPlacement == null) {
			send(placementName);
		} else {
			loadedAd();
		}
	}

	@Override
	public String getType() {
		return "TapjoyInterstitial";
	}

	@Override
	public String getNetwork() {
		return "Tapjoy";
	}
	
	/**
	 * Installed only after a successful connect. Video completion is not tied to a placement, so
	 * it ends every instance; only ones flagged as playing react.
	 */
	private static TJVideoListener tapjoyVideoDelegate = new TJVideoListener() {

		public void onVideoError(int errorCode) {
		}
		
		public void onVideoStart() {
			
		}
		
		public void onVideoComplete() {
			for (String key : instances.keySet()) 
				instances.get(key).EndVideoIfNotEnded();
		}
		
	};
    
	/**
	 * Shared by every placement created in createPlacement. Each callback looks up the adapter by
	 * the name the SDK reports, and calls equals on offerwallPlacement, so setOfferWallPlacement
	 * must be called before any callback arrives.
	 */
	private static TJPlacementListener tapjoyEventDelegate = new TJPlacementListener() {

		public void onRequestSuccess(TJPlacement placement) {
			Log.d("SendEvent completed for %s. Content Available: %s", placement.getName(), String.valueOf(placement.isContentAvailable()));
			// A finished request with no content is treated as a failure.
			if (!placement.isContentAvailable()) {
				//Event was sent out, but no requested content was returned
				failedToSendPlacement(placement.getName());
			}
		}
		
        public void onRequestFailure(TJPlacement placement, TJError error) {
        	Log.d("SendEvent failed for %s. %s", placement.getName(), error.message);
			failedToSendPlacement(placement.getName());
        }
		
		// The offerwall only pauses the Director; ad placements enter the video state, which
		// showInterstitial may already have done.
		public void onContentShow(TJPlacement placement) {
			String placementName = placement.getName();
			if (offerwallPlacement.equals(placementName)) {
		      Director.stop();
		      
			} else {
				instances.get(placementName).StartVideoIfNotStarted();
			}
		}
		
		public void onContentReady(TJPlacement placement) {
			String placementName = placement.getName();
			Log.d("Content preloaded for %s", placementName);
			// This is a value comparison, like the equals checks in the other callbacks; it
			// matches whichever String object the SDK hands back.
			if (offerwallPlacement.equals(placementName)) {
				// Offerwall content is shown as soon as it is ready, with no adapter involved.
				placement.showContent();
			} else {
				// Stored before loadedAd, so a showInterstitial triggered by the load finds it.
				instances.get(placementName).loadedPlacement = placement;
				instances.get(placementName).loadedAd();
			}
		}
		
		// Dismissing the offerwall resumes the Director and notifies listeners; ad placements end
		// the video state.
		public void onContentDismiss(TJPlacement placement) {
			String placementName = placement.getName();
			if (offerwallPlacement.equals(placementName)) {
				Director.start();
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(OFFERWALL_CLOSED_NOTIFICATION, this);
			} else {
				instances.get(placementName).EndVideoIfNotEnded();
			}
		}
		
		// Purchases and rewards are always declined by cancelling the request.
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
			Log.w("Purchase request %s (%s) , but this is not supported", request.getRequestId(), productId);
			request.cancelled();
		}
		
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
			Log.w("Reward request %s (%s x %d) , but this is not supported", request.getRequestId(), itemId, quantity);
			request.cancelled();
		}

	};
	
	/**
	 * Called from both onVideoComplete and onContentDismiss; the flag makes only the first call
	 * resume the Director, report the incentivized action and hide the modal.
	 */
	void EndVideoIfNotEnded() {
		if (isPlayingVideo) {
			isPlayingVideo = false;
			Director.start();

			incentivizedActionCompleted();
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(TAPJOY_CONTENT_DISMISSED, null);
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(VIDEO_AD_COMPLETED_NOTIFICATION, null);
			willHideModalView();
			didHideModalView();
		}
	}
	
	/**
	 * Reached from showInterstitial and onContentShow; only the first call shows the modal, posts
	 * the notification and stops the Director.
	 */
	void StartVideoIfNotStarted() {
		if (!isPlayingVideo) {
			isPlayingVideo = true;
			didShowModalView();
			NotificationCenter.getDefaultCenter().postNotification(VIDEO_AD_BEGAN_NOTIFICATION, null);
			Director.stop();
		}
	}
	
	public static void send(String placement) {
		send(placement, null);
	}
	/**
	 * With a suffix the name sent is "placement_suffix", for example "video" and "x" become
	 * "video_x".
	 */
	public static void send(String placement, String suffix) {
		if (tapjoyEventDelegate != null) {
            final TJPlacement tjPlacement = createPlacement(placement, suffix);
            
            tjPlacement.requestContent();
		}
	}
	
	/**
	 * Offerwall failures are only logged. Ad failures post the error notification and mark the
	 * named adapter as not filled.
	 */
	private static void failedToSendPlacement(String placementName) {
		String text;
		if (offerwallPlacement.equals(placementName)) {
			text = "Failed to retrieve offers";
		} else {
			text = "Failed to retrieve video";
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(VIDEO_AD_ERROR_NOTIFICATION, null);
			instances.get(placementName).failedToLoadAd("no fill", false, AD_ERROR_NETWORK);
		}
		Log.w(text);
	}
	
	/**
	 * Every placement shares tapjoyEventDelegate as its listener.
	 */
	private static TJPlacement createPlacement(String placementName, String suffix)
	{
        String placementNameToSend = placementName;
        
        if (suffix != null)
        {
            placementNameToSend = placementName + "_" + suffix;
        }
        
		return new TJPlacement(ConcreteApplication.getConcreteApplication().getApplicationContext(), placementNameToSend, tapjoyEventDelegate);
 
	}
	
	/**
	 * Must be set before showOfferWall and before any placement callback, since those compare
	 * against it.
	 */
	public static void setOfferWallPlacement(String placement) {
		offerwallPlacement = placement;
	}

	public static void showOfferWall() {
		send(offerwallPlacement);
	}


}
