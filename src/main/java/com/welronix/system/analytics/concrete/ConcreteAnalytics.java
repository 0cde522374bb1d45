/*
 * Runs the full analytics engine. Each constructor builds the app instance info, an
 * AnalyticsClient, an AnalyticsQueue reloaded from file, a SessionManager bound to that queue and
 * an AnalyticsTimer driving client and queue. It then hands itself to a LifecycleHandler so that
 * app pause, resume and shutdown reach pause(), resume() and shutdown(). Logging calls become
 * AnalyticsAction objects that queueAction adds to the queue, and each action's timestamp advances
 * the session's latest time. The last object constructed is kept in a static field that the static
 * getters and test hooks read, so building a second one redirects them all.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.ChangeVariableAction;
import com.welronix.system.analytics.concrete.action.EventAction;
import com.welronix.system.analytics.concrete.action.SetAppConfigAction;
import com.welronix.system.analytics.concrete.action.SetUserAppInstanceValueAction;
import com.welronix.system.analytics.concrete.action.SetVariableAction;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.ExtendedDataInputStream;

import java.util.Map;

/**
 * A full-fledged analytics implementation for the Concrete Engine.
 */
public class ConcreteAnalytics extends Analytics {
	/**
	 * Keys of the Dictionary that the session control response delegate fills and posts as the
	 * payload of SESSION_CONTROL_RESPONSE_NOTIFICATION.
	 */
	public static final String ANALYTICS_UNAVAILABLE_KEY = "AnalyticsUnavailable";
	
	public static final String APP_CONFIG_KEY = "AppConfig";
	public static final String USER_ID_KEY = "UserID";
	public static final String APP_INSTANCE_ID_KEY = "AppInstanceID";
	public static final String ERROR_KEY = "Error";
	public static final String SESSION_CONTROL_RESPONSE_NOTIFICATION = "ConcreteAnalytics_SessionControlResponse";

	/**
	 * Source label handed to TimeManager when a server time object from a response sets the clock.
	 */
	public static final String TIMESTAMP_SOURCE = "analytics";
	
	// Certain events are marked as "important." These events are queued
	// with the flush flag set.
	private static final String[] IMPORTANT_EVENTS = {
			"Ad Clicked",
			"Rate Prompt Completed",
			"Offer Completed",
			"In App Purchase Completed",
			"App Hacked",
			"Currency Differed"
	};
	
	/**
	 * Set by every constructor, including the unit-test one. The static getters return 0 or null
	 * while it is null, but the test helpers dereference it directly and need a built instance.
	 */
	private static ConcreteAnalytics instance;

	/**
	 * 0 stands for no instance, no session manager or no current session.
	 */
	public static long getLatestSessionID() {
		if (instance != null && instance.sessionManager != null && instance.sessionManager.getCurrentSession() != null)
			return instance.sessionManager.getCurrentSession().getAppSessionID();
		return 0;
	}

	private AppInstanceInfo appInstanceInfo;
	private SessionManager sessionManager;

	private AnalyticsClient client;
	private AnalyticsQueue queue;
	private AnalyticsTimer timer;

	private LifecycleHandler lifecycleHandler;

	private Analytics.State state;
	
	/**
	 * Order matters here. The queue loads its saved actions before SessionManager receives it,
	 * appCreated runs before the handler hooks the lifecycle callbacks, and the queue and timer
	 * start only once everything exists, with state set to Running last.
	 */
	public ConcreteAnalytics(String appID, String appVersion, short authoritativeTypeID, AppStore authoritativeAppStore, Map<String, String> orientations, LifecycleHandler lifecycleHandler) {
		instance = this;
		
		// initialize the app instance info and make it current
		appInstanceInfo = new AppInstanceInfo(appID, appVersion, authoritativeTypeID, authoritativeAppStore, orientations, lifecycleHandler);
		// Registered as the current AppInstanceInfo so that code reading the current value sees
		// this app.
		AppInstanceInfo.setCurrentAppInstanceInfo(appInstanceInfo);

		// initialize client, queue, sessionManager, and timer
		client = new AnalyticsClient();
		queue = new AnalyticsQueue();
		queue.loadFromFile();

		sessionManager = new SessionManager(queue);
		timer = new AnalyticsTimer(client, queue);

		this.lifecycleHandler = lifecycleHandler;
		
		// initial work
		sessionManager.appCreated();
		this.lifecycleHandler.init(this);

		// start it all
		queue.start();
		timer.start();
		state = Analytics.State.Running;
	}

	public ConcreteAnalytics(String appID, String appVersion, short authoritativeTypeID, AppStore authoritativeAppStore, Map<String, String> orientations) {
		// ConcreteApplicationLifecycleHandler ties pause, resume and shutdown to
		// ConcreteApplication callbacks.
		this(appID, appVersion, authoritativeTypeID, authoritativeAppStore, orientations, new ConcreteApplicationLifecycleHandler());
	}
	
	public ConcreteAnalytics(String appID, String appVersion, short authoritativeTypeID, AppStore authoritativeAppStore) {
		// Orientations are passed as null.
		this(appID, appVersion, authoritativeTypeID, authoritativeAppStore, null, new ConcreteApplicationLifecycleHandler());
	}

	/**
	 * Reached from LifecycleHandler.appPaused after the session manager has recorded the pause.
	 */
	public void pause() {
		state = Analytics.State.Paused;
		queue.stop();
		timer.stop();
	}

	/**
	 * Restarts the same queue and timer objects that pause() or shutdown() stopped.
	 */
	public void resume() {
		queue.start();
		timer.start();
		state = Analytics.State.Running;
	}

	/**
	 * Same stop sequence as pause(); only the state reported by getStateI differs.
	 */
	public void shutdown() {
		state = Analytics.State.Stopped;
		queue.stop();
		timer.stop();
	}

	@Override
	public Analytics.State getStateI() {
		// state is null only before a constructor assigns it, and that case is reported as
		// Uninitialized.
		return state != null ? state : Analytics.State.Uninitialized;
	}
	
	/**
	 * Every logging path goes through here, with flush true only for important events.
	 */
	private void queueAction(AnalyticsAction action, boolean flush) {
		queue.add(action, flush);
		sessionManager.updateLatestTime(action.getTimestamp());
	}

	@Override
	public void logEventI(String eventName, Map<String, String> arguments) {
		// Example: "Ad Clicked" is in IMPORTANT_EVENTS, so flush is true; a name outside the list
		// queues with flush false.
		boolean flush = CollectionUtilities.arrayContainsInstance(IMPORTANT_EVENTS, eventName);
		queueAction(new EventAction(eventName, arguments), flush);
	}

	@Override
	public void logPurchaseI(String purchaseName, double priceInPremiumCurrency, String premiumCurrencyName) {
		// unimplemented
	}

	@Override
	public void setVariableI(String name, int value) {
		// Variable, user value and app config actions are all queued without flush.
		queueAction(new SetVariableAction(name, value), false);
	}

	@Override
	public void changeVariableI(String name, int delta) {
		queueAction(new ChangeVariableAction(name, delta), false);
	}

	@Override
	public void setUserAppInstanceValueI(String key, String value) {
		queueAction(new SetUserAppInstanceValueAction(key, value), false);
	}

	@Override
	public void setAppConfigI(long appConfigID) {
		queueAction(new SetAppConfigAction(appConfigID), false);
	}

	// used by LifecycleHandler to report lifecycle events
	SessionManager getSessionManager() {
		return sessionManager;
	}

	@Deprecated
	public static AppInstanceInfo getAppInstanceInfo() {
		if (instance != null)
			return instance.appInstanceInfo;
		return null;
	}

	/**
	 * Delegates to the client's last received AppConfig, or gives null when no instance exists.
	 */
	public static AppConfig getLastAppConfig() {
		if (instance != null)
			return instance.client.getLastAppConfig();
		return null;
	}
	
	public static long getTotalSessionMillis() {
		if (instance != null)
			return instance.sessionManager.getTotalSessionMillis();
		return 0;
	}

	// == Unit test helpers == //

	static AnalyticsQueue getQueue() {
		return instance.queue;
	}

	static Session getCurrentSession() {
		return instance.sessionManager.getCurrentSession();
	}

	/**
	 * Pairs an app config ID with its raw config bytes. LimitedAnalyticsResponseDelegate builds
	 * one from a response and stores it under APP_CONFIG_KEY.
	 */
	public static class AppConfig {
		public Long appConfigID;
		public byte[] appConfig;
		
		public AppConfig(Long id, byte[] data) {
			appConfigID = id;
			appConfig = data;
		}
	}


	// Construct an instance configured for unit testing:
	// 1) Timer is not started unless startTimer = true
	// 2) Allow substitution of other objects to be used when appropriate 
	public static void setupUnitTestingAnalytics(
			String appID, 
			String appVersion, 
			LifecycleHandler lifecycleHandler,
			boolean startTimer,
			AnalyticsQueue testingQueueSubstitution,
			AnalyticsClient testingClientSubstitution,
			AnalyticsTimer testingTimerSubstitution) {
		
		// The object is not returned; tests reach it through the static instance field and the
		// helpers below.
		new ConcreteAnalytics(appID, appVersion, (short) 0, null, null, lifecycleHandler, startTimer,
				testingQueueSubstitution,
				testingClientSubstitution,
				testingTimerSubstitution);
	}

	/**
	 * Follows the public constructor's order, but it never calls setCurrentAppInstanceInfo, it
	 * lets the client and timer be replaced, and it starts the timer only when startTimer is true.
	 */
	private ConcreteAnalytics(
			String appID, 
			String appVersion, 
			short authoritativeTypeID, 
			AppStore authoritativeAppStore, 
			Map<String, String> orientations, 
			LifecycleHandler lifecycleHandler, 
			boolean startTimer, 
			AnalyticsQueue testingQueueSubstitution,
			AnalyticsClient testingClientSubstitution,
			AnalyticsTimer testingTimerSubstitution) {
		
		instance = this;
		
		// initialize the app instance info
		appInstanceInfo = new AppInstanceInfo(appID, appVersion, authoritativeTypeID, authoritativeAppStore, orientations, lifecycleHandler);
		
		// initialize client, queue, sessionManager, and timer
		if (testingClientSubstitution == null) {
			client = new AnalyticsClient();
		} else {
			client = testingClientSubstitution;
		}
		
		// The real queue is always created and loaded, and the SessionManager is bound to it even
		// when a substitute queue is given.
		queue = new AnalyticsQueue();
		queue.loadFromFile();
		sessionManager = new SessionManager(queue);
		
		if (testingTimerSubstitution == null) {
			// A default timer is built with the real queue, not with any substitute queue.
			timer = new AnalyticsTimer(client, queue);
		} else {
			timer = testingTimerSubstitution;
		}
		
		this.lifecycleHandler = lifecycleHandler;
		
		// initial work
		sessionManager.appCreated();
		// The swap happens after appCreated, so creation work goes to the real queue. Later
		// queueAction calls and queue start and stop go to the substitute.
		if (testingQueueSubstitution != null)
			queue = testingQueueSubstitution;
		
		this.lifecycleHandler.init(this);

		// start it all
		queue.start();
		// State still becomes Running when the timer is left stopped.
		if (startTimer)
			timer.start();
		
		state = Analytics.State.Running;
	}

	// Set nextBatchID to a known value
	public void testingSetNextBatchID(long nextBatchID) {
		queue.testingSetNextBatchID(nextBatchID);
	}
	
	public void testingPauseTimer() {
		timer.pauseForTesting();
	}
	
	public void testingResumeTimer() {
		timer.resumeForTesting();
	}
	
	// Set the timer's normal delay, in seconds
	public void testingSetTimerSeconds(int seconds) {
		timer.testingSetNormalDelayAsSeconds(seconds);
	}
	
	/**
	 * Feeds a prepared response stream to the client as though the server had sent it at the given
	 * timestamp.
	 */
	public static void unitTestFakeServerSendWithTimestamp(ExtendedDataInputStream res, long timestamp) throws Exception {
		instance.client.unitTestFakeServerSendWithTimestamp(res, timestamp);
	}
	
	public static void unitTestReassignQueue(AnalyticsQueue newQueue) {
		// Replaces only this field; the SessionManager and timer keep the queue they were built
		// with.
		instance.queue = newQueue;
	}
}
