package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.sound.Sound;
import com.welronix.util.Dictionary;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

/**
 * ONLY_ONE is used because the VunglePub singleton gets this adapter as its listener; more
 * instances would receive duplicate events.
 */
public class VungleAdapter extends InterstitialAdAdapter implements EventListener {

	private final VunglePub vunglePub = VunglePub.getInstance();
	private boolean showingAnAd;
	
	protected VungleAdapter(Dictionary parameters, AdPoint adPoint) {
		super(parameters, adPoint, CreationRule.ONLY_ONE);
		
		vunglePub.init(ConcreteApplication.getConcreteApplication().getApplicationContext(), parameters.getString("appID"));
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			@Override
			public void run() {
				vunglePub.onPause();
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				vunglePub.onResume();
				// Returning from pause while showingAnAd is still set means no end callback came,
				// so the ad is closed here to keep the modal state balanced.
				if (showingAnAd) {
					Sauron.logV("CS VungleAdapater: In run before resume, even though we thought we were showing a Vungle ad!");
					onAdEnd(false);
				}
			}
		});
		vunglePub.addEventListeners(this);
	}

	@Override
	protected void showInterstitial() {
		if (!vunglePub.isAdPlayable())
		{
			// No ad ready!
			Sauron.logV("CS VungleAdapater: showInterstitial called when no interstitial ready!");
			
			// With no playable ad, the full show/hide sequence is still reported so the caller
			// does not wait for callbacks that never come.
			willShowModalView();
			
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
		else
		{
			showingAnAd = true;
			
			willShowModalView();
			
			AdConfig config = new AdConfig();
			// The ad plays muted whenever the app's master audio is off.
			config.setSoundEnabled(Sound.getMasterAudioEnabled());
			vunglePub.playAd(config);
		}
	}

	@Override
	protected void loadAd() {
		// Loading is reported through the Vungle event callbacks.
	}

	@Override
	public String getType() {
		return "Vungle";
	}

	@Override
	public String getNetwork() {
		return "Vungle";
	}

	@Override
	public void onAdStart() {
		// Will be called when an ad has started playing.
		didShowModalView();
	}

	@Override
	public void onAdUnavailable(String reason) {
		// Will be called when querying or playing an ad has determined that the ad is unavailable.
		failedToLoadAd(reason, false, AD_ERROR_NETWORK);
	}

	@Override
	public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
		// Will be called at the end of every view (complete or incomplete).
		// isCompletedView indicates if the user has seen the entire ad.
		// If so, we consider that an incentivized action completed, so report it.
		if (isCompletedView)
			incentivizedActionCompleted();
	}

	public void onAdEnd(boolean wasCallToActionClicked) {
		// Will be called where ad playing finished and control returned to the publisher app.

		willHideModalView();
		didHideModalView();
		// The flag is cleared after the hide callbacks. The resume hook uses it to detect an ad
		// whose end callback never came.
		showingAnAd = false;
	}

	@Override
	public void onAdPlayableChanged(boolean isAdPlayable) {
		// Will be called when the ad playable state has changed
		// (i.e. an ad has been cached and is now playable or previously
		// playable ad is no longer playable due to expiration).
		if (isAdPlayable)
			loadedAd();
		else
			failedToLoadAd("Ad no longer playable", false, AD_ERROR_NETWORK);
	}
}
