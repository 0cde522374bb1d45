/*
 * Defines the analytics backend contract and a static facade that routes every call to one
 * process-wide instance. Until a real backend is installed, getAnalytics lazily creates a
 * FastStartAnalytics placeholder that queues calls. setAnalytics then swaps in the real backend
 * and replays the queue through the facade. Subclasses implement the I-suffixed methods, and the
 * convenience overloads funnel into them, with varargs pairs converted to a map by createArgs.
 */
package com.welronix.system.analytics;

import com.welronix.util.Log;

import java.util.HashMap;
import java.util.Map;

abstract public class Analytics
{
	private static Analytics instance;
	private static FastStartAnalytics fastStartAnalytics;
	public enum State
	{
		Uninitialized,
		Stopped,
		Running,
		Paused
	}
	
	public static synchronized void setAnalytics(Analytics analytics)
	{
		// Replacing the placeholder is expected, so a warning is logged only when a real backend
		// is replaced.
		if (instance != null && !(instance instanceof FastStartAnalytics))
		{
			Log.tagW("Analytics", "Replacing already-in-use analytics %s with %s", instance.toString(), String.valueOf(analytics));
		}
		
		instance = analytics;
		// Replay happens after instance is reassigned because the placeholder resends through the
		// static facade, which must by then reach the new backend.
		if (fastStartAnalytics != null)
		{
			fastStartAnalytics.resendQueuedEvents();
			fastStartAnalytics = null;
		}
	}
	
	public static synchronized Analytics getAnalytics()
	{
		if (instance == null)
		{
			fastStartAnalytics = new FastStartAnalytics();
			instance = fastStartAnalytics;
		}
		return instance;
	}
	
	/**
	 * Returns null when no backend is installed, or when the backend is neither GoogleAnalytics
	 * nor a CompoundAnalytics holding one.
	 */
	public static synchronized GoogleAnalytics getGoogleAnalytics()
	{
		GoogleAnalytics ga = null;
		if (instance != null)
		{
			if (instance instanceof GoogleAnalytics)
			{
				ga = (GoogleAnalytics)instance;
			}
			else if (instance instanceof CompoundAnalytics)
			{
				CompoundAnalytics ca = (CompoundAnalytics)instance;
				ga = ca.getGoogleAnalyticsI();
			}
		}
		return ga;
	}
	
	public static final void logEvent(String event)
	{
		getAnalytics().logEventI(event);
	}

	public static final void setVariable(String name, int value)
	{
		getAnalytics().setVariableI(name, value);
	}

	public static final void changeVariable(String name, int value)
	{
		getAnalytics().changeVariableI(name, value);
	}

	public static final void setUserAppInstanceValue(String name, String value)
	{
		getAnalytics().setUserAppInstanceValueI(name, value);
	}
	
	public static final void testingSetReferrerString(String referrer)
	{
		setUserAppInstanceValue("referrer", referrer);
	}

	public static final void setAppConfig(long appConfigID)
	{
		getAnalytics().setAppConfigI(appConfigID);
	}
	
	public static final void logPurchase(String sku, double amount, String currency)
	{
		getAnalytics().logPurchaseI(sku, amount, currency);
	}

	public static final void logEvent(String eventName, String... pairs)
	{
		getAnalytics().logEventI(eventName, pairs);
	}

	public static final void logEvent(String eventName, Map<String,String> parameters)
	{
		getAnalytics().logEventI(eventName, parameters);
	}

	public void logEventI(String eventName)
	{
		logEventI(eventName, (Map<String,String>)null);
	}
	
	public void logEventI(String eventName, String... pairs)
	{
		logEventI(eventName, createArgs(pairs));
	}

	/**
	 * Returns null for a null array or one with fewer than two strings, and a trailing odd string
	 * is dropped. For example, {"5","level","x"} gives numPairs 1 and the map {level=5}.
	 */
	protected static Map<String,String> createArgs(String[] pairs)
	{
		Map<String, String> parameters = null;
		if (pairs != null && pairs.length >= 2)
		{
			int numPairs = pairs.length / 2;
			parameters = new HashMap<String, String>();
			for (int i = 0; i < numPairs; i++)
			{
				int j = i * 2;
				// each pair is given as value first, then key
				parameters.put(pairs[j + 1], pairs[j]);
			}
		}
		return parameters;
	}
	
	public abstract void logEventI(String eventName, Map<String,String> parameters);
	public abstract void setVariableI(String name, int value);
	public abstract void changeVariableI(String name, int deltaValue); 
	public abstract void setUserAppInstanceValueI(String name, String value);
	public abstract void setAppConfigI(long appConfigID);
	public abstract Analytics.State getStateI();
	public abstract void logPurchaseI(String sku, double amount, String currency);

	/**
	 * Reports Uninitialized only before any facade call, because getAnalytics installs the
	 * placeholder, whose state is Running.
	 */
	public static State getState()
	{
		return instance==null ? State.Uninitialized : instance.getStateI();
	}

}
