/*
 * Immutable set of timing values for an interstitial group: first interval, interval after app
 * start, interval between displays, and whether global timing is enabled, all set once in the
 * constructor.
 */
package com.welronix.pbachallenge.util;

public class InterstitialGroupInfo {
	private int firstTimeInterval;
	private int startAppTimeInterval;
	private int timeInterval;
	private boolean globalTimingEnabled;
	
	public InterstitialGroupInfo(int firstTime, int startAppTime, int timeInBetween, boolean useGlobal) {
		firstTimeInterval = firstTime;
		startAppTimeInterval = startAppTime;
		timeInterval = timeInBetween;
		globalTimingEnabled = useGlobal;
	}
	
	public int getFirstTimeInterval() {
		return firstTimeInterval;
	}
	
	public int getStartAppTimeInterval() {
		return startAppTimeInterval;
	}
	
	public int getTimeInterval() {
		return timeInterval;
	}
	
	public boolean isGlobalTimingEnabled() {
		return globalTimingEnabled;
	}
}
