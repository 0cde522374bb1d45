package com.cyvenia.advertising;

/**
 * Interstitial ad.
 */
public interface CyveNiaInterstitialAd
{

    /**
     * Listener interface for custom interstitial ads.
     */
    public interface CyveNiaInterstitialAdListener
    {
        /**
         * Called when the interstitial ad successfully loads.
         * 
         * @param interstitialAd
         */
        void interstitialDidLoad(CyveNiaInterstitialAd interstitialAd);

        /**
         * Called when the interstitial ad fails to load.
         * 
         * @param interstitialAd
         * @param errorMessage
         */
        void interstitialDidFail(CyveNiaInterstitialAd interstitialAd, String errorMessage);

        /**
         * Called when the interstitial ad is closed.
         * 
         * @param interstitialAd
         */
        void interstitialDidClose(CyveNiaInterstitialAd interstitialAd);

        /**
         * Called when the interstitial ad action will leave the application.
         * 
         * @param interstitialAd
         */
        void interstitialActionWillLeaveApplication(CyveNiaInterstitialAd interstitialAd);
    }
}
