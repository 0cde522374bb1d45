package com.welronix.pbachallenge.gameservices;

import java.util.List;

public abstract class LeaderboardsManager {

	private static LeaderboardsManager instance;
	/**
	 * Set the manager used by the global methods
	 */
	public static void setLeaderboardsManager(LeaderboardsManager m) {
		instance = m;
	}
	
	/**
	 * Passes a null name, meaning no particular board is chosen; what is shown then depends on the
	 * backend.
	 */
	public static void showLeaderboards() {
		showLeaderboard(null);
	}
	
	public static void showLeaderboard(String leaderboardName) {
		instance.showLeaderboardI(leaderboardName);
	}
	
	/**
	 * Submit a score to the given leaderboard.
	 */
	public static void submitScore(String leaderboard, long score) {
		// Submits with no completion callback, so the backend receives null.
		submitScore(leaderboard, score, null);
	}
	public static void submitScore(String leaderboard, long score, LeaderboardsCallback callback) {
		instance.submitScoreI(leaderboard, score, callback);
	}

	public static boolean getLeaderboardsAvailable() {
		return instance.getLeaderboardsAvailableI();
	}
	
	public static String getMultiplayerLeaderboardID() {
		return instance.getMultiplayerLeaderboardIDI();
	}
	
	public static String getPerfectGamesLeaderboardID() {
		return instance.getPerfectGamesLeaderboardIDI();
	}
	
	public static String getLeaderboardsType() {
		return instance.getLeaderboardsTypeI();
	}
	
	public static boolean getFixedPointScoresSupported() {
		return instance.getFixedPointScoresSupportedI();
	}
	
	/**
	 * Results arrive through the listener, either as the list of scores or as a failure call.
	 */
	public static void loadLeaderboardScoresForMultiplayerResults(final int scoresToLoad, final ScoreLoadListener listener) {
		instance.loadLeaderboardScoresForMultiplayerResultsI(scoresToLoad, listener);
	}

	
	protected abstract void showLeaderboardI(String leaderboardName);
	protected abstract void submitScoreI(String leaderboard, long score, LeaderboardsCallback callback);
	protected abstract boolean getLeaderboardsAvailableI();
	protected abstract String getMultiplayerLeaderboardIDI();
	protected abstract String getPerfectGamesLeaderboardIDI();
	protected abstract String getLeaderboardsTypeI();
	protected abstract boolean getFixedPointScoresSupportedI();
	protected abstract void loadLeaderboardScoresForMultiplayerResultsI(final int scoresToLoad, final ScoreLoadListener listener);
	
	public interface LeaderboardsCallback {
		public void onComplete(boolean success);
	}
	
	public interface ScoreLoadListener {
		public void scoresLoaded(List<Score> scores);
		public void scoresFailedToLoad();
	}
	
	public interface Score {
		public boolean isLocalPlayerScore();
		public String getScoreHolderPlayerID();
		public RemoteParticipant getScoreHolder();
		public long getRank();
		public String getDisplayScore();
		public long getRawScore();
	}
}
