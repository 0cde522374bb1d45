/*
 * Sends analytics calls to Flurry and ties its session to the application's start and stop
 * callbacks. The session flag is static and guarded by the class lock, so all instances share one
 * session, and logging an event reopens the session if it was ended. Non-event updates are logged
 * as named events with one parameter.
 */
package com.welronix.system.analytics;

import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryAnalytics extends Analytics
{
	private final String flurryID;
	/**
	 * Elapsed-realtime timestamp of the last session end recorded by this instance. Zero means
	 * this instance has never ended a session.
	 */
	private long pauseTime;
	private static boolean sessionStarted;

	public FlurryAnalytics(String flurryID)
	{
		this.flurryID = flurryID;

		ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable()
		{
			@Override
			public void run()
			{
				ensureSessionStarted();
			}
		});

		ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (FlurryAnalytics.class)
				{
					if (sessionStarted)
					{
						sessionStarted = false;
						FlurryAgent.onEndSession(ConcreteApplication.getConcreteApplication());
						pauseTime = SystemClock.elapsedRealtime();
					}
				}
			}
		});
		// The constructor opens a session right away instead of waiting for the start hook.
		ensureSessionStarted();
	}

	private void ensureSessionStarted()
	{
		synchronized (FlurryAnalytics.class)
		{
			if (!sessionStarted)
			{
				sessionStarted = true;
				FlurryAgent.onStartSession(ConcreteApplication.getConcreteApplication(), flurryID);
			}
		}
	}

	@Override
	public void logEventI(String eventName, Map<String, String> parameters)
	{
		ensureSessionStarted();
		if (parameters == null || parameters.isEmpty())
		{
			FlurryAgent.onEvent(eventName);
		}
		else
		{
			FlurryAgent.onEvent(eventName, parameters);
		}
	}

	@Override
	public void setVariableI(String name, int value)
	{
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
		// Reports Stopped while no session is open and this instance has never ended one, Running
		// while the shared session is open, and Paused after this instance has recorded an end.
		return (!sessionStarted && pauseTime == 0) ? State.Stopped
			: (sessionStarted ? State.Running : State.Paused);
	}

	@Override
	public void logPurchaseI(String sku, double amount, String currency)
	{
		
	}
}
