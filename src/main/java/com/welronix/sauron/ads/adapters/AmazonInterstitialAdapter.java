/*
 * Adapts an Amazon interstitial to the InterstitialAdAdapter lifecycle. loadAd builds a fresh
 * InterstitialAd with this object as listener, the SDK reports back through onAdLoaded or
 * onAdFailedToLoad, and showInterstitial displays the ad. Two flags are shared by the resume
 * callback, showInterstitial and loadAd, and they track an ad left showing across a background and
 * resume. Once a show fails after such a resume, every later loadAd fails at once.
 */
package com.welronix.sauron.ads.adapters;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;

public class AmazonInterstitialAdapter extends InterstitialAdAdapter implements AdListener {
	/**
	 * Replaced by each loadAd that gets past the broken check. It stays null until the first load,
	 * so showInterstitial and the resume callback both test for null.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * adMightBreak is raised when the resume callback closes a still-showing ad, and the next
	 * successful show clears it. adDidBreak latches when a show fails while adMightBreak is set,
	 * and nothing in this class clears it.
	 */
	private boolean adMightBreak, adDidBreak;
	
	protected AmazonInterstitialAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint);
		Sauron.logV("Amazon Interstitial initializing");
		//Initialize using the configured app key
		AdRegistration.setAppKey(config.getString("appID"));
		// On resume, an ad the SDK still reports as showing is closed from this side by calling
		// onAdDismissed directly. That sends the hide notifications even though the SDK never
		// dismissed the ad.
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			
			public void run() {
				if( interstitialAd != null && interstitialAd.isShowing()){
					Sauron.logV("Amazon Interstitial dismiss ad if coming back from background");
					onAdDismissed(interstitialAd);
					// we don't know if this ad broke yet
					adMightBreak = true;
				}
			}
		});
	}

	@Override
	protected void showInterstitial() {
		Sauron.logV("Amazon Interstitial show ad");
		// interstitialAd.showAd returns boolean indicating whether the ad was shown successfully.
		if(interstitialAd != null && interstitialAd.showAd()){
			Sauron.logV("Amazon Interstitial ad showing");
			adMightBreak = false;
		} else{
			// A failed show still sends the hide pair, so the hide notifications follow the show
			// request even when nothing appeared.
			willHideModalView();
			didHideModalView();
			Sauron.logV("Amazon Interstitial failed to show ad");
			// if the ad was dismissed on resume, failing to show now means it broke
			if(adMightBreak){
				adDidBreak = true;
			}
		}
	}

	@Override
	protected void loadAd() {
		Sauron.logV("Amazon Interstitial loading ad");
		if(adDidBreak){
			Sauron.logV("Amazon Interstitial ads are broken because it got backgrounded while showing, then improperly dismissed when resuming the app");
			// No new InterstitialAd is created once adDidBreak is set, so each load fails here
			// with AD_ERROR_ADDITIONAL.
			failedToLoadAd(null, true, AD_ERROR_ADDITIONAL);
		}else{
			// need to create a new interstitialAd instance every time.
			interstitialAd = new InterstitialAd(ConcreteApplication.getConcreteApplication());
			interstitialAd.setListener(this);
			// if there is already an ad loaded or building an ad, this will return false.
			if(!interstitialAd.loadAd()){
				failedToLoadAd(null, false, AD_ERROR_ADDITIONAL);
				Sauron.logV("Already loading/showing an ad");
			}
		}
	}

	public String getType() {
		return "AmazonInterstitial";
	}

	/**
	 * Expansion is the signal that the ad is on screen, so the show pair is sent here rather than
	 * in showInterstitial.
	 */
	public void onAdExpanded(Ad ad) {
		willShowModalView();
		didShowModalView();
	}
	
	public void onAdFailedToLoad(Ad ad, AdError error) {
		Sauron.logV("Amazon Interstitial Ad failed to load: " + error);
		// INTERNAL_ERROR and NO_FILL are reported as network errors, and any other code as
		// miscellaneous.
		if(error.getCode()==AdError.ErrorCode.INTERNAL_ERROR || error.getCode() == AdError.ErrorCode.NO_FILL){
			failedToLoadAd(error, false, AD_ERROR_NETWORK);
		} else{
			failedToLoadAd(error, false, AD_ERROR_MISC);
		}
	}

	public void onAdLoaded(Ad ad, AdProperties properties) {
		Sauron.logV("Amazon Interstitial Ad loaded");
		loadedAd();
	}
	public void onAdDismissed(Ad ad) {
		Sauron.logV("Amazon Interstitial Ad dismissed");
		willHideModalView();
		didHideModalView();
	}

	/**
	 * Left empty because hiding is reported from onAdDismissed.
	 */
	public void onAdCollapsed(Ad ad) {

	}

	@Override
	public String getNetwork() {
		return "Amazon";
	}
}
