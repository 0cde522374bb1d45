// Stand-in for the AdColony SDK: options of one ad request.
package com.adcolony.ads;

public class AdColonyAdOptions {

    boolean confirmationDialog;
    boolean resultsDialog;

    /**
     * Only stored here; the SDK shows this dialog around a rewarded ad.
     */
    public AdColonyAdOptions enableConfirmationDialog(boolean enable) {
        confirmationDialog = enable;
        return this;
    }

    public AdColonyAdOptions enableResultsDialog(boolean enable) {
        resultsDialog = enable;
        return this;
    }
}
