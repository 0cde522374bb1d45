/*
 * Serves as the default lifecycle handler for ConcreteAnalytics. It registers ConcreteApplication
 * callbacks that forward pause, resume and shutdown to the base class methods. It also gathers the
 * version, device, OS and screen values for a new app instance. The version and OS names can be
 * replaced by strings stored in shared preferences when their boolean override flags are set.
 */
package com.welronix.system.analytics.concrete;

import android.os.Build;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.util.Size;

/**
 * Concrete implementation of LifecycleHandling. Hooks into the application
 * lifecycle and forwards pause, resume and shutdown events.
 */
public class ConcreteApplicationLifecycleHandler extends LifecycleHandler {

	/**
	 * Hooks into the ConcreteApplication's various lifecycle methods, so that
	 * when the app is paused or resumed or shut down, the appropriate methods
	 * in ConcreteAnalytics are called.
	 */
	@Override
	protected void initInternal() {
		// Each hook only calls the base method, which updates the session manager before analytics
		// stops or restarts.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				appPaused();
			}
		}, 20);

		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				appResumed();
			}
		});

		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			public void run() {
				appDestroyed();
			}
		});
	}

	@Override
	public AppInstanceValues getCurrentAppInstanceValues() {
		AppInstanceValues result = new AppInstanceValues();
		
		// determine the version name
		String versionName;
		// When the TESTING_OVERRIDE_VERSION_PREFERENCE flag is set, both the version name and its
		// encodeVersion number come from the stored override string.
		if (Preferences.getSharedPreferences().getBoolean(TESTING_OVERRIDE_VERSION_PREFERENCE)) {
			versionName = Preferences.getSharedPreferences().getString(TESTING_OVERRIDE_VERSION_VALUE);
		} else {
			versionName = ConcreteApplication.getConcreteApplication().getVersionName();
		}
		
		result.setVersionName(versionName);

		long version = AppInstanceValues.encodeVersion(versionName);
		result.setVersion(version);

		
		result.setDeviceType(Build.DEVICE);

		String osVersionName;
		// The same override scheme applies to the OS version, otherwise taken from
		// Build.VERSION.RELEASE.
		if (Preferences.getSharedPreferences().getBoolean(TESTING_OVERRIDE_OS_PREFERENCE)) {
			osVersionName = Preferences.getSharedPreferences().getString(TESTING_OVERRIDE_OS_VALUE);
		} else {
			osVersionName = Build.VERSION.RELEASE;
		}

		result.setOsVersionName(osVersionName);
		
		long osVersion = AppInstanceValues.encodeVersion(osVersionName);
		result.setOsVersion(osVersion);

		// Screen size comes from Director.screenSize and device size from
		// Director.getDisplaySize(); the int casts drop any fractional part.
		result.setScreenWidth((int) Director.screenSize.width);
		result.setScreenHeight((int) Director.screenSize.height);
		
		Size deviceSize = Director.getDisplaySize();
		result.setDeviceWidth((int) deviceSize.width);
		result.setDeviceHeight((int) deviceSize.height);
		
		return result;
	}
	
	/**
	 * Preference keys read in getCurrentAppInstanceValues: the *_PREFERENCE keys are boolean flags
	 * and the *_VALUE keys hold the replacement strings.
	 */
	public static final String TESTING_OVERRIDE_VERSION_PREFERENCE = "VersionOverride";
	public static final String TESTING_OVERRIDE_VERSION_VALUE = "VersionValue";
	public static final String TESTING_OVERRIDE_OS_PREFERENCE = "OSOverride";
	public static final String TESTING_OVERRIDE_OS_VALUE = "OSValue";
}
