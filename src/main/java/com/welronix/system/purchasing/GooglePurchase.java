/*
 * Adapts a BillingService to the Purchase API and passes its results on to a PurchaseDelegate.
 * doInitialize creates the service, asks whether billing is supported, tries a one-time restore of
 * earlier purchases and arranges for the service to unbind before shutdown. Support is reported
 * back through setBillingSupported, and a restore asked for before that report is held in
 * runAfterBillingSupportKnown until it arrives. Purchase outcomes, failures and restore results
 * come back through completePurchase, failedPurchase and restorePurchasesComplete.
 */
package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;

class GooglePurchase extends Purchase {

	private boolean inAppBillingSupported;
	private boolean billingSupportKnown;
	/**
	 * Restore deferred by restorePurchases while support is unknown; setBillingSupported runs it
	 * once and then clears it.
	 */
	private Runnable runAfterBillingSupportKnown;
	private BillingService mBillingService;
	private PurchaseDelegate delegate;
	/**
	 * Preference flag that restorePurchasesComplete sets to true only on RESULT_OK, so restores
	 * stop after the first success.
	 */
	private static final String AlreadyRestoredPurchasesKey = "com.welronix.system.Purchase.restored";

	GooglePurchase(PurchaseDelegate delegate) {
		this.delegate = delegate;
	}
	
	protected void doInitialize() {
		mBillingService = new BillingService();
		mBillingService.setContext(ConcreteApplication.getConcreteApplication());
		mBillingService.checkBillingSupported();
		// Must follow creation of mBillingService, since restorePurchases calls into it.
		restorePurchases();
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			
			public void run() {
				if (mBillingService != null) {
					mBillingService.unbind();
				}
			}
		});
	}

	public synchronized boolean purchase(String productID) {
		Analytics.logEvent("In App Purchase Started",
				"AndroidIAB:" + productID, "key");
		boolean didPurchaseRequestGoThrough;
		mBillingService.checkBillingSupported();
		// Reads the last reported flag; if checkBillingSupported has not reported yet, this may be
		// false or stale and the purchase is not requested.
		didPurchaseRequestGoThrough = isBillingSupported();
		if (didPurchaseRequestGoThrough) {
			didPurchaseRequestGoThrough = mBillingService.requestPurchase(productID);
		}
		return didPurchaseRequestGoThrough;
	}

	private synchronized boolean restorePurchases() {
		boolean attempted = false;
		Log.tagI("Purchase", "Beginning to restore purchases");
		if (!Preferences.getSharedPreferences().getBoolean(AlreadyRestoredPurchasesKey)) {
			Log.tagI("Purchase", "Attempting to restore purchases");
			mBillingService.checkBillingSupported();
			// Restore now when support has been reported; otherwise defer it until
			// setBillingSupported runs.
			if (billingSupportKnown) {
				attempted = isBillingSupported();
				if (attempted) {
					attempted = mBillingService.restoreTransactions();
				}
			} else {
				// Restore once billing support has been reported
				runAfterBillingSupportKnown = new Runnable(){

					public void run() {
						if (isBillingSupported()) {
							mBillingService.restoreTransactions();
						}
					}
					
				};
				// Reports true although the restore has only been scheduled, not started.
				attempted = true;
			}
		}
		return attempted;
	}
	
	public synchronized boolean isBillingSupported(){
		return inAppBillingSupported;
	}
	
	@Override
	public boolean consume(String purchaseToken) {
		//current billing code doesn't do this
		return true;
	}
	
	public String getPublicKey(){
		// With no delegate the key is an empty string.
		return (delegate == null) ? "" : delegate.getSecretSauce();
	}
	
	public void completePurchase(BillingService billingService, Consts.PurchaseState purchaseState, String productID, String orderId, long purchaseTime){
		Log.tagI("Purchase", "Completed purchase of " + productID + ": " + purchaseState);
		// Every state other than PURCHASED is reported as canceled or refunded.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			Analytics.logEvent("In App Purchase Completed",
					"AndroidIAB:" + productID, "key",
					orderId, "orderID");
			delegate.completedPurchase(productID, purchaseState, orderId, null);
		} else {
			delegate.completedAsCanceledOrRefunded(productID, purchaseState, orderId);
		}
	}
	
	public void launchBuyingPage(PendingIntent pendingIntent, Intent intent){
		try {
			ConcreteApplication.getConcreteApplication().startIntentSender(
					pendingIntent.getIntentSender(), intent, 0, 0, 0);
			
		} catch(IntentSender.SendIntentException e){
			Log.tagE("Purchase", "Error launching buying page", e);
		}
	}
	
	public synchronized void setBillingSupported(boolean status) {
		Log.tagI("Purchase", "Billing supported reports %s", status);
		inAppBillingSupported = status;
		billingSupportKnown = true;
		// The deferred restore runs while this object's lock is held, then is cleared so a later
		// report does not run it again.
		if (runAfterBillingSupportKnown != null) {
			runAfterBillingSupportKnown.run();
			runAfterBillingSupportKnown = null;
		}
	}
	
	public void failedPurchase(Object responseCode, String productID){
		Log.tagI("Purchase", "Failed purchase of " + productID + ": " + responseCode);
		delegate.failedPurchase(productID, responseCode);
	}
	
	public void restorePurchasesComplete(Consts.ResponseCode responseCode){
		Log.tagI("Purchase", "Attempted to restore purchases: " + responseCode);
		// Any code other than RESULT_OK stores false, so the restore is tried again on the next
		// initialization.
		Preferences.getSharedPreferences().set(AlreadyRestoredPurchasesKey, responseCode == Consts.ResponseCode.RESULT_OK);
	}

	@Override
	public void requestProducts(String[] productIds, RequestProductCallback callback) {
		if (callback != null) callback.requestProductsFailed("Not supported");
	}
}
