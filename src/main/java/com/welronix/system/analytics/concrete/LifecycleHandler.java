/*
 * Serves as the base for lifecycle handlers. init stores the analytics object and then calls
 * initInternal so subclasses can register hooks. appPaused, appResumed and appDestroyed
 * dereference that stored object, so they need init to have run first.
 */
package com.welronix.system.analytics.concrete;

/**
 * A LifecycleHandler is responsible for tracking the app's version info. It
 * should also notify ConcreteAnalytics of lifecycle events.
 */
public abstract class LifecycleHandler {
	private ConcreteAnalytics analytics;
	
	public void init(ConcreteAnalytics analytics) {
		this.analytics = analytics;
		initInternal();
	}
	
	protected abstract void initInternal();

	protected void appPaused() {
		// The session manager records each event before analytics stops or restarts its queue and
		// timer.
		analytics.getSessionManager().appPaused();
		analytics.pause();
	}

	protected void appResumed() {
		analytics.getSessionManager().appResumed();
		analytics.resume();
	}

	protected void appDestroyed() {
		analytics.getSessionManager().appDestroyed();
		analytics.shutdown();
	}

	/**
	 * @return the appropriate values for an AppInstance that just started up.
	 */
	public abstract AppInstanceValues getCurrentAppInstanceValues();
}
