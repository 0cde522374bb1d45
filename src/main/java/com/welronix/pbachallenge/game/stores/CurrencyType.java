/*
 * Lists the three currencies used to price store items, each paired with the short label used to
 * display it.
 */
package com.welronix.pbachallenge.game.stores;

public enum CurrencyType {
	PINS("pins"), TICKETS("tickets"), DOLLARS("$");

	final private String display;

	private CurrencyType(String display) {
		this.display = display;
	}

	public String getDisplayString() {
		return display;
	}

}
