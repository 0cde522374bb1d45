/*
 * Sends app analytics to a Google Analytics tracker, turning named events with string parameters
 * into screen-view and event hits. The constructor builds one tracker with IP anonymization and
 * advertising-ID collection switched on, and every later call sends through it. Three flags, each
 * on by default and read on every call, gate the three kinds of output: logNavigation controls
 * screen views, logEvents controls event hits, and logVariableChanges controls the
 * variable-reporting methods. logEventI does most of the work: it splits the event name into
 * category and action and sends one hit per parameter.
 */
package com.welronix.system.analytics;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.PropertyListFetcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class GoogleAnalytics extends Analytics
{
	private String googleID;
	private boolean logEvents = true;
	private boolean logNavigation = true;
	private boolean logVariableChanges = true;
	private Tracker googleTracker;

	public GoogleAnalytics(String googleID)
	{
		this.googleID = googleID;
		// The tracker comes from the library's shared instance for the application, so it must be
		// built after the application object exists.
		com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(ConcreteApplication.getConcreteApplication());
		googleTracker = analytics.newTracker(this.googleID);

		googleTracker.setAnonymizeIp(true);
		googleTracker.enableAdvertisingIdCollection(true);
	}

	public void setLogEvents(boolean logEvents) {
		this.logEvents = logEvents;
	}
	
	public boolean isLoggingEvents() {
		return this.logEvents;
	}
	
	public void setLogNavigation(boolean logNavigation) {
		this.logNavigation = logNavigation;
	}
	
	public boolean isLoggingNavigation() {
		return this.logNavigation;
	}
	
	public void setLogVariableChanges(boolean logVariableChanges) {
		this.logVariableChanges = logVariableChanges;
	}
	
	public boolean isLoggingVariableChanges() {
		return this.logVariableChanges;
	}

	/**
	 * Every hit sent through logGAEvent is labelled "test" on a debug build and "production"
	 * otherwise, so the two can be filtered apart.
	 */
	private String getTestOrProductionLabel()
	{
		String testOrProduction;
		if (ConcreteApplication.isDebugBuild())
		{
			testOrProduction = "test";
		} else
		{
			testOrProduction = "production";
		}
		return testOrProduction;
	}

	public void logGAEvent(String category, String action)
	{
		googleTracker.send(new HitBuilders.EventBuilder(category, action)
				.setLabel(getTestOrProductionLabel())
				.build());
	}

	public void logGAEvent(String category, String action, long value)
	{
		googleTracker.send(new HitBuilders.EventBuilder(category, action)
				.setLabel(getTestOrProductionLabel())
				.setValue(value)
				.build());
	}

	public void logEventI(String event, Map<String, String> params) {
		// The screen-view check runs before the logEvents check, so screen views are still sent
		// when event logging is off. setScreenName stays set on the tracker and also applies to
		// later hits. A "Scene Shown" or "View Shown" event also goes on to produce an ordinary
		// event hit below.
		if (logNavigation && params != null){
		    if (event.equals("Scene Shown") && params.get("sceneName") != null){
		    	googleTracker.setScreenName(params.get("sceneName"));
				googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
		    } else if (event.equals("View Shown") && params.get("view") != null){
		    	googleTracker.setScreenName(params.get("view"));
				googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
		    }
		}

		if (!logEvents){
			return;
		}

		// "Bowled" and any event starting with "Ad " never produce event hits, though the
		// screen-view check above has already run for them.
		if (event.equals("Bowled") || event.startsWith("Ad ")) {
			return;
		}
		String category, action;
		// The limit of 2 splits only at the first separator: "Shop - Item - Opened" gives category
		// "Shop" and action "Item - Opened". A name with no " - " is filed under "Uncategorized".
		String[] components = event.split(" - ", 2);
		if (components.length == 1) {
			category = "Uncategorized";
			action = event;
		} else {
			category = components[0];
			action = components[1];
		}

		if (params != null && !params.isEmpty()) {
			// Each parameter except good and currencyAvailable becomes one hit, with the key as
			// action, its value as label and a value of 1. If good is absent, the category ends in
			// "null". If good and currencyAvailable are the only keys, no hit is sent.
			if (event.equals("Virtual Good Bought")){
				String localCategory = event + " - " + params.get("good");
				for (String key : params.keySet()){
					if (key.equals("currencyAvailable") ||
						key.equals("good")) {
						continue;
					}
					googleTracker.send(new HitBuilders.EventBuilder()
							.setCategory(localCategory)
							.setAction(key)
							.setLabel(params.get(key))
							.setValue(1)
							.build());
				}
			} else{
				for (String key : params.keySet()) {
					// Each parameter becomes one hit labelled with its key. For "Level - Complete"
					// with {score: "42"}, the hit has category "Level", action "Complete", label
					// "score" and value 42. Zero is passed as the second argument for values that
					// do not convert.
					long valueLong = PropertyListFetcher.convertToLong(params.get(key), 0);

					googleTracker.send(new HitBuilders.EventBuilder()
							.setCategory(category)
							.setAction(action)
							.setLabel(key)
							.setValue(valueLong)
							.build());
				}
			}
		} else {
			// With null or empty params, a single hit is sent carrying only the category and
			// action.
			googleTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.build());
		}
	}

    public void setVariableI(String name, int value) {
		if (logVariableChanges){
			// logEvents is forced on only around this call and then restored to the caller's
			// setting, so variable changes are reported even when general event logging has been
			// switched off.
			boolean logging = logEvents;
			logEvents = true;
            logEventI("Set Variable - " + name, Integer.toString(value), "value");
	        logEvents = logging;
	    }
    }

    public void changeVariableI(String name, int change) {
		if (logVariableChanges){
			boolean logging = logEvents;
			logEvents = true;
	        logEventI("Change Variable - " + name, Integer.toString(change), "change amount");
	        logEvents = logging;
		}
    }
	
	public void setUserAppInstanceValueI(String name, String value) {
		logEventI("Set User App Instance - " + name, value, "value");
	}
	
	public void setAppConfigI(long appConfigId){
		logEventI("App Config Downloaded", Long.toString(appConfigId), "App Config ID");
	}

	public void logPurchaseI(String productName, double price, String currency){}

	@Override
	public Analytics.State getStateI() {
		return Analytics.State.Running;
	}
}
