/*
 * Reports the active network as "wifi", "cell" or "none" by querying ConnectivityManager through
 * the shared SdkGlobals.context. getConnectionType checks wifi before cellular, so a wifi network
 * never reports "cell". With no context set, both checks return false and the result is "none".
 */
package com.adcolony.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkInfoHelper {

    final int maxLength = 30;
    String maskChars = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx  x          xxxxxxx                          xxxx x                          xxxxx";
    String upperHexDigits = "0123456789ABCDEF";
    String lowerHexDigits = "0123456789abcdef";

    NetworkInfoHelper() {
    }

    boolean isWifiConnected() {
        boolean isConnected = false;
        if (SdkGlobals.context != null) {
            ConnectivityManager cm = (ConnectivityManager) SdkGlobals.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // This is null when no network is active, and both checks then report false.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            isConnected = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return isConnected;
    }

    boolean isCellConnected() {
        boolean isConnected = false;

        if (SdkGlobals.context != null) {
            ConnectivityManager cm = (ConnectivityManager) SdkGlobals.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null) {
                int connectionType = netInfo.getType();
                // Any network type other than wifi (type 1) counts as cellular
                isConnected = (connectionType == ConnectivityManager.TYPE_MOBILE || connectionType >= 2);
            }
        }
        return isConnected;
    }

    String getConnectionType() {
        // Example: an active ethernet network (type 9) fails the wifi check but passes the type >=
        // 2 test, so the result is "cell".
        return (isWifiConnected() ? "wifi" : (isCellConnected() ? "cell" : "none"));
    }
}
