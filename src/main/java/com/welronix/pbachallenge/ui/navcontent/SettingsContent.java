package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.system.analytics.Analytics;

/**
 * Used as a base class for the *Settings classes. Contains helper functions for logging settings changes.
 *
 */
public class SettingsContent {
	/**
	 * Logs a change of an on/off setting to analytics
	 * @param category The category of the setting
	 * @param settingName The name of the setting
	 * @param offValue The value to log for the off state
	 * @param onValue The value to log for the on state
	 * @param newOnOrOff The new state of the setting
	 */
	protected void logSettingChanged(String category, String settingName, String offValue, String onValue, boolean newOnOrOff) {
		// The old value is always the opposite state of the new one. With newOnOrOff true, this
		// logs offValue as the old value and onValue as the new value.
		logSettingChanged(category, settingName, newOnOrOff ? offValue : onValue, !newOnOrOff ? offValue : onValue);
	}
	/**
	 * Logs a setting change to analytics
	 * @param category The category of the setting
	 * @param settingName The name of the setting
	 * @param oldValue The previous value of the setting
	 * @param newValue The new value of the setting
	 */
	protected void logSettingChanged(String category, String settingName, String oldValue, String newValue) {
		// Each value is followed by the analytics parameter name it is logged under.
		Analytics.logEvent("Setting Changed", category, "settingCategory",
				settingName, "settingName",
				oldValue, "oldValue",
				newValue, "newValue");
	}
}
