/*
 * Forwards analytics calls to the Adjust SDK. The static setup calls (setupForSandbox and
 * setEventTokens) must come before construction. The constructor reads the environment, builds the
 * SDK config, registers pause and resume hooks with the application, and logs a session-start
 * event that is looked up in the token map. Each logical event name is translated to an Adjust
 * token through that shared map, and names without a token are dropped. Revenue is sent as
 * separate token-mapped events that carry amount and currency callback parameters.
 */
package com.welronix.system.analytics;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.welronix.system.ConcreteApplication;

import java.util.Map;

public class AdjustAnalytics extends Analytics
{
	/**
	 * Registered by the constructor to run before the application pauses, so the SDK is told the
	 * app left the foreground.
	 */
	private Runnable appPaused = new Runnable()
	{
		public void run()
		{
			Adjust.onPause();
		}
	};
	
	private Runnable appResumed = new Runnable()
	{
		public void run()
		{
			Adjust.onResume();
		}
	};
	
	/**
	 * Read only while an instance is being constructed, so calling setupForSandbox afterwards does
	 * not change an existing instance.
	 */
	private static String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
	
	private void DebugLog(String str)
	{
	}
    
	private static Map<String, String> tokenMap;
	public static void setupForSandbox()
	{
		environment = AdjustConfig.ENVIRONMENT_SANDBOX;
	}
	
	/**
	 * Maps logical event names to Adjust event tokens. It is shared by all instances and read on
	 * every event, including the one the constructor logs, so it must be set before construction.
	 */
	public static void setEventTokens(Map<String, String> tMap)
	{
		tokenMap = tMap;
	}
	
	public AdjustAnalytics(String analyticsToken)
	{
		DebugLog("Initializing Adjust Analytics with app token: " + analyticsToken);
		AdjustConfig config = new AdjustConfig(ConcreteApplication.getDefaultContext(), analyticsToken, environment);
		config.setLogLevel(LogLevel.VERBOSE);
		config.setSendInBackground(true);
		config.setEventBufferingEnabled(true);
		
		SetupListeners(config);
		
		Adjust.onCreate(config);
		
		ConcreteApplication.getConcreteApplication().runBeforePause(appPaused);
        ConcreteApplication.getConcreteApplication().runBeforeResume(appResumed);
        // Goes through the one-argument logEventI with null parameters, so it is tracked only if
        // the token map has an entry for this exact name.
        logEventI("cs_session_started");
	}
	
	private void SetupListeners(AdjustConfig config)
	{
		config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() 
	    {
	        @Override
	        public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) 
	        {
	        	DebugLog("Event Tracking Success: " + eventSuccessResponseData.message);
	        }
	    });
		
		config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() 
	    {
	        @Override
	        public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailResponseData) 
	        {
	        	DebugLog("Event Tracking Failed: " + eventFailResponseData.message);
	        }
	    });
		
		config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener()
		{
			@Override
		    public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData)
			{
				DebugLog("Session Success: " + sessionSuccessResponseData.message);
			}
		});
		
		config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener()
		{
			@Override
		    public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData)
			{
				DebugLog("Session Failed: " + sessionFailureResponseData.message);
			}
		});
		
	}
	
	@Override
	public void logEventI(String eventName, Map<String, String> parameters) 
	{
		// An event whose name has no token entry is not tracked at all.
		String token = tokenMap.get(eventName);
		if(token != null)
		{
			AdjustEvent event = new AdjustEvent(token);
			if(parameters != null)
			{
				for(String key : parameters.keySet())
				{
					String val = parameters.get(key);
					// A "revenue" parameter is split into its own event when a CustomExtraRevenue
					// token exists. For example, {level=3, revenue=0.99} tracks one revenue event
					// with amount 0.99 and currency USD, then the main event carrying only
					// level=3. Without that token, revenue stays an ordinary callback parameter.
					if(key.equals("revenue") && tokenMap.containsKey("CustomExtraRevenue"))
					{
						AdjustEvent revEvent = new AdjustEvent(tokenMap.get("CustomExtraRevenue"));
						revEvent.addCallbackParameter("cs_revenue_amount", val);
						revEvent.addCallbackParameter("cs_revenue_currency", "USD");
						Adjust.trackEvent(revEvent);
					}
					else
					{
						event.addCallbackParameter(key, val);
					}
				}
			}
			Adjust.trackEvent(event);
		}
	}

	@Override
	public void setVariableI(String name, int value)
	{
	}

	@Override
	public void changeVariableI(String name, int deltaValue)
	{
	}

	@Override
	public void setUserAppInstanceValueI(String name, String value)
	{
		// Becomes an event such as "Set User App Instance - referrer" with {value=...}, which is
		// tracked only if that full name has a token.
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
		return null;
	}

	@Override
	public void logPurchaseI(String sku, double amount, String currency) 
	{
		// Purchases use the fixed CustomRevenue token, and the sku is not sent.
		String token = tokenMap.get("CustomRevenue");
		if(token != null)
		{
			AdjustEvent purchaseEvent = new AdjustEvent(token);
			
			purchaseEvent.addCallbackParameter("cs_revenue_amount", Double.toString(amount));
			purchaseEvent.addCallbackParameter("cs_revenue_currency", currency);
			Adjust.trackEvent(purchaseEvent);
		}
	}
}
