/*
 * Connects to the Play Store in-app billing service and reports purchases, restored purchases and
 * product lists to a PurchaseDelegate. doInitialize binds the service; once it connects and
 * reports version 3 support for "inapp" items, restorePurchases runs on a background thread and is
 * also registered to run before resume, paging through owned items with continuation tokens.
 * purchase asks for a buy intent, launches it under a fresh request code and registers a listener
 * that routes the matching activity result to handleActivityResult, which checks the signature
 * before calling completedPurchase. consume, restorePurchases, logPurchase and purchase read
 * mService inside the instance lock, and consumed tokens are kept in recentlyConsumedTokens so
 * those purchases are not delivered again.
 */
package com.welronix.system.purchasing.googleV3;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.IssueDebug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GooglePurchaseV3
  extends Purchase
{
  /**
   * Numeric values of the RESPONSE_CODE bundle entry; getResponseDesc turns the same numbers 0
   * through 8 into text.
   */
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
  public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  /**
   * Field names inside each JSON string of DETAILS_LIST; logPurchase divides price_amount_micros
   * by 1,000,000 to get a price in whole currency units.
   */
  public static final String DETAILS_CURRENCY_CODE = "price_currency_code";
  public static final String DETAILS_MICRO_PRICE = "price_amount_micros";
  public static final String DETAILS_PRODUCT_ID = "productId";
  /**
   * Bundle keys used in requests to and responses from the billing service.
   */
  public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
  public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  public static final String ITEM_TYPE_INAPP = "inapp";
  public static final String ITEM_TYPE_SUBS = "subs";
  public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  public static final String RESPONSE_CODE = "RESPONSE_CODE";
  public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
  public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  private static final String TAG = "GooglePurchaseV3";
  private static final boolean logDebug = false;
  /**
   * Static, so it is shared by every instance; purchase increments it before each launch so every
   * buy flow gets its own request code.
   */
  private static int REQUEST_CODE = 1938573902;
  /**
   * False until the service connects and accepts version 3 for "inapp"; also set false when no
   * service answers the bind intent or the check returns nonzero.
   */
  private boolean billingSupported;
  protected ConcreteApplication mContext;
  private IInAppBillingService mService;
  private ServiceConnection mServiceConn;
  /**
   * Set only after a successful support check; doInitialize throws once it is true.
   */
  private boolean setupDone;
  /**
   * Tokens that consume got a 0 response for; restorePurchases and handleActivityResult skip
   * purchases whose token is here, so a consumed item is not handed to the delegate a second time.
   * Read and written only inside the instance lock.
   */
  private final java.util.Set<String> recentlyConsumedTokens = new java.util.HashSet<String>();
  
  /**
   * Receives completed and failed purchases and supplies the value passed to
   * Security.verifyPurchase.
   */
  private final com.welronix.system.purchasing.Purchase.PurchaseDelegate delegate;
  private final String IAPIssue = "IAP";
  
  public GooglePurchaseV3(com.welronix.system.purchasing.Purchase.PurchaseDelegate delegate)
  {
    this.delegate = delegate;
  }
  
  /**
   * Starts an asynchronous bind; results arrive in onServiceConnected. If the context or package
   * manager is null, or no service resolves the intent, billingSupported is set false and nothing
   * is bound.
   */
  protected void doInitialize()
  {
    mContext = ConcreteApplication.getConcreteApplication();
    if (setupDone)
    {
      throw new IllegalStateException("IAB is already set up.");
    }
    logDebug("Starting in-app billing setup.");
    mServiceConn = new ServiceConnection()
    {
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        logDebug("Billing service connected.");
        IssueDebug.log("IAP", "Google billing service connected");
        // From here every mService call is an IPC call that can throw RemoteException.
        mService = IInAppBillingService.Stub.asInterface(binder);
        String packageName = mContext.getPackageName();
        try
        {
          logDebug("Checking for in-app billing 3 support.");
          // Any nonzero response leaves setupDone false and schedules no restore, so a later
          // doInitialize will not throw.
          int response = mService.isBillingSupported(3, packageName, "inapp");
          if (response != 0)
          {
            billingSupported = false;
            return;
          }
          logDebug("In-app billing version 3 supported for " + packageName);
          IssueDebug.log("IAP", "In-app billing version 3 supported for " + packageName);
          
          // A null continuation token makes restorePurchases start from the first page of owned
          // items.
          Runnable restoreTask = new Runnable()
          {
            public void run()
            {
              restorePurchases(null);
            }
          };
          // Flags are set before the restore is scheduled, so isBillingSupported already reports
          // true while the first restore runs.
          billingSupported = true;
          setupDone = true;
          // Restore runs once now and is handed to runBeforeResume as well; already consumed
          // tokens are filtered inside restorePurchases, so repeats do not re-deliver them.
          Director.runOnBackgroundThread(restoreTask);
          ConcreteApplication.getConcreteApplication().runBeforeResume(restoreTask);
        }
        catch (RemoteException e)
        {
          // On failure billingSupported keeps its earlier value and setupDone stays false.
          com.welronix.util.Log.tagE("GooglePurchaseV3", "Error during setup", e);
        }
      }
      
      public void onServiceDisconnected(ComponentName name)
      {
        logDebug("Billing service disconnected.");
        // Nulling under the lock means code that checks mService inside a synchronized block sees
        // either the live proxy or null; those methods then return early until the service
        // connects again.
        synchronized (GooglePurchaseV3.this)
        {
          mService = null;
          return;
        }
      }
    };
    // setPackage limits the intent to the Play Store app; bindService rejects intents with no
    // component or package on Android 5.0 and later.
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    PackageManager packageManager;
    if (mContext == null) {
      packageManager = null;
    } else {
      packageManager = mContext.getPackageManager();
    }
    List<ResolveInfo> services;
    if (packageManager != null) {
      services = packageManager.queryIntentServices(intent, 0);
    } else {
      services = null;
    }
    if ((services == null) || (services.isEmpty()))
    {
      billingSupported = false;
      return;
    }
    // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running.
    mContext.bindService(intent, mServiceConn, 1);
  }
  
  /**
   * Fetches one page of owned "inapp" items per loop and feeds the next page's continuation token
   * back into getPurchases. Stops when the token is null or empty, the service is gone, the bundle
   * is null or any of the three lists is missing. A nonzero response code is only logged; the
   * lists are still read.
   */
  private void restorePurchases(String continuationToken)
  {
    IssueDebug.log("IAP", "trying to restore google purchase");
    try
    {
      do
      {
        Bundle purchases;
        // Check and call share the lock so onServiceDisconnected cannot null mService between
        // them; the lock is held for the whole IPC call.
        synchronized (this)
        {
          if (mService == null)
          {
            com.welronix.util.Log.tagW("GooglePurchaseV3", "Unable to continue restoring purchases because the service is not available.");
            IssueDebug.log("IAP", "Unable to continue restoring purchases because the service is not available.");
            return;
          }
          purchases = mService.getPurchases(3, mContext.getPackageName(), "inapp", continuationToken);
        }
        if (purchases == null)
        {
          com.welronix.util.Log.tagW("GooglePurchaseV3", "Unable to continue restoring purchases because the service failed to return a bundle (Maybe due to IPC failure?)");
          IssueDebug.log("IAP", "Unable to continue restoring purchases because the service failed to return a bundle (maybe due to IPC failure?)");
          return;
        }
        int responseCode = getResponseCodeFromBundle(purchases);
        logDebug("Owned items response: %s", new Object[] { String.valueOf(responseCode) });
        if (responseCode != 0) {
          logDebug("getPurchases() failed");
        }
        // Missing keys are only logged here; the null check on the lists below is what stops the
        // loop.
        if ((!purchases.containsKey("INAPP_PURCHASE_ITEM_LIST")) || (!purchases.containsKey("INAPP_PURCHASE_DATA_LIST")) || (!purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")))
        {
          com.welronix.util.Log.tagW("GooglePurchaseV3", "Bundle returned from getPurchases() doesn't contain required fields.");
          IssueDebug.log("IAP", "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        ArrayList<String> skuList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if ((skuList == null) || (dataList == null) || (signatureList == null))
        {
          com.welronix.util.Log.tagW("GooglePurchaseV3", "Unable to continue restoring purchases because the bundle returned by getPurchases did not include any purchase data.");
          IssueDebug.log("IAP", "Unable to continue restoring purchases because the bundle returned by getPurchases did not include any purchase data.");
          return;
        }
        // The three lists are read in parallel by index, bounded by dataList's size, so entry i of
        // each describes the same purchase.
        for (int index = 0; index < dataList.size(); index++)
        {
          String purchaseData = dataList.get(index);
          String signature = signatureList.get(index);
          String sku = skuList.get(index);
          // Only entries that Security.verifyPurchase accepts reach the delegate; the rest are
          // logged and skipped.
          if (Security.verifyPurchase(delegate.getSecretSauce(), purchaseData, signature))
          {
            logDebug("Sku is owned: %s", new Object[] { sku });
            PurchaseInfo purchaseInfo = new PurchaseInfo(purchaseData, signature);
            // A purchase with no token is not delivered, because the token is the key consume and
            // the skip set rely on.
            if (TextUtils.isEmpty(purchaseInfo.getToken()))
            {
              com.welronix.util.Log.tagW("GooglePurchaseV3", "empty/null token!");
              logDebug("Purchase data: %s", new Object[] { purchaseData });
            }
            else
            {
              // The check and the delivery run under the same lock consume uses to add tokens, so
              // a token cannot be added between the contains check and completedPurchase.
              synchronized (this)
              {
                if (!recentlyConsumedTokens.contains(purchaseInfo.getToken()))
                {
                  Dictionary dictionary = new Dictionary();
                  dictionary.put("consumableToken", purchaseInfo.getToken());
                  dictionary.put("INAPP_PURCHASE_DATA", purchaseData);
                  dictionary.put("INAPP_DATA_SIGNATURE", signature);
                  delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, purchaseInfo.getOrderId(), dictionary);
                  IssueDebug.log("IAP", "sucessfully restored purchase");
                }
              }
            }
          }
          else
          {
            com.welronix.util.Log.tagW("GooglePurchaseV3", "Purchase signature verification **FAILED**. Not adding item.");
            IssueDebug.log("IAP", "purchase signature verification failed. not adding item.");
            logDebug("   Purchase data: " + purchaseData);
            logDebug("   Signature: " + signature);
          }
        }
        // A page with continuation token "abc" leads to a second getPurchases call with "abc"; a
        // null or empty token ends the loop.
        continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
        logDebug("Continuation token: %s", new Object[] { continuationToken });
      } while (!TextUtils.isEmpty(continuationToken));
    }
    catch (RemoteException e)
    {
      com.welronix.util.Log.tagE("GooglePurchaseV3", "Error trying to restore purchases", e);
    }
  }
  
  /**
   * Synchronized with the other service users. Returns false when there is no service, the
   * response is nonzero or the call throws; only a 0 response stores the token.
   */
  public synchronized boolean consume(String token)
  {
    if (mService == null)
    {
      com.welronix.util.Log.tagW("GooglePurchaseV3", "Unable to consume purchase because the service is not available.");
      IssueDebug.log("IAP", "Unable to consume purchase because the service is not available.");
      return false;
    }
    try
    {
      int response = mService.consumePurchase(3, mContext.getPackageName(), token);
      if (response == 0)
      {
        recentlyConsumedTokens.add(token);
        IssueDebug.log("IAP", "Successfully consumed purchase, token: " + response);
        return true;
      }
      com.welronix.util.Log.tagW("GooglePurchaseV3", "Unable to consume purchase %s; Error: %d", token, Integer.valueOf(response));
      IssueDebug.log("IAP", "Unable to consume purchase. Error: " + response);
      return false;
    }
    catch (RemoteException e)
    {
      IssueDebug.log("IAP", "Error consuming purchase: " + e.toString());
      return false;
    }
  }
  
  /**
   * A missing RESPONSE_CODE counts as 0 (OK). Integer and Long are accepted, so a Long 7 gives 7;
   * any other type throws RuntimeException, which the callers' RemoteException handlers do not
   * catch.
   */
  private int getResponseCodeFromBundle(Bundle bundle)
  {
    Object value = bundle.get("RESPONSE_CODE");
    if (value == null)
    {
      logDebug("Bundle with null response code, assuming OK (known issue)");
      IssueDebug.log("IAP", "Bundle with null response code, assuming OK (known issue)");
      return 0;
    }
    if ((value instanceof Integer)) {
      return ((Integer)value).intValue();
    }
    if ((value instanceof Long)) {
      return (int)((Long)value).longValue();
    }
    throw new RuntimeException("Unexpected type for bundle response code: " + value.getClass().getName());
  }
  
  /**
   * Success needs resultCode -1 (Activity.RESULT_OK), response 0, non-null data and signature, and
   * a passing signature check. Result OK with a nonzero response fails with its description, so
   * response 7 gives "7:Item Already Owned". Any other result code fails with "Unknown purchase
   * response" plus the description.
   */
  private void handleActivityResult(int resultCode, final String sku, Intent data)
  {
    int responseCode = getResponseCodeFromBundle(data.getExtras());
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    if ((resultCode == -1) && (responseCode == 0))
    {
      logDebug("Successful resultcode from purchase activity.");
      logDebug("Purchase data: %s", new Object[] { purchaseData });
      logDebug("Data signature: %s", new Object[] { signature });
      logDebug("Extras: %s", new Object[] { data.getExtras() });
      IssueDebug.log("IAP", "Successful resultcode from purchse activity.");
      IssueDebug.log("IAP", "Purchase data: " + purchaseData);
      IssueDebug.log("IAP", "Data signature: " + signature);
      if ((purchaseData == null) || (signature == null))
      {
        logDebug("Extras: %s", new Object[] { data.getExtras().toString() });
        IssueDebug.log("IAP", "BUG: either purchaseData or dataSignature is null.");
        delegate.failedPurchase(sku, "IAB returned null purchaseData or dataSignature");
        return;
      }
      if (!Security.verifyPurchase(delegate.getSecretSauce(), purchaseData, signature))
      {
        IssueDebug.log("IAP", "Purchase signature verification FAILED for sku " + sku.toString());
        delegate.failedPurchase(sku, "Signature verification failed");
        return;
      }
      logDebug("Purchase signature successfully verified.");
      IssueDebug.log("IAP", "Purchase signature successfully verified");
      
      PurchaseInfo purchaseInfo = new PurchaseInfo(purchaseData, signature);
      // logPurchase makes a synchronous getSkuDetails call, so the delegate is told only after the
      // price lookup finishes.
      logPurchase(sku);
      Analytics.logEvent("In App Purchase Completed", "AndroidIAB:" + sku, "key", purchaseInfo.getOrderId(), "orderID", purchaseInfo.getToken(), "token");
      synchronized (this)
      {
        if (!recentlyConsumedTokens.contains(purchaseInfo.getToken()))
        {
          Dictionary dictionary = new Dictionary();
          dictionary.put("consumableToken", purchaseInfo.getToken());
          dictionary.put("INAPP_PURCHASE_DATA", purchaseData);
          dictionary.put("INAPP_DATA_SIGNATURE", signature);
          delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, purchaseInfo.getOrderId(), dictionary);
          IssueDebug.log("IAP", "Completing purchase");
        }
        // Leaving here skips the two failure branches below, which are meant only for non-success
        // results.
        return;
      }
    }
    if (resultCode == -1)
    {
      String description = getResponseDesc(responseCode);
      logDebug("Result code was OK but in-app billing response was not OK: %s", new Object[] { description });
      IssueDebug.log("IAP", "Result code was OK but in-app billing response was not OK: " + description.toString());
      delegate.failedPurchase(sku, description);
      return;
    }
    String description = getResponseDesc(responseCode);
    IssueDebug.log("IAP", "Purchase failed. Result code: " + resultCode + " reason: " + description);
    delegate.failedPurchase(sku, "Unknown purchase response " + description);
  }
  
  /**
   * Codes at or below -1000 index helperDescriptions by -1000 minus the code, and codes outside
   * that table fall back to a generic text, so -1050 gives "-1050:Unknown IAB Helper Error". Codes
   * 0 to 8 index billingDescriptions, so 4 gives "4:Item unavailable". Everything else, such as 12
   * or -5, gives the code plus ":Unknown".
   */
  private static String getResponseDesc(int code)
  {
    String[] billingDescriptions = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
    String[] helperDescriptions = { "0:OK/-1001:Remote exception during initialization", "-1002:Bad response received", "-1003:Purchase signature verification failed", "-1004:Send intent failed", "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token", "-1008:Unknown error", "-1009:Subscriptions not available", "-1010:Invalid consumption attempt" };
    String description;
    if (code <= -1000)
    {
      int index = -1000 - code;
      description = String.valueOf(code) + ":Unknown IAB Helper Error";
      if ((index >= 0) && (index < helperDescriptions.length)) {
        description = helperDescriptions[index];
      }
    }
    else if ((code >= 0) && (code < billingDescriptions.length))
    {
      description = billingDescriptions[code];
    }
    else
    {
      description = String.valueOf(code) + ":Unknown";
    }
    return description;
  }
  
  /**
   * Asks for details of the single sku and passes its price and currency to Analytics.logPurchase.
   * Nothing happens if there is no service, and a RemoteException is swallowed. The lock is held
   * during the IPC call.
   */
  private void logPurchase(String sku)
  {
    try
    {
      synchronized (this)
      {
        if (mService == null) {
          return;
        }
        Bundle query = new Bundle();
        
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
        int responseCode = getResponseCodeFromBundle(skuDetails);
        if (responseCode == 0)
        {
          // A bad entry is logged and the loop continues with the next. For example, 990000 micros
          // is logged as 0.99.
          for (String detailsJson : skuDetails.getStringArrayList("DETAILS_LIST"))
          {
            try
            {
              JSONObject details = new JSONObject(detailsJson);
              Analytics.logPurchase(sku, details.getDouble("price_amount_micros") / 1000000.0D, details.getString("price_currency_code"));
            }
            catch (JSONException e)
            {
              com.welronix.util.Log.tagE("ProductDetails", "Error parsing sku details", e);
              new JSONObject();
            }
            catch (NullPointerException e)
            {
              com.welronix.util.Log.tagE("ProductDetails", "Missing sku info", e);
              new JSONObject();
            }
          }
        }
        else
        {
          com.welronix.util.Log.w("failed to get sku info. Response: " + responseCode);
        }
      }
    }
    catch (RemoteException e) {}
  }
  
  /**
   * Returns true only when the buy screen was launched; the real outcome reaches the delegate
   * later through the listener. Returns false when there is no service, the buy intent response is
   * nonzero, or either IPC call or the launch throws.
   */
  public boolean purchase(final String identifier)
  {
    Analytics.logEvent("In App Purchase Started", "AndroidIAB:" + identifier, "key");
    IssueDebug.log("IAP", "Starting in app purchase");
    Bundle buyIntent;
    try
    {
      synchronized (this)
      {
        if (mService == null)
        {
          IssueDebug.log("IAP", "Unable to make purchase because the service is not available.");
          return false;
        }
        buyIntent = mService.getBuyIntent(3, mContext.getPackageName(), identifier, "inapp", null);
      }
      if (getResponseCodeFromBundle(buyIntent) != 0)
      {
        IssueDebug.log("IAP", "Unable to buy item, error response: " + getResponseCodeFromBundle(buyIntent));
        return false;
      }
    }
    catch (RemoteException e)
    {
      IssueDebug.log("IAP", "Exception while creating purchase intent: " + e.toString());
      return false;
    }
    // The new value is copied into a final local so the listener matches only this launch; the
    // first purchase after class load uses 1938573903.
    REQUEST_CODE += 1;
    final int myRequestCode = REQUEST_CODE;
    
    PendingIntent pendingIntent = (PendingIntent)buyIntent.getParcelable("BUY_INTENT");
    logDebug("Launching buy intent for %s", new Object[] { identifier });
    IssueDebug.log("IAP", "Launching buy intent for: " + identifier);
    try
    {
      // Ignores results carrying other request codes. resultCode 0 is Activity.RESULT_CANCELED,
      // whose response code is turned into a Consts.ResponseCode for failedPurchase. The listener
      // removes itself after handling its own code, so it acts once.
      com.welronix.system.ActivityResultListener listener = new com.welronix.system.ActivityResultListener()
      {
        public void receivedActivityResult(int requestCode, int resultCode, Intent data)
        {
          if (requestCode == myRequestCode) {
            if (resultCode == 0)
            {
              // Without result data the cancellation is reported as a developer error
              int responseCode = 5;
              if (data != null)
              {
                responseCode = getResponseCodeFromBundle(data.getExtras());
                String description = GooglePurchaseV3.getResponseDesc(responseCode);
                logDebug("Purchase canceled - Response: %s", new Object[] { description });
                IssueDebug.log("IAP", "Purchase canceled - reponse: " + description);
              }
              else
              {
                logDebug("Purchase canceled - no data");
                IssueDebug.log("IAP", "purchase canceled - no data");
              }
              Consts.ResponseCode code = Consts.ResponseCode.valueOf(responseCode);
              delegate.failedPurchase(identifier, code);
            }
            else if (data == null)
            {
              IssueDebug.log("IAP", "Null data in IAB activity result");
              delegate.failedPurchase(identifier, "Null data in IAB result");
            }
            else
            {
              handleActivityResult(resultCode, identifier, data);
            }
            GooglePurchaseV3.this.mContext.removeListener(this);
          }
        }
      };
      // Registered before the sender starts so the listener is already in place when the result is
      // dispatched.
      mContext.runOnActivityResult(listener);
      IssueDebug.log("IAP", "Starting intent sender for result");
      // The three zeros are the fill-in flag mask, flag values and extra flags, so the buy intent
      // is sent unchanged.
      mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), myRequestCode, new Intent(), 0, 0, 0);
      return true;
    }
    catch (IntentSender.SendIntentException e)
    {
      com.welronix.util.Log.tagE("GooglePurchaseV3", "Exception while starting purchase intent.", e);
      IssueDebug.log("IAP", "Exception while starting purchase intent: " + e.toString());
      return false;
    }
  }
  
  /**
   * Reflects the latest setup outcome; it stays false until onServiceConnected finishes the
   * support check.
   */
  public boolean isBillingSupported()
  {
    return billingSupported;
  }
  
  /**
   * The body is empty, so every logDebug call does nothing, though its arguments are still built.
   */
  private void logDebug(String message, Object... args) {}
  
  /**
   * Runs on a background thread, and the callbacks are also invoked there; callbacks may be null.
   * More than 20 identifiers only triggers a warning, and all are still sent. A bundle with no
   * DETAILS_LIST fails with the response description, so response 3 gives "Failed: 3:Billing
   * Unavailable".
   */
  public void requestProducts(final String[] identifiers, final Purchase.RequestProductCallback callbacks)
  {
    Director.runOnBackgroundThread(new Runnable()
    {
      public void run()
      {
        Bundle query = new Bundle();
        
        ArrayList<String> skuList = new ArrayList<String>();
        for (String identifier : identifiers)
        {
          skuList.add(identifier);
        }
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        try
        {
          if (identifiers.length > 20) {
            com.welronix.util.Log.w("Requesting more than 20 IAP SKUs at once is not presently supported (%d requested)", new Object[] { Integer.valueOf(identifiers.length) });
          }
          Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
          if (!skuDetails.containsKey("DETAILS_LIST"))
          {
            int responseCode = getResponseCodeFromBundle(skuDetails);
            if (responseCode != 0) {
              logDebug("getSkuDetails() failed: %s", new Object[] { getResponseDesc(responseCode) });
            } else {
              logDebug("getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
            if (callbacks != null) {
              callbacks.requestProductsFailed("Failed: " + getResponseDesc(responseCode));
            }
          }
          else
          {
            ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
            ArrayList<Purchase.ProductInfo> products = new ArrayList<Purchase.ProductInfo>();
            for (String detailsJson : detailsList)
            {
              try
              {
                // nextValue returns whatever JSON value the string holds instead of throwing on a
                // non-object, so arrays or plain values are skipped with a debug message.
                Object parsed = new JSONTokener(detailsJson).nextValue();
                if ((parsed instanceof JSONObject))
                {
                  JSONObject details = (JSONObject)parsed;
                  // optString returns an empty string when a field is absent, so an entry without
                  // a price still yields a ProductInfo.
                  String productId = details.optString("productId");
                  String price = details.optString("price");
                  products.add(new Purchase.ProductInfo(productId, price));
                }
                else
                {
                  logDebug("invalid json object in response: %s", new Object[] { detailsJson });
                }
              }
              catch (JSONException e)
              {
                logDebug("Malformed json string: %s", new Object[] { e });
              }
            }
            if (callbacks != null) {
              callbacks.requestProductsSucceeded((Purchase.ProductInfo[])products.toArray(new Purchase.ProductInfo[products.size()]));
            }
          }
        }
        catch (RemoteException e)
        {
          if (callbacks != null) {
            callbacks.requestProductsFailed("Failed: " + e);
          }
        }
      }
    });
  }
}
