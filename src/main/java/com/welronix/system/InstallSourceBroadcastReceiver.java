/*
 * Captures the install referrer broadcast, records it as analytics user values, and passes the
 * same intent on to other referrer receivers. onReceive submits right away through
 * submitReferrerEventIfNecessary. When analytics is not yet Running, it stores the referrer in
 * private shared preferences instead, and initStatics later reads it back, submits it and clears
 * it. A non-empty referrer is parsed as an ampersand-separated key=value query, and its utm_source
 * and utm_medium values become a single "source / medium" string.
 */
package com.welronix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.lang.reflect.Method;
import java.util.HashMap;

public class InstallSourceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Replays a referrer that onReceive stored while analytics was not running. The stored value
     * is cleared only after submitReferrerEventIfNecessary reports success, so each call retries
     * it until analytics reaches Running.
     */
    static void initStatics() {
        String referrer = getInstallSourceReferrer();
        
        if (referrer != null) {
            Analytics.getAnalytics();
            if (submitReferrerEventIfNecessary(referrer))
                clearInstallSourceReferrer();
        }
    }
    
    private static final String REFERRER_KEY = "referrer";
    /**
     * Returns false without touching analytics unless it is Running, which tells onReceive to
     * store the referrer instead. A non-empty referrer is recorded as "source / medium" and also
     * kept whole as fullReferrer; for example, "utm_source=a&utm_medium=b" gives "a / b". An empty
     * one, as from an intent with no extra, is recorded as "(direct) / (none)".
     */
    private static boolean submitReferrerEventIfNecessary(String referrer)  {
        if (Analytics.getState() != Analytics.State.Running)
            return false;
        
        boolean didSubmit = false;
        if (referrer != null) {
            HashMap<String, String> params = parseReferrerArguments(referrer);
            Analytics.setUserAppInstanceValue(REFERRER_KEY, 
                    (params != null) ? formatPropertiesForEvent(params) : (referrer.length() == 0) ? "(direct) / (none)" : referrer);
            didSubmit = true;
            if (referrer.length() > 0)
                Analytics.setUserAppInstanceValue("fullReferrer", referrer);
        }
        return didSubmit;
    }
    
    private static final String MY_PREFS = "InstallSource_prefs";
    private static final String INSTALL_SOURCE_REFERRER = "InstallSourceReferrer";
    
    private static void clearInstallSourceReferrer() {
        // Mode 0 is private mode, the same file that onReceive writes through the receiver's
        // context.
        SharedPreferences prefs = ConcreteApplication.getConcreteApplication().getSharedPreferences(MY_PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Putting null removes the key, so getInstallSourceReferrer then returns null and
            // initStatics skips submission.
            editor.putString(INSTALL_SOURCE_REFERRER, null);
            editor.commit();
        }
    }
    
    private static String getInstallSourceReferrer() {
        SharedPreferences prefs = ConcreteApplication.getConcreteApplication().getSharedPreferences(MY_PREFS, 0);
        String referrer = null;
        if (prefs != null)
            referrer = prefs.getString(INSTALL_SOURCE_REFERRER, null);
        
        return referrer;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        /*The intent will have String extra, referrer, with things like
         * utm_source=blah&ugt_blah=blah
         */
        String referrer = intent.getStringExtra(REFERRER_KEY);
        if (referrer == null)
            referrer = "";

        // If analytics isn't running yet the referrer can't be submitted now, so it is saved
        // and submitted later from initStatics.
        if (!submitReferrerEventIfNecessary(referrer)) {
            // Save it to use later
            SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(INSTALL_SOURCE_REFERRER, referrer);
            editor.commit();
        }
        
        // Each receiver is forwarded to in its own try block, so a failure or missing library in
        // one does not stop the rest. Catching Throwable also covers the linkage errors raised
        // when a directly referenced class is missing at run time.
        try {
            CampaignTrackingReceiver trackingReceiver = new CampaignTrackingReceiver();
            trackingReceiver.onReceive(context, intent);
        } catch (Throwable t) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to Google Analytics, ensure you have included the .jar file. " + t);
        }
        
        try {
            AdjustReferrerReceiver trackingReceiver = new AdjustReferrerReceiver();
            trackingReceiver.onReceive(context, intent);
        } catch (Throwable t) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to Adjust sdk, ensure you have included the .jar file. " + t);
        }

        // These receivers are looked up by class name, so a missing library only raises a logged
        // ClassNotFoundException. onReceive is invoked only when a method taking Context and
        // Intent is found.
        try {
            Class<?> receiver = Class.forName("com.w3i.advertiser.ReferralReceiver");
            Object referralReceiver = receiver.newInstance();
            Method method = ReflectionUtils.findMethod(referralReceiver, "onReceive", Context.class, Intent.class);
            if (method != null)
                ReflectionUtils.executeMethod(method, referralReceiver, context, intent);
        } catch (Exception e) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to w3i. If you want w3i, ensure you have included the .jar file. " + e);
        }
        
        try {
            Class<?> receiver = Class.forName("com.nativex.advertiser.ReferralReceiver");
            Object referralReceiver = receiver.newInstance();
            Method method = ReflectionUtils.findMethod(referralReceiver, "onReceive", Context.class, Intent.class);
            if (method != null)
                ReflectionUtils.executeMethod(method, referralReceiver, context, intent);
        } catch (Exception e) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to NativeX. If you want NativeX, ensure you have included the .jar file. " + e);
        }
        
    }
    
    /**
     * Missing keys get placeholders; for example, a referrer of "utm_source=x" yields "x / (no
     * medium)".
     */
    private static String formatPropertiesForEvent(HashMap<String, String> properties) {
        String source = properties.get(SOURCE_KEY);
        String medium = properties.get(MEDIUM_KEY);
        if (source == null)
            source = "(no source)";
        if (medium == null)
            medium = "(no medium)";
        
        return source + " / " + medium;
    }
    
    private final static String SOURCE_KEY = "utm_source";
    private final static String MEDIUM_KEY = "utm_medium";
    /**
     * Returns null for null or empty input, and otherwise a map built from each &-separated pair.
     * A pair with no value, such as "a" or "a=", maps to an empty string. "a=b=c" keeps only "b",
     * and a repeated key keeps its last value.
     */
    private static HashMap<String, String> parseReferrerArguments(String args) {
        HashMap<String, String> params = null;
        if(args != null && args.length() > 0) {
                        String[] pairs = args.split("&");
            params = new HashMap<String, String>();
            for(int i = 0; i < pairs.length; ++i) {
                                String[] keyvalue = pairs[i].split("=");
                if (keyvalue.length < 2) // No value
                    params.put(keyvalue[0], "");
                else {
                        params.put(keyvalue[0], keyvalue[1]);
            }
        }
        }
        return params;
    }

    private static Object analyticsNotificationObject;
}
