/*
 * Drives a Millennial full-screen MMAdView through the InterstitialAdAdapter lifecycle, detecting
 * loads by polling instead of the base timeout. The view is built once in the constructor from the
 * configured key, or a sample key, with user demographics added. Without a key it stays null and
 * each load fails at once. loadAd either reports an already cached ad or calls fetch and registers
 * itself as a LoadAdListener polled every second. The notified flag lets only one of the polling
 * path, the caching callback or the timeout report each load. Consecutive caching failures are
 * counted in preferences and reset the SDK cache. Showing registers a runnable that reports the
 * hide when the app regains focus.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.util.Dictionary;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;

import java.util.Hashtable;

public class MillennialInterstitialAdapter extends InterstitialAdAdapter implements LoadAdListener, MMAdView.MMAdListener
{
    //After a couple of failures to cache an ad, the ads cache is reset.
    private static final String MM_FAILURES_KEY = "MillennialMediaFailuresCountKey";
    /**
     * With 2, the second consecutive failure resets the cache and the count: 0 becomes 1 and is
     * stored, then 1 becomes 2, which triggers resetCache and stores 0.
     */
    private static final int MAX_FAILURES_BEFORE_RESET = 2;
    /**
     * Set once the current load's outcome has been reported and reset by loadAd, so each load
     * reports at most once.
     */
    private boolean notified;
    /**
     * Counts poll ticks; with the one-second polling interval, 20 ticks give about a twenty-second
     * limit.
     */
    private int timeout;
    private final MMAdView mmAdView;
    private boolean showingAd;
    private Runnable onResumeListener;
    private boolean resumeListenerAdded;
    
    public MillennialInterstitialAdapter(Dictionary configuration, AdPoint adPoint)
    {
        super(configuration, adPoint);
        String key;
        if(Sauron.shouldLoadSampleAds())
        {
            key = "28911";
        }
        else
        {
            key = configuration.getString("key");
        }
        // A null key leaves mmAdView null, which loadAd, isAdLoaded and showInterstitial each test
        // for.
        if(key != null)
        {
            mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), key, "MMFullScreenAdTransition", true, null);
            // Draws from the banner adapter's static counter so the two kinds of view do not get
            // the same ID.
            mmAdView.setId(MillennialAdapter.MMAdViewID++);
            mmAdView.setListener(this);
            
            Hashtable< String, String> metaValues = new Hashtable<String, String>();
            MillennialAdapter.setupRequestWithUserInfo(metaValues, mmAdView);
            mmAdView.setMetaValues(metaValues);
        }
        else
            mmAdView = null;
    }

    @Override
    protected void showInterstitial()
    {
        if(mmAdView != null && mmAdView.check())
        {
            showingAd = true;
            // The flag keeps the same runnable from being registered twice when the ad is shown
            // again before the app resumes.
            if(!resumeListenerAdded)
            {
                Sauron.logV("CS Millennial Interstitial: Adding resume listener");
                resumeListenerAdded = true;
                if(onResumeListener == null)
                {
                    onResumeListener = new Runnable(){
                        @Override
                        public void run() {
                            if(showingAd)
                            {
                                Sauron.logV("CS Millennial Interstitial: Resumed from interstitial ad");
                                showingAd = false;
                                willHideModalView();
                                didHideModalView();
                                // The runnable unregisters itself after it fires once and clears
                                // the flag, so the next showInterstitial registers it again.
                                ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
                                resumeListenerAdded = false;
                            }
                        }
                    };
                }
                ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
            }
            willShowModalView();
            // Readiness is checked again after willShowModalView, and display is attempted only if
            // the ad is still ready.
            boolean displaySuccess = mmAdView.check();
            if(displaySuccess)
                displaySuccess = mmAdView.display();

            didShowModalView();

            // When display fails, the hide is reported right after the show, so the caller sees a
            // completed modal sequence.
            if(!displaySuccess) {
                willHideModalView();  
                didHideModalView();
            }
        }
        else
        {
            Sauron.logV("CS Millennial Interstitial: showInterstitial called when no interstitial ready!");
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        }
    }

    @Override
    protected void loadAd()
    {
        Sauron.logV("CS Millennial Interstitial: Load ad");
        // Both counters are reset so that a new load can report its result and gets a full
        // timeout.
        notified = false;
        timeout = 0;
        if(mmAdView == null)
        {
            notified = true;
            super.failedToLoadAd(new RuntimeException("Configuration did not include a key."), true, AD_ERROR_ADDITIONAL);
        }
        else if(mmAdView.check())
        {
            notified = true;
            markPreferencesForLoadedAd();
            super.loadedAd();
        }
        else
        {
            // Registers this adapter for polling every 1000 ms before fetch starts; the checks
            // below decide when polling stops.
            listenForLoad(this, 1000L); //We will continue to check the fetch every second
            mmAdView.fetch();
        }
    }

    @Override
    protected void scheduleTimeout(){} 
    
    @Override
    public boolean isAdLoaded()
    {
        // Returns false if no key was configured, since mmAdView is then null.
        return mmAdView != null && mmAdView.check();
    }

    @Override
    public boolean shouldNotifyAdLoaded()
    {
        // The first call claims the notification and returns true; later calls return false, as do
        // calls after the caching callback or timeout has reported.
        if(notified)
            return false;
        else
        {
            notified = true;
            return true;
        }
    }

    @Override
    public boolean shouldContinueChecking()
    {
        if(notified)
            return false;
        else
        {
            // Pre-increment means ticks 1 to 19 keep polling and the twentieth reports the failure
            // and stops.
            if(++timeout >= 20) //20 sec timeout
            {
                notified = true;
                timeout = 0;
                super.failedToLoadAd(null, false, AD_ERROR_ADDITIONAL);
            }
            else
                return true;
        }
        return false;
    }

    @Override
    public String getType()
    {
        return "MillennialInterstitial";
    }

	@Override
	public String getNetwork() {
		return "Millennial";
	}

    @Override
    public void MMAdRequestIsCaching(MMAdView mmAdView)
    {
        Sauron.logV("CS Millennial Interstitial: Request is Caching Ad");
    }

    @Override
    public void MMAdCachingCompleted(MMAdView mmAdView, boolean succeeded)
    {
        Sauron.logV("CS Millennial Interstitial: Caching complete");
        // Whichever of this callback and the polling path reports first wins; the other sees
        // notified and does nothing.
        if(!notified)
        {
            notified = true;
            
            if(succeeded)
            {
                markPreferencesForLoadedAd();
                super.loadedAd();
            }
            else
            {
                markPreferencesForFailedAd();
                super.failedToLoadAd("Unable to load cached ad.", false, AD_ERROR_NETWORK);
            }
        }
    }

    private void markPreferencesForFailedAd()
    {
        int failures = Preferences.getSharedPreferences().getInt(MM_FAILURES_KEY);
        failures++;
        if(failures >= MAX_FAILURES_BEFORE_RESET)
        {
            failures = 0;
            MMAdViewSDK.resetCache(ConcreteApplication.getConcreteApplication());
        }
        Preferences.getSharedPreferences().set(MM_FAILURES_KEY, failures);
    }

    private void markPreferencesForLoadedAd()
    {
        // A successful load zeroes the stored count, so only consecutive failures can trigger a
        // cache reset.
        Preferences.getSharedPreferences().set(MM_FAILURES_KEY, 0);
    }

    @Override
    public void MMAdClickedToOverlay(MMAdView arg0)
    {
        super.adClicked();
    }

    /**
     * Load failures reach the adapter through the caching callback and the polling timeout, not
     * through this callback.
     */
    @Override
    public void MMAdFailed(MMAdView arg0)
    {
        
    }

    @Override
    public void MMAdOverlayLaunched(MMAdView arg0)
    {
        
    }

    @Override
    public void MMAdReturned(MMAdView arg0)
    {
        
    }
}
