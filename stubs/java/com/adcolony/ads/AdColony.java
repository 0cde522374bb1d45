// Stand-in for the AdColony SDK. Ads never fill here: each interstitial request reports
// onRequestNotFilled to the listener on the main thread, so no reward is ever given.
package com.adcolony.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AdColony {

    private static AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    /**
     * Ignores appId and zoneIds and always returns true, unlike the SDK's configure.
     */
    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        SdkGlobals.context = activity;
        return true;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }
}
