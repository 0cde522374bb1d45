/*
 * Shares one Facebook Audience Network NativeAdsManager among ad views. The lazily created
 * singleton requests five ads on the UI thread when it is constructed. Registered views get ads or
 * errors through the AdListener callbacks they extend. A view added after a load gets an ad at
 * once when one is queued, or a NO_FILL error when the last load failed. Views stay registered
 * until removed, so every later load result is pushed to each of them.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

public class PBANativeAdsManager implements NativeAdsManager.Listener {

    private final String NATIVE_AD_VIEW_PLACEMENT_ID = "YOUR_FACEBOOK_PLACEMENT_ID";

    private static PBANativeAdsManager instance;

    /**
     * Views are listeners, so the manager drives them through onAdLoaded with NativeAd instances
     * and through onError with a null ad.
     */
    public interface PBANativeAdView extends AdListener {
    }

    private NativeAdsManager fbManager;
    private List<PBANativeAdView> adViews = new ArrayList<>();
    /**
     * Set by onAdError and cleared by onAdsLoaded, so a view registered after a failed load gets
     * an error instead of waiting.
     */
    private boolean failedLoad;

    private PBANativeAdsManager() {
        fbManager = new NativeAdsManager(MainApplication.getMainApplication(), NATIVE_AD_VIEW_PLACEMENT_ID, 5);
        fbManager.setListener(this);

        Director.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                fbManager.loadAds(NativeAd.MediaCacheFlag.ALL);
            }
        }, true);
    }

    public static PBANativeAdsManager getSharedManager() {
        if (instance == null) {
            instance = new PBANativeAdsManager();
        }
        return instance;
    }

    public void addNativeAdView(PBANativeAdView ad) {
        adViews.add(ad);
        NativeAd nad = fbManager.nextNativeAd();
        if (nad != null) {
            ad.onAdLoaded(nad);
        } else if (failedLoad) {
            ad.onError(null, AdError.NO_FILL);
        }
    }

    public void removeNativeAdView(PBANativeAdView ad) {
        adViews.remove(ad);
    }

    @Override
    public void onAdsLoaded() {
        failedLoad = false;
        for (PBANativeAdView ad : adViews) {
            ad.onAdLoaded(fbManager.nextNativeAd());
        }
    }

    @Override
    public void onAdError(AdError adError) {
        Log.d("Failed to load native ads. %s", adError);
        failedLoad = true;
        for (PBANativeAdView ad : adViews) {
            ad.onError(null, adError);
        }
    }
}
