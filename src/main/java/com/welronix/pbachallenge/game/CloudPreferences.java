/*
 * Reads legacy settings through a static ChangeTracker that initialize must set before any getter
 * runs, or the getters throw NullPointerException. Quickplay and multiplayer settings come from a
 * versioned Dictionary when the tracker has one; otherwise they are read from shared preferences,
 * which are removed as they are read. Daily-spin values come from the tracker's local data, with
 * negative counts clamped to zero.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.system.Preferences;
import com.welronix.util.Dictionary;

import java.util.Date;

@Deprecated
public class CloudPreferences {
	@Deprecated
	public static class QuickplaySettings {
		public final String opponentID, locationID, oilID;
		
		/**
		 * A null dictionary leaves all three IDs null; missing keys also yield null through the
		 * default argument.
		 */
		private QuickplaySettings(Dictionary dict) {
			if(dict == null) {
				opponentID = locationID = oilID = null;
			} else {
				opponentID = dict.getString("opponent", null);
				locationID = dict.getString("location", null);
				oilID = dict.getString("oil", null);
			}
		}
		
		/**
		 * Multiplayer settings have no opponent, so opponentID stays null; since the keys are
		 * removed after reading, a later call no longer sees these values.
		 */
		public QuickplaySettings(boolean multiplayer) {
			Preferences prefs = Preferences.getSharedPreferences();
			// Read the values from the shared preferences, then remove them there
			if(multiplayer) {
				opponentID = null;
				locationID = prefs.getString("multiplayerLastLocation");
				oilID = prefs.getString("multiplayerLastOil");
				prefs.remove("multiplayerLastLocation");
				prefs.remove("multiplayerLastOil");
			} else {
				opponentID = prefs.getString("quickPlayLastOpponent");
				locationID = prefs.getString("quickPlayLastLocation");
				oilID = prefs.getString("quickPlayLastOil");
				prefs.remove("quickPlayLastOpponent");
				prefs.remove("quickPlayLastLocation");
				prefs.remove("quickPlayLastOil");
			}
		}
	}

	// Called for its side effect; the result is unused
	static {
		Statistics.getFirstBuildNumber();
	}

	private static ChangeTracker tracker;
	
	public static void initialize(ChangeTracker theTracker) {
		tracker = theTracker;
	}
	
	@Deprecated
	public static Dictionary getCircuitsSeenByType() {
		return tracker.getChangeTracker("circuitsSeenByType").toDictionary();
	}

	@Deprecated
	public static QuickplaySettings getQuickplaySettings(boolean multiplayer) {
		// Anything other than a Dictionary, including null, falls back to the shared-preferences
		// constructor.
		Object info = tracker.getVersionedObject(multiplayer ? "multiplayerSettings" : "quickplaySettings");
		if(info instanceof Dictionary) {
			return new QuickplaySettings((Dictionary)info);
		} else {
			return new QuickplaySettings(multiplayer);
		}
	}
	
	@Deprecated
	public static int getDailySpinCount() {
		int ret = tracker.getLocalData().getInt("DailySpinCount"); 
		// A negative stored count reads as zero, so -3 returns 0.
		if(ret < 0) ret = 0;
		return ret;
	}

	@Deprecated
	public static boolean getDailySpinCanSpinAgain() {
		return tracker.getLocalData().getBoolean("DailySpinCanSpinAgain");
	}
	
	@Deprecated
	public static Date getDailySpinLastSpunDay() {
		return tracker.getLocalData().getDate("dailySpinLastSpunDay", null);
	}
	
	@Deprecated
	public static int getDailySpinConsecutiveSpunDays() {
		int ret = tracker.getLocalData().getInt("dailySpinConsecutiveSpunDays");
		if(ret < 0) ret = 0;
		return ret;
	}
}
