/*
 * Wraps the Flurry SDK's fullscreen ad in the InterstitialAdAdapter lifecycle. The adapter
 * registers itself as Flurry's ad listener, so fetch and display callbacks become loadedAd,
 * failedToLoadAd, clicks and modal-view notifications. showInterstitial calls displayAd and
 * schedules a five-second main-thread check. The tryingToShowAd flag, cleared by onAdOpened,
 * decides whether that check gives up and reports a show and hide. Once the ad opens, an
 * app-resume listener routes through resumedBeforeClose into onAdClosed in case no close callback
 * arrives.
 */
package com.welronix.sauron.ads.adapters;

import android.widget.FrameLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

public class FlurryInterstitialAdapter extends InterstitialAdAdapter implements FlurryAdListener
{
    private String adSpaceName;
    /**
     * True from the displayAd call until onAdOpened or the five-second check clears it; the
     * delayed check reads it to learn whether the ad ever opened.
     */
    private boolean tryingToShowAd = false;

    protected FlurryInterstitialAdapter(Dictionary configuration, AdPoint adPoint)
    {
        super(configuration, adPoint, CreationRule.ONLY_ONE);
        FlurryAds.initializeAds(ConcreteApplication.getConcreteApplication());
        adSpaceName = configuration.getString("adSpace");
        FlurryAds.setAdListener(this);
    }

    @Override
    protected void resumedBeforeClose()
    {
        // Going through onAdClosed stops resume listening and reports the hide, so the modal
        // sequence completes even without Flurry's close callback; the null argument is ignored
        // there.
        onAdClosed(null);
    }

    @Override
    protected void showInterstitial()
    {
        // Final so the delayed Runnable can pass the same layout to removeAd that displayAd
        // received.
        final FrameLayout viewGroupNotUsedButCantBeNull = new FrameLayout(ConcreteApplication.getConcreteApplication());
        // Give up on the ad if it hasn't opened within 5 seconds
        Director.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(tryingToShowAd)
                {
                    Sauron.logV("Flurry interstitial was cancelled because it took too long to show");
                    FlurryAds.removeAd(ConcreteApplication.getConcreteApplication(), adSpaceName, viewGroupNotUsedButCantBeNull);
                    // Reports a full show-then-hide sequence so callers waiting on the modal view
                    // can continue although no ad appeared.
                    didShowModalView();
                    willHideModalView();
                    didHideModalView();
                    tryingToShowAd = false;
                }
            }
        }, 5.0f);
        // Set before displayAd so that an onAdOpened callback can clear it and turn the pending
        // five-second check into a no-op.
        tryingToShowAd = true;
        FlurryAds.displayAd(ConcreteApplication.getConcreteApplication(), adSpaceName, viewGroupNotUsedButCantBeNull);
    }

    @Override
    protected void loadAd()
    {
        FrameLayout viewGroupNotUsedButCantBeNull = new FrameLayout(ConcreteApplication.getConcreteApplication());
        FlurryAds.fetchAd(ConcreteApplication.getConcreteApplication(), adSpaceName, viewGroupNotUsedButCantBeNull, FlurryAdSize.FULLSCREEN);
    }

    @Override
    public String getType()
    {
        return "FlurryInterstitial";
    }

    @Override
    public void onAdClicked(String arg0)
    {
        adClicked();
    }

    @Override
    public void onAdClosed(String arg0)
    {
        // Stops the resume listening started in onAdOpened, so a later app resume does not reach
        // resumedBeforeClose and report the hide again.
        stopListeningForAppResume();
        willHideModalView();
        didHideModalView();
    }

    @Override
    public void onAdOpened(String arg0)
    {
        // Clearing the flag here makes the scheduled five-second check do nothing.
        tryingToShowAd = false;
        didShowModalView();
        listenForAppResume();
    }

    @Override
    public void onApplicationExit(String arg0)
    {

    }

    @Override
    public void onRenderFailed(String arg0)
    {
        // A render failure is reported as a load failure with AD_ERROR_ADDITIONAL, while a fill
        // failure in spaceDidFailToReceiveAd uses AD_ERROR_NETWORK.
        failedToLoadAd(null, false, AD_ERROR_ADDITIONAL);
    }

    @Override
    public void onVideoCompleted(String arg0)
    {

    }

    @Override
    public boolean shouldDisplayAd(String arg0, FlurryAdType arg1)
    {
        // willShowModalView is reported at Flurry's display check, before onAdOpened reports
        // didShowModalView; returning true lets every ad display.
        willShowModalView();
        return true;
    }

    @Override
    public void spaceDidFailToReceiveAd(String arg0)
    {
        failedToLoadAd(null, false, AD_ERROR_NETWORK);
    }

    @Override
    public void spaceDidReceiveAd(String arg0)
    {
        loadedAd();
    }

    @Override
    public void onRendered(String arg0) {

    }

	@Override
	public String getNetwork() {
		return "Flurry";
	}
}
