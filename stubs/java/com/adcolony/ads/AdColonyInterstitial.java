// Stand-in for the AdColony SDK: a filled interstitial. Ads never fill here, so none is ever made.
package com.adcolony.ads;

public class AdColonyInterstitial {

    private AdColonyInterstitial() {
    }

    /**
     * Always true here; the SDK's stays false until the ad expires.
     */
    public boolean isExpired() {
        return true;
    }

    public boolean show() {
        return false;
    }
}
