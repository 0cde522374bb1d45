/*
 * Supplies the remaining, warning and total times for a throw timer.
 */
package com.welronix.pbachallenge.ui;

public interface ThrowTimerSource {
	float getTimeRemaining();
	float getWarningTime();
	float getTotalTime();
}
