/*
 * Keeps per-tournament records in the game data (best place, best score and rounds, completion and
 * newness) and pushes them to online leaderboards and achievements. Setters act only on real
 * changes: a new best place rechecks circuit and trophy achievements, and a new best score or a
 * completion triggers a submission. Submissions are marked done only from success callbacks. Any
 * that were not marked are retried by submitAllAchievementsAndScores, which runs when the save
 * becomes current and again on the main thread after each authentication change while it stays
 * current.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.userdata.datastorage.TournamentData;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

public class TournamentResultManager {
	private SaveGame saveGame;

	public TournamentResultManager(SaveGame saveGame) {
		this.saveGame = saveGame;
	}

	/**
	 * A stored 0 means no place yet, so the first place is taken as it is; after that only a
	 * positive, lower place replaces it. For example, with a best of 3, place 2 gives 2, while
	 * place 5 or 0 keeps 3.
	 */
	public void updateBestPlace(String challengeId, int place) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		if (data.bestPlace == 0) {
			setBestPlace(challengeId, place);
		} else if (place > 0 && place < data.bestPlace) {
			setBestPlace(challengeId, place);
		}
	}
	
	/**
	 * Only a higher score is stored; a lower or equal one is still sent to the leaderboard without
	 * changing the record.
	 */
	public void updateBestScore(String challengeId, int points, int rounds) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		if (points > data.bestScore) {
			setBestScore(challengeId, points, rounds);
		} else {
			submitScoreForOtherTimeRanges(challengeId, points, rounds);
		}
	}

	public void setBestPlace(String challengeId, int place) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		if (data.bestPlace != place) {
			data.bestPlace = place;
			Tournament challenge = Tournament.getTournament(challengeId);
			Circuit.getCircuitContainingTournament(challenge).checkAchievements(saveGame);
			// Trophy progress is rechecked only when the new best place earns a trophy in this
			// tournament.
			if (challenge.hasTrophyForPlace(data.bestPlace)) {
				Tournament.checkTrophyAchievementProgress(saveGame);
			}
		}
	}
	
	public void setBestScore(String challengeId, int points, int rounds) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		if (points != data.bestScore || rounds != data.bestRounds) {
			data.bestScore = points;
			data.bestRounds = rounds;
			// A changed record must reach the leaderboard again, so the submitted flag is cleared
			// before submitting.
			data.scoreSubmitted = false;
			
			submitScore(challengeId);
		}
	}
	
	private void submitScore(final String tournamentID) {
		final Tournament tournament = Tournament.getTournament(tournamentID);
		if(tournament == null)
		{
			Log.w("Tournament null for %s", tournamentID);
		}
		
		final TournamentData data = saveGame.gameData.tournamentResults.getData(tournamentID);
		// Only a score over the tournament's full number of games is submitted, and only for a
		// tournament that has a leaderboard.
		if (!data.scoreSubmitted && data.bestRounds == tournament.getNumberOfGames() && tournament.getLeaderboardID() != null) {
			boolean available = LeaderboardsManager.getLeaderboardsAvailable();
			// A runtime exception from the leaderboard call is swallowed and leaves scoreSubmitted
			// false.
			try {
				if (available) { 
					final long scoreToSubmit; 
					// Fixed-point leaderboards get the per-game average times 100, e.g. 650 points
					// over 3 games gives round(21666.67) = 21667; otherwise the raw total is sent.
					if (LeaderboardsManager.getFixedPointScoresSupported()) {
						scoreToSubmit = Math.round(100f * data.bestScore / data.bestRounds); 
					} else {
						scoreToSubmit = data.bestScore;
					}
					LeaderboardsManager.submitScore(tournament.getLeaderboardID(), scoreToSubmit, new LeaderboardsManager.LeaderboardsCallback() {
						public void onComplete(boolean success) {
							if (success) {
								// Set only on success, so a failed submission is tried again on
								// the next full resubmission.
								data.scoreSubmitted = true;
							}
						}
					});
				}
			} catch (RuntimeException re) {
			}
		}
	}
	
	/**
	 * Submits a score that is not a record once, with no callback and no flag, so nothing is
	 * retried.
	 */
	private void submitScoreForOtherTimeRanges(final String tournamentID, final int score, final int rounds) {
		final Tournament tournament = Tournament.getTournament(tournamentID);
		if (rounds == tournament.getNumberOfGames() && tournament.getLeaderboardID() != null && LeaderboardsManager.getLeaderboardsAvailable()){
			final long scoreToSubmit; 
			if (LeaderboardsManager.getFixedPointScoresSupported()) {
				scoreToSubmit = Math.round(100f * score / rounds); 
			} else {
				scoreToSubmit = score;
			}
			LeaderboardsManager.submitScore(tournament.getLeaderboardID(), scoreToSubmit);
		}
	}

	private void submitAchievement(final String tournamentID) {
		final TournamentData data = saveGame.gameData.tournamentResults.getData(tournamentID);
		final Tournament tournament = Tournament.getTournament(tournamentID);
		// Unlocks the achievement only for a completed tournament not yet marked submitted, when
		// the service is available and the tournament defines one; a runtime exception is ignored.
		if (!data.achievementSubmitted && data.challengeComplete && AchievementManager.getAchievementsAvailable() && tournament.getChallengeAchievement() != null) {
			try {
				AchievementManager.unlock(tournament.getChallengeAchievement(), new AchievementManager.AchievementCallback() {
					public void onComplete(String achievement, boolean success) {
						if (success) {
							achievementUnlockSuccessful(tournamentID);
						}
					}
				});
			} catch (RuntimeException re) {
			}
		}
	}

	private void achievementUnlockSuccessful(String tournamentID) {
		final TournamentData data = saveGame.gameData.tournamentResults.getData(tournamentID);
		data.achievementSubmitted = true;
	}

	public int getBestPlace(String challengeId) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		return data.bestPlace;
	}
	
	public int getBestScore(String challengeId){
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		return data.bestScore;
	}
	
	public int getBestRounds(String challengeId){
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		return data.bestRounds;
	}

	public TournamentResult getMostRecentResult(String challengeId){
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		return data.getMostRecentResult();
	}
	
	public void setMostRecentResult(String challengeId, TournamentResult newResult){
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		data.setMostRecentResult(newResult);
	}
	
	public boolean getChallengeComplete(String challengeId) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		return data.challengeComplete;
	}
	
	public void setChallengeComplete(String challengeId, boolean newComplete) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		
		// An incomplete challenge must have its achievement submitted again once it is completed.
		if(!newComplete)
			data.achievementSubmitted = false;
		// Submission happens only on a change from incomplete to complete.
		if (data.challengeComplete != newComplete){
			data.challengeComplete = newComplete;
			if (newComplete){
				submitAchievement(challengeId);
			}
		}
	}
	
	/**
	 * Newness is stored inverted in newCleared, so setIsNew(true) stores false.
	 */
	public boolean isNew(String challengeId) {
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		return !data.newCleared;
	}
	
	public void setIsNew(String challengeId, boolean newValue) {
		saveGame.checkThread();
		TournamentData data = saveGame.gameData.tournamentResults.getData(challengeId);
		data.newCleared = !newValue;
	}

	public void resubmitAllAchievements()
	{
		saveGame.checkThread();
		// Keyed by achievement name, so tournaments that share an achievement keep only the last
		// one's data, and only that record is marked submitted by the callback.
		final Map<String, TournamentData> unlockedAchievements = new HashMap<String, TournamentData>();
		for (String tournamentId : Tournament.getTournamentIdentifiers()) {
			final TournamentData data = saveGame.gameData.tournamentResults.getData(tournamentId);
			if (data.challengeComplete) {
				// map each achievement to its tournament data so the callback can mark it submitted
				unlockedAchievements.put(Tournament.getTournament(tournamentId).getChallengeAchievement(), data);
			}
		}
		AchievementManager.ensureAchievementsUnlocked(unlockedAchievements.keySet(), new AchievementManager.AchievementCallback() {
			public void onComplete(String achievement, boolean success) {
				if (success) {
					unlockedAchievements.get(achievement).achievementSubmitted = true;
				}
			}
		});
	}
	
	public void becomeCurrentGame() {
		// Registers authenticationChanged by name for the authentication notice, then submits
		// everything pending right away.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
		submitAllAchievementsAndScores();
	}
	
	public void resignCurrentGame() {
		// Removes every registration of this manager, which ends the resubmissions triggered by
		// authentication.
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	private void authenticationChanged(Notification note) {
		if(LeaderboardsManager.getLeaderboardsAvailable() || AchievementManager.getAchievementsAvailable()){
			// Resubmission is posted to the main thread, where this save's data is meant to be
			// used.
			Director.runOnMainThread(new Runnable() {
				public void run() {
					submitAllAchievementsAndScores();
				}
			});
		}
	}
	
	/**
	 * Each tournament's own flags make scores and achievements that were already submitted skip;
	 * overall achievement progress is checked afterwards.
	 */
	private void submitAllAchievementsAndScores() {
		for (String tournamentID : Tournament.getTournamentIdentifiers()) {
			submitScore(tournamentID);
			submitAchievement(tournamentID);
		}
		AchievementManager.checkAchievementProgress(saveGame);
	}
}
