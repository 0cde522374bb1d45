/*
 * Wraps InMobi's IMInterstitial in the InterstitialAdAdapter lifecycle. The constructor
 * initializes the InMobi SDK with the configured app ID on the UI thread, guarded by a static
 * flag. Each loadAd creates a fresh IMInterstitial, registers this adapter as both its
 * interstitial and incentive listener, and starts loading. Every callback except onIncentCompleted
 * first checks that it belongs to the current interstitial, so events from a replaced instance are
 * ignored. Showing and dismissing the ad screen stop and restart Director and toggle the
 * audio-interrupted state.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.sound.Sound;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

public class InMobiInterstitialAdapter extends InterstitialAdAdapter implements IMIncentivisedListener, IMInterstitialListener
{
    private IMInterstitial interstitial;
    private String appID;
    /**
     * Static, so it is shared by every adapter instance that ONE_PER_UNIQUE_CONFIG creates; it is
     * only read and set inside the UI-thread runnable.
     */
    private static boolean initialized;

    protected InMobiInterstitialAdapter(Dictionary configuration, AdPoint adPoint)
    {
        super(configuration, adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
        appID = configuration.getString("appID");
        Sauron.logV("Initializing InMobi adapter with ID " + appID);
        Director.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!initialized)
                {
                    InMobi.initialize(ConcreteApplication.getConcreteApplication(), appID);
                    initialized = true;
                }
            }
        }, false);
    }

    @Override
    protected void loadAd()
    {
        // Replacing the field means later callbacks from the previous interstitial fail the
        // identity checks below.
        interstitial = new IMInterstitial(ConcreteApplication.getConcreteApplication(), appID);
        interstitial.setIMInterstitialListener(this);
        interstitial.setIMIncentivisedListener(this);
        interstitial.loadInterstitial();
    }

    @Override
    protected void showInterstitial()
    {
        // Any state other than READY, or no interstitial yet, reports an immediate show-and-hide
        // so the caller's modal flow still completes.
        if(interstitial != null && interstitial.getState() == IMInterstitial.State.READY)
            interstitial.show();
        else
        {
            Sauron.logV("CS InMobiInterstitial: showInterstitial called when no interstitial ready!");
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        }
    }

    @Override
    public String getType()
    {
        return "InMobiInterstitial";
    }

    @Override
    public void onInterstitialLoaded(IMInterstitial imAd)
    {
        if(imAd == interstitial)
            super.loadedAd();
    }

    @Override
    public void onInterstitialFailed(IMInterstitial imAd, IMErrorCode errorCode)
    {
        if(imAd == interstitial)
        {
            Sauron.logV("CS InMobi Interstitial: request failed error code = " + errorCode);

            // NO_FILL and INTERNAL_ERROR are classed as network errors and every other code as
            // AD_ERROR_MISC; the code itself is passed along as the error.
            if(errorCode == IMErrorCode.NO_FILL || errorCode == IMErrorCode.INTERNAL_ERROR)
                super.failedToLoadAd(errorCode, false, AD_ERROR_NETWORK);
            else
                super.failedToLoadAd(errorCode, false, AD_ERROR_MISC);
        }
    }

    @Override
    public void onShowInterstitialScreen(IMInterstitial imAd)
    {
        if(imAd == interstitial)
        {
            willShowModalView();
            didShowModalView();
            // While the ad covers the app, Director is stopped and audio is marked interrupted;
            // onDismissInterstitialScreen reverses both in the same order.
            Director.stop();
            Sound.setAudioInterrupted(true);
        }
    }

    @Override
    public void onDismissInterstitialScreen(IMInterstitial imAd)
    {
        if(imAd == interstitial)
        {
            willHideModalView();
            didHideModalView();
            Director.start();
            Sound.setAudioInterrupted(false);
        }
    }

    @Override
    public void onLeaveApplication(IMInterstitial imAd)
    {
        // Leaving the app and an in-ad interaction are both reported as clicks.
        if(imAd == interstitial)
            super.adClicked();
    }

    @Override
    public void onInterstitialInteraction(IMInterstitial imAd, Map<String, String> args)
    {
        if(imAd == interstitial)
            super.adClicked();
    }

    @Override
    public void onIncentCompleted(IMInterstitial imAd, Map<Object, Object> rewards)
    {
        // This callback has no identity check, so a reward reported for any interstitial reaching
        // this listener is passed on.
        incentivizedActionCompleted();
    }

	@Override
	public String getNetwork() {
		return "InMobi";
	}
}
