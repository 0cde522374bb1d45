package com.welronix.system.purchasing;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.purchasing.googleV3.GooglePurchaseV3;
import com.welronix.util.Dictionary;

public abstract class Purchase {
	
	public interface RequestProductCallback {
		void requestProductsSucceeded(ProductInfo[] products);
		void requestProductsFailed(String message);
	}
	
	public static final String CONSUMABLE_TOKEN_KEY = "consumableToken";
	
	public interface PurchaseDelegate {
		public void completedPurchase(String productID, Consts.PurchaseState purchaseState, String orderID, Dictionary info);
		public void completedAsCanceledOrRefunded(String productID, Consts.PurchaseState purchaseState, String orderID);
		public void failedPurchase(String productID, Object info);
		public String getSecretSauce();
		
		/** This method should return whether the product in question consumes and must be consumable manually, or whether
		 * the product persists and will restore automatically
		 */
		public boolean consumesItems();
	}
	
	private static Purchase instance;

	/**
	 * Needs the app store already set through analytics, or this throws. For GOOGLE and DT the
	 * delegate must be non-null, since consumesItems() is called on it. Unknown stores get
	 * NullPurchase, which ignores the delegate.
	 */
	public static void initialize(PurchaseDelegate delegate) {
		
		AppStore store = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();
		if (store == null) {
			throw new IllegalStateException("Initialize store (by initializing analytics) prior to initializing purchases");
		}
		
		switch (store) {
		case AMAZON:
			instance = new AmazonPurchase(delegate);
			break;
		case SAMSUNG:
			instance = new SamsungPurchase(delegate);
			break;
		case DT:
		case GOOGLE:
			if (delegate.consumesItems()) {
				instance = new GooglePurchaseV3(delegate);
			} else {
				instance = new GooglePurchase(delegate);
			}
			break;
		default:
			instance = new NullPurchase();
			break;
		}
		
		// Runs after the instance is stored, so sharedInstance() already returns it while
		// initialization is running.
		instance.doInitialize();
	}
	
	/**
	 * Null until initialize has been called.
	 */
	public static Purchase sharedInstance() {
		return instance;
	}
	
	protected abstract void doInitialize();
	public abstract boolean purchase(String sku);
	/** Purchases a consumable item; by default the same as a normal purchase.
	 */
	public boolean purchaseConsumable(String sku) {
		return purchase(sku);
	}
	public abstract boolean isBillingSupported();
	/** Marks a product as consumed.
	 * Returns whether the call worked.
	 */
	public abstract boolean consume(String purchaseToken);
	public abstract void requestProducts(String[] productsIDs, RequestProductCallback callback);

	public void setTestPurchases(boolean useTest) {
		// Only implemented on Samsung for now
	}
	
	
	/**
	 * Contains core information about a purchasable item
	 */
	public static class ProductInfo {
		
		/**
		 * The Product ID
		 */
		public final String id;
		
		/**
		 * The price, as a pre-formatted, localized string
		 */
		public final String price;
		
		public ProductInfo(String id, String price) {
			this.id = id;
			this.price = price;
		}
	}
}
