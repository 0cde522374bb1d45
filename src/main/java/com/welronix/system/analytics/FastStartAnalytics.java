/*
 * Placeholder backend that records each call as a type-tagged Dictionary instead of sending it.
 * Analytics installs it when a call arrives before a real backend exists, then calls
 * resendQueuedEvents after swapping in the real backend. Replay goes back through the static
 * facade, so queued calls reach the new backend in their original order. Calls still made on this
 * object afterwards are forwarded at once instead of being queued. submit and resendQueuedEvents
 * share one lock, so no call can enter the queue while it is being drained.
 */
package com.welronix.system.analytics;

import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Map;

class FastStartAnalytics extends Analytics
{
	/**
	 * These values are stored under "type" and matched in resubmit, and a record with any other
	 * tag is ignored on replay.
	 */
	private static final String EVENT_TYPE = "FAST_START_TYPE_EVENT";
	private static final String SET_VARIABLE_TYPE = "FAST_START_TYPE_SET_VARIABLE";
	private static final String CHANGE_VARIABLE_TYPE = "FAST_START_TYPE_CHANGE_VARIABLE";
	private static final String USER_APP_INSTANCE_TYPE = "FAST_START_TYPE_USER_APP_INSTANCE";
	private static final String APP_CONFIG_TYPE = "FAST_START_TYPE_APP_CONFIG";
	private static final String PURCHASE_TYPE = "FAST_START_PURCHASE_TYPE";
	
	private ArrayList<Dictionary> eventsToResubmit;
	/**
	 * Set once the queue has been drained, after which submit forwards each call directly.
	 */
	private boolean replaced;

	FastStartAnalytics()
	{
		eventsToResubmit = new ArrayList<Dictionary>();
	}
	
	@Override
	public State getStateI()
	{
		return Analytics.State.Running;
	}

	@Override
	public void logEventI(String eventName, Map<String,String> parameters)
	{
		Dictionary event;
		// For null parameters the "parameters" key is left out, so replay can tell the cases apart
		// and use the parameterless overload.
		if (parameters == null)
		{
			event = Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type", eventName, "eventName");
		}
		else 
		{
			event = Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type", eventName, "eventName", parameters, "parameters");
		}
		
		submit(event);
	}

	@Override
	public void setVariableI(String name, int value)
	{
		Dictionary setVariableEvent = Dictionary.dictionaryWithObjectsAndKeys(SET_VARIABLE_TYPE, "type", name, "variableName", value, "toValue");
		submit(setVariableEvent);
	}

	@Override
	public void changeVariableI(String name, int deltaValue)
	{
		Dictionary changeVariableEvent = Dictionary.dictionaryWithObjectsAndKeys(CHANGE_VARIABLE_TYPE, "type", name, "variableName", deltaValue, "byValue");
		submit(changeVariableEvent);
	}

	@Override
	public void setUserAppInstanceValueI(String name, String value)
	{
		Dictionary userAppInstanceEvent = Dictionary.dictionaryWithObjectsAndKeys(USER_APP_INSTANCE_TYPE, "type", name, "name", value, "value");
		submit(userAppInstanceEvent);
	}

	@Override
	public void setAppConfigI(long appConfigID)
	{
		Dictionary appConfigEvent = Dictionary.dictionaryWithObjectsAndKeys(APP_CONFIG_TYPE, "type", appConfigID, "appConfigID");
		submit(appConfigEvent);
	}

	private synchronized void submit(Dictionary theDict)
	{
		if (replaced)
		{
			resubmit(theDict);
		}
		else 
		{
			eventsToResubmit.add(theDict);
		}
	}
	
	synchronized void resendQueuedEvents()
	{
		// Set before draining, so anything later submitted on this object is forwarded instead of
		// being left in the cleared list.
		replaced = true;
		for (Dictionary dict : eventsToResubmit)
		{
			resubmit(dict);
		}
		eventsToResubmit.clear();
	}

	private void resubmit(Dictionary dict)
	{
		String type = dict.getString("type");
		if (EVENT_TYPE.equals(type))
		{
			Object rawParameters = dict.get("parameters");
			if (rawParameters != null)
			{
				@SuppressWarnings("unchecked")
				Map<String,String> parameters = (Map<String,String>)(Map<String,?>)dict.getDictionary("parameters", false).getStorage();
				logEvent(dict.getString("eventName"), parameters);
			}
			else 
			{
				logEvent(dict.getString("eventName"));
			}
		}
		else if (SET_VARIABLE_TYPE.equals(type))
		{
			setVariable(dict.getString("variableName"), dict.getInt("toValue"));
		}
		else if (CHANGE_VARIABLE_TYPE.equals(type))
		{
			changeVariable(dict.getString("variableName"), dict.getInt("byValue"));
		}
		else if (USER_APP_INSTANCE_TYPE.equals(type))
		{
			setUserAppInstanceValue(dict.getString("name"), dict.getString("value"));
		}
		else if (APP_CONFIG_TYPE.equals(type))
		{
			setAppConfig(dict.getLong("appConfigID"));
		}
		else if (PURCHASE_TYPE.equals(type))
		{
			logPurchase(dict.getString("sku"), dict.getDouble("amount"), dict.getString("currency"));
		}
	}

	@Override
	public void logPurchaseI(String sku, double amount, String currency) 
	{
		Dictionary purchaseEvent = Dictionary.dictionaryWithObjectsAndKeys(PURCHASE_TYPE, "type", sku, "sku", amount, "amount", currency, "currency");
		submit(purchaseEvent);
	}
}
