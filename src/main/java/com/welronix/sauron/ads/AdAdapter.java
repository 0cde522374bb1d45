package com.welronix.sauron.ads;

import android.os.Handler;
import android.os.Looper;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.GoogleAnalytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.ReflectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for all ad adapters. Each ad adapter implements a means
 * for fetching ads from a specific ad network.
 * <p>
 * Specific instances of an adapter are backed by a configuration which is a
 * dictionary of key/value pairs, usually defined under a particular ad point.
 */
public abstract class AdAdapter {
	/**
	 * Notification posted when an adapter loads an ad successfully. The ad
	 * adapter can be obtained as the notification's object.
	 */
	static final String LOADED_NOTIFICATION = "CSAdLoadedNotification";
	/**
	 * Notification posted when an adapter fails to load an ad. The ad adapter
	 * can be obtained as the notification's object. <br/>
	 * Keys in the userInfo:
	 * <ul>
	 * <li>CSAdFailureReason: an object (usually a String or an exception)
	 * describing why the ad failed to load.</li>
	 * <li>CSAdFailureDontRetry: a boolean specifying whether Sauron should
	 * not retry loading the ad immediately.</li>
	 * </ul>
	 */
	static final String FAILED_NOTIFICATION = "CSAdFailedNotification";
	/**
	 * Notification posted when the user taps an ad. The ad adapter can be
	 * obtained as the notification's object.
	 */
	static final String CLICKED_NOTIFICATION = "CSAdClickedNotification";
	/**
	 * Notification posted when an ad expires. The ad adapter can be obtained as
	 * the notification's object.
	 */
	static final String EXPIRED_NOTIFICATION = "CSAdExpiredNotification";
	/**
	 * Notification posted when an adapter is about to display a modal view. The
	 * ad adapter can be obtained as the notification's object.
	 */
	static final String WILL_SHOW_MODAL_VIEW_NOTIFICATION = "CSAdWillShowModalViewNotification";
	/**
	 * Notification posted when an adapter just displayed a modal view. The ad
	 * adapter can be obtained as the notification's object.
	 */
	static final String DID_SHOW_MODAL_VIEW_NOTIFICATION = "CSAdDidShowModalViewNotification";
	/**
	 * Notification posted when an adapter is about to hide a modal view after
	 * previously having displayed one. The ad adapter can be obtained as the
	 * notification's object.
	 */
	static final String WILL_HIDE_MODAL_VIEW_NOTIFICATION = "CSAdWillHideModalViewNotification";
	/**
	 * Notification posted when an adapter just hid a modal view after
	 * previously having displayed one. The ad adapter can be obtained as the
	 * notification's object.
	 */
	static final String DID_HIDE_MODAL_VIEW_NOTIFICATION = "CSAdDidHideModalViewNotification";
	/**
	 * Notification posted when a user completed an incentivized action. The ad
	 * adapter can be obtained as the notification's object.
	 */
	static final String INCENTIVIZED_ACTION_COMPLETED_NOTIFICATION = "CSAdIncentivizedActionCompletedNotification";

	/**
	 * A key in the Ad Failure notification's userInfo that contains the reason
	 * the ad failed to load.
	 */
	static final String FAILURE_REASON = "CSAdFailureReason";
	/**
	 * A key in the Ad Failure notification's userInfo that specifies whether
	 * Sauron should not try to load a fresh ad immediately. The value will be a
	 * boolean object.
	 */
	static final String DONT_RETRY = "CSAdFailureDontRetry";
	
	/**
	 * Failure categories passed to failedToLoadAd; they select the analytics
	 * event that is logged.
	 */
	public static final int AD_ERROR_MISC=0;
	/**
	 * AD_ERROR_ADDITIONAL is logged with value 0 while MISC and NETWORK are logged with -1, so the
	 * analytics totals for timeouts and load exceptions stay separate from real no-fill counts.
	 */
	public static final int AD_ERROR_ADDITIONAL=1;
	public static final int AD_ERROR_NETWORK=2;

	/**
	 * Load timeout in seconds; it is also the fallback when the "timeout" setting is missing or
	 * below 1.
	 */
	private static final int DEFAULT_TIMEOUT = 30;

	/**
	 * adReady and adLoading are never both true: a load sets adLoading, and success, failure or
	 * timeout clears it.
	 */
	boolean adReady;
	boolean adLoading;
	private float timeout;

	protected AdAdapter(Map<?, ?> settings, AdPoint adPoint) {
		// The setting is read as an int but kept as a float, so the delay is always a whole number
		// of seconds, e.g. "timeout"=5 gives a 5000 ms delay.
		timeout = PropertyListFetcher.convertToInt(settings.get("timeout"), DEFAULT_TIMEOUT);
		// Zero or negative values would make the timeout fire at once, so they fall back to the
		// default.
		if (timeout < 1) {
			timeout = DEFAULT_TIMEOUT;
		}
	}

	protected void timeoutLoad() {
		// Override as necessary to implement ad-specific timeout load calls
	}

	/**
	 * Called through reflection by name from scheduleTimeout, so renaming this method would
	 * silently stop the timeout from firing.
	 */
	void timeoutAdapterLoad() {
		Sauron.logV("CSAdAdapter: timeoutTimer fired for %s", this);
		// A late timeout after a successful load must not report failure, so the failure is only
		// raised while no ad is ready.
		if (!adReady) {
			Sauron.logV("CSAdAdapter: %s couldn't load an ad within %f seconds. Giving the next adapter a turn.", this,
					timeout);
			// The subclass gets a chance to cancel its pending request before the FAILED
			// notification hands the turn to the next adapter.
			timeoutLoad();			
			failedToLoadAd("Ad Adapter Timeout", false, AD_ERROR_ADDITIONAL);
		}
	}

	/*	
	 * Override if events should be not be sent for a particular adaptor
	 * or to stop all events from being sent. 
	 */
	public boolean getLogEvents() {
		return true;
	}
	/* Override if ads for a particular adaptor do not require network connection. */
	public boolean requiresNetworkConnection() {
		return true;
	}

	/**
	 * Successfully loaded an ad.
	 */
	protected void loadedAd() {
		// The state change and LOADED notification run on the UI thread, while the "Ad Filled"
		// event below is logged at once on the calling thread, so the event can be logged before
		// adReady is set.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				unscheduleTimeout();
				adReady = true;
				adLoading = false;
				NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, AdAdapter.this);
			}

		});
		logEvent("Ad Filled", "", getType(), null, 1);
	}

	/**
	 * Failed to load an ad.
	 * 
	 * @param failureReason
	 *            An explanation of why the ad failed to load. May be null.
	 * @param dontRetry
	 *            If true, Sauron should not immediately retry loading an ad.
	 * @param categoryFlag
	 *            One of the AD_ERROR_ constants.
	 */
	protected void failedToLoadAd(Object failureReason, boolean dontRetry, int categoryFlag) {
		// The timeout is cancelled first so that it cannot fire a second failure after this one.
		unscheduleTimeout();
		adLoading = false;
		adReady = false;
		Map<String, Object> info = new HashMap<String, Object>();
		info.put(FAILURE_REASON, failureReason);
		info.put(DONT_RETRY, dontRetry);
		NotificationCenter.getDefaultCenter().postNotification(FAILED_NOTIFICATION, this, info);
		
		// Analytics logging depends on shouldLogAdNotFilled, but the FAILED notification above is
		// posted either way, so the point still moves on.
		if (this.shouldLogAdNotFilled())
		{
			// A categoryFlag outside the three AD_ERROR_ constants logs no event at all.
			if (categoryFlag == AD_ERROR_NETWORK){
				logEvent("Ad Not Filled", " - " + getType(), getType(), (failureReason != null) ? failureReason.toString() : "No error message", -1);
			}
			else if (categoryFlag == AD_ERROR_MISC){
				logEvent("Ad Misc Request Failure", " - " + getType(), getType(), (failureReason != null) ? failureReason.toString() : "No error message", -1);	
			}
			else if (categoryFlag == AD_ERROR_ADDITIONAL){
				logEvent("Ad Additional Request Failure", " - " + getType(), getType(), (failureReason != null) ? failureReason.toString() : "No error message", 0);	
			}
		}
	}

	/**
	 * The user clicked an ad.
	 */
	protected void adClicked() {
		NotificationCenter.getDefaultCenter().postNotification(CLICKED_NOTIFICATION, this);
	}

	/**
	 * The ad expired.
	 */
	protected void adExpired() {
		adReady = false;
		NotificationCenter.getDefaultCenter().postNotification(EXPIRED_NOTIFICATION, this);
	}

	/**
	 * An interstitial ad is about to cover the main screen and/or a banner ad is about to 
	 * display a modal view (such as a video, details page, etc)
	 */
	protected void willShowModalView() {
		NotificationCenter.getDefaultCenter().postNotification(WILL_SHOW_MODAL_VIEW_NOTIFICATION, this);
	}

	/**
	 * An interstitial ad just covered the main screen and/or a banner ad just displayed a modal view
	 * (such as a video, details page, etc)
	 */
	protected void didShowModalView() {
		NotificationCenter.getDefaultCenter().postNotification(DID_SHOW_MODAL_VIEW_NOTIFICATION, this);
	}

	/**
	 * An interstitial ad is about to hide and/or a banner ad is about to hide 
	 * a modal view (such as a video, details page, etc)
	 */
	protected void willHideModalView() {
		NotificationCenter.getDefaultCenter().postNotification(WILL_HIDE_MODAL_VIEW_NOTIFICATION, this);
	}

	/**
	 * An interstitial ad hid the main screen and/or a banner ad hid a modal view
	 * (such as a video, details page, etc)
	 */
	protected void didHideModalView() {
		// Focus is requested asynchronously on the UI thread, so the DID_HIDE notification below
		// may be delivered before focus returns.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Set focus back to the Director's view
				Director.getView().requestFocus();
			}

		});
		NotificationCenter.getDefaultCenter().postNotification(DID_HIDE_MODAL_VIEW_NOTIFICATION, this);
	}

	/**
	 * The user completed an incentivized action. The implementer can reward the
	 * user for that action.
	 */
	protected void incentivizedActionCompleted() {
		NotificationCenter.getDefaultCenter().postNotification(INCENTIVIZED_ACTION_COMPLETED_NOTIFICATION, this);
	}

	/**
	 * Registers an AdAdapter implementation along with an adapter name. Any
	 * other adapter that has been registered under that same adapterName will
	 * be replaced.
	 * 
	 * @param adapterClass
	 *            The implementation of AdAdapter that should be used for
	 *            adapterName.
	 * @param adapterName
	 *            A String constant that identifies the ad network adapter type.
	 */
	public static void registerAdapterClass(Class<? extends AdAdapter > adapterClass, String adapterName) {
		if ((adapterClass == null) || (adapterName == null)) {
			Log.tagW("AdAdapter", "Ignoring attempt to register invalid adapter class pair: (%s=%s)", adapterName,
					adapterClass);
		} else {
			// The put replaces any class already registered under adapterName.
			AdPoint.adapters.put(adapterName, adapterClass);
		}
	}

	static AdAdapter getAdapter(Class<? extends AdAdapter> adapterClass, Dictionary configuration, AdPoint adPoint) {
		// Any class that is not a BannerAdAdapter is cast to InterstitialAdAdapter; a class that
		// is neither makes asSubclass throw ClassCastException.
		if (BannerAdAdapter.class.isAssignableFrom(adapterClass)) {
			Class<? extends BannerAdAdapter> bannerClass = adapterClass.asSubclass(BannerAdAdapter.class);
			return BannerAdAdapter.getBannerAdapter(bannerClass, configuration, adPoint);
		} else {
			Class<? extends InterstitialAdAdapter> intClass = adapterClass.asSubclass(InterstitialAdAdapter.class);
			return InterstitialAdAdapter.getInterstitialAdapter(intClass, configuration, adPoint);
		}
	}

	/**
	 * Returns a name uniquely identifying the adapter. The name should be
	 * constant, usually defined as a static String constant.
	 * 
	 * @return The adapter String type.
	 */
	public abstract String getType();

	/**
	 * @return The ad network this adapter uses.
	 */
	public abstract String getNetwork();
	
	/**
	 * @return a map of extra parameters to send to analytics for a given event
	 */
	public Map<String, String> getExtraArgumentsForAnalytics(String eventName)
	{
		return null;
	}	
	/**
	 * @return a boolean to specify whether an event gets logged when the ad fails
	 * to load.  By default the failure is logged.
	 */
	public boolean shouldLogAdNotFilled()
	{
		return true;
	}

	boolean getAdReady() {
		return adReady;
	}

	void ensureAdLoading() {
		// Repeated calls during a load, or while an ad is ready, do nothing, so a point can call
		// this freely.
		if (!adLoading && !adReady) {
			adLoading = true;
			logEvent("Ad Requested", "", getType(), null, 1);
			try {
				// The timeout is scheduled before loadAd so that an adapter that never calls back
				// still fails after the timeout; if loadAd throws, failedToLoadAd cancels it
				// again.
				scheduleTimeout();
				loadAd();

			} catch (Exception theException) {
				Sauron.logV("Exception thrown while trying to load ad " + this.getType());
				theException.printStackTrace();
				failedToLoadAd(theException, false, AD_ERROR_ADDITIONAL);
			}
		}
	}

	private Handler timeoutHandler;
	private Runnable timeoutCallback;

	protected void unscheduleTimeout() {
		// Nothing has been scheduled before the first scheduleTimeout, so the handler may still be
		// null.
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutCallback);
		}
	}

	protected void scheduleTimeout() {
		// Any pending timeout is removed first, so at most one timeout callback is queued per
		// adapter.
		unscheduleTimeout();

		if (timeoutHandler == null) {
			// The handler is bound to the main looper, so timeoutAdapterLoad runs on the main
			// thread whatever thread scheduled it.
			timeoutHandler = new Handler(Looper.getMainLooper());
			timeoutCallback = new ReflectionUtils.MethodRunner(this, "timeoutAdapterLoad");
		}
		
		timeoutHandler.postDelayed(timeoutCallback,  (long) (1000*timeout));
	}

	/**
	 * Override this to load an ad. When the load finishes, call loadedAd() or
	 * failedToLoadAd(), which post the LOADED or FAILED notification.
	 */
	protected abstract void loadAd();

	protected void logEvent(String eventName, String eventExtension, String adType, String error, int value) {
		if (getLogEvents()) {
			String adDisplayType = "Custom";
			if (this instanceof BannerAdAdapter) {
				adDisplayType = "Banner";
			} else if (this instanceof InterstitialAdAdapter) {
				adDisplayType = "Interstitial";
			}
			java.util.Map<String, String> parameters = new java.util.HashMap<String, String>();
			parameters.put("adTypeName", adType);
			parameters.put("adDisplayType", adDisplayType);
			parameters.put("adNetwork", getNetwork());
			
			// An empty error string is treated like null and left out of the parameters.
			if ((error != null) && !error.equals("")) {
				parameters.put("error", error);
			}
			Map<String, String> extraArguments = getExtraArgumentsForAnalytics(eventName);
			if (extraArguments != null)
			{
				// Extra arguments are added last, so they can override adTypeName, adDisplayType,
				// adNetwork or error.
				parameters.putAll(extraArguments);
			}
			// Only events whose name starts with "Ad " are also sent to Google Analytics, and they
			// go without eventExtension.
			if (eventName.startsWith("Ad ")){
				GoogleAnalytics ga = Analytics.getGoogleAnalytics();
				if(ga!=null){
					ga.logGAEvent(eventName, adType, value);
				}
			}
			Analytics.logEvent(eventName + eventExtension, parameters);
		}
	}

}
