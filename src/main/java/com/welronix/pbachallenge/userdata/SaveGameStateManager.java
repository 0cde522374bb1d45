/*
 * Tracks which game series is in progress, keeping a savable one in the persisted game data and
 * any other in a field held only in memory. getCurrentState prefers the in-memory one, and the
 * context, tournament and game getters all derive from it, returning null when nothing is in
 * progress. addCurrentState starts a series and finishGameSeries ends it.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.util.Log;

public class SaveGameStateManager {
	private final SaveGame saveGame;
	private GameState currentMultiplayerGame;

	public SaveGameStateManager(SaveGame saveGame) {
		this.saveGame = saveGame;
	}

	public GameState getCurrentState() {
		saveGame.checkThread();
		return currentMultiplayerGame != null ? currentMultiplayerGame : saveGame.gameData.currentGame;
	}

	public GameContext getCurrentGameContext() {
		GameState gameState = getCurrentState();
		return gameState == null ? null : gameState.getCurrentGameContext();
	}

	public Tournament getCurrentTournament() {
		GameState gameState = getCurrentState();
		return gameState == null ? null : gameState.getTournament();
	}

	public Game getCurrentGame() {
		GameContext context = getCurrentGameContext();

		return context == null ? null : context.game();
	}

	/**
	 * Accepts the new state unless a savable series is already current and the new one is savable
	 * too, e.g. starting a savable game while another savable game is stored returns false.
	 * Accepted savable states go to the persisted slot, and others go to currentMultiplayerGame.
	 */
	public boolean addCurrentState(GameState gameState) {
		saveGame.checkThread();
		GameState currentState = getCurrentState();
		if (currentState == null || !currentState.getSeries().canBeSaved() || !gameState.getSeries().canBeSaved()) {
			if (gameState.getSeries().canBeSaved()) {
				saveGame.gameData.currentGame = gameState;
			} else {
				currentMultiplayerGame = gameState;
			}
			return true;
		}
		return false;
	}

	/**
	 * Ends the running game first if one is active, then maps the reason to a validity (remote
	 * forfeits and disconnects count as finished locally), lets the series record completion and
	 * clears whichever slot held this state.
	 */
	public void finishGameSeries(GameState gameState, GameState.GameFinishReason reason) {
		saveGame.checkThread();
		if (gameState.getCurrentGameContext() != null) {
			gameState.finishCurrentGame(reason);
		}
		switch (reason) {
			case FORFEITED:
				gameState.setValidity(GameState.Validity.FORFEITED);
				break;
			case COMPLETED:
			case FORFEITED_REMOTELY:
			case DISCONNECTED:
				gameState.setValidity(GameState.Validity.FINISHED_LOCALLY);
				break;
			case DISCARDED:
				gameState.setValidity(GameState.Validity.DISCARDED);
				break;
		}
		gameState.getSeries().completedSeries(gameState);
		if (gameState == currentMultiplayerGame) {
			currentMultiplayerGame = null;
		} else if (gameState == saveGame.gameData.currentGame) {
			saveGame.gameData.currentGame = null;
		} else {
			Log.tagW("SaveGameStateManager", "Finished game state was not a current game state.");
		}
	}
}
