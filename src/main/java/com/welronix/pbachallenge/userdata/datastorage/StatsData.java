/*
 * Keeps a player's lifetime bowling statistics and the logic that updates them. Game code calls
 * the record methods at events such as a roll, a ball use, the start or end of a multiplayer game,
 * or a forfeit. Those methods bump plain counters, score totals, per-ball tables and per-rival
 * records. The getters then combine these, so wins include forfeit wins and the leaderboard score
 * adds a per-win bonus. Some updates also push achievement progress and leaderboard scores. Extra
 * methods compare two instances, detect empty data, check loaded state, and copy values in from
 * the static Statistics fields.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseIntArray;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Circuit.CircuitType;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

/**
 * The no-argument constructor starts with empty tables and maps. The loader constructor leaves
 * every field to the superclass, which is why validate and getOnlineTournament check for nulls.
 */
public class StatsData extends ReflectionPLSavable {
	/**
	 * Added once per multiplayer win of any kind (explicit, opponent forfeit before or after the
	 * local player finished) in getMultiplayerLeaderboardScore.
	 */
	public static final int MULTIPLAYER_SCORE_WIN_BONUS = 30;
	/**
	 * Bit flags for getGamesBowlingBallUsed and can be OR-ed together; for example, 1 | 4 = 5 sums
	 * the pinfall and quickplay tables.
	 */
	public static final int GAME_TYPE_CAREER_PINFALL = 1;
	public static final int GAME_TYPE_CAREER_ELIMINATION = 2;
	public static final int GAME_TYPE_QUICKPLAY = 4;
	public static final int GAME_TYPE_MULTIPLAYER = 8;
	
	/**
	 * Keyed by ball numeric identifier; counts every call to incrementUseCountForBall, so one game
	 * can add several uses.
	 */
	private SparseIntArray bowlingBallUseCounts;
	/**
	 * This and the next three tables count games, not rolls: incrementUseCountForBall adds to them
	 * only on the first use of a ball within a game.
	 */
	private SparseIntArray bowlingBallsUsedInPinfallGames;
	private SparseIntArray bowlingBallsUsedInEliminationGames;
	private SparseIntArray bowlingBallsUsedInQuickplayGames;
	private SparseIntArray bowlingBallsUsedInMultiplayerGames;
	/**
	 * Career games with no second player; games with an opponent go to gamesWon or gamesLost
	 * instead.
	 */
	private int gamesNoOpponent;
	private int gamesWon;
	private int gamesLost;
	private int gamesForfeit;
	private int quickplayGames;
	private int quickplayGamesWon;
	private int quickplayGamesLost;
	private int pba300Games;
	private int bestGameScore;
	/**
	 * Sum of the human's score at the moment of each career forfeit; it is not part of
	 * getTotalScore.
	 */
	private int totalForfeitScore;
	private int totalQuickplayScore;
	private int totalNoOpponentScore;
	private int totalWinningScore;
	private int totalLosingScore;
	
	private int strikesRolled;
	private int strikesAttempted;
	private int sparesRolled;
	private int sparesAttempted;
	private int splitsConverted;
	private int splitsAttempted;
	private int totalRolls;
	private int gutterBalls;
	int multiplayerGamesLost;
	int multiplayerGamesForfeit;
	int multiplayerGamesWon;
	/**
	 * Wins where the opponent forfeited before the local player finished;
	 * completedMultiplayerGamesWonDueToForfeit holds forfeits that came after the local player
	 * finished.
	 */
	int multiplayerGamesWonDueToForfeit;
	private int multiplayerMaxConsecutiveChallengesCompleted;
	int multiplayerGamesTied;
	int multiplayerGamesStarted;
	int totalMultiplayerForfeitScore;
	int totalMultiplayerScore;
	private int multiplayerChallengesCompleted;
	/**
	 * Set only by overrideMultiplayerLeaderboardScore and added last in
	 * getMultiplayerLeaderboardScore, so a chosen score can be imposed while later games keep
	 * adding on top.
	 */
	private int supportLeaderboardScoreOffset;
	@NonSerialized private boolean unlockedRing;
	/**
	 * Participant ID of the rival whose results currentRivalry holds; used only when the rival has
	 * no player ID, and kept in memory only.
	 */
	@NonSerialized private String currentRival;
	@NonSerialized private RivalryData currentRivalry = new RivalryData();
	
	/**
	 * Maps a rival's player ID to a RivalryData; entries are created on first lookup by getRivalry
	 * or recordStatsForMultiplayerGame.
	 */
	private Dictionary rivalries;

	
	public int nextGameID;
	
	int completedMultiplayerGamesWonDueToForfeit;
	int totalMultiplayerOpponentForfeitScore;

	/**
	 * Maps the decimal string of an online tournament ID to an OnlineTournamentData; may be null
	 * after a load, so getOnlineTournament creates it lazily.
	 */
	@OptionalField
	private Dictionary onlineTournaments;

	/**
	 * Together with inProgressMultiplayerGameScore, read and cleared by
	 * applyForfeitForAbandonedMultiplayerGame.
	 */
	@OptionalField
	boolean multiplayerGameInProgress;
	@OptionalField
	int inProgressMultiplayerGameScore;
	
	public StatsData() {
		super((PLStateLoader) null);
		
		bowlingBallUseCounts = new SparseIntArray();
		bowlingBallsUsedInEliminationGames = new SparseIntArray();
		bowlingBallsUsedInMultiplayerGames = new SparseIntArray();
		bowlingBallsUsedInPinfallGames = new SparseIntArray();
		bowlingBallsUsedInQuickplayGames = new SparseIntArray();
		rivalries = new Dictionary();
		onlineTournaments = new Dictionary();
	}
	
	/**
	 * Fields come from the loader through the superclass; the constructor itself creates no
	 * tables.
	 */
	public StatsData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * games_played and total_score here include quickplay, unlike getTotalGamesPlayed and
	 * getTotalScore. The multiplayer average is sent as a tenfold rounded integer; for example,
	 * 187.46 becomes 1875.
	 */
	public void setAnalyticsVariables() {
		Analytics.setVariable("games_played", gamesNoOpponent + gamesWon + gamesLost + quickplayGames);
		Analytics.setVariable("total_score", totalNoOpponentScore + totalWinningScore + totalLosingScore + totalQuickplayScore);
		Analytics.setVariable("perfect_games", pba300Games);
		Analytics.setVariable("multiplayer_wins", this.getMultiplayerGamesWon());
		Analytics.setVariable("multiplayer_losses", this.getMultiplayerGamesLost());
		Analytics.setVariable("multiplayer_forfeits", this.getMultiplayerGamesForfeit());
		Analytics.setVariable("multiplayer_ties", this.getMultiplayerGamesTied());
		Analytics.setVariable("multiplayer_average", (int)Math.round(this.getMultiplayerAverage()*10.0));
	}

	/**
	 * Career games only; quickplay and forfeited games are not included.
	 */
	public int getTotalGamesPlayed() {
		return gamesNoOpponent + gamesWon + gamesLost;
	}

	public int getTotalHeadToHeadMatches() {
		return gamesWon + gamesLost;
	}
	public int getGamesWon() {
		return gamesWon;
	}
	public int getTotalScore() {
		return totalNoOpponentScore + totalWinningScore + totalLosingScore;
	}

	/**
	 * Weighted sum of career progress whose weights add to 1.0: 0.1 bronze, 0.1 silver, 0.15 gold,
	 * 0.15 challenges, and 0.1 each for locations, opponents, oil patterns, balls and perfect
	 * games. Each term is a fraction of its category. For example, 10 bronzes out of 20
	 * tournaments adds .1f*10/20 = 0.05. The result is clamped to at most 1.
	 */
	public float getPercentCompleted(SaveGame saveGame) {
		float percentCompleted = 0f;
		int numberOfTournaments = Tournament.getTournamentCount(CircuitType.CAREER);
		int numberOfBronzes = Tournament.getTournamentCompletedCount(saveGame, StarState.BRONZE, CircuitType.CAREER);
		int numberOfSilvers = Tournament.getTournamentCompletedCount(saveGame, StarState.SILVER, CircuitType.CAREER);
		int numberOfGolds = Tournament.getTournamentCompletedCount(saveGame, StarState.GOLD, CircuitType.CAREER);
		int numberOfChallengesCompleted = countChallengesCompleted(saveGame, CircuitType.CAREER);
		// The possible ball count reduces special balls by one; owned balls below are reduced by
		// one too, so the two are measured the same way.
		int numberOfBowlingBallsPossible = getNumberOfRegularBowlingBallsAvailable(saveGame) + BowlingBall.getSpecialBalls().length - 1;
		
		int numberOfOpponents = ComputerPlayer.getUnlockablePlayerCount(saveGame);
		int numberOfOpponentsUnlocked = Unlockables.Type.OPPONENT.getUnlockedCount(saveGame);
		
		// one entry is left out of each of these counts
		int numberOfLocations = Location.getAvailableLocationCount(saveGame) - 1;
		int numberOfLocationsUnlocked = Unlockables.Type.LOCATION.getUnlockedCount(saveGame) - 1;
		
		int numberOfOilPatterns = OilPattern.values().length - 1;
		int numberOfOilPatternsUnlocked = Unlockables.Type.OIL_PATTERN.getUnlockedCount(saveGame) - 1;

		// Unlocked counts are capped at their totals so that no category can add more than its
		// weight; 12 opponents unlocked out of 10 counts as 10.
		if (numberOfOpponentsUnlocked > numberOfOpponents) numberOfOpponentsUnlocked = numberOfOpponents;
		if (numberOfLocationsUnlocked > numberOfLocations) numberOfLocationsUnlocked = numberOfLocations;
		if (numberOfOilPatternsUnlocked > numberOfOilPatterns) numberOfOilPatternsUnlocked = numberOfOilPatterns;
		int numberOfBowlingBallsOwned = saveGame.bowlingBalls.numberOfOwnedBowlingBalls() - 1;
		if (numberOfBowlingBallsOwned > numberOfBowlingBallsPossible) numberOfBowlingBallsOwned = numberOfBowlingBallsPossible;
		
		percentCompleted	+=.1f * numberOfBronzes/numberOfTournaments;
		percentCompleted	+=.1f * numberOfSilvers/numberOfTournaments;
		percentCompleted	+=.15f * numberOfGolds/numberOfTournaments;
		percentCompleted	+=.15f * numberOfChallengesCompleted/numberOfTournaments;
		percentCompleted	+=.1f * numberOfLocationsUnlocked/numberOfLocations;
		percentCompleted	+=.1f * numberOfOpponentsUnlocked/numberOfOpponents;
		percentCompleted	+=.1f * numberOfOilPatternsUnlocked/numberOfOilPatterns;
		percentCompleted	+=.1f * numberOfBowlingBallsOwned/numberOfBowlingBallsPossible;
		// Perfect games count up to 13; for example, 5 games add 0.1*5/13 ≈ 0.0385, and 20 games
		// add the full 0.1.
		percentCompleted	+=.1f * (pba300Games > 13 ? 13: pba300Games)/13f;	
		
		if (percentCompleted > 1f) percentCompleted = 1f;
		return percentCompleted;
	}
	
	/**
	 * A regular ball counts when it is not hidden, or when it is hidden but already owned by this
	 * save.
	 */
	public int getNumberOfRegularBowlingBallsAvailable(SaveGame saveGame) {
		int numberAvailable = 0;
		BowlingBall[] bowlingBalls = BowlingBall.getRegularBalls();
		for (BowlingBall bowlingBall : bowlingBalls) {
			if (!bowlingBall.hidden() || bowlingBall.owned(saveGame)) numberAvailable++;
		}
		return numberAvailable;
	}

	/**
	 * Walks every tournament of every circuit of the given type and counts those marked
	 * challenge-complete in the save's tournament results.
	 */
	public int countChallengesCompleted(SaveGame saveGame, CircuitType circuitType) {
		int completedChallenges = 0;
		int numberOfCircuits = Circuit.getCircuitCount(circuitType);
		for (int i = 0; i < numberOfCircuits; i++) {
			Circuit circuit = Circuit.getCircuit(circuitType, i);
			int numberOfTournaments = circuit.getTournamentCount();
			for (int j = 0; j < numberOfTournaments; j++) {
				String tournamentID = circuit.getTournament(j).getIdentifier();
				if (saveGame.tournamentResults.getChallengeComplete(tournamentID)) completedChallenges++;
			}
		}
		return completedChallenges;
	}
	
	/**
	 * The score through frame index 9 is the final ten-frame score. A tie counts as a quickplay
	 * win, because only a strictly higher computer score is a loss. With no computer player, only
	 * the game count and score are recorded.
	 */
	public void recordStatsForQuickplayGame(Game theGame) {
		quickplayGames++;
		Scores humanPlayerScores = theGame.getScoresForPlayer(theGame.getHumanPlayer());
		int humanFinalScore = humanPlayerScores.getScoreThroughFrame(9);
		totalQuickplayScore += humanFinalScore;
		
		ComputerPlayer computerPlayer = theGame.getComputerPlayer();
		if (computerPlayer != null) {
			Scores computerPlayerScores = theGame.getScoresForPlayer(computerPlayer);
			int cpuFinalScore = computerPlayerScores.getScoreThroughFrame(9);
			if (cpuFinalScore > humanFinalScore) {
				quickplayGamesLost++;
			} else {
				quickplayGamesWon++;
				// A win can change QUICKPLAY_5 progress, so achievements are re-reported here.
				checkAchievementProgress();
			}
		}
	}
	

	/**
	 * Feeds getMultiplayerGamesDisconnected, which subtracts finished outcomes from this count.
	 */
	public void recordStartOfMultiplayerGame() {
		multiplayerGamesStarted++;
	}

	/**
	 * The human's score goes to one of three totals: the forfeit total on a local forfeit, the
	 * opponent-forfeit total when the opponent quit before the local player finished, and
	 * otherwise the completed total. For example, 210 vs 190 with no forfeits adds 210 to
	 * totalMultiplayerScore, adds one explicit win, adds one rival win and one remote loss, and
	 * adds 210 and 190 to the local and remote score sums.
	 */
	public void recordStatsForMultiplayerGame(Game theGame, boolean localPlayerForfeit, boolean remotePlayerForfeit, boolean localPlayerFinishedGame) {
		Scores humanPlayerScores = theGame.getScoresForPlayer(theGame.getHumanPlayer());
		int humanFinalScore = humanPlayerScores.getScoreThroughFrame(9);
		if (localPlayerForfeit) totalMultiplayerForfeitScore += humanFinalScore;
		else if (remotePlayerForfeit && !localPlayerFinishedGame) totalMultiplayerOpponentForfeitScore += humanFinalScore;
		else totalMultiplayerScore += humanFinalScore;
		
		
		RemotePlayer remotePlayer = theGame.getRemotePlayer();
		Scores remotePlayerScores = theGame.getScoresForPlayer(remotePlayer);
		int remoteFinalScore = remotePlayerScores.getScoreThroughFrame(9);
		// A local forfeit takes priority over every other outcome and submits no leaderboard
		// score.
		if (localPlayerForfeit) {
			multiplayerGamesForfeit++;
		} else {
			// An opponent forfeit counts as a win whatever the scores are, split by whether the
			// local player had finished; equal scores without a forfeit count as a tie.
			if (remotePlayerForfeit || remoteFinalScore < humanFinalScore) {
				if (remotePlayerForfeit) {
					if (localPlayerFinishedGame) completedMultiplayerGamesWonDueToForfeit++;
					else multiplayerGamesWonDueToForfeit++;
				} else multiplayerGamesWon++;
				theGame.saveGame.multiplayer.incrementMultiplayerWins();
			} else if (remoteFinalScore > humanFinalScore) {
				multiplayerGamesLost++;
			} else {
				multiplayerGamesTied++;
			}
			// Submitted after every non-forfeit outcome, so the leaderboard gets the new total
			// including the win bonus.
			LeaderboardsManager.submitScore(LeaderboardsManager.getMultiplayerLeaderboardID(), getMultiplayerLeaderboardScore());
		}
		
		RivalryData data;
		RemotePlayer rival = theGame.getRemotePlayer();
		String playerId = rival.getParticipant().getPlayerID();
		// Rivals with a player ID get a persistent entry in rivalries. Those without one share the
		// in-memory currentRivalry, which is reset whenever a different participant ID shows up.
		if (playerId != null) {
			data = (RivalryData)rivalries.get(playerId);
			if (data == null) {
				data = new RivalryData();
				rivalries.put(playerId, data);
			}
		} else {
			String stupidParticipantId = rival.getParticipant().getParticipantID();
			if (!stupidParticipantId.equals(currentRival)) {
				resetCurrentRivalry();
				currentRival = stupidParticipantId;
			}
			data = currentRivalry;
		}
		// Mirrors the counters above from both sides: a local win is also a remote loss. Forfeits
		// are checked first, so a forfeit game never adds to wins, ties or losses.
		if (localPlayerForfeit) {
			data.localForfeit++;
		} else if (remotePlayerForfeit) {
			data.remoteForfeit++;
		} else if (humanFinalScore > remoteFinalScore) {
			data.wins++;
			data.remoteLosses++;
		} else if (humanFinalScore == remoteFinalScore) {
			data.ties++;
			data.remoteTies++;
		} else {
			data.losses++;
			data.remoteWins++;
		}
		// A forfeiting opponent's score is left out of their average; the local score is added
		// only when the local player finished.
		boolean remoteAverageIsAccurate = !remotePlayerForfeit;
		if (localPlayerFinishedGame) {
			data.localGamesFinished++;
			data.localScore += humanFinalScore;
		}
		if (remoteAverageIsAccurate) {
			data.remoteGamesFinished++;
			data.remoteScore += remoteFinalScore;
		}
		
	}

	/**
	 * Records only the forfeit count and the rival's localForfeit, with no score; a null rivalId
	 * skips the rivalry update entirely.
	 */
	public void recordStatsForForfeitMultiplayerGame(String rivalId) {
		multiplayerGamesForfeit++;
		
		if (rivalId != null) {
			RivalryData data = getRivalry(rivalId);
			// getRivalry creates the entry when none exists yet for rivalId.
			data.localForfeit++;
		}
	}

	private void resetCurrentRivalry() {
		currentRivalry = new RivalryData();
	}

	/**
	 * A null ID gives the in-memory currentRivalry. Any other ID finds or creates a persistent
	 * entry, so even the getters below add an empty entry for an unseen rival, which makes
	 * hasNontrivialData return true.
	 */
	private RivalryData getRivalry(String rivalId) {
		if (rivalId == null) return currentRivalry;
		
		RivalryData data = (RivalryData) rivalries.get(rivalId);
		if (data == null) {
			data = new RivalryData();
			rivalries.put(rivalId, data);
		}
		return data;
	}

	/**
	 * Wins against a rival include the rival's forfeits, and losses include local forfeits; ties
	 * have no forfeit part.
	 */
	public int getWinsAgainstRival(String rivalId) {
		return getRivalry(rivalId).wins + getRivalry(rivalId).remoteForfeit;
	}
	public int getTiesAgainstRival(String rivalId) {
		return getRivalry(rivalId).ties;
	}
	public int getLossesAgainstRival(String rivalId) {
		return getRivalry(rivalId).losses + getRivalry(rivalId).localForfeit;
	}
	
	/**
	 * The ByRival and OfRival values are the rival's side of the record. They are filled as
	 * mirrors in recordStatsForMultiplayerGame and can be overwritten by the setters below.
	 */
	public int getWinsByRival(String rivalId) {
		return getRivalry(rivalId).remoteWins;
	}
	public int getTiesByRival(String rivalId) {
		return getRivalry(rivalId).remoteTies;
	}
	public int getLossesByRival(String rivalId) {
		return getRivalry(rivalId).remoteLosses;
	}
	public int getGamesFinishedAgainstRival(String rivalId) {
		return getRivalry(rivalId).localGamesFinished;
	}
	
	public int getGamesFinishedByRival(String rivalId) {
		return getRivalry(rivalId).remoteGamesFinished;
	}
	
	public int getScoreAgainstRival(String rivalId) {
		return getRivalry(rivalId).localScore;
	}
	public int getScoreOfRival(String rivalId) {
		return getRivalry(rivalId).remoteScore;
	}
	
	/**
	 * Each setter overwrites one rival-side value, creating the rival's entry if none exists.
	 */
	public void setWinsByRival(String rivalId, int newValue) {
		getRivalry(rivalId).remoteWins = newValue;
	}
	public void setTiesByRival(String rivalId, int newValue) {
		getRivalry(rivalId).remoteTies = newValue;
	}
	public void setLossesByRival(String rivalId, int newValue) {
		getRivalry(rivalId).remoteLosses = newValue;
	}
	public void setGamesFinishedByRival(String rivalId, int newValue) {
		getRivalry(rivalId).remoteGamesFinished = newValue;
	}
	public void setScoreOfRival(String rivalId, int newValue) {
		getRivalry(rivalId).remoteScore = newValue;
	}
	
	/**
	 * Keys are decimal strings, so ID 42 is stored under "42"; a read of an unknown ID creates a
	 * zero entry.
	 */
	private OnlineTournamentData getOnlineTournament(int onlineTournamentId) {
		if (onlineTournaments == null) {
			onlineTournaments = new Dictionary();
		}
		String id = Integer.toString(onlineTournamentId);
		OnlineTournamentData tournamentData = (OnlineTournamentData) onlineTournaments.get(id);
		if (tournamentData == null) {
			tournamentData = new OnlineTournamentData();
			onlineTournaments.put(id, tournamentData);
		}
		return tournamentData;
	}
	
	public void incrementEntryForOnlineTournament(int onlineTournamentId) {
		getOnlineTournament(onlineTournamentId).entries++;
	}
	
	public int getEntriesForOnlineTournament(int onlineTournamentId) {
		return getOnlineTournament(onlineTournamentId).entries;
	}
	
	/**
	 * Completed-game score plus opponent-forfeit score plus 30 per win, plus the support offset;
	 * local forfeit scores are not included. For example, 2000 + 150 + (1+1+5)*30 + 0 = 2360.
	 */
	public int getMultiplayerLeaderboardScore() {
		return totalMultiplayerScore + totalMultiplayerOpponentForfeitScore + (multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit + multiplayerGamesWon)*MULTIPLAYER_SCORE_WIN_BONUS + supportLeaderboardScoreOffset;
	}

	/**
	 * Records a career game for the shared human player. The opponent is the next player index,
	 * wrapping around; for example, with 2 players and the human at index 1, the opponent is index
	 * 0. A tie counts as a win because of the >= check.
	 */
	public void recordStatsForGame(Game theGame, Tournament theTournament) {
	int numPlayers = theGame.getPlayerCount();
	int humanPlayerIndex = theGame.getPlayerIndex(HumanPlayer.getSharedHumanPlayer());
	Asserts.CSAssert(humanPlayerIndex != -1, "No human player in game");
	// Returns after the assertion so that a missing human never reaches getPlayer with -1.
	if (humanPlayerIndex==-1) return;
	Player humanPlayer = theGame.getPlayer(humanPlayerIndex);
	Player computerOpponent = null;
	if (numPlayers > 1) {
		int opponentIndex = (humanPlayerIndex+1)%numPlayers;
		computerOpponent = theGame.getPlayer(opponentIndex);
	}
	Scores humanPlayerScores = theGame.getScoresForPlayer(humanPlayer);
	int humanFinalScore = humanPlayerScores.getScoreThroughFrame(9);
	if (computerOpponent != null) {
		Scores computerPlayerScores = theGame.getScoresForPlayer(computerOpponent);
		int opponentFinalScore = computerPlayerScores.getScoreThroughFrame(9);
		boolean gameWon = humanFinalScore >= opponentFinalScore;
		if (gameWon) {
			gamesWon++;
			totalWinningScore += humanFinalScore;
		} else {
			gamesLost++;
			totalLosingScore += humanFinalScore;
		}
	} else {
		gamesNoOpponent++;
		totalNoOpponentScore += humanFinalScore;
	}

	// save off best game score here
	if (humanFinalScore > bestGameScore) {
		bestGameScore = humanFinalScore;
		Asserts.CSAssert(humanFinalScore <= 300, "bestGameScore is more than 300 at the end of the game");
	}
	
	}

	/**
	 * Both branches can apply. An automatched online game expecting a leaderboard score is
	 * recorded as a local multiplayer forfeit, and any game with a tournament also adds a career
	 * forfeit and its current score.
	 */
	public void recordStatsForForfeitGame(Game theGame,	Tournament theTournament, boolean expectLeaderboardScore) {
		if (theGame != null && theGame.isOnlineMultiplayer() && expectLeaderboardScore && theGame.getRemotePlayer().wasAutomatched()) {
			recordStatsForMultiplayerGame(theGame, true, false, false);
		}
		if (theTournament != null && theGame != null) {
			gamesForfeit++;
			Scores humanPlayerScores = theGame.getScoresForPlayer(theGame.getHumanPlayer());
			totalForfeitScore += humanPlayerScores.getScoreThroughFrame(9);
		}
	}
	
	/**
	 * Only rolls by a human player in a tournament are counted; quickplay and multiplayer rolls
	 * return early.
	 */
	public void recordStatsForRoll(GameContext gameContext, Player currentPlayer, int pinsRemaining, boolean gutterBall) {
		Tournament complexTournament = gameContext.tournament();
		if (complexTournament == null) {
			return;
		}
		
		if (!(currentPlayer instanceof HumanPlayer)) {
			return;
		}
		
		Scores scoresForPlayer = gameContext.game().getScoresForPlayer(currentPlayer);
		int frame = scoresForPlayer.getFrame();
		int ball = scoresForPlayer.getBalls();
		boolean isFirstBall = ball == 0;
		boolean isFinalFrame = frame == 9;
		// A strike attempt is the first ball of a frame, or, in the final frame, a ball that
		// follows a strike or spare. For example, ball 1 of frame 9 after a strike on ball 0 is a
		// strike attempt.
		boolean strikeAttempt = isFirstBall || 
									(isFinalFrame &&
									((ball > 0 && scoresForPlayer.isStrike(frame, ball-1)) || 
											(ball > 0 && scoresForPlayer.isSpare(frame, ball-1))));
		
		// Because && short-circuits, isSplit runs only for non-strike attempts, which are never
		// the first ball, so ball-1 is at least 0.
		boolean splitAttempt = (!strikeAttempt &&
									scoresForPlayer.isSplit(frame, ball-1)
									);	
		
		boolean successful = pinsRemaining == 0;
		if (strikeAttempt) {
			strikesAttempted++;
			if (successful) {
				strikesRolled++;
			}
		} else { //spare attempt
			sparesAttempted++;
			if (successful) {
				sparesRolled++;
			}
			if (splitAttempt) {
				splitsAttempted++;
				if (successful) {
					splitsConverted++;
				}
			}
		}
		
		totalRolls++;
		if (gutterBall) {
			gutterBalls++;
		}
	}
	
	/**
	 * A null ball gives 0. SparseIntArray.get returns 0 for an absent key, so unused balls also
	 * give 0.
	 */
	public int getUseCountForBall(BowlingBall bowlingBall) {
		if (bowlingBall == null) {
			return 0;
		}
		
		return bowlingBallUseCounts.get(bowlingBall.getNumericIdentifier());
	}
	
	public int getUseCountForBallID(int ballID) {
		return bowlingBallUseCounts.get(ballID);
	}
	
	/**
	 * The lifetime use count always rises. The per-game-type count rises only the first time this
	 * ball appears in the game's ball history.
	 */
	public void incrementUseCountForBall(BowlingBall bowlingBall,
			GameContext gameContext) {
		int bownlingBallID = bowlingBall.getNumericIdentifier();
		bowlingBallUseCounts.put(bownlingBallID, bowlingBallUseCounts.get(bownlingBallID) + 1);

		Game game = gameContext.game();
		Tournament tournament = gameContext.tournament();
		ActiveGameData gameData = gameContext.gameData();
		
		Scores scores = game.getScoresForPlayer(game.getHumanPlayer());
		int frame = scores.getFrame();
		int ball = scores.getBalls();
		String bowlingBallIdentifier = bowlingBall.getIdentifier();
		
		// Scans the human's earlier balls: up to two per completed frame and the first `ball`
		// balls of the current frame. For example, frame 3, ball 1 checks (0,0) through (2,1) and
		// then (3,0).
		for (int i = 0; i <= frame; i++) {
			int max = 2;
			if (i == frame) {
				max = ball;
			}
			for (int j = 0; j < max; j++) {
				String ballUsed = gameData.getBallUsed(i, j);
				if (bowlingBallIdentifier.equals(ballUsed)) {
					return;
				}
			}
		}
		SparseIntArray counts;
		// A SCORE tournament is pinfall; any other tournament type is elimination. Without a
		// tournament, an online game is multiplayer and anything else is quickplay.
		if (tournament != null) {
			if (tournament.getType() == Tournament.Type.SCORE) {
				counts = bowlingBallsUsedInPinfallGames;
			} else {
				counts = bowlingBallsUsedInEliminationGames;
			}
		} else if (game.isOnlineMultiplayer()){
			counts = bowlingBallsUsedInMultiplayerGames;
		} else {
			counts = bowlingBallsUsedInQuickplayGames;
		}
		counts.put(bownlingBallID, counts.get(bownlingBallID) + 1);
	}

	/**
	 * Adds the tables whose flag bits are set in gameTypes; 0 gives 0.
	 */
	public int getGamesBowlingBallUsed(int bowlingBallID, int gameTypes) {
		int count = 0;
		if ((gameTypes & GAME_TYPE_CAREER_PINFALL) != 0) {
			count += bowlingBallsUsedInPinfallGames.get(bowlingBallID);
		}
		if ((gameTypes & GAME_TYPE_CAREER_ELIMINATION) != 0) {
			count += bowlingBallsUsedInEliminationGames.get(bowlingBallID);
		}
		if ((gameTypes & GAME_TYPE_QUICKPLAY) != 0) {
			count += bowlingBallsUsedInQuickplayGames.get(bowlingBallID);
		}
		if ((gameTypes & GAME_TYPE_MULTIPLAYER) != 0) {
			count += bowlingBallsUsedInMultiplayerGames.get(bowlingBallID);
		}
		return count;
	}
	
	public int getBestGameScore() {
		return bestGameScore;
	}

	public int getStrikeAttempts() {
		return strikesAttempted;
	}
	public int getStrikes() {
		return strikesRolled;
	}	
	public int getSpareAttempts() {
		return sparesAttempted;
	}
	
	public int getSpares() {
		return sparesRolled;
	}
	
	public int getSplitAttempts() {
		return splitsAttempted;
	}
	
	public int getSplitConversions() {
		return splitsConverted;
	}
	
	public int getTotalRolls() {
		return totalRolls;
	}

	public int getGutterBalls() {
		return gutterBalls;
	}
	
	public int getPBA300Games() {
		return pba300Games;
	}

	/**
	 * Neither reset nor set re-reports achievements or the leaderboard, unlike playedPerfectGame.
	 */
	public void resetPBA300Games() {
		pba300Games = 0;
	}

	public void setPBA300Games(int newPba300Games) {
		pba300Games = newPba300Games;
	}
	
	/**
	 * Total wins add both kinds of forfeit win to explicit wins.
	 */
	public int getMultiplayerGamesWon() {
		return multiplayerGamesWon + multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit;
	}
	public int getMultiplayerGamesExplicitlyWon() {
		return multiplayerGamesWon;
	}
	
	/**
	 * Captures the average before the change; when asked, it rescales totalMultiplayerScore so the
	 * average stays the same over the new completed count.
	 */
	public void setMultiplayerGamesExplicitlyWon(int stat, boolean adjustPointsToMakeSameAvg) {
		double oldAverage = getMultiplayerAverage();
		this.multiplayerGamesWon = stat;
		if (adjustPointsToMakeSameAvg) {
			adjustMultiplayerPointsToMakeMultiplayerAverage(oldAverage);
		}
	}
	/**
	 * Early forfeit wins are not part of getMultiplayerGamesCompleted, so changing them leaves the
	 * average alone, and no rescale option is offered.
	 */
	public void setMultiplayerGamesWonByforfeit(int stat) {
		this.multiplayerGamesWonDueToForfeit = stat;
	}
	public int getMultiplayerGamesTied() {
		return multiplayerGamesTied;
	}
	public void setMultiplayerGamesTied(int stat, boolean adjustPointsToMakeSameAvg) {
		double oldAverage = getMultiplayerAverage(); 
		this.multiplayerGamesTied = stat;
		if (adjustPointsToMakeSameAvg) {
			adjustMultiplayerPointsToMakeMultiplayerAverage(oldAverage);
		}
	}
	/**
	 * Losses include local forfeits.
	 */
	public int getMultiplayerGamesLost() {
		return multiplayerGamesLost + multiplayerGamesForfeit;
	}
	public int getMultiplayerGamesExplicitlyLost() {
		return multiplayerGamesLost;
	}
	public void setMultiplayerGamesExplicitlyLost(int stat, boolean adjustPointsToMakeSameAvg) {
		double oldAverage = getMultiplayerAverage();
		this.multiplayerGamesLost = stat;
		if (adjustPointsToMakeSameAvg) {
			adjustMultiplayerPointsToMakeMultiplayerAverage(oldAverage);
		}
	}
	/**
	 * Writes the same field as setMultiplayerGamesForfeit.
	 */
	public void setMultiplayerGamesLostByforfeit(int stat) {
		this.multiplayerGamesForfeit = stat;
	}
	
	/**
	 * The offset is zeroed first so the computed value excludes the old offset. For example,
	 * computed 2360 and target 2500 give an offset of 140.
	 */
	public void overrideMultiplayerLeaderboardScore(int newLeaderboardScore) {
		supportLeaderboardScoreOffset = 0;
		int computedValue = getMultiplayerLeaderboardScore();
		supportLeaderboardScoreOffset = newLeaderboardScore - computedValue;
	}
	
	public int getMultiplayerGamesStarted() {
		return multiplayerGamesStarted;
	}
	/**
	 * Completed games exclude local forfeits and opponent forfeits that came before the local
	 * player finished; these match the games whose score goes to totalMultiplayerScore.
	 */
	public int getMultiplayerGamesCompleted() {
		return multiplayerGamesWon + multiplayerGamesTied + multiplayerGamesLost + completedMultiplayerGamesWonDueToForfeit;
	}
	public int getMultiplayerGamesForfeit() {
		return multiplayerGamesForfeit;
	}
	public void setMultiplayerGamesForfeit(int stat) {
		multiplayerGamesForfeit = stat;
	}
	public int getMultiplayerGamesOpponentForfeit() {
		return multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit;
	}
	/**
	 * Started games minus finished outcomes and early forfeit wins; local forfeits stay in this
	 * count. For example, 20 started, 15 completed and 2 early forfeit wins give 3.
	 */
	public int getMultiplayerGamesDisconnected() {
		return multiplayerGamesStarted - getMultiplayerGamesCompleted() - multiplayerGamesWonDueToForfeit;
	}
	public int getMultiplayerCompletedGameScore() {
		return totalMultiplayerScore;
	}
	
	/**
	 * The cast truncates, so an average of 187.5 over 3 games gives 562. An old average of 0 sets
	 * the total to 0.
	 */
	private void adjustMultiplayerPointsToMakeMultiplayerAverage(double oldAverage) {
		totalMultiplayerScore = (int) (getMultiplayerGamesCompleted() * oldAverage);
	}
	
	/**
	 * Returns 0 when no games are completed, which avoids dividing by zero.
	 */
	public double getMultiplayerAverage() {
		int numGames = getMultiplayerGamesCompleted();
		return (numGames==0 ? 0 : ((double)getMultiplayerCompletedGameScore())/numGames);
	}	
	public int getMultiplayerChallengesCompleted() {
		return multiplayerChallengesCompleted;
	}
	public int getMultiplayerMaxConseuctiveChallengesCompleted() {
		return multiplayerMaxConsecutiveChallengesCompleted;
	}
	/**
	 * Does not re-report achievements; only the max-consecutive setter does.
	 */
	public void incrementMultiplayerChallengesCompleted() {
		multiplayerChallengesCompleted++;	
	}
	public void setMultiplayerMaxConsecutiveChallengesCompleted(int stat) {
		multiplayerMaxConsecutiveChallengesCompleted = stat;	
		checkAchievementProgress();
	}
	/**
	 * Re-reports the ring achievements and then submits the new perfect-game count to its
	 * leaderboard.
	 */
	public void playedPerfectGame() {
		pba300Games++;
		checkAchievementProgress();
		LeaderboardsManager.submitScore(LeaderboardsManager.getPerfectGamesLeaderboardID(), pba300Games);
	}

	/**
	 * Sets all progress values from the current counters, so repeated calls are harmless.
	 * FILL_RING takes perfect games minus one, capped at 12; for example, 1 game gives 0/12 and 13
	 * or more give 12/12. The daily-challenge thresholds are checked separately, so a streak of 30
	 * unlocks all four.
	 */
	public void checkAchievementProgress() {
		// Report achievement progress from the current stats
		if (AchievementManager.getAchievementsAvailable()) {
			if (pba300Games > 0) {
				if (!unlockedRing) {
					AchievementManager.unlock(AchievementManager.StandardAchievement.EARN_RING);
					unlockedRing = true;
				}
				AchievementManager.setProgress(AchievementManager.StandardAchievement.FILL_RING, Math.min(pba300Games-1, 12), 12);
			}
			AchievementManager.setProgress(AchievementManager.StandardAchievement.QUICKPLAY_5, Math.min(quickplayGamesWon, 5), 5);
			AchievementManager.setProgress(AchievementManager.StandardAchievement.MULTIPLAYER_5, Math.min(multiplayerGamesWon + multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit, 5), 5);
			if (multiplayerMaxConsecutiveChallengesCompleted >= 5) {
				AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_5);
			}
			if (multiplayerMaxConsecutiveChallengesCompleted >= 10) {
				AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_10);
			}
			if (multiplayerMaxConsecutiveChallengesCompleted >= 15) {
				AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_15);
			}
			if (multiplayerMaxConsecutiveChallengesCompleted >= 30) {
				AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_30);
			}
		}
	}
	
	
	
	/**
	 * Clears multiplayer counters, totals and every rival record. Challenge counts, the
	 * leaderboard offset, the in-progress fields, online tournament entries and ball-use tables
	 * are kept.
	 */
	public void resetMultiplayerStats() {
		resetCurrentRivalry();
		totalMultiplayerOpponentForfeitScore = 0;
		totalMultiplayerForfeitScore = 0;
		totalMultiplayerScore = 0;
		completedMultiplayerGamesWonDueToForfeit = 0;
		multiplayerGamesStarted = 0;
		multiplayerGamesTied = 0;
		multiplayerGamesWonDueToForfeit = 0;
		multiplayerGamesForfeit = 0;
		multiplayerGamesLost = 0;
		multiplayerGamesWon = 0;
		rivalries.clear();
	}
	
	/**
	 * Returns true as soon as any listed counter is nonzero or any table or map is non-empty; a
	 * null onlineTournaments counts as empty.
	 */
	public boolean hasNontrivialData() {
		if (gamesNoOpponent == 0 &&
			gamesWon == 0 &&
			gamesLost == 0 &&
			gamesForfeit == 0 &&
			quickplayGames == 0 &&
			quickplayGamesWon == 0 &&
			quickplayGamesLost == 0 &&
			multiplayerGamesWon == 0 &&
			multiplayerGamesLost == 0 &&
			multiplayerGamesForfeit == 0 &&
			multiplayerGamesWonDueToForfeit == 0 &&
			completedMultiplayerGamesWonDueToForfeit == 0 &&
			multiplayerGamesTied == 0 &&
			multiplayerGamesStarted == 0 &&
			totalMultiplayerScore == 0 &&
			totalMultiplayerForfeitScore == 0 &&
			totalMultiplayerOpponentForfeitScore == 0 &&
			totalNoOpponentScore == 0 &&
			totalWinningScore == 0 &&
			totalLosingScore == 0 &&
			totalForfeitScore == 0 &&
			totalQuickplayScore == 0 &&
			pba300Games == 0 &&
			bestGameScore == 0 &&
			strikesRolled == 0 &&
			strikesAttempted == 0 &&
			sparesRolled == 0 &&
			sparesAttempted == 0 &&
			splitsConverted == 0 &&
			splitsAttempted == 0 &&
			gutterBalls == 0 &&
			totalRolls == 0 &&
			multiplayerChallengesCompleted == 0 &&
			multiplayerMaxConsecutiveChallengesCompleted == 0 &&
			supportLeaderboardScoreOffset == 0 &&
			bowlingBallUseCounts.size() == 0 &&
			bowlingBallsUsedInPinfallGames.size() == 0 &&
			bowlingBallsUsedInEliminationGames.size() == 0 &&
			bowlingBallsUsedInQuickplayGames.size() == 0 &&
			bowlingBallsUsedInMultiplayerGames.size() == 0 &&
			rivalries.size() == 0 &&
			(onlineTournaments == null || onlineTournaments.size() == 0)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Compares the scalar counters listed and the five ball tables; the rivalry and
	 * online-tournament maps are not part of the comparison.
	 */
	public boolean differsFrom(StatsData other) {
		if (gamesNoOpponent != other.gamesNoOpponent ||
			gamesWon != other.gamesWon ||
			gamesLost != other.gamesLost ||
			gamesForfeit != other.gamesForfeit ||
			quickplayGames != other.quickplayGames ||
			multiplayerGamesWon != other.multiplayerGamesWon ||
			multiplayerGamesLost != other.multiplayerGamesLost ||
			multiplayerGamesForfeit != other.multiplayerGamesForfeit ||
			multiplayerGamesWonDueToForfeit != other.multiplayerGamesWonDueToForfeit ||
			multiplayerGamesTied != other.multiplayerGamesTied ||
			multiplayerGamesStarted != other.multiplayerGamesStarted ||
			totalMultiplayerScore != other.totalMultiplayerScore ||
			totalMultiplayerForfeitScore != other.totalMultiplayerForfeitScore ||
			totalMultiplayerOpponentForfeitScore != other.totalMultiplayerOpponentForfeitScore ||
			totalNoOpponentScore != other.totalNoOpponentScore ||
			totalWinningScore != other.totalWinningScore ||
			totalLosingScore != other.totalLosingScore ||
			totalForfeitScore != other.totalForfeitScore ||
			totalQuickplayScore != other.totalQuickplayScore ||
			pba300Games != other.pba300Games ||
			bestGameScore != other.bestGameScore ||
			strikesRolled != other.strikesRolled ||
			strikesAttempted != other.strikesAttempted ||
			sparesRolled != other.sparesRolled ||
			sparesAttempted != other.sparesAttempted ||
			splitsConverted != other.splitsConverted ||
			splitsAttempted != other.splitsAttempted ||
			gutterBalls != other.gutterBalls ||
			totalRolls != other.totalRolls ||
			multiplayerChallengesCompleted != other.multiplayerChallengesCompleted ||
			multiplayerMaxConsecutiveChallengesCompleted != other.multiplayerMaxConsecutiveChallengesCompleted ||
			supportLeaderboardScoreOffset != other.supportLeaderboardScoreOffset ||
			differsFrom(bowlingBallUseCounts, other.bowlingBallUseCounts) ||
			differsFrom(bowlingBallsUsedInPinfallGames, other.bowlingBallsUsedInPinfallGames) ||
			differsFrom(bowlingBallsUsedInEliminationGames, other.bowlingBallsUsedInEliminationGames) ||
			differsFrom(bowlingBallsUsedInQuickplayGames, other.bowlingBallsUsedInQuickplayGames) ||
			differsFrom(bowlingBallsUsedInMultiplayerGames, other.bowlingBallsUsedInMultiplayerGames)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares position by position. This works because SparseIntArray keeps its keys in ascending
	 * order, so equal contents give equal order. A key stored with value 0 still differs from an
	 * absent key.
	 */
	private boolean differsFrom(SparseIntArray ary1, SparseIntArray ary2) {
		if (ary1.size() != ary2.size()) {
			return true;
		}
		int count = ary1.size();
		for (int i = 0; i < count; i++) {
			if (ary1.valueAt(i) != ary2.valueAt(i) ||
				ary1.keyAt(i) != ary2.keyAt(i)) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * Only the five ball tables are checked, since their absence after a load would break every
     * counting and lookup method.
     */
    public boolean validate() {
    	boolean validInstance = true;
    	
    	if (bowlingBallUseCounts == null ||
    		bowlingBallsUsedInEliminationGames == null || 
    		bowlingBallsUsedInMultiplayerGames == null || 
    		bowlingBallsUsedInPinfallGames == null || 
    		bowlingBallsUsedInQuickplayGames == null) {
    		validInstance = false;
    	}
    	
    	return validInstance;
    }
    
    /**
     * Copies every scalar from the static Statistics fields. It then rebuilds the ball tables from
     * identifier-keyed trackers and merges the "rivalries" tracker into rivalries, replacing
     * entries with matching IDs and keeping the rest.
     */
    public void updateDataFromStatistics() {
    	gamesNoOpponent = Statistics.gamesNoOpponent;
    	gamesWon = Statistics.gamesWon;
    	gamesLost = Statistics.gamesLost;
    	gamesForfeit = Statistics.gamesForfeit;
    	quickplayGames = Statistics.quickplayGames;
    	quickplayGamesWon = Statistics.quickplayGamesWon;
    	quickplayGamesLost = Statistics.quickplayGamesLost;
    	multiplayerGamesWon = Statistics.multiplayerGamesWon;
    	multiplayerGamesLost = Statistics.multiplayerGamesLost;
    	multiplayerGamesForfeit = Statistics.multiplayerGamesForfeit;
    	multiplayerGamesWonDueToForfeit = Statistics.multiplayerGamesWonDueToForfeit;
    	completedMultiplayerGamesWonDueToForfeit = Statistics.completedMultiplayerGamesWonDueToForfeit;
    	multiplayerGamesTied = Statistics.multiplayerGamesTied;
    	multiplayerGamesStarted = Statistics.multiplayerGamesStarted;
    	totalMultiplayerScore = Statistics.totalMultiplayerScore;
    	totalMultiplayerForfeitScore = Statistics.totalMultiplayerForfeitScore;
    	totalMultiplayerOpponentForfeitScore = Statistics.totalMultiplayerOpponentForfeitScore;
    	totalNoOpponentScore = Statistics.totalNoOpponentScore;
    	totalWinningScore = Statistics.totalWinningScore;
    	totalLosingScore = Statistics.totalLosingScore;
    	totalForfeitScore = Statistics.totalForfeitScore;
    	totalQuickplayScore = Statistics.totalQuickplayScore;
    	pba300Games = Statistics.pba300Games;
    	bestGameScore = Statistics.bestGameScore;
    	strikesRolled = Statistics.strikesRolled;
    	strikesAttempted = Statistics.strikesAttempted;
    	sparesRolled = Statistics.sparesRolled;
    	sparesAttempted = Statistics.sparesAttempted;
    	splitsConverted = Statistics.splitsConverted;
    	splitsAttempted = Statistics.splitsAttempted;
    	gutterBalls = Statistics.gutterBalls;
    	totalRolls = Statistics.totalRolls;
    	multiplayerChallengesCompleted = Statistics.multiplayerChallengesCompleted;
    	multiplayerMaxConsecutiveChallengesCompleted = Statistics.multiplayerMaxConsecutiveChallengesCompleted;
    	supportLeaderboardScoreOffset = Statistics.supportLeaderboardScoreOffset;
    	
    	BowlingBall[] allBalls = BowlingBall.getBowlingBalls();
		upgradeUseCounts(allBalls, bowlingBallUseCounts, Statistics.bowlingBallUseCounts);
		upgradeUseCounts(allBalls, bowlingBallsUsedInEliminationGames, Statistics.bowlingBallsUsedInEliminationGames);
		upgradeUseCounts(allBalls, bowlingBallsUsedInMultiplayerGames, Statistics.bowlingBallsUsedInMultiplayerGames);
		upgradeUseCounts(allBalls, bowlingBallsUsedInPinfallGames, Statistics.bowlingBallsUsedInPinfallGames);
		upgradeUseCounts(allBalls, bowlingBallsUsedInQuickplayGames, Statistics.bowlingBallsUsedInQuickplayGames);
    	
    	ChangeTracker rivals = Statistics.dictionary.getChangeTracker("rivalries");
    	Dictionary oldRivalries = rivals.toDictionary();
    	for (String playerId : oldRivalries.keySet()) {
			RivalryData data = new RivalryData();
			Dictionary oldData = oldRivalries.getDictionary(playerId);
			data.localForfeit = oldData.getInt("localForfeit");
			data.remoteForfeit = oldData.getInt("remoteForfeit");
			data.wins = oldData.getInt("wins");
			data.remoteLosses = oldData.getInt("remoteLosses");
			data.ties = oldData.getInt("ties");
			data.remoteTies = oldData.getInt("remoteTies");
			data.losses = oldData.getInt("losses");
			data.remoteWins = oldData.getInt("remoteWins");
			data.localGamesFinished = oldData.getInt("localGamesFinished");
			data.localScore = oldData.getInt("localScore");
			data.remoteGamesFinished = oldData.getInt("remoteGamesFinished");
			data.remoteScore = oldData.getInt("remoteScore");
				
			rivalries.put(playerId, data);
		}
    }
    /**
     * Converts string-keyed counts to numeric keys. It puts an entry for every known ball,
     * whatever count the source returns, so the destination table ends up non-empty whenever any
     * balls exist.
     */
    private void upgradeUseCounts(BowlingBall[] allBalls, SparseIntArray destination, ChangeTracker source) {
		for (BowlingBall ball : allBalls) {
			int count = source.getInt(ball.getIdentifier());
			destination.put(ball.getNumericIdentifier(), count);
		}
    }

	/**
	 * Turns a multiplayer game left in progress into a local forfeit using the score saved with
	 * it. The flag is cleared, so a second call applies nothing and returns false.
	 */
	public boolean applyForfeitForAbandonedMultiplayerGame() {
		 boolean didApplyForfeit = false;
		if (multiplayerGameInProgress) {
			multiplayerGamesForfeit++;
			totalMultiplayerForfeitScore += inProgressMultiplayerGameScore;
			multiplayerGameInProgress = false;
			inProgressMultiplayerGameScore = 0;
			didApplyForfeit = true;
		}
		return didApplyForfeit;
	}
	
	/**
	 * Per online tournament record, found or created by getOnlineTournament; entries is raised by
	 * incrementEntryForOnlineTournament.
	 */
	private static class OnlineTournamentData extends ReflectionPLSavable {
		int tournamentId;
		int entries;
		
		public OnlineTournamentData() {
			super((PLStateLoader) null);
		}
		
		public OnlineTournamentData(PLStateLoader loader) {
			super(loader);
		}
	}
	
	/**
	 * One rival's record: local-side results, their mirrored remote-side values, and finished-game
	 * counts with score sums from which each side's average can be taken.
	 */
	private static class RivalryData extends ReflectionPLSavable {
		int localForfeit;
		int remoteForfeit;
		int wins;
		int remoteLosses;
		int ties;
		int remoteTies;
		int losses;
		int remoteWins;
		
		int localGamesFinished;
		int localScore;
		int remoteGamesFinished;
		int remoteScore;

		public RivalryData() {
			super((PLStateLoader) null);
		}
		
		public RivalryData(PLStateLoader loader) {
			super(loader);
		}
		
	}
}
