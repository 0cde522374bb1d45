package com.welronix.pbachallenge.util;

import com.welronix.system.analytics.Analytics;

/**
 * Each constant maps to a named analytics variable; changes go straight to Analytics.
 */
public enum AnalyticsVariables {
	BALLS_PURCHASED("balls_purchased"),
	OPPONENTS_PURCHASED("opponents_purchased"),
	LOCATIONS_PURCHASED("locations_purchased"),
	OIL_PATTERNS_PURCHASED("oil_patterns_purchased"),
	ENERGY_UPGRADES("energy_upgrades"),
	TICKETS_EARNED("tickets_earned");
	
	private String variableName;
	
	private AnalyticsVariables(String name) {
		variableName = name;
	}
	
	// A convenience for each of the numeric variables; it would be quite
	// common to add one
	public void increment() {
		Analytics.changeVariable(variableName, 1);
	}
	
	public void add(int amount) {
		// Skip the change when adding 0.
		if (amount != 0 ) {
			Analytics.changeVariable(variableName, amount);
		}
	}
	
	public void setValue(int value) {
		Analytics.setVariable(variableName, value);
	}
}
