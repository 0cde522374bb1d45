/*
 * Sends analytics calls to the Facebook App Events logger, which is created once from the
 * application. Variable, user-instance and app-config updates become named events carrying one
 * parameter, and purchases go to the logger's purchase call.
 */
package com.welronix.system.analytics;

import android.os.Bundle;
import android.util.Log;

import com.welronix.system.ConcreteApplication;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class FacebookAnalytics extends Analytics
{
	private AppEventsLogger logger;
	
	public FacebookAnalytics()
	{
		Log.i("Facebook", "Initializing facebook analytics");
		logger = AppEventsLogger.newLogger(ConcreteApplication.getConcreteApplication());
	}
	
	@Override
	public void logEventI(String eventName, Map<String, String> parameters)
	{
		// A null or empty map uses the parameterless call instead of an empty Bundle.
		if (parameters == null || parameters.isEmpty())
		{
			logger.logEvent(eventName);
		}
		else 
		{
			Bundle values = new Bundle();
			for (String key : parameters.keySet())
			{
				values.putString(key, parameters.get(key));
			}
			logger.logEvent(eventName, values);
		}
	}

	@Override
	public void setVariableI(String name, int value)
	{
		// For example, setVariableI("coins", 5) logs the event "Set Variable - coins" with
		// {value=5}.
		logEventI("Set Variable - " + name, Integer.toString(value), "value");
	}

	@Override
	public void changeVariableI(String name, int deltaValue)
	{
		logEventI("Change Variable - " + name, Integer.toString(deltaValue), "change amount");
	}

	@Override
	public void setUserAppInstanceValueI(String name, String value)
	{
		logEventI("Set User App Instance - " + name, value, "value");
	}

	@Override
	public void setAppConfigI(long appConfigID)
	{
		logEventI("App Config Downloaded", Long.toString(appConfigID), "App Config ID");
	}

	@Override
	public State getStateI()
	{
		return State.Running;
	}

	@Override
	public void logPurchaseI(String sku, double amount, String currency) 
	{
		com.welronix.util.Log.i("Logging purchase in fb analytics. sku: " + sku + " amount: " + amount + " " + currency);
		// currency must be an ISO 4217 code, because Currency.getInstance throws
		// IllegalArgumentException for anything else.
		logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency));
	}
}
