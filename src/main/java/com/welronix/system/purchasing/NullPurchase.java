/*
 * Implements every Purchase operation as a no-op that reports failure: billing is unsupported,
 * purchase and consume return false, and product requests fail at once.
 */
package com.welronix.system.purchasing;

class NullPurchase extends Purchase {

	@Override
	public void doInitialize() {
		
	}

	@Override
	public boolean purchase(String sku) {
		return false;
	}

	@Override
	public boolean isBillingSupported() {
		return false;
	}

	@Override
	public boolean consume(String purchaseState) {
		return false;
	}

	@Override
	public void requestProducts(String[] productIds, RequestProductCallback callback) {
		if (callback != null) callback.requestProductsFailed("Not supported");
	}

}
