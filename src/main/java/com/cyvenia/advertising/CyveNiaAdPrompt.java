package com.cyvenia.advertising;

/**
 *
 * @deprecated Interstitial prompt based ads are deprecated.  See {@link CyveNiaInterstitialAd}
 *             and {@link CyveNiaVideoInterstitialAd}.
 */
@Deprecated
public interface CyveNiaAdPrompt
{

    /**
     * Listener interface for custom interstitial ad prompts.
     */
    public interface CyveNiaAdPromptListener
    {
        /**
         * Called when the ad prompt has loaded.
         */
        void adPromptDidLoad(CyveNiaAdPrompt adPrompt);

        /**
         * Called when the ad prompt fails to load; error gives the reason.
         */
        void adPromptDidFail(CyveNiaAdPrompt adPrompt, String error);

        /**
         * Called when the ad prompt is shown.
         */
        void adPromptDisplayed(CyveNiaAdPrompt adPrompt);

        /**
         * Called when the ad prompt is closed.
         * 
         * @param adPrompt
         * @param completed
         */
        void adPromptClosed(CyveNiaAdPrompt adPrompt, boolean completed);
    }
}
