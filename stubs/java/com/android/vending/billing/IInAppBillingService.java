// Stand-in for the Play billing service interface (in-app billing API 3), written as a plain Java
// interface with the Stub/asInterface of its generated binder. The Stub answers as a store where
// nothing was paid for: it knows the prices of its own product list, buying hands back a buy
// intent for its purchase screen (PurchaseActivity), where the user can only cancel, and
// owned-items queries return nothing, unless a test has set a purchase as paid with
// setPurchasedForTest.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		private static final int RESULT_OK = 0;
		private static final int RESULT_ITEM_NOT_OWNED = 8;

		/**
		 * The products this store sells for the app, as its console lists them: sku, title and
		 * price in millionths of a US dollar.
		 */
		private static final Object[][] PRODUCTS = { { "pins_10", "Handful of gold pins", 990000L },
				{ "pins_60", "Bucket of gold pins", 4990000L }, { "pins_130", "Barrel of gold pins", 9990000L },
				{ "money_tree", "Money tree", 4990000L } };

		/**
		 * Parallel lists of the purchases a test set as paid: sku, purchase data, signature.
		 */
		private static final ArrayList<String> paidSkus = new ArrayList<String>();
		private static final ArrayList<String> paidData = new ArrayList<String>();
		private static final ArrayList<String> paidSignatures = new ArrayList<String>();

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder that is not one of these Stubs could only lead to a remote store, which does
		 * not exist here, so it gets a Stub of its own.
		 */
		public static IInAppBillingService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService)
				return (IInAppBillingService) local;
			return new Stub();
		}

		/**
		 * For tests only: marks a purchase as paid, so owned-items queries return it until it is
		 * consumed (by the "purchaseToken" of its purchase data).
		 */
		public static void setPurchasedForTest(String sku, String purchaseData, String signature)
		{
			synchronized (paidSkus)
			{
				paidSkus.add(sku);
				paidData.add(purchaseData);
				paidSignatures.add(signature);
			}
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Every API version and type counts as supported here; the Play service answers 3 (billing
		 * unavailable) for a version it does not support.
		 */
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return RESULT_OK;
		}

		/**
		 * The details of the asked skus that are in the product list; unknown skus are left out.
		 */
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			for (Object[] product : PRODUCTS)
			{
				if (skus != null && skus.contains(product[0]))
				{
					long micros = (Long) product[2];
					try
					{
						details.add(new JSONObject().put("productId", product[0]).put("type", "inapp")
								.put("price", String.format(Locale.US, "$%.2f", micros / 1000000.0)).put("price_amount_micros", micros)
								.put("price_currency_code", "USD").put("title", product[1]).put("description", product[1]).toString());
					}
					catch (JSONException e)
					{
						throw new IllegalStateException(e);
					}
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		/**
		 * A buy intent for the store's purchase screen of the sku.
		 */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Intent screen = new Intent().setClassName("com.android.vending", PurchaseActivity.class.getName()).putExtra("sku", sku);
			Bundle result = new Bundle();
			// OK is always answered here, even for a sku that is paid and not yet consumed, for
			// which the Play service answers 7 (item already owned).
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		/**
		 * type and continuationToken are ignored here, so a "subs" query lists the same in-app
		 * purchases; the Play service lists only purchases of the asked type. No continuation
		 * token is set, as on a last page.
		 */
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			synchronized (paidSkus)
			{
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(paidSkus));
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(paidData));
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(paidSignatures));
			}
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			synchronized (paidSkus)
			{
				for (int i = 0; i < paidData.size(); i++)
				{
					if (purchaseToken != null && purchaseToken.equals(tokenOf(paidData.get(i))))
					{
						paidSkus.remove(i);
						paidData.remove(i);
						paidSignatures.remove(i);
						return RESULT_OK;
					}
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}

		private static String tokenOf(String purchaseData)
		{
			try
			{
				return new JSONObject(purchaseData).optString("purchaseToken", null);
			}
			catch (JSONException e)
			{
				return null;
			}
		}
	}
}
