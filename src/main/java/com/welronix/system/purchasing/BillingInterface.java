/*
 * Declares callbacks a billing backend uses to report support, record completed purchases with
 * state, order and time, and launch buying pages.
 */
package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public interface BillingInterface {
    public void setBillingSupported(boolean supported);
    public void completePurchase(Context context, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime);
    public void launchBuyingPage(PendingIntent pendingIntent, Intent intent);
}
