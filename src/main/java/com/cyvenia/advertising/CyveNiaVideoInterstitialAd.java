package com.cyvenia.advertising;

/**
 * Video interstitial ad. Its listener mirrors CyveNiaInterstitialAdListener method for method, but
 * the types are unrelated, so a class handling both kinds must implement both interfaces.
 */
public interface CyveNiaVideoInterstitialAd
{

    /**
     * Listener interface for a video custom interstitial.
     */
    public interface CyveNiaVideoInterstitialAdListener
    {
        /**
         * Called when the ad successfully loads.
         * 
         * @param videoInterstitialAd
         */
        void videoInterstitialDidLoad(CyveNiaVideoInterstitialAd videoInterstitialAd);

        /**
         * Called when the ad fails to load.
         * 
         * @param videoInterstitialAd
         * @param errorMessage
         */
        void videoInterstitialDidFail(CyveNiaVideoInterstitialAd videoInterstitialAd, String errorMessage);

        /**
         * Called when the video interstitial is closed.
         * 
         * @param videoInterstitialAd
         */
        void videoInterstitialDidClose(CyveNiaVideoInterstitialAd videoInterstitialAd);

        /**
         * Called when the ad action will leave the application.
         * 
         * @param videoInterstitialAd
         */
        void videoInterstitialActionWillLeaveApplication(CyveNiaVideoInterstitialAd videoInterstitialAd);
    }
}
