/*
 * Interstitial adapter over AdMob's InterstitialAd. Each loadAd builds a fresh InterstitialAd for
 * the configured unit, attaches a listener that relays lifecycle events to the base class, and
 * sends a request carrying the shared user info from AdMobAdapter. showInterstitial shows the ad
 * if it has loaded, and otherwise runs a show-and-hide notification cycle so code waiting on the
 * modal callbacks still completes. getNetwork reports the mediation adapter class when AdMob
 * supplies one.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;

public class AdMobInterstitialAdapter extends InterstitialAdAdapter
{
	/**
	 * Static and applied only to InterstitialAds created after it is set, at load time.
	 */
	public static InAppPurchaseListener iapListener;
	
	private static final String AD_GENERIC_UNIT_KEY = "key";
	private static final String AD_UNIT_KEY = "keyAndroid";
	
	private InterstitialAd adMobAd;
	private final String adUnitID;

	protected AdMobInterstitialAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint);
		
		// The Android-specific key takes precedence; the generic "key" is used only when it is
		// absent, and both missing leaves the unit null.
		adUnitID = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));
	}

	@Override
	protected void showInterstitial() {
		if(adMobAd != null && adMobAd.isLoaded())
		{
			Sauron.logV("Displaying AdMob-mediated ad from adapter: %s", adMobAd.getMediationAdapterClassName());
			willShowModalView();
			adMobAd.show();
			didShowModalView();
		}
		else
		{
			// Nothing is loaded, so a complete show/hide cycle is signalled immediately in place
			// of an ad.
			Sauron.logV("CS AdMob Interstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	protected void loadAd() {
		Sauron.logV("CS AdMob Interstitial: Load Ad");
		
		if(adUnitID == null)
		{
			super.failedToLoadAd(null, true, AD_ERROR_ADDITIONAL);
		}
		else
		{
			// Detaches the listener from the previous ad so its late callbacks stop reaching this
			// adapter once it is replaced.
			if(adMobAd != null)
				adMobAd.setAdListener(null);
			
			adMobAd = new InterstitialAd(ConcreteApplication.getConcreteApplication());
			adMobAd.setAdUnitId(adUnitID);
			adMobAd.setAdListener(new AdListener() {
				
				@Override
				public void onAdLoaded() {
					Sauron.logV("CS AdMob Interstitial: Receive ad");
					loadedAd();
				}
				
				@Override
			    public void onAdFailedToLoad(int errorCode) {

					Sauron.logV("CS AdMob Interstitial: Failed to recieve ad");
					// Same mapping as the banner adapter: internal error and no-fill are network
					// failures, everything else is AD_ERROR_MISC.
					if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR ||
						    errorCode == AdRequest.ERROR_CODE_NO_FILL)
					{
						failedToLoadAd(errorCode, false, AD_ERROR_NETWORK);
					}
					else
					{
						failedToLoadAd(errorCode, false, AD_ERROR_MISC);
					}
				}
				
				@Override
				public void onAdOpened() { 
					Sauron.logV("CS AdMob Interstitial: Ad Opened");
					willShowModalView();
					didShowModalView();
				}
				
				@Override
				public void onAdClosed() {

					Sauron.logV("CS AdMob Interstitial: Ad Closed");
					willHideModalView();
					didHideModalView();
				}

				@Override
				public void onAdLeftApplication() { 
					Sauron.logV("CS AdMob Interstitial: Leave application");
					adClicked();
				}
			});
			
			if(iapListener != null)
				adMobAd.setInAppPurchaseListener(iapListener);
			
			AdRequest.Builder builder = new AdRequest.Builder();
            AdMobAdapter.setupRequestWithUserInfo(builder);
            adMobAd.loadAd(builder.build());
		}
	}

	@Override
	public String getType() {
		return "AdMobInterstitial";
	}

	@Override
	public String getNetwork() {
		// Before any load, or when no mediation adapter is reported, the network falls back to
		// "AdMob".
		if(adMobAd != null)
		{
			String adapter = adMobAd.getMediationAdapterClassName();
			if(adapter != null)
				return adapter;
		}
		
		return "AdMob";
	}
}
