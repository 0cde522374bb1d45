package com.welronix.util;

import com.welronix.system.analytics.Analytics;

/**
 * A way to track the total "value" of currency events we have in the game.
 * 
 * We're going keep this as one number that is a weighted sum of all of the
 * different monetary interactions that we have in game. So, for example, all
 * revenue will give some points, showing ads will give some points, as will
 * going through tapjoy offers.
 */
public class ValueTracker {

	// Total points for looking at one image ad.
	private static final int IMAGE_POINT_VALUE = 2;

	// Total points garnered for watching a video ad.
	private static final int VIDEO_POINT_VALUE = 6;

	// Total points acquired for one tapjoy pin
	private static final int TAPJOY_PIN_GAINED_POINT_VALUE = 3;

	// Total points acquired for one dollar spent on the game
	private static final int DOLLAR_SPENT_POINT_VALUE = 280;

	public static void imageAdViewed() {
		logPoints(IMAGE_POINT_VALUE);
	}

	public static void videoAdViewed() {
		logPoints(VIDEO_POINT_VALUE);
	}

	/**
	 * The product is not checked for int overflow.
	 */
	public static void tapjoyPinsGained(int numPins) {
		logPoints(numPins * TAPJOY_PIN_GAINED_POINT_VALUE);
	}

	public static void dollarsSpent(double dollars) {
		// Fractional points are dropped. For example, 0.99 dollars gives floor(277.2) = 277
		// points.
		logPoints((int) Math.floor(dollars * DOLLAR_SPENT_POINT_VALUE));
	}

	private static void logPoints(Integer amount) {
		Analytics.logEvent("valuePointsGained", "points", amount.toString());
	}
}
