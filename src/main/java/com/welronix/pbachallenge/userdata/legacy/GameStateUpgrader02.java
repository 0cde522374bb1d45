/*
 * Converts a legacy saved-game dictionary into the current game-state save format. The loader
 * delegate from upgradeDelegate must be installed while the old data is read, so that classes
 * ending in SaveHelper are rebuilt as GameStateSaverHelperUpgrader objects filled from the old
 * keys. updgrade then takes that root object and builds a game series and series data. For an
 * unfinished game it also builds a GameContext and a controller state that restarts the current
 * frame, and serializes everything into a version 2 container holding one game state.
 */
package com.welronix.pbachallenge.userdata.legacy;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.ActiveTournamentData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.Collections;
import java.util.Date;

class GameStateUpgrader02 {
	private GameStateUpgrader02() {}
	
	/**
	 * Loads legacy "SaveHelper" objects as GameStateSaverHelperUpgrader instances.
	 */
	public static PLStateLoader.Delegate upgradeDelegate() {
		return new PLStateLoader.DelegateAdapter() {
			@Override
			public PLSavable cannotInstantiateObject(PLStateLoader stateLoader, String classNameOfObject) throws StateSaverException {
				// Any class name ending in SaveHelper gets a fresh upgrader, which the loader then
				// fills through initWithStateLoader; every other unknown name gets null.
				return classNameOfObject.endsWith("SaveHelper") ? new GameStateSaverHelperUpgrader() : null;
			}
		};
	}
	
	/**
	 * Holds the fields of a legacy save helper as read from old data; it is only ever loaded, so
	 * saveState asserts.
	 */
	private static class GameStateSaverHelperUpgrader implements PLSavable {
		public Tournament tournament;
		public TournamentResult result;
		public ActiveTournamentData seriesData;
		public ActiveGameData activeGameData;
		public Game game;
		public Date saveDate;
		
		public void saveState(PLStateSaver stateSaver) {
			Asserts.CSAssert(false);
		}
		
		public void initWithStateLoader(PLStateLoader stateLoader) {
			// The game is read first because the scores copied into activeGameData below come from
			// its human player.
			game = (Game)stateLoader.getSavable("game");
			
			String tournamentID = stateLoader.getString("tournament");
			if (tournamentID != null)
				tournament = Tournament.getTournament(tournamentID);
			
			byte[] resultData = stateLoader.getData("tournamentResult");
			if (resultData != null) {
				// Old results are brought up to the current result format only when both the
				// result parses and the tournament ID resolves to a tournament.
				result = TournamentResult.fromData(resultData);
				if (result != null && tournament != null)
					tournament.upgradeResultsToCurrentVersion(result);
			}
			activeGameData = (ActiveGameData)stateLoader.getSavable("gameResult");
			if (activeGameData != null && game != null) {
				// The game's scores for the human player replace those held in the old game
				// result, so both objects agree.
				activeGameData.setScores(game.getScoresForPlayer(game.getHumanPlayer()));
			}
			seriesData = (ActiveTournamentData)stateLoader.getSavable("activeTournamentResult");
			saveDate = stateLoader.getDate("date");
		}
	}
	
	public static byte[] updgrade(Dictionary oldData) {
		GameStateSaverHelperUpgrader gameStateHelper;
		
		{
			Object rootObj = oldData.get("root");
			// A root of any other type means the data was not read through upgradeDelegate, and
			// null is returned after the assert.
			boolean isOldSaveHelperObject = rootObj instanceof GameStateSaverHelperUpgrader;
			Asserts.CSAssert(isOldSaveHelperObject);
			if (!isOldSaveHelperObject)
				return null;
			
			gameStateHelper = (GameStateSaverHelperUpgrader) rootObj;
		}
					
		Dictionary saveData = new Dictionary();
		Game game = gameStateHelper.game;
		GameSeries gameSeries;
		// Without a tournament the save is treated as practice play, which needs the game for
		// opponent, oil pattern and location; with neither a tournament nor a game there is
		// nothing to restore.
		if (gameStateHelper.tournament == null) {
			if (gameStateHelper.game == null)
				return null;
			gameSeries = new GameSeries.PracticeGameSeries(game.getComputerPlayer(), game.getOilPattern(), game.getLocation(), true);
		} else {
			// The final flag is true only when a game object was saved alongside the tournament.
			gameSeries = new GameSeries.TournamentGameSeries(gameStateHelper.tournament, gameStateHelper.result, null, game != null);
		}
		saveData.put("series", gameSeries);
		ActiveTournamentData seriesData = gameStateHelper.seriesData;
		// A missing series record is replaced by an empty one, so the new save always has
		// seriesData.
		if (seriesData == null)
			seriesData = new ActiveTournamentData();
		saveData.put("seriesData", seriesData);
		if (gameStateHelper.tournament != null)
			saveData.put("tournament", gameStateHelper.tournament.getIdentifier());
		if (gameStateHelper.result != null)
			saveData.put("result", gameStateHelper.result);
		if (game != null) {
			// A finished game is dropped: only series data is written, with no context or
			// controller state.
			if (game.isGameOver()) {
				game = null;
			} else {
				// The game type comes from tournament presence and player count, e.g. a tournament
				// save with 2 players becomes TournamentVsAI, a practice save with 1 player
				// QuickplaySingle.
				if (gameStateHelper.tournament != null) {
					if (game.getPlayerCount() == 1)
						game.setGameType(Game.GameType.TournamentSingle);
					else
						game.setGameType(Game.GameType.TournamentVsAI);
				} else {
					if (game.getPlayerCount() == 1)
						game.setGameType(Game.GameType.QuickplaySingle);
					else
						game.setGameType(Game.GameType.QuickplayVsAI);
				}
				// A temporary GameState gives the context access to the series, tournament, result
				// and save date.
				GameState dummyState = new GameState(gameSeries, null, gameStateHelper.tournament, gameStateHelper.result, gameStateHelper.seriesData);
				dummyState.setSaveDate(gameStateHelper.saveDate);
				GameContext context = new GameContext(game, gameStateHelper.activeGameData, dummyState);
				saveData.put("context", context);
				// The current player's frame is wiped so play resumes at its start: frame index 9,
				// the tenth frame, clears three subscores, any other frame two, and the ball count
				// is reset to 0.
				Scores score = game.getScoresForPlayer(game.getCurrentPlayer());
				int frame = score.getFrame();
				int lastFrame = (frame == 9) ? 3 : 2;
				for (int t = 0; t < lastFrame; t++) {
					score.setSubscore(frame, t, 0, false);
				}
				score.setBalls(0);
				
				// The controller starts in SETUP with the current player bowling ball 0 of that
				// same frame, matching the cleared scores.
				Dictionary gameControllerState = Dictionary.dictionaryWithObjectsAndKeys(
					Integer.valueOf(GameController.GameControllerState.SETUP.ordinal()), "state",
					Integer.valueOf(game.getPlayerIndex(game.getCurrentPlayer())), "bowlingPlayerIndex",
					Integer.valueOf(frame), "frame",
					Integer.valueOf(0), "ball"
				);
				Dictionary topData = Dictionary.wrap(Collections.singletonMap("GameController", gameControllerState));
				saveData.put("gameControllerState", topData);
			}
		}
		try {
			// The new state is serialized on its own, then wrapped as the single entry of
			// gameStates in a version 2 dictionary, which is serialized again.
			byte[] data = DictionaryWrapper.toData(saveData);
			
			return DictionaryWrapper.toData(Dictionary.dictionaryWithObjectsAndKeys(
					2,	"version",
					new byte[][] { data }, "gameStates"));
		} catch (StateSaverException failure) {
			// On serialization failure the error is logged and asserted, and null is returned.
			Log.e("Failure to upgrade save data", failure);
			Asserts.CSAssert(false);
		}
		return null;
	}
	
}
