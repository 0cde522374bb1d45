/*
 * A static front for achievements that forwards each call to one platform-specific subclass
 * instance installed through setAchievementManager. That must happen before any other static call,
 * since each one dereferences the stored instance. Standard achievements are turned into platform
 * IDs by the subclass before unlocking or setting progress. A save game can also be swept so that
 * circuits, trophies and stats each report their own progress.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.userdata.SaveGame;

import java.util.Collection;

public abstract class AchievementManager {
	private static AchievementManager instance;

	public static void setAchievementManager(AchievementManager manager) {
		instance = manager;
	}

	public static enum StandardAchievement {
		EARN_RING,
		FILL_RING,
		QUICKPLAY_5,
		MULTIPLAYER_5,
		DAILY_CHALLENGE_5,
		DAILY_CHALLENGE_10,
		DAILY_CHALLENGE_15,
		DAILY_CHALLENGE_30,
		FACEBOOK,
		TWITTER,
		INBOX,
		INVITE_5,
		ALL_TROPHIES,
		ALL_GOLD_TROPHIES
	}

	public static interface AchievementCallback {
		public void onComplete(String achievementID, boolean success);
	}

	protected abstract String getAchievementsTypeI();

	protected abstract String getStandardAchievementIDI(StandardAchievement achievement);

	protected abstract boolean getAchievementsAvailableI();

	protected abstract void ensureAchievementsUnlockedI(Collection<String> achievementIDs, AchievementCallback callback);

	protected abstract void unlockI(String achievementID, AchievementCallback callback);

	protected abstract void showAchievementsI();

	protected abstract void setProgressI(String achievementID, int progress, int max);

	public static String getAchievementsType() {
		return instance.getAchievementsTypeI();
	}

	public static String getStandardAchievementID(StandardAchievement achievement) {
		return instance.getStandardAchievementIDI(achievement);
	}

	public static boolean getAchievementsAvailable() {
		return instance.getAchievementsAvailableI();
	}

	public static void ensureAchievementsUnlocked(Collection<String> achievementIDs, AchievementCallback callback) {
		instance.ensureAchievementsUnlockedI(achievementIDs, callback);
	}

	public static void unlock(String achievementID, AchievementCallback callback) {
		instance.unlockI(achievementID, callback);
	}

	public static void unlock(String achievementID) {
		unlock(achievementID, null);
	}

	public static void unlock(StandardAchievement achievementID) {
		unlock(achievementID, null);
	}

	/**
	 * Both StandardAchievement overloads map the enum to the subclass's ID first, then use the
	 * string path.
	 */
	public static void unlock(StandardAchievement achievementID, AchievementCallback callback) {
		unlock(AchievementManager.getStandardAchievementID(achievementID), callback);
	}

	public static void showAchievements() {
		instance.showAchievementsI();
	}

	public static void setProgress(String achievementID, int currentProgress, int maxProgress) {
		// Progress is clamped to the maximum, so 7 of 5 is reported as 5 of 5.
		instance.setProgressI(achievementID, Math.min(currentProgress, maxProgress), maxProgress);
	}

	public static void setProgress(AchievementManager.StandardAchievement achievementID, int currentProgress, int maxProgress) {
		setProgress(getStandardAchievementID(achievementID), currentProgress, maxProgress);
	}

	/**
	 * Runs the checks in a fixed order: every circuit by index from 0, then trophy progress across
	 * tournaments, then the save's stats.
	 */
	public static void checkAchievementProgress(SaveGame savedGame) {
		int circuitCount = Circuit.getCircuitCount();
		for (int i = 0; i < circuitCount; i++) {
			Circuit circuit = Circuit.getCircuit(i);
			circuit.checkAchievements(savedGame);
		}

		Tournament.checkTrophyAchievementProgress(savedGame);
		savedGame.gameData.stats.checkAchievementProgress();
	}

}
