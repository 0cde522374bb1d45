/*
 * Analytics implementation that sends nothing anywhere: each call only writes a formatted info
 * line under the "NullAnalytics" log tag, and the state always reads as Running.
 */
package com.welronix.system.analytics;

import com.welronix.util.Log;

import java.util.Map;

public class NullAnalytics extends Analytics{

	public void logEventI(String event, Map<String, String> params) {
		// The map is passed through String.valueOf, so a null params map is logged as "null"
		// without failing.
		Log.tagI("NullAnalytics", "%s(%s)", event, String.valueOf(params));
	}

	@Override
	public void logPurchaseI(String productName, double price, String currency) {}

	@Override
	public State getStateI() {
		return Analytics.State.Running;
	}

    public void setVariableI(String name, int value) {
        Log.tagI("NullAnalytics", "%s = %d", name, value);
    }

    public void changeVariableI(String name, int change) {
        Log.tagI("NullAnalytics", "%s += %d", name, change);
    }
	
	public void setUserAppInstanceValueI(String name, String value) {
        Log.tagI("NullAnalytics", "%s = %s", name, value);
	}

	public void setAppConfigI(long appConfigId) {
        Log.tagI("NullAnalytics", "appConfig = %d", appConfigId);
	}
}
