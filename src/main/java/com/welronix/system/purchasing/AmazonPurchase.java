/*
 * Connects the Amazon in-app purchasing service to the generic Purchase API. doInitialize
 * registers an inner listener and asks for user data; a successful reply triggers a fetch of past
 * purchase updates. purchase stores each request id against its SKU in preferences, so the later
 * asynchronous response can still name the SKU when it fails. The listener reports fulfillment to
 * the service and then informs the delegate. requestProducts keeps its identifiers and callback in
 * fields that the product-data response reads and then clears, so only one product request is
 * tracked at a time.
 */
package com.welronix.system.purchasing;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AmazonPurchase extends Purchase {
    private AmazonPurchasingObserver observer;
    /**
     * Static, so it is shared by every instance; it guards the request-to-SKU entries that
     * purchase writes and onPurchaseResponse reads and removes.
     */
    private static Object requestLock = new Object();
    private Preferences preferences;
    /**
     * Store holding "request:<requestId>" keys mapped to the SKU of each pending purchase.
     */
    private static final String PREFERENCES_NAME = "AmazonPurchasePreferences";

    /**
     * Set by requestProducts and cleared after each product-data response; this array's order sets
     * the order of the ProductInfo results.
     */
    private String[] requestProductIdentifiers;
    private Purchase.RequestProductCallback requestProductCallback;
    private Purchase.PurchaseDelegate delegate;

    public AmazonPurchase(Purchase.PurchaseDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void doInitialize() {
        preferences = Preferences.getPreferences(PREFERENCES_NAME);
        observer = new AmazonPurchasingObserver();
        PurchasingService.registerListener(ConcreteApplication.getDefaultContext(),
                observer);
        // The reply arrives in onUserDataResponse, which starts the purchase-updates fetch.
        PurchasingService.getUserData();
    }

    /**
     * Initiate a purchase of the given skuId. 
     * @param skuId the SKU of the item to purchase
     * @return true if the request was initiated successfully (which does not mean that the purchase completed yet, or even that
     * billing is enabled or that the skuId was valid), false if the purchase could not be started.
     */
    public boolean purchase(String skuId) {
        // A null SKU raises an assertion and returns false without any request being sent.
        boolean result = false;
        if ( skuId == null )
            Asserts.CSAssert(false, "Null SKU provided when initiating purchase");
        else {
            Analytics.logEvent("In App Purchase Started", "AmazonIAP:" +  skuId, "key");
            // The request and its entry are made under the same lock the listener takes, so a
            // response handled on another thread waits until the key exists.
            synchronized(requestLock) {
                RequestId requestId = PurchasingService.purchase(skuId);
                preferences.set("request:"+requestId, skuId);
            }
            preferences.savePreferences();
            result = true;
        }
        return result;

    }

    @Override
    public boolean isBillingSupported() {
        // Always true here; unavailability only shows up later as response statuses in the
        // listener.
        return true;
    }

    public boolean consume(String sku) {
        // Returns true and does nothing; fulfillment is already reported to the service when the
        // listener handles a receipt.
        return true;
    }

    @Override
    public void requestProducts(String[] productIdentifiers, RequestProductCallback callback ) {
        // With a null callback nothing is requested and the stored fields keep their earlier
        // values.
        if(callback != null) {
            this.requestProductIdentifiers = productIdentifiers;
            this.requestProductCallback = callback;
            // The set drops duplicates, e.g. ["a","a","b"] sends {a,b}, but the response loop
            // walks the array, so "a" can appear twice in the results.
            final Set<String> skus = new HashSet<String>();
            for(String sku : productIdentifiers) {
                skus.add(sku);
            }
            // A second call before the response arrives overwrites both fields, so the earlier
            // callback is never invoked.
            PurchasingService.getProductData(skus);
        }

    }

    private class AmazonPurchasingObserver implements PurchasingListener {

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {		
            final RequestId requestId = response.getRequestId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            String sku ;
            synchronized(requestLock) {
                // Same key format as in purchase; the entry is removed whatever the status, so
                // pending entries do not pile up.
                String preferenceKey = "request:"+requestId;
                sku = preferences.getString(preferenceKey);
                preferences.remove(preferenceKey);
                // On success the receipt's SKU replaces the stored one.
                if(status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                    sku = response.getReceipt().getSku();
                }
                // With no stored entry and no successful receipt, the delegate later receives an
                // empty SKU.
                if(sku == null) {
                    sku = "";
                    Asserts.CSAssert(false, "No SKU found for request %s with status %s", requestId, status);
                }
            }
            Log.d("AmazonPurchase.onPurchaseResponse (requestId=%s;  sku=%s; status=%s)", requestId, sku, status);

            switch(status) {
            // No break: after logging, control falls through so fresh purchases are fulfilled and
            // reported like already-purchased ones.
            case SUCCESSFUL:
                Analytics.logEvent("In App Purchase Completed","AmazonIAP:" +  sku , "key", 
                        response.getReceipt().getReceiptId(), "receiptId", response.getUserData().getUserId(), "userId");
            case ALREADY_PURCHASED:
                final Receipt receipt = response.getReceipt();
                // The service is told of fulfillment before the delegate hears of the purchase.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, receipt.getReceiptId(), null);
                break;

            case FAILED:
                // Every FAILED status is reported with the user-cancelled code.
                delegate.failedPurchase(sku, Consts.ResponseCode.RESULT_USER_CANCELED);
                break;

            case INVALID_SKU:
                delegate.failedPurchase(sku, "Invalid product sku ("+sku+")");
                break;

            // Any other status produces no delegate call, although the pending entry is already
            // removed.
            default:
                break;
            }		
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {  
            Log.d("AmazonPurchase.onPurchaseUpdatesResponse (status=%s)", response.getRequestStatus());
            switch ( response.getRequestStatus() ) {
            case SUCCESSFUL:
                for ( final Receipt receipt : response.getReceipts() ) {

                    // Cancelled receipts are marked UNAVAILABLE and reported as cancelled; the
                    // rest are fulfilled and reported as purchased, so restored purchases reach
                    // the delegate like fresh ones.
                    if ( receipt.isCanceled() ) {
                        final FulfillmentResult result = FulfillmentResult.UNAVAILABLE; 
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), result);
                        delegate.completedAsCanceledOrRefunded(receipt.getSku(), Consts.PurchaseState.CANCELED, null);

                    } else {
                        final FulfillmentResult result = FulfillmentResult.FULFILLED;
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), result);
                        delegate.completedPurchase(receipt.getSku(), Consts.PurchaseState.PURCHASED, receipt.getReceiptId(), null);

                    }
                }

                // Each further page re-enters this method; false asks for updates since the last
                // sync instead of the full history.
                if ( response.hasMore() ) {
                    PurchasingService.getPurchaseUpdates(false);
                }

                break;   
            // Statuses other than SUCCESSFUL are ignored and not retried.
            default:
                break;
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            Log.d("AmazonPurchase.onGetUserIdResponse (status=%s)", response.getRequestId());
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch(status) {
            case SUCCESSFUL:
                
                response.getRequestId();
                // Starts purchase restoration once the user is known.
                PurchasingService.getPurchaseUpdates(false);
                break;
            default:
                break;
            }
        }
        
        @Override
        public void onProductDataResponse(ProductDataResponse resp) {
            Log.d("AmazonPurchase.onProductDataResponse (status=%s)", resp.getRequestStatus());
            switch(resp.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, com.amazon.device.iap.model.Product> products = resp.getProductData();
                List<ProductInfo> productInfos = new ArrayList<ProductInfo>();
                // Walks the requested ids rather than the returned map, so results keep the
                // request order and ids the service did not return are skipped.
                for(String id : requestProductIdentifiers) {
                    if(products.containsKey(id)) {
                        com.amazon.device.iap.model.Product product = products.get(id);
                        productInfos.add(new ProductInfo(product.getSku(), product.getPrice()));
                    }
                }
                // An empty match list is treated as a failure rather than an empty success.
                if(productInfos.size() > 0 ) {
                    requestProductCallback.requestProductsSucceeded(productInfos.toArray(new ProductInfo[productInfos.size()]));
                } else {
                    requestProductCallback.requestProductsFailed("No products found");
                }
                break;
            case FAILED:
                requestProductCallback.requestProductsFailed("Get product data failed.");
                break;
            case NOT_SUPPORTED:
                requestProductCallback.requestProductsFailed("Get product data not supported?");
            }
            
            // Cleared after every response so a later reply cannot reach a finished callback.
            requestProductIdentifiers = null;
            requestProductCallback = null;
        }
    }

}
