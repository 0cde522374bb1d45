/*
 * Maps emote numbers to styles in declaration order, so reordering the constants changes what a
 * number already sent means.
 */
package com.welronix.pbachallenge.game;

/**
 * The emotes players send each other in online games. Sent over the network as the ordinal, and
 * numbered on the taunt buttons ("emoteButton0" ...) in the same order.
 */
public enum TauntStyle {
	ANGRY,
	CELEBRATE,
	SAD,
	SHOCKED;

	/**
	 * Numbers outside the range give SHOCKED, the style the views fall back to.
	 */
	public static TauntStyle fromInt(int value) {
		TauntStyle[] styles = values();
		// Example: 2 gives SAD, while -1 or 7 give SHOCKED.
		if (value >= 0 && value < styles.length) {
			return styles[value];
		}
		return SHOCKED;
	}
}
