/*
 * Places full-screen ads, can alternate between video and static ad types, and relays adapter
 * modal events as app-wide notifications. Callers start loading with requestInterstitialAd, check
 * with isInterstitialAdReady, and display with showInterstitialAd, which goes through the current
 * adapter's doShowInterstitial. A request that arrives while an ad is showing is deferred and
 * replayed from adapterDidHideModalView. An adapter that failed to load but asks to override is
 * held aside and shown instead when it reports itself available. With alternation on,
 * resetValidConfigurations narrows the valid configurations to the type opposite the one last
 * shown.
 */
package com.welronix.sauron.ads;

import com.welronix.sauron.Sauron;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ValueTracker;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class InterstitialAdPoint extends AdPoint {

	//Posted when the ad starts presenting a modal view
	public static final String AD_WILL_SHOW_NOTIFICATION = "CSInterstitialAdWillShow";
	//Posted when an ad is fully showing in a modal view
	public static final String AD_DID_SHOW_NOTIFICATION = "CSInterstitialAdDidShow";
	//Posted when the ad starts dismissing the modal view
	public static final String AD_WILL_HIDE_NOTIFICATION = "CSInterstitialAdWillHide";
	//Posted when the ad is no longer presenting modal view
	public static final String AD_DID_HIDE_NOTIFICATION = "CSInterstitialAdDidHide";
	
	/**
	 * Types counted as video; any other type counts as static, and this split drives alternation.
	 */
	private static List<String> videoTypes = Arrays.asList(new String[]{
		"AdMobInterstitial", "adcolony", "MillennialInterstitial", "Vungle", "FlurryInterstitial"
	});
	
	private static boolean isVideoInterstitial(String type){
		return videoTypes.contains(type);
	}
	
	/**
	 * Set after a load failure and cleared whenever a show goes ahead, so it is used at most once.
	 */
	private InterstitialAdAdapter overrideAdapter;
	private boolean isShowingInterstitial;
	/**
	 * Set when a request arrives during a show, and replayed once the ad hides.
	 */
	private boolean loadNewInterstitialWhenDone;
	
	private boolean alternateInterstitials;
	/**
	 * Type of the last ad shown; the reset keeps only configurations of the other type.
	 */
	private boolean previousInterstitialWasVideo;
	/**
	 * True after one failure has switched types, so a second failure in a row does not switch back
	 * again.
	 */
	private boolean otherTypeFailed;
	
	public InterstitialAdPoint(String name, boolean isVideo){
		super(name);
		
		if (isVideo){
			adType = AdPointType.VideoInterstitial;
		}else{
			adType = AdPointType.StaticInterstitial;
		}
	}
	
	@Override
	protected void doInitWithConfigurationData(Dictionary data) {
		super.doInitWithConfigurationData(data);
		Dictionary appSettings = (Sauron.getAppConfig() == null) ? Dictionary.EMPTY_DICTIONARY : Sauron.getAppConfig();
		
		// A settings dictionary in the data takes precedence over the app config, and the flag
		// falls back to the app config and then to false.
		Dictionary generalSettings = data.getDictionary("settings") == null ? appSettings : data.getDictionary("settings");
		alternateInterstitials = generalSettings.getBoolean("alternateInterstitials", 
				appSettings.getBoolean("alternateInterstitials", false));
		
		if (alternateInterstitials){
			//video and non-video ads can only alternate if there's at least 1 of each
			int numVideo = numberOfVideoAds();
			if (numVideo == 0 || numVideo == configurations.size()){
				alternateInterstitials = false;
			}else{
				if (!configurations.isEmpty()){
					// Set opposite to the first configuration's type so that type is offered
					// first. For example, a first type of Vungle gives false, and the reset then
					// filters out the static configs.
					previousInterstitialWasVideo = !isVideoInterstitial(
							configurations.get(0).getString("type"));
				}
			}
		}
	}
	
	private int numberOfVideoAds(){
		int numVideoAds = 0;
		for (Dictionary config : configurations){
			String type = config.getString("type");
			if (isVideoInterstitial(type)){
				++numVideoAds;
			}
		}
		return numVideoAds;
	}
	
	@Override
	protected void resetValidConfigurations(boolean afterFailure) {
		if (!alternateInterstitials){
			super.resetValidConfigurations(afterFailure);
		}else{
			//on a failure switch to the other ad type; a second failure in a row
			//leaves the valid configurations as they are
			if (afterFailure){
				if (otherTypeFailed){
					otherTypeFailed = false;
					return;
				}else{
					otherTypeFailed = true;
					previousInterstitialWasVideo = !previousInterstitialWasVideo;
				}
			} else {
				otherTypeFailed = false;
			}
			super.resetValidConfigurations(false);
			for (Iterator<Dictionary> iter = validConfigurations.iterator(); iter.hasNext();){
				Dictionary config = iter.next();
				if (isVideoInterstitial(config.getString("type")) == previousInterstitialWasVideo){
					iter.remove();
				}
			}
			//if there are no valid configurations of the other type, stop alternating
			if (validConfigurations.isEmpty()){
				alternateInterstitials = false;
				// Resets without filtering, passing the original failure flag through to the base
				// class.
				super.resetValidConfigurations(afterFailure);
			}
		}
	}

	private boolean isOverrideAdAvailable(boolean forDisplay){
		return overrideAdapter != null && overrideAdapter.isAvailableForOverride(forDisplay);
	}
	
	/**
	 * If an ad is already ready, no new load is started.
	 */
	public void requestInterstitialAd(){
		if (!isShowingInterstitial){
			loadNewInterstitialWhenDone = false;
			if (!isInterstitialAdReady()){
				requestFreshAd();
			}
		}else{
			loadNewInterstitialWhenDone = true;
		}
	}
	
	public boolean isInterstitialAdReady(){
		boolean ready = false;
		if (isOverrideAdAvailable(false)){
			ready = true;
		}else if (currentAdAdapter != null){
			ready = (currentAdAdapter.getAdReady());
		}
		return ready;
	}
	
	/**
	 * Returns true once the show is handed to the adapter, even if that adapter then finds its ad
	 * no longer ready and only runs the callback. An override that is available for display
	 * becomes the loading adapter and is passed to adReady before the current adapter is read.
	 */
	public boolean showInterstitialAd(final Runnable runWhenInterstitialDone) {
		boolean showingInterstitial;
		
		if (isInterstitialAdReady()) {
			isShowingInterstitial = true;
			if (isOverrideAdAvailable(true)) {
				loadingAdAdapter = overrideAdapter;
				adReady(overrideAdapter);
			}
			overrideAdapter = null;
			if (currentAdAdapter == null) {
				isShowingInterstitial = false;
				logEvent("Ad Not Displayed", "(none)", "(none)", -1);
				return false;
			}

			previousInterstitialWasVideo = InterstitialAdPoint.isVideoInterstitial(currentAdAdapter.getType());
			if (!previousInterstitialWasVideo
					&& !"ConcreteAdInterstitial".equals(currentAdAdapter.getType())) {
				ValueTracker.imageAdViewed();
			}

			logEvent("Ad Displayed", currentAdAdapter.getType(),
					currentAdAdapter.getNetwork());
			Sauron.logV("Displaying interstitial ad of type "
					+ currentAdAdapter.getType());
			((InterstitialAdAdapter) currentAdAdapter)
					.doShowInterstitial(runWhenInterstitialDone);
			showingInterstitial = true;
		} else {
			logEvent("Ad Not Displayed",
					(currentAdAdapter == null) ? "(none)" : currentAdAdapter.getType(),
					(currentAdAdapter == null) ? "(none)" : currentAdAdapter.getNetwork(), -1);
			showingInterstitial = false;
		}

		return showingInterstitial;
	}
	
	/**
	 * Each modal hook posts its notification, with this ad point as the object, before the base
	 * handling.
	 */
	void adapterWillShowModalView(Notification notification){
		NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_WILL_SHOW_NOTIFICATION, this);
		super.adapterWillShowModalView(notification);
	}
	
	void adapterDidShowModalView(Notification notification){
		NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_DID_SHOW_NOTIFICATION, this);
		super.adapterDidShowModalView(notification);
	}

	void adapterWillHideModalView(Notification notification){
		NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_WILL_HIDE_NOTIFICATION, this);
		super.adapterWillHideModalView(notification);
	}
	
	/**
	 * Clears the showing flag before replaying the deferred request, because while it is set
	 * requestInterstitialAd would only defer again.
	 */
	void adapterDidHideModalView(Notification notification){
		NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_DID_HIDE_NOTIFICATION, this);
		super.adapterDidHideModalView(notification);
		isShowingInterstitial = false;
		if (loadNewInterstitialWhenDone){
			requestInterstitialAd();
			loadNewInterstitialWhenDone = false;
		}
	}
	
	@Override
	void adapterAdClicked(Notification notification) {
		if (isShowingInterstitial){//ignore clicks while no interstitial is showing
			super.adapterAdClicked(notification);
		}
	}
	
	/**
	 * Only the first failing adapter that asks to override is kept, until a show clears it.
	 */
	@Override
	void adapterFailedToLoadAd(Notification notification){
		super.adapterFailedToLoadAd(notification);
		Object object = notification.getObject();
		if (overrideAdapter == null && object instanceof InterstitialAdAdapter){
			InterstitialAdAdapter adapter = (InterstitialAdAdapter)object;
			if (adapter.shouldOverrideCurrentAdIfAvailable()){
				overrideAdapter = adapter;
			}
		}
	}
}
