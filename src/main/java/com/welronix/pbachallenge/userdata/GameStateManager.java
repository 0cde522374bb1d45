/*
 * Keeps one game state from the store as the current one, and prunes the store of states that fail
 * validation, that CompletedGames records as finished, or that duplicate another state for the
 * same game. The constructor registers for the store's data-loaded notification and runs a first
 * prune and selection; each later load runs the prune again on the main thread. Every prune, add,
 * conflict resolution and finish ends in updateCurrentState. That method runs only on the main
 * thread, except during construction. It posts LOAD_COMPLETE_NOTIFICATION when the current state
 * changes to the first stored state or to null.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.dialogs.ConflictDialog;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Null;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of all the game states
 */
@Deprecated
public class GameStateManager implements ConflictDialog.ConflictDialogDelegate {
	
	/**
	 * Notification posted when the GameStateManager finishes loading.
	 */
	public static final String LOAD_COMPLETE_NOTIFICATION = "GameStateManagerLoadComplete";
	/**
	 * The state that updateCurrentState selected, or null when the store is empty; it is written
	 * only through setCurrentStateUnlocked.
	 */
	private GameState currentState;
	private static GameStateManager instance = new GameStateManager();
	private static final String TAG = "GameStateManager";

	@Deprecated
	public static GameStateManager getInstance() {
		return instance;
	}

	private GameStateManager() {
		// The string names the dataLoaded method below, so the two must be renamed together.
		NotificationCenter.getDefaultCenter().addObserver(this, "dataLoaded", GameStateStore.DATA_LOADED_NOTIFICATION, null);
		instance = this;

		// The true flag lets pruning and selection run on whatever thread builds the singleton; it
		// also suppresses the load-complete notification during construction.
		eliminateInvalidGames(true);
		updateCurrentState(null, true);
	}

	void dataLoaded(Notification note) {
		// Pruning ends in updateCurrentState, which does nothing off the main thread unless
		// initializing, so the work is moved there.
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				eliminateInvalidGames(false);
			}
		});
	}

	void eliminateInvalidGames(boolean initializing) {
		GameStateStore store = GameStateStore.getInstance();

		List<GameState> allStates = store.getGameStates();
		Log.tagD(TAG, "eliminateInvalidGames: examining %d states", allStates.size());
		List<GameState> invalidGameStates = new ArrayList<GameState>();

		Map<Object,List<GameState>> gameIDToGameMap = new HashMap<Object, List<GameState>>();

		// First pass: collects states that fail GameController.validateState. The current state is
		// never collected; outside a multiplayer series it is asserted to be valid, while inside
		// one it is only logged.
		for (Iterator<GameState> i = allStates.iterator(); i.hasNext(); ) {
			GameState state = i.next();
			if (!GameController.validateState(state)) {
				if (currentState == null || !(currentState.getSeries() instanceof GameSeries.MultiplayerGameSeries)) {
					Asserts.CSAssert(state != currentState);					
				} else {
					if (state == currentState) {
						Log.tagW(TAG, "Would discard current state in multiplayer game");
					}
				}
				if (state != currentState) {
					invalidGameStates.add(state);
				}
			}
		}

		CompletedGames games = CompletedGames.gamesInstance();
		CompletedGames tournaments = CompletedGames.tournamentsInstance();
		// Second pass: marks a state FINISHED_REMOTELY when CompletedGames has finished its game
		// ID or, for tournament series, its series identifier. A state may already have been
		// collected in the first pass; duplicates in the list are harmless because removal skips
		// states it cannot find.
		for (Iterator<GameState> i = allStates.iterator(); i.hasNext();) {
			GameState state = i.next();
			Object gameID = null;
			if (state.getCurrentGameContext() != null) {
				gameID = state.getCurrentGameContext().game().getGameID();
			}
			if (gameID != null && games.gameIsFinished(gameID)) {
				invalidGameStates.add(state);
				state.setValidity(GameState.Validity.FINISHED_REMOTELY);
			} else {
				GameSeries series = state.getSeries();
				if (series instanceof GameSeries.TournamentGameSeries) {
					GameSeries.TournamentGameSeries tournamentSeries = (GameSeries.TournamentGameSeries) series;
					Object tournamentID = tournamentSeries.getSeriesIdentifier();
					if (tournamentID != null && tournaments.gameIsFinished(tournamentID)) {
						invalidGameStates.add(state);
						state.setValidity(GameState.Validity.FINISHED_REMOTELY);
					}
				}
			}

			// Only states still VALID are grouped by game ID for duplicate checks. States without
			// a game context all share the Null.NULL bucket, so they are compared with one
			// another.
			if (state.getValidity() == GameState.Validity.VALID) {
				if (gameID == null) {
					gameID = Null.NULL;
				}
				List<GameState> statesWithID = gameIDToGameMap.get(gameID);
				if (statesWithID == null) {
					statesWithID = new ArrayList<GameState>();
					gameIDToGameMap.put(gameID, statesWithID);
				}
				statesWithID.add(state);
			}
		}

		// The context of the game the application is running breaks ties between equal states; it
		// is matched by identity.
		GameContext mainApplicationContext = null;
		GameController currentGame = MainApplication.getMainApplication().getCurrentGameController();
		if (currentGame != null) {
			mainApplicationContext = currentGame.getGameContext();			
		}

		// Compares every pair in a bucket in store order, earlier against later, and expires the
		// one with less progress. On SAME the later one is expired only if the earlier one holds
		// the running context; any other result expires neither. Once the earlier state is
		// expired, the loop moves to the next index. Example: A, B, C where B has more progress
		// than A; A is expired and the loop breaks, then B is compared with C.
		for (Object oneGameID : gameIDToGameMap.keySet()) {
			List<GameState> statesWithID = gameIDToGameMap.get(oneGameID);
			int numStates = statesWithID.size();
			for (int index = 0; index < numStates; index++) {
				GameState olderState = statesWithID.get(index);
				if (invalidGameStates.contains(olderState)) {
					continue;
				}
				for (int nextIndex = index + 1; nextIndex < numStates; nextIndex++) {
					GameState newerState = statesWithID.get(nextIndex);
					if (invalidGameStates.contains(newerState)) {
						continue;
					}
					GameState stateToExpire = null;
					GameState.GameComparisonResult result = olderState.compare(newerState);
					if (result == GameState.GameComparisonResult.SAME) {
						if (olderState.getCurrentGameContext() == mainApplicationContext) {
							stateToExpire = newerState;
						} else {
							stateToExpire = olderState;
						}
					} else if (result == GameState.GameComparisonResult.LESS_PROGRESS) {
						stateToExpire = olderState;
					} else if (result == GameState.GameComparisonResult.MORE_PROGRESS){
						stateToExpire = newerState;
					}
					if (stateToExpire != null) {
						stateToExpire.setValidity(GameState.Validity.UPDATED);
						invalidGameStates.add(stateToExpire);
						if (stateToExpire == olderState) {
							break;
						}
					}
				}
			}
		}		

		Log.tagD(TAG, "eliminateInvalidGames: eliminating %d states", invalidGameStates.size());
		store.removeGameStates(invalidGameStates);

		// Re-read after removal; the saveable subset below only feeds the log count, and the fresh
		// list saves updateCurrentState a second query.
		allStates = store.getGameStates();
		List<GameState> validGameStates = new ArrayList<GameState>();
		for (GameState state : allStates) {
			if (state.getSeries().canBeSaved()) {
				validGameStates.add(state);
			}
		}

		Log.tagD(TAG, "eliminateInvalidGames: %d savable states remain.", validGameStates.size());

		updateCurrentState(allStates, initializing);
	}

	@Override
	@Deprecated
	public void resolveConflict(ConflictDialog dialog, GameState chosenState, List<GameState> allGameStates) {
		GameStateStore store = GameStateStore.getInstance();
		List<GameState> statesToRemove = new ArrayList<GameState>();
		for (GameState state : allGameStates) {
			if (state != chosenState) {
				state.setValidity(GameState.Validity.DISCARDED);
				statesToRemove.add(state);
			}
		}

		store.removeGameStates(statesToRemove);
		updateCurrentState(null, false);
	}

	@Deprecated
	public GameState getCurrentState() {
		return currentState;
	}

	@Deprecated
	public GameContext getCurrentGameContext() {
		return currentState == null ? null : currentState.getCurrentGameContext();
	}

	@Deprecated
	public Tournament getCurrentTournament() {
		return currentState == null ? null : currentState.getTournament();
	}

	@Deprecated
	public Game getCurrentGame() {
		GameContext currentContext = getCurrentGameContext();
		return currentContext == null ? null : currentContext.game();
	}

	@Deprecated
	public boolean addCurrentState(GameState newState) {
		Asserts.CSAssert(Director.isMainThread());
		GameState oldState = getCurrentState();
		if (oldState != null && oldState.getSeries().canBeSaved() && newState.getSeries().canBeSaved()) {
			return false;
		} else {
			GameStateStore.getInstance().addGameState(newState);
			updateCurrentState(null, false);
			return true;
		}
	}

	private void updateCurrentState(List<GameState> allStates, boolean initializing) {
		Asserts.CSAssert(initializing || Director.isMainThread());
		// Fallback for when the assertion does not stop execution: off the main thread, nothing
		// changes outside initialization.
		if (!initializing && !Director.isMainThread()) {
			return;
		}
		if (allStates == null) {
			allStates = GameStateStore.getInstance().getGameStates();
		}
		// A state that cannot be saved always becomes the current one
		for (GameState state : allStates) {
			if (!state.getSeries().canBeSaved()) {
				setCurrentStateUnlocked(state);
				return;
			}
		}

		// Reached only when every stored state is saveable.
		GameState oldState = getCurrentState();
		for (GameState state : allStates) {
			if (state == oldState) {
				// Don't replace the current state if it is still around
				return;
			}
		}

		// Falls back to the first state in store order. Only this path posts the notification; the
		// two earlier returns do not.
		if (allStates.size() > 0) {
			setCurrentStateUnlocked(allStates.get(0));
		} else {
			setCurrentStateUnlocked(null);
		}

		if (!initializing) {
			NotificationCenter.getDefaultCenter().postNotification(LOAD_COMPLETE_NOTIFICATION, this);
		}
	}

	/**
	 * Plain assignment without synchronization; the callers run on the main thread or in the
	 * constructor.
	 */
	private void setCurrentStateUnlocked(GameState state) {
		if (currentState != state) {
			currentState = state;
		}
	}

	@Deprecated
	public void finishGameSeries(GameState state, GameState.GameFinishReason finishReason) {
		Asserts.CSAssert(Director.isMainThread());
		if (state.getCurrentGameContext() != null) {
			state.finishCurrentGame(finishReason);
		}

		// Reasons not listed leave the validity unchanged. The validity is set before
		// completedSeries runs, so the series sees its final value.
		switch (finishReason) {
		case COMPLETED:
		case FORFEITED_REMOTELY:
		case DISCONNECTED:
			state.setValidity(GameState.Validity.FINISHED_LOCALLY);
			break;
		case FORFEITED:
			state.setValidity(GameState.Validity.FORFEITED);
			break;
		case DISCARDED:
			state.setValidity(GameState.Validity.DISCARDED);
			break;
		default:
			break;
		}

		state.getSeries().completedSeries(state);

		GameStateStore.getInstance().removeGameStates(Collections.singletonList(state));
		updateCurrentState(null, false);
	}

	/**
	 * Removes all locally-stored data associated with this GameStateManager.
	 */
	@Deprecated
	public void reset() {
		// Reset the store
		GameStateStore.getInstance().reset();
		// The store is already empty, but currentState still points at the old state. A saveable
		// one is marked WRONG_ACCOUNT, and selection is queued on the main thread; if nothing has
		// loaded by then, it sets null and posts the notification. An unsaveable current state
		// stays until some other call reselects.
		GameState previousState = getCurrentState();
		if (previousState != null && previousState.getSeries() != null && previousState.getSeries().canBeSaved()) {
			previousState.setValidity(GameState.Validity.WRONG_ACCOUNT);
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateCurrentState(null, false);
				}
			});
		}
	}

	/**
	 * Re-requests saved game data from the GameStateStore.
	 */
	public void reloadCloudData() {
		// The store only re-posts its data-loaded notification after a load, which runs pruning
		// here again through dataLoaded.
		GameStateStore.getInstance().reloadCloudData();
	}
}
