/*
 * Holds interstitial ad timing settings for one ad point, either as a reference to a group name or
 * with its own intervals, plus the time an interstitial was last shown there, which is its only
 * value that changes after construction.
 */
package com.welronix.pbachallenge.util;

public class InterstitialAdPointInfo {
	private String groupName;
	private long lastInterstitialDisplayedTime;
	private int firstTimeInterval;
	private int startAppTimeInterval;
	private int timeInterval;
	private boolean disregardTiming;
	private boolean globalTimingEnabled;

	/**
	 * Group form: every interval is zero and global timing is off, so only the group name and the
	 * passed-in flag and time carry information.
	 */
	public InterstitialAdPointInfo(String groupName, boolean disregard, long lastdisplayed) {
		this.groupName = groupName;
		globalTimingEnabled = false;
		firstTimeInterval = 0;
		startAppTimeInterval = 0;
		timeInterval = 0;
		disregardTiming = disregard;
		lastInterstitialDisplayedTime = lastdisplayed;
	}
	
	/**
	 * Standalone form: the group name is null, so getGroupName returns null, and the given
	 * intervals are stored.
	 */
	public InterstitialAdPointInfo(boolean globalTiming, int firstTimespan, int startAppTimeSpan, int timeSpan, boolean disregard, long lastdisplayed) {
		groupName = null;
		globalTimingEnabled = globalTiming;
		firstTimeInterval = firstTimespan;
		startAppTimeInterval = startAppTimeSpan;
		timeInterval = timeSpan;
		disregardTiming = disregard;
		lastInterstitialDisplayedTime = lastdisplayed;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public boolean isGlobalTimingEnabled() {
		return globalTimingEnabled;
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
	
	public boolean getDisregardTiming() {
		return disregardTiming;
	}
	
	public long getLastInterstitialDisplayedTime() {
		return lastInterstitialDisplayedTime;
	}
	
	public void setLastInterstitialDisplayedTime(long newTime) {
		lastInterstitialDisplayedTime = newTime;
	}
}
