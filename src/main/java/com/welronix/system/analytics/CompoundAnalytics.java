/*
 * Fans every analytics call out to a list of backends built once from the constructor's arguments.
 * A backend is added only when its identifiers are given, in this order: a Concrete or limited
 * Concrete backend, then Adjust, Flurry, Google and Facebook. A NullAnalytics fallback keeps the
 * list from being empty. The shorter constructors delegate to the full one, passing null for
 * omitted maps or IDs and false for useLimited. Dispatch methods lock on this instance, so calls
 * reach the backends one at a time and in list order.
 */
package com.welronix.system.analytics;

import android.util.Log;

import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;
import com.welronix.system.analytics.concrete.LimitedConcreteAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompoundAnalytics extends Analytics 
{
	private List<Analytics> analytices;
	
	public CompoundAnalytics(String concreteAppKey, String concreteAppSecret, short gameID, AppStore store, String flurryId, String googleAnalyticsId, boolean useFacebook)
	{
		this(concreteAppKey, concreteAppSecret, gameID, store, null, flurryId, googleAnalyticsId, null, useFacebook, false);
	}
	
	public CompoundAnalytics(String concreteAppKey, String concreteAppSecret, short gameID, AppStore store, String flurryId, String googleAnalyticsId, String adjustId, boolean useFacebook)
	{
		this(concreteAppKey, concreteAppSecret, gameID, store, null, flurryId, googleAnalyticsId, adjustId, useFacebook, false);
	}
	
	public CompoundAnalytics(String concreteAppKey, String concreteAppSecret, short gameID, AppStore store, Map<String, String> googleTokenMap, String flurryId, String googleAnalyticsId, boolean useFacebook, boolean useLimited)
	{
		this(concreteAppKey, concreteAppSecret, gameID, store, googleTokenMap, flurryId, googleAnalyticsId, null, useFacebook, useLimited);
	}
	
	public CompoundAnalytics(String concreteAppKey, String concreteAppSecret, short gameID, AppStore store, Map<String, String> googleTokenMap, String flurryId, String googleAnalyticsId, String adjustId, boolean useFacebook, boolean useLimited)
	{
		// The lock is held for the whole of construction, so the list is fully built before any
		// synchronized dispatch can read it.
		synchronized (this) 
		{	
			Log.i("Facebook", "Initializing CompoundAnalytics");
			analytices = new ArrayList<Analytics>();
			// Key, secret and store must all be present. The token map may be null and is passed
			// through as given.
			if (concreteAppKey != null && concreteAppSecret != null && store != null)
			{
				if (useLimited)
				{
					analytices.add(new LimitedConcreteAnalytics(concreteAppKey, concreteAppSecret, gameID, store, googleTokenMap));
				}
				else 
				{
					analytices.add(new ConcreteAnalytics(concreteAppKey, concreteAppSecret, gameID, store, googleTokenMap));
				}
			}
			
			if(adjustId != null)
				analytices.add(new AdjustAnalytics(adjustId));
			
			if (flurryId != null)
			{
				analytices.add(new FlurryAnalytics(flurryId));
			}
			if (googleAnalyticsId != null)
			{
				analytices.add(new GoogleAnalytics(googleAnalyticsId));
			}
			if(useFacebook)
			{
				analytices.add(new FacebookAnalytics());
			}
		
			// Guarantees at least one entry so that getStateI can always read index 0.
			if (analytices.size() == 0)
			{
				analytices.add(new NullAnalytics());
			}
		}
	}
	
	/**
	 * Returns the first backend that is an instance of the class, subclasses included, or null if
	 * there is none. isInstance is checked before the cast is made.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Analytics> T getAnalyticsOfType(Class<T> theClass)
	{
		T result = null;
		
        for (Analytics analytics : analytices)
        {
            if (theClass.isInstance(analytics))
            {
                result = (T)analytics;
                break;
            }
        }
        
        return result;
	}

	@Override
	public void logEventI(String eventName, Map<String, String> parameters)
	{
		synchronized (this) 
		{	
			for (Analytics analytics : analytices)
			{
				analytics.logEventI(eventName, parameters);
			}
		}
	}

	@Override
	public void setVariableI(String name, int value)
	{
		synchronized (this) 
		{	
			for (Analytics analytics : analytices)
			{
				analytics.setVariableI(name, value);
			}
		}
	}

	@Override
	public void changeVariableI(String name, int deltaValue)
	{
		synchronized (this) 
		{	
			for (Analytics analytics : analytices)
			{
				analytics.changeVariableI(name, deltaValue);
			}
		}
	}

	@Override
	public void setUserAppInstanceValueI(String name, String value)
	{
		synchronized (this) 
		{	
			for (Analytics analytics : analytices)
			{
				analytics.setUserAppInstanceValueI(name, value);
			}
		}
	}

	@Override
	public void setAppConfigI(long appConfigID)
	{
		synchronized (this) 
		{	
			for (Analytics analytics : analytices)
			{
				analytics.setAppConfigI(appConfigID);
			}
		}
	}

	@Override
	public State getStateI()
	{
		synchronized (this) 
		{	
			// State comes from the first backend only: the Concrete one when it is configured,
			// otherwise whichever backend was added first.
			return analytices.get(0).getStateI();
		}
	}
	
	@Override
	public void logPurchaseI(String sku, double amount, String currency) 
	{
		synchronized (this) 
		{	
			for (Analytics analytics : analytices)
			{
				analytics.logPurchaseI(sku, amount, currency);
			}
		}
	}
	
	/**
	 * Returns the first GoogleAnalytics in the list, or null when none was configured.
	 */
	public GoogleAnalytics getGoogleAnalyticsI()
	{
		GoogleAnalytics ga = null;
		for (Analytics analytics : analytices)
		{
			if (analytics instanceof GoogleAnalytics)
			{
				ga = (GoogleAnalytics)analytics;
				break;
			}
		}
		return ga;
	}
}
