/*
 * Sends purchases through the Samsung IAP helper and turns its payment callback into
 * PurchaseDelegate calls. doInitialize obtains the helper in production mode, and setTestPurchases
 * replaces it with a helper in test or production mode. purchase starts a payment with this object
 * as the listener, and onPayment maps the result to a completed or failed purchase.
 */
package com.welronix.system.purchasing;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

class SamsungPurchase extends Purchase implements OnPaymentListener {

	private SamsungIapHelper mIapHelper 			= null;
	private PurchaseDelegate delegate;
	
	/**
	 * Mode values passed to SamsungIapHelper.getInstance.
	 */
	private static final int TEST_MODE = 1;
	private static final int PRODUCTION_MODE = 0;
	
	public SamsungPurchase(PurchaseDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	protected void doInitialize() {
		mIapHelper = SamsungIapHelper.getInstance(ConcreteApplication.getConcreteApplication(), PRODUCTION_MODE);
	}

	public void setTestPurchases(boolean useTest) {
		mIapHelper = SamsungIapHelper.getInstance(ConcreteApplication.getConcreteApplication(), useTest ? TEST_MODE : PRODUCTION_MODE);
	}
	
	@Override
	public boolean purchase(String productID) {
		boolean didPurchaseRequestGoThrough = false;
		if (productID == null) {
			Asserts.CSAssert(false, "Null SKU provided when initiating purchase");
		} else {
			Analytics.logEvent("In App Purchase Started",
					"SamsungIAP:" + productID, "key");

			// The below call will start the payment process
			synchronized (this) {
				mIapHelper.startPayment(productID, true, this);
				// True means only that payment was started; the outcome arrives later through
				// onPayment.
				didPurchaseRequestGoThrough = true;
			}
		}
		
		return didPurchaseRequestGoThrough;
	}

	@Override
	public boolean isBillingSupported(){
		// False until doInitialize has obtained a helper.
		return mIapHelper != null;
	}
	
	public boolean consume(String purchaseState) {
		return true;
	}

	@Override
	public void onPayment(ErrorVo errVo, PurchaseVo purchaseVo) {
		// Stays null when no purchase data is given and is passed to the delegate as null.
		String skuID = null;
		
		if (purchaseVo != null) {
			skuID = purchaseVo.getItemId();
		}
		
		if (errVo != null) {
			// Code 0 completes the purchase, -1003 maps to already owned, 1 maps to user canceled,
			// and any other code to a generic error.
			switch(errVo.getErrorCode()) {
			case 0: // payment succeeded
				delegate.completedPurchase(skuID, Consts.PurchaseState.PURCHASED, purchaseVo.getPurchaseId(), null);
				break;
			case -1003: // already purchased
				delegate.failedPurchase(skuID, Consts.ResponseCode.RESULT_ITEM_ALREADY_OWNED);
				break;
			case 1: // canceled by the user
				delegate.failedPurchase(skuID, Consts.ResponseCode.RESULT_USER_CANCELED);
				break;
			default:
				delegate.failedPurchase(skuID, Consts.ResponseCode.RESULT_ERROR);
				break;
			}
		} else {
			// A callback without error information is treated as a generic error.
			delegate.failedPurchase(skuID, Consts.ResponseCode.RESULT_ERROR);
		}
	}

	@Override
	public void requestProducts(String[] productIds, RequestProductCallback callback) {
		if (callback != null) callback.requestProductsFailed("Not implemented");
	}
}
