package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.Game.GameType;
import com.welronix.pbachallenge.game.data.Bracket;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.GameState.GameComparisonResult;
import com.welronix.pbachallenge.userdata.GameState.GameFinishReason;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.StringUtilities;

import java.util.Arrays;

/**
 * GameSeries encapsulates the identifying characteristics of a series of games and 
 * methods for accepting completed games and resuming or starting a game in the series.
 */
public abstract class GameSeries implements PLSavable {
	public abstract String getSeriesDisplayName();
	public abstract Location getLocation();
	public abstract Tournament getTournament();
	/**
	 * @return true if this game series makes sense to save to a saved game
	 */
	public abstract boolean canBeSaved();

	/**
	 * @return true if startNewGame() will return a game
	 */
	public abstract boolean canStartNewGameInSeries();
	/**
	 * @return the number of games that have been started in this series
	 */
	public abstract int gamesStarted();
	
	/**
	 * Start a new Game based on this game series
	 * @param saveGame
	 * @return the newly started game, or null if this GameSeries is exhausted
	 */
	public abstract Game startNewGame(SaveGame saveGame);
	
	/**
	 * Called when an in-progress game has been completed
	 * @param gameContext
	 * @param gameState
	 * @param reason
	 */
	public abstract void completedGame(GameContext gameContext, GameState gameState, GameFinishReason reason);
	
	/**
	 * Called when a series of games has been completed entirely.
	 */
	public abstract void completedSeries(GameState gameState);
	
	public abstract GameComparisonResult compare(GameSeries other);
	
	/** 
	 * A GameSeries that specifies an online tournament.
	 */
	public static class OnlineTournamentGameSeries extends GameSeries {
		OnlineTournament tournament;
		Location location;
		int gamesStarted;
		boolean startedGame;
		
		public OnlineTournamentGameSeries(OnlineTournament tournament, Location location) {
			this.tournament = tournament;
			this.location = location;
		}

		OnlineTournamentGameSeries(PLStateLoader loader) {
			// Fields will be set up in initWithStateLoader()
		}
		
		@Override
		public void initWithStateLoader(PLStateLoader loader)
				throws StateSaverException {
			// The tournament is looked up by both name and id and then bound to the current save
			// game, which may be null if none is loaded. A failed lookup is reported as a
			// StateSaverException.
			tournament = OnlineTournament.getTournamentByNameAndId(loader.getString("tName"), loader.getInt("tId"));
			if (tournament == null) {
				throw new StateSaverException("Tournament " + loader.getString("tName") + " not found");
			}
			tournament.setSaveGame(SaveManager.getCurrentSaveGameOrNull());
			String venueID = loader.getString("location");
			location = Location.getLocation(venueID);
			if (location == null) {
				throw new StateSaverException("Venue " + venueID + " not found");
			}
			// gamesStarted is not saved, so after loading it is 0 even when startedGame is true.
			startedGame = loader.getBoolean("startedGame");
		}

		@Override
		public void saveState(PLStateSaver saver) {
			saver.putString("location", location.getIdentifier());
			saver.putBoolean("startedGame", startedGame);
			saver.putString("tName", tournament.getName());
			saver.putInt("tId", tournament.getId());
		}

		@Override
		public Location getLocation() {
			return location;
		}

		@Override
		public boolean canBeSaved() {
			return true;
		}

		@Override
		public boolean canStartNewGameInSeries() {
			// Each online tournament series allows only one game.
			return !startedGame;
		}

		@Override
		public int gamesStarted() {
			return gamesStarted;
		}

		@Override
		public String getSeriesDisplayName() {
			return "Tournament " + tournament.getName();
		}
		
		@Override
		public Game startNewGame(SaveGame saveGame) {
			startedGame = true;
			gamesStarted++;
			HumanPlayer human = HumanPlayer.getSharedHumanPlayer();
			Player[] players = new Player[1];
			players[0] = human;
			OilPattern oil = OilPattern.oilPatternNamed(tournament.getOilPatternName());
			Game game = new Game(saveGame, players, oil, GameType.OnlineTournament);
			game.setLocation(location);
			return game;
		}

		@Override
		public void completedSeries(GameState gameState) {
		}

		@Override
		public GameComparisonResult compare(GameSeries other) {
			GameComparisonResult result;
			if (other instanceof OnlineTournamentGameSeries) {
				OnlineTournamentGameSeries otherTournamentSeries = (OnlineTournamentGameSeries)other;
				// Only venue and started state are compared. The tournament name and id saved with
				// the series take no part in compatibility.
				if (!location.getIdentifier().equals(otherTournamentSeries.location.getIdentifier())) {
					result = GameComparisonResult.INCOMPATIBLE;
				} else if (startedGame && !otherTournamentSeries.startedGame) {
					result = GameComparisonResult.MORE_PROGRESS;
				} else if (!startedGame && otherTournamentSeries.startedGame) {
					result = GameComparisonResult.LESS_PROGRESS;
				} else {
					result = GameComparisonResult.SAME;
				}
			} else {
				result = GameComparisonResult.INCOMPATIBLE;
			}
			return result;			
		}

		@Override
		public void completedGame(GameContext completedGame, GameState state, GameFinishReason reason) {
			tournament.completedGame(completedGame, state, reason);
		}

		@Override
		public Tournament getTournament() {
			// Returns null even though this series holds an OnlineTournament.
			return null;
		}
	}

	/**
	 * A GameSeries for a multiplayer game. Not saved, and therefore this class will never be asked to
	 * load or save its state.
	 */
	public static class MultiplayerGameSeries extends GameSeries {
		PBARoom gameRoom;
		int gamesStarted;
		Location location;
		OilPattern oil;
		boolean remotePlayerFirst;
		
		public MultiplayerGameSeries(PBARoom room) {
			this.gameRoom = room;
		}

		MultiplayerGameSeries(PLStateLoader loader) {
			// Shouldn't ever get here -- this is never saved, and will never be restored.
			Asserts.CSAssert(false);
		}
		
		@Override
		public void initWithStateLoader(PLStateLoader loader) {
			Asserts.CSAssert(false);
		}		
		
		@Override
		public void saveState(PLStateSaver saver) throws StateSaverException {
			Asserts.CSAssert(false);
		}
		
		@Override
		public Location getLocation() {
			Asserts.CSAssert(false);
			return null;
		}

		@Override
		public boolean canBeSaved() {
			// We don't attempt to resume an multiplayer game series
			return false;
		}

		@Override
		public boolean canStartNewGameInSeries() {
			// New games can start only while the underlying room is CONNECTED, so a dropped
			// connection ends the series.
			return gameRoom.getRoom().getRoomState() == MultiplayerRoom.State.CONNECTED;
		}

		@Override
		public int gamesStarted() {
			return gamesStarted;
		}

		@Override
		public String getSeriesDisplayName() {
			return "Multiplayer Game";
		}

		@Override
		public Game startNewGame(SaveGame saveGame) {
			gamesStarted++;
			Player human = HumanPlayer.getSharedHumanPlayer();
			Player remotePlayer = gameRoom.getRemotePlayer();
			Player[] players = new Player[2];
			// remotePlayerFirst decides the bowling order. Location and oil must be set through
			// their setters before the first game, or the game is built with null values.
			players[0] = (remotePlayerFirst ? remotePlayer : human);
			players[1] = (remotePlayerFirst ? human : remotePlayer);
			Game game = new Game(saveGame, players, oil, GameType.OnlineMultiplayer);
			game.setLocation(location);
			game.setRoom(gameRoom);
			return game;
		}
		
		@Override
		public void completedGame(GameContext gameContext, GameState state, GameFinishReason reason) {
			// Discarded and disconnected games record no stats. A forfeit counts as remote when it
			// is reported either by the finish reason or by the game itself.
			if (reason != GameState.GameFinishReason.DISCARDED && reason != GameFinishReason.DISCONNECTED) {
				gameContext.state().saveGame.gameData.stats.recordStatsForMultiplayerGame(
						gameContext.game(), 
						reason == GameState.GameFinishReason.FORFEITED, 
						reason == GameState.GameFinishReason.FORFEITED_REMOTELY || gameContext.game().getOpponentForfeit(),
						reason == GameState.GameFinishReason.COMPLETED);
			}
		}

		@Override
		public void completedSeries(GameState gameState) {
		}

		@Override
		public Tournament getTournament() {
			return null;
		}

		@Override
		public GameComparisonResult compare(GameSeries other) {
			// We don't restore multiplayer games. So, these will only ever come up for the compare call, 
			// which should always end up comparing that we are incompatible.
			return GameComparisonResult.INCOMPATIBLE;
		}
		
		public PBARoom getRoom() {
			return gameRoom;
		}
		
		public void setLocation(Location location) {
			this.location = location;
		}

		public OilPattern getOilPattern() {
			return oil;
		}
		
		public void setOilPattern(OilPattern oilPattern) {
			oil = oilPattern;
		}
		
		public void setRemotePlayerFirst(boolean remotePlayerFirst) {
			this.remotePlayerFirst = remotePlayerFirst;
		}
	}
	
	/**
	 * A single practice game against a computer opponent or without an opponent at all.
	 */
	public static class PracticeGameSeries extends GameSeries {
		ComputerPlayer opponent;
		OilPattern oil;
		Location venue;
		boolean startedGame;		
		
		public PracticeGameSeries(ComputerPlayer opponent, OilPattern oil, Location venue, boolean startedGame) {
			this.opponent = opponent;
			this.oil = oil;
			this.venue = venue;
			this.startedGame = startedGame;
		}
		
		
		PracticeGameSeries(PLStateLoader loader) {
			// Fields will be set in initWithStateLoader()
		}
		
		@Override
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			String opponentName = loader.getString("opponent");
			// The opponent key is written only for games against an opponent, so a missing key
			// restores a solo practice game.
			if (opponentName != null) {
				opponent = ComputerPlayer.getPlayer(opponentName);
				if (opponent == null) {
					throw new StateSaverException("Player " + opponentName + " not found");
				}
			}
			String oilName = loader.getString("oil");
			oil = OilPattern.oilPatternNamed(oilName);
			if (oil == null) {
				throw new StateSaverException("Oil pattern " + oilName + " not found");
			}
			String venueName = loader.getString("venue");
			venue = Location.getLocation(venueName);
			if (venue == null) {
				throw new StateSaverException("Venue " + venueName + " not found");
			}
			startedGame = loader.getBoolean("startedGame");
		}
		
		@Override
		public void saveState(PLStateSaver saver) {
			if (opponent != null) {
				saver.putString("opponent", opponent.getPlayerID());
			}
			saver.putString("oil", oil.getName());
			saver.putString("venue", venue.getIdentifier());
			saver.putBoolean("startedGame", startedGame);
		}

		
		@Override
		public boolean canStartNewGameInSeries() {
			return !startedGame;
		}

		@Override
		public int gamesStarted() {
			return startedGame ? 1 : 0;
		}

		@Override
		public Location getLocation() {
			return venue;
		}

		@Override
		public String getSeriesDisplayName() {
			return "Practice Game";
		}

		@Override
		public Game startNewGame(SaveGame saveGame) {
			// A practice series yields at most one game, and a second call returns null.
			if (startedGame) {
				// Wait, what?? You just started a new practice game in the same series??
				return null;
			}
			startedGame = true;
			HumanPlayer human = HumanPlayer.getSharedHumanPlayer();
			Player[] players;
			if (opponent != null) {
				players = new Player[2];
				players[0] = human;
				players[1] = opponent;
			} else {
				players = new Player[1];
				players[0] = human;
			}
			Game game = new Game(saveGame, players, oil, opponent != null ? GameType.QuickplayVsAI : GameType.QuickplaySingle);
			game.setLocation(venue);
			// Practice games share the same save-game id counter as tournament games.
			game.setGameID(String.valueOf(saveGame.gameData.stats.nextGameID++));
			return game;
		}

		@Override
		public GameComparisonResult compare(GameSeries other) {
			GameComparisonResult result;
			if (other instanceof PracticeGameSeries) {
				PracticeGameSeries otherPractice = (PracticeGameSeries)other;
				// Series are compatible only if both have no opponent or both have the same
				// opponent id. Oil is compared by reference, relying on oilPatternNamed returning
				// one shared instance per name.
				if ((opponent == null) != (otherPractice.opponent == null)) {
					result = GameComparisonResult.INCOMPATIBLE;
				} else if (opponent != null && !opponent.getPlayerID().equals(otherPractice.opponent.getPlayerID())) {
					result = GameComparisonResult.INCOMPATIBLE;
				} else if (oil != otherPractice.oil) {
					result = GameComparisonResult.INCOMPATIBLE;
				} else if (!venue.getIdentifier().equals(otherPractice.venue.getIdentifier())) {
					result = GameComparisonResult.INCOMPATIBLE;
				} else if (startedGame && !otherPractice.startedGame) {
					result = GameComparisonResult.MORE_PROGRESS;
				} else if (!startedGame && otherPractice.startedGame) {
					result = GameComparisonResult.LESS_PROGRESS;
				} else {
					result = GameComparisonResult.SAME;
				}
			} else {
				result = GameComparisonResult.INCOMPATIBLE;
			}
			return result;
		}

		@Override
		public void completedGame(GameContext gameContext, GameState state, GameFinishReason reason) {
			// Only fully completed practice games record stats. Forfeits and discards are ignored.
			if (reason == GameState.GameFinishReason.COMPLETED) {
				gameContext.state().saveGame.gameData.stats.recordStatsForQuickplayGame(gameContext.game());
			}
		}

		@Override
		public Tournament getTournament() {
			return null;
		}

		@Override
		public boolean canBeSaved() {
			return true;
		}


		@Override
		public void completedSeries(GameState gameState) {
			// We just count practice games as having been completed individually, so we don't need any extra
			// logic if a practice game is abandoned without ever being started
		}
	}
	
	public static class TournamentGameSeries extends GameSeries {
		private Tournament tournament;
		private TournamentResult result;
		private int gamesStarted;
		private boolean tournamentExplicitlyFinished;
		private Object seriesIdentifier;
		
		/**
		 * A GameSeries that will both resume a game from an existing tournament and start new games in the tournament
		 * as far as the tournament allows. 
		 * @param existingTournament The Tournament that we will start games for. This should have the correct saveGame set already.
		 * @param result The result of some number of games, as well as some number not yet played.
		 * @param seriesIdentifer An identifier for this particular series. In the case of a tournament restart, it needs to 
		 * 		  uniquely identify a particular restart, so that if you  restart as many times as you want, only the latest
		 * 		  series counts.
		 * @param gameInProgress Indicates whether a new game has been started since the last call to completedGame() 
		 * 		  (or the initialization of this object if completedGame() has not yet been called). This allows a saved game
		 * 		  to resume the in-progress game rather than starting a new game.
		 */
		public TournamentGameSeries(Tournament existingTournament, TournamentResult result, Object seriesIdentifer,  boolean gameInProgress) {
			this.tournament = existingTournament;
			this.result = result;
			// Resumed series start from the rounds already recorded in the result. A game in
			// progress counts as started, so canStartNewGameInSeries will not hand out a second
			// game until it completes.
			this.gamesStarted = result.getRoundsPlayed();
			if (gameInProgress) {
				// We assume there is exactly one game in progress, so we will not actually start any other games until that one completes
				gamesStarted++;
			}
			this.seriesIdentifier = seriesIdentifer;
		}

		/**
		 * A GameSeries that will start a new tournament from scratch.
		 * @param saveGame
		 * @param newTournament
		 */
		public TournamentGameSeries(SaveGame saveGame, Tournament newTournament) {
			this.tournament = newTournament;
			String[] playerList = tournament.getPlayerList(saveGame);
			this.result = new TournamentResult(tournament.getNumberOfGames(), playerList, tournament.getType());
			// A fresh tournament uses the empty-string identifier. Restarted series are built with
			// their own identifier through the other constructor.
			this.seriesIdentifier = "";
			// Score tournaments have no opponents, so pinfall scores for round 0 are filled in up
			// front.
			if (tournament.getType() == Tournament.Type.SCORE) {
				tournament.fillInPinfallScoresForRound(result, 0);
			}			
		}
		
		TournamentGameSeries(PLStateLoader loader) {
			// Fields will be filled in by initWithStateLoader
		}
		
		@Override
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			String tName = loader.getString("tournament");
			tournament = Tournament.getTournament(tName);
			if (tournament == null) {
				throw new StateSaverException("Tournament named " + tName + " does not exist");
			}
			result = (TournamentResult)loader.getSavable("result");
			if (result == null) {
				throw new StateSaverException("No result when decoding tournament series");
			}
			gamesStarted = loader.getInt("gamesStarted");
			tournamentExplicitlyFinished = loader.getBoolean("tournamentFinished");
			// Rejects saved counts outside 0..getNumberOfGames(). A larger value would leave the
			// series unable to start games yet never look finished.
			if (gamesStarted < 0 || gamesStarted > tournament.getNumberOfGames()) {
				throw new StateSaverException("Loading tournament " + tName + ": " + gamesStarted + " of " + tournament.getNumberOfGames() + " games started");
			}
			seriesIdentifier = loader.getObject("seriesIdentifier");
		}
		
		public TournamentResult getResult() {
			return result;
		}
		
		public Object getSeriesIdentifier() {
			return seriesIdentifier;
		}

		
		@Override
		public void saveState(PLStateSaver saver) throws StateSaverException {
			saver.putString("tournament", tournament.getIdentifier());
			saver.putSavable("result", result);
			saver.putInt("gamesStarted", gamesStarted);
			// The flag is written only when true. On load a missing key must therefore read as
			// false for the round trip to hold.
			if (tournamentExplicitlyFinished) {
				saver.putBoolean("tournamentFinished", tournamentExplicitlyFinished);
			}
			saver.putObject("seriesIdentifier", seriesIdentifier);
		}

		@Override
		public int gamesStarted() {
			return gamesStarted;
		}

		@Override
		public boolean canStartNewGameInSeries() {
			return !tournamentExplicitlyFinished && gamesStarted < tournament.getNumberOfGames();
		}
		
		public void tournamentFinished() {
			tournamentExplicitlyFinished = true;
		}

		/**
		 * Rewinds the number of games started and clears the finished flag.
		 */
		public void rewindGame() {
			// There is no lower bound here. Calling this with gamesStarted at 0 makes it negative,
			// and such a state fails the range check when loaded.
			gamesStarted--;
			tournamentExplicitlyFinished = false;
		}
		
		@Override
		public Location getLocation() {
			return Location.getLocation(tournament.getVenue());
		}

		@Override
		public String getSeriesDisplayName() {
			return tournament.getName();
		}
		
		@Override
		public Tournament getTournament() {
			return tournament;
		}

		@Override
		public boolean canBeSaved() {
			return true;
		}

		public Game startNewGame(SaveGame saveGame) {
			// Callers must check canStartNewGameInSeries first. This method still builds and
			// counts a game after the assertion, even when the check fails.
			Asserts.CSAssert(canStartNewGameInSeries());
			Game game;
			if (tournament.getType() != Tournament.Type.SCORE) {
				Bracket bracket = result.getBracket();
				int round = result.getRoundsPlayed();
				int gamesThisRound = bracket.getNumberOfGamesInRound(round);
				// For these tournaments, the player we're playing against will be pulled from the bracket.
				String[] allPlayers = tournament.getPlayerList(saveGame);
				// The human is listed under the literal id "human", and bracket entries are
				// indexes into this same list. The list must come from getPlayerList(saveGame) in
				// the same order the TournamentResult was built with.
				int me = CollectionUtilities.indexOfObjectEqualTo(allPlayers, "human");
				int opponentIndex = -1;
				// Scans only the pairings of the current round, which is taken as the number of
				// rounds already played. The first pairing that contains me decides the opponent.
				for (int i = 0; i < gamesThisRound; i++) {
					int player1 = bracket.getPlayer(round, i, 0);
					int player2 = bracket.getPlayer(round, i, 1);
					if (player1 == me) {
						opponentIndex = player2;
						break;
					} else if (player2 == me) {
						opponentIndex = player1;
						break;
					}
				}
				if (opponentIndex == -1) {
					Asserts.CSAssert(false, "Player not found in this round of tournament.");
					// Fallback when the bracket has no pairing for the human this round: take the
					// next entry in the player list, wrapping to 0 after the last. For example,
					// with 8 players and me at index 7, the opponent becomes index 0. If me is -1
					// (the human is absent from the list), the index is 0.
					opponentIndex = (me + 1) % allPlayers.length;
				}
				// Guards against the bracket pairing the human with itself. The same wrap-around
				// rule picks the neighbouring entry, so the game never has the human on both
				// sides.
				if ("human".equals(allPlayers[opponentIndex])) {
					Asserts.CSAssert(false, "Selected myself as an opponent. Tournament is " + tournament.getName() + ", and allPlayers is {" + StringUtilities.componentsJoinedByString(Arrays.asList(allPlayers), ", ") + "}");
					opponentIndex = (me + 1) % allPlayers.length;
				}
				Player opponent = Player.getPlayer(allPlayers[opponentIndex]);
				Player[] players = new Player[2];
				players[0] = HumanPlayer.getSharedHumanPlayer();
				players[1] = opponent;
				game = new Game(saveGame, players, tournament.getOilPattern(), GameType.TournamentVsAI);
			} else {
				// Score tournament only has a single player
				Player[] players = new Player[1];
				players[0] = HumanPlayer.getSharedHumanPlayer();
				game = new Game(saveGame, players, tournament.getOilPattern(), GameType.TournamentSingle);
			}
			// Starting any game clears the "new" mark on this tournament in the save game's
			// results.
			saveGame.tournamentResults.setIsNew(tournament.getIdentifier(), false);
			game.setLocation(Location.getLocation(tournament.getVenue()));
			game.setTargetAIScoreBase(tournament.getAverageScore());
			// nextGameID is post-incremented, so each game started through a save game gets a
			// distinct sequential id. For example, if the counter is 41, the game gets "41" and
			// the counter becomes 42.
			game.setGameID(String.valueOf(saveGame.gameData.stats.nextGameID++));
			gamesStarted++;
			return game;
		}

		@Override
		public GameComparisonResult compare(GameSeries other) {
			GameComparisonResult result;
			if (other instanceof TournamentGameSeries) {
				TournamentGameSeries otherTournamentSeries = (TournamentGameSeries)other;
				if (!tournament.getIdentifier().equals(otherTournamentSeries.tournament.getIdentifier())) {
					result = GameComparisonResult.INCOMPATIBLE;
				} else {
					// A null identifier is never compatible, even with another null. Series must
					// share an equal identifier before their progress is compared, so that after a
					// restart only the latest series counts.
					if (seriesIdentifier == null || !seriesIdentifier.equals(otherTournamentSeries.seriesIdentifier)) {
						// Can't safely merge these two games
						result = GameComparisonResult.INCOMPATIBLE;
					} else {
						int otherGamesStarted = otherTournamentSeries.gamesStarted;
						// More games started means more progress. With equal counts, an explicitly
						// finished series ranks ahead of an unfinished one.
						if (otherGamesStarted < gamesStarted) {
							result = GameComparisonResult.MORE_PROGRESS;
						} else if (otherGamesStarted > gamesStarted) {
							result = GameComparisonResult.LESS_PROGRESS;
						} else if (otherTournamentSeries.tournamentExplicitlyFinished != tournamentExplicitlyFinished) {
							if (tournamentExplicitlyFinished) {
								result = GameComparisonResult.MORE_PROGRESS;
							} else {
								result = GameComparisonResult.LESS_PROGRESS;
							}
						} else {
							result = GameComparisonResult.SAME;
						}
					}
				}
			} else {
				result = GameComparisonResult.INCOMPATIBLE;
			}
			return result;
		}

		@Override
		public void completedGame(GameContext gameContext, GameState state, GameFinishReason reason) {
			// Discarded games leave stats untouched. Any finish other than COMPLETED is recorded
			// as a forfeit, flagged as the human's own only for FORFEITED.
			if (reason != GameState.GameFinishReason.DISCARDED) {
				if (reason == GameState.GameFinishReason.COMPLETED) {
					state.saveGame.gameData.stats.recordStatsForGame(gameContext.game(), gameContext.tournament());
				} else {
					state.saveGame.gameData.stats.recordStatsForForfeitGame(gameContext.game(), gameContext.tournament(), reason == GameFinishReason.FORFEITED);
				}
			}
		}

		@Override
		public void completedSeries(GameState gameState) {
			// We just count tournament games as individually abandoned, so we don't need any extra logic if an in-progress tournament is abandoned without a game being started
		}
	}
}
