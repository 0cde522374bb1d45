/*
 * Talks to the store's in-app billing service over a bound service connection for the shared
 * GooglePurchase instance. checkBillingSupported starts the binding. Once onServiceConnected has
 * stored the service, it calls checkBillingSupported again to ask about support, so the first
 * answer arrives through the connection callback. requestPurchase and restoreTransactions each
 * read the volatile service once and do nothing while it is unset, and unbind clears it. Results
 * go back as calls on GooglePurchase; the return values only say whether the store could be asked.
 */
package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.welronix.system.purchasing.googleV3.Security;
import com.welronix.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The store's billing service as {@link GooglePurchase} (the Purchase instance) uses it, for items
 * that are never consumed: reports billing support, opens the buying page, and restores owned items
 * as completed purchases.
 */
class BillingService {
	/**
	 * The billing API version passed in every call to the service.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Only one-time in-app items are queried and bought here.
	 */
	private static final String ITEM_TYPE = "inapp";

	/**
	 * Must be set before any other call, since every method reaches the package name or the
	 * binding through it.
	 */
	private Context context;
	/**
	 * No lock is held while calling into GooglePurchase, whose methods are synchronized and call
	 * back here.
	 */
	private volatile IInAppBillingService service;
	/**
	 * Guarded by this object's lock, and set when bindService reports that the binding is under
	 * way.
	 */
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Stored before the check so that checkBillingSupported takes its service path instead
			// of binding again.
			service = IInAppBillingService.Stub.asInterface(binder);
			checkBillingSupported();
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public void setContext(Context context) {
		this.context = context;
	}

	private static GooglePurchase purchase() {
		return (GooglePurchase) Purchase.sharedInstance();
	}

	/**
	 * Binds to the store first if needed; the answer then comes once the service is connected.
	 * Without a store, billing is reported unsupported.
	 */
	public void checkBillingSupported() {
		// Reading the volatile field once keeps the null check and the calls on the same service,
		// even if a disconnect clears the field meanwhile.
		IInAppBillingService service = this.service;
		if (service == null) {
			boolean bindFailed = false;
			synchronized (this) {
				// The lock and the bound flag make concurrent first calls bind only once, and
				// purchase() is told outside the lock, as the field comment requires.
				if (!bound) {
					Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
					intent.setPackage("com.android.vending");
					bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
					bindFailed = !bound;
				}
			}
			// A call made while bound but not yet connected reports nothing, because the
			// connection callback gives the answer.
			if (bindFailed)
				purchase().setBillingSupported(false);
			return;
		}
		try {
			// The store answers 0 for supported, and any other code counts as unsupported.
			purchase().setBillingSupported(service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE) == 0);
		} catch (RemoteException e) {
			Log.tagE("BillingService", "Error checking billing support", e);
			purchase().setBillingSupported(false);
		}
	}

	/**
	 * Opens the buying page; false if the store could not start the purchase.
	 */
	public boolean requestPurchase(String productID) {
		IInAppBillingService service = this.service;
		if (service == null)
			return false;
		try {
			Bundle result = service.getBuyIntent(API_VERSION, context.getPackageName(), productID, ITEM_TYPE, null);
			PendingIntent pendingIntent = result.getParcelable("BUY_INTENT");
			// 0 is the store's success code; a missing intent is treated the same as a refusal.
			if (result.getInt("RESPONSE_CODE") != 0 || pendingIntent == null)
				return false;
			purchase().launchBuyingPage(pendingIntent, new Intent());
			return true;
		} catch (RemoteException e) {
			Log.tagE("BillingService", "Error requesting purchase", e);
			return false;
		}
	}

	/**
	 * Reports every owned item whose signature verifies as a completed purchase, then the outcome of
	 * the restore; false if the store could not be asked.
	 */
	public boolean restoreTransactions() {
		IInAppBillingService service = this.service;
		if (service == null)
			return false;
		GooglePurchase purchase = purchase();
		try {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
			int responseCode = owned.getInt("RESPONSE_CODE");
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// A bad response code or a missing list skips the loop, but restorePurchasesComplete
			// still reports the code; for example, 3 becomes RESULT_BILLING_UNAVAILABLE.
			if (responseCode == 0 && dataList != null && signatureList != null) {
				for (int i = 0; i < dataList.size(); i++) {
					String data = dataList.get(i);
					// The two lists are paired by index, and an item whose signature fails is
					// skipped without notice.
					if (Security.verifyPurchase(purchase.getPublicKey(), data, signatureList.get(i))) {
						JSONObject json = new JSONObject(data);
						purchase.completePurchase(this, Consts.PurchaseState.PURCHASED, json.optString("productId"),
								json.optString("orderId"), json.optLong("purchaseTime"));
					}
				}
			}
			purchase.restorePurchasesComplete(Consts.ResponseCode.valueOf(responseCode));
			return true;
		} catch (RemoteException e) {
			Log.tagE("BillingService", "Error restoring purchases", e);
			return false;
		} catch (JSONException e) {
			// A malformed item stops the loop; items reported before it stay reported, and the
			// restore ends as RESULT_ERROR.
			Log.tagE("BillingService", "Bad purchase data", e);
			purchase.restorePurchasesComplete(Consts.ResponseCode.RESULT_ERROR);
			return true;
		}
	}

	/**
	 * Synchronized with the bind in checkBillingSupported so the flag and the binding agree; a
	 * later checkBillingSupported binds again.
	 */
	public synchronized void unbind() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
			service = null;
		}
	}
}
