// Stand-in for Google Mobile Ads (in-app purchase ads): would be asked when an ad offers a
// purchase. Ads never fill here, so it is never called.
package com.google.android.gms.ads.purchase;

/**
 * Empty in this stub; the real interface declares onInAppPurchaseRequested.
 */
public interface InAppPurchaseListener
{
}
