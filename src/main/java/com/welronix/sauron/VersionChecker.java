/*
 * Logs an app update at start by comparing the build number with the one saved in the Sauron
 * preferences at the previous start, then saves the current build.
 */
package com.welronix.sauron;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.util.Log;

/**
 * Sauron's check of the running app version at start: it compares the build number with the one
 * seen at the previous start, logs an update, and remembers the current one.
 */
class VersionChecker
{
	private static final String LAST_BUILD_KEY = "lastSeenBuild";

	static void doInitialize()
	{
		Preferences prefs = Preferences.getPreferences("Sauron");
		int build = ConcreteApplication.getConcreteApplication().getBuildNumberInt();
		// A stored value of 0 counts as no earlier start, so nothing is logged; otherwise a
		// different build, such as 41 then 42, is logged as an update.
		int lastBuild = prefs.getInt(LAST_BUILD_KEY);
		if (lastBuild != 0 && lastBuild != build)
			Log.tagI("Sauron", "App updated from build %d to %d", lastBuild, build);
		// Saved on every start, so each update is logged only once.
		prefs.set(LAST_BUILD_KEY, build);
	}
}
