/*
 * Holds the state of an ongoing series: the series, its per-game results, an optional tournament
 * and result, the current game context, and a saved dictionary of animation state for that game.
 * toData posts SAVING_NOTIFICATION, builds a dictionary and keeps the bytes in lastData;
 * initWithData parses bytes back and throws StateSaverException on any malformed entry.
 * getGameControllerState(true) hands the animation state out once and marks it to be reparsed from
 * lastData, and setGameControllerState replaces it. startNextGame and finishCurrentGame open and
 * close one game at a time, and validity can move away from VALID only once.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.ActiveTournamentData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.crashreport.ErrorReport;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a Dictionary (when written to a property list) with the following
 * keys:
 * <table>
 * <tr>
 * <td>series</td>
 * <td>The GameSeries object</td>
 * <td>*</td>
 * </tr>
 * <tr>
 * <td>tournament</td>
 * <td>The name of the tournament, or not present if we're not currently playing
 * in one.</td>
 * <td>*</td>
 * </tr>
 * <tr>
 * <td>result</td>
 * <td>A TournamentResult object. Only present if there is a tournament saved in
 * the state.</td>
 * <td>*</td>
 * </tr>
 * <tr>
 * <td>context</td>
 * <td>A GameContext object, or not present if we are not currently playing a
 * game.</td>
 * <td>*</td>
 * </tr>
 * <tr>
 * <td>gameControllerState</td>
 * <td>A Dictionary object containing data about the state of the bowling
 * animations. Only present if context is present.</td>
 * <td>GameContext</td>
 * </tr>
 * <tr>
 * <td>date</td>
 * <td>The date the state was last saved to disk.</td>
 * <td>Date</td>
 * </tr>
 * </table>
 */
public class GameState implements PLSavable {
	/**
	 * setValidity accepts one change away from VALID; every later change is ignored.
	 */
	public static enum Validity {
		VALID,
		WRONG_ACCOUNT,
		FINISHED_REMOTELY,
		UPDATED,
		DISCARDED,
		FORFEITED,
		FINISHED_LOCALLY
	}

	/**
	 * Passed to the series when a game ends; only COMPLETED and FORFEITED log an analytics event
	 * here.
	 */
	public static enum GameFinishReason {
		COMPLETED,
		FORFEITED,
		DISCARDED,
		FORFEITED_REMOTELY,
		DISCONNECTED,
	}

	/**
	 * compare in this class assigns only SAME or INCOMPATIBLE itself; the other values come from
	 * the series' or the game context's own compare.
	 */
	public static enum GameComparisonResult {
		LESS_PROGRESS,
		SAME,
		MORE_PROGRESS,
		INCOMPATIBLE,
	}

	/**
	 * Posted by setValidity on its single accepted change.
	 */
	public static final String INVALIDATED_NOTIFICATION = "PBAGameStateInvalidated";
	/**
	 * Posted by toData before the dictionary is built; listeners may call setGameControllerState
	 * to have fresh state written.
	 */
	public static final String SAVING_NOTIFICATION = "PBAGameStateSaving";

	private GameSeries series;
	private GameContext currentGameContext;
	private Tournament tournament;
	/**
	 * Set by starting or finishing a game and by setGameControllerState; cleared by toData and
	 * initWithData.
	 */
	private boolean dirty;
	private TournamentResult result;
	private ActiveTournamentData seriesData;
	/**
	 * Bytes last written by toData or read by initWithData; getGameControllerState reparses the
	 * animation state from them after it has been consumed.
	 */
	private byte[] lastData;
	private Validity validity = Validity.VALID;
	private Dictionary gameControllerState;
	/**
	 * True between a consuming getGameControllerState and the next read, set or finished game;
	 * while true, gameControllerState is null and the real value lives only in lastData.
	 */
	private boolean gameControllerStateNeedsReload;
	/**
	 * Passed to the series when a game starts and to each ActiveGameData; setSaveGame also pushes
	 * it into the current game.
	 */
	public SaveGame saveGame;

	@Deprecated
	private Date saveDate;
	@Deprecated
	private String deviceID;
	@Deprecated
	private String deviceName;

	/**
	 * saveGame and lastData stay unset, so a consuming getGameControllerState before any save
	 * calls toData first.
	 */
	public GameState(GameSeries newSeries, GameContext newContext, Tournament newTournament, TournamentResult newResult,
			ActiveTournamentData newSeriesData) {
		series = newSeries;
		currentGameContext = newContext;
		tournament = newTournament;
		result = newResult;
		seriesData = newSeriesData;
	}

	public GameState(SaveGame saveGame, GameSeries newSeries) {
		this.saveGame = saveGame;
		series = newSeries;
		// For a tournament series the tournament and result come from the series, so toData can
		// always write both.
		if (newSeries instanceof GameSeries.TournamentGameSeries) {
			tournament = series.getTournament();
			result = ((GameSeries.TournamentGameSeries) series).getResult();
			Analytics.logEvent("Tournament Started", tournament.getIdentifier(), "tournament");
		}
		seriesData = new ActiveTournamentData();
	}

	/**
	 * Fields stay at their defaults until initWithStateLoader is called.
	 */
	public GameState(PLStateLoader loader) {}

	public GameState(byte[] data) throws StateSaverException {
		initWithData(data);
	}

	public byte[] toData() throws StateSaverException {
		Asserts.CSAssert(validity == Validity.VALID);

		// The flag and dictionary are remembered so that after the notification it can be seen
		// whether a listener replaced the state.
		boolean neededReload = gameControllerStateNeedsReload;
		gameControllerStateNeedsReload = false;
		Dictionary stateBeforeNotification = gameControllerState;

		NotificationCenter.getDefaultCenter().postNotification(SAVING_NOTIFICATION, this);

		// Listeners may call setGameControllerState during the notification, which replaces the
		// dictionary. In that case the freshly set dictionary is kept and the old flag is not restored.
		if (gameControllerState == stateBeforeNotification) {
			// Never call getGameControllerState(false) if
			// gameControllerStateNeedsReload is true. This is assuming the case
			// where the
			// current state somehow got saved out while the game controller
			// state was temporarily removed by getGameControllerState(true)
			// being called and before setGameControllerState(dict) being called
			// again.
			gameControllerStateNeedsReload = neededReload;
			// When the state had been consumed, this reparses it from lastData so the consumed
			// dictionary is written out again instead of being lost.
			getGameControllerState(false);
		}

		// series and seriesData are always written, since initWithData throws without them.
		Dictionary data = Dictionary.dictionaryWithObjectsAndKeys(series, "series", seriesData, "seriesData");

		if (currentGameContext != null) {
			data.putObject("context", currentGameContext);
			// The game's own dirty flag is cleared here, because isDirty also counts it.
			currentGameContext.game().clearDirty();
		}

		if (tournament != null) {
			data.putObject("tournament", tournament.getIdentifier());
			Asserts.CSAssert(result != null);
			if (result != null) {
				data.putObject("result", result);
			} else {
				// Without a result nothing is returned, and lastData, dirty and the date stay as
				// they were.
				return null;
			}
		}

		if (gameControllerState != null) {
			// This should probably be cleared after gameController ends, or
			// should
			// never have it set before the game controller is set up.
			Asserts.CSAssert(currentGameContext != null, "game controller state non-null when game context is null");
			Asserts.CSAssert(gameControllerState.size() != 0, "game controller state empty");
			data.putDictionary("gameControllerState", gameControllerState);
		} else if (currentGameContext != null) {
			Scores scores = currentGameContext.game().getScoresForPlayer(currentGameContext.game().getCurrentPlayer());
			Asserts.CSAssert(scores.getFrame() == 0 && scores.getBalls() == 0,
					"Game started without a game controller state! (Game = %s)", currentGameContext.game());
		}
		// The date goes both into the dictionary and into saveDate.
		data.putDate("date", saveDate = TimeUtils.currentDate());
		dirty = false;

		byte[] dataBytes = DictionaryWrapper.toData(data);
		// Kept so a later consuming getGameControllerState can reparse the animation state from
		// exactly what was saved.
		lastData = dataBytes;
		return dataBytes;
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		// The whole state is stored as one byte blob under "data"; initWithStateLoader reads the
		// same key.
		saver.putData("data", toData());
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		initWithData(loader.getRequiredData("data"));
	}

	private void initWithData(byte[] data) throws StateSaverException {
		// Every field is reset first so nothing from an earlier state survives a load; if an
		// exception is thrown, fields parsed before it stay set.
		dirty = false;
		gameControllerStateNeedsReload = false;
		lastData = data;
		gameControllerState = null;
		series = null;
		tournament = null;
		result = null;
		seriesData = null;
		currentGameContext = null;
		validity = Validity.VALID;

		Dictionary dictionary = DictionaryWrapper.fromData(data);
		Object seriesObj = dictionary.get("series");
		if (seriesObj instanceof GameSeries) {
			series = (GameSeries) seriesObj;
		} else {
			Asserts.CSAssert(false, "series = " + seriesObj);
			throw new StateSaverException("invalid series");
		}

		Object seriesDataObj = dictionary.get("seriesData");
		if (seriesDataObj instanceof ActiveTournamentData) {
			seriesData = (ActiveTournamentData) seriesDataObj;
		} else {
			Asserts.CSAssert(false, "seriesData = " + seriesDataObj);
			throw new StateSaverException("invalid series data");
		}

		String tournamentName = dictionary.getString("tournament", null);
		if (tournamentName != null) {
			// A tournament is stored by identifier and looked up again, so a name with no matching
			// tournament fails the load.
			tournament = Tournament.getTournament(tournamentName);

			if (tournament == null) {
				Asserts.CSAssert(false, "No tournament named " + tournamentName);
				throw new StateSaverException("invalid tournament name");
			} else {
				Object resultObj = dictionary.getObject("result");
				if (resultObj instanceof TournamentResult) {
					result = (TournamentResult) resultObj;
				} else {
					Asserts.CSAssert(false, "result = " + resultObj);
					throw new StateSaverException("invalid result");
				}
			}
		}

		Object currentGameContextObj = dictionary.getObject("context");
		// A missing context is allowed and means no game is in progress; any other type fails the
		// load.
		if (currentGameContextObj == null || currentGameContextObj instanceof GameContext) {
			currentGameContext = (GameContext) currentGameContextObj;
			if (currentGameContext != null) {
				// The loaded context is pointed back at this state before analytics reads it.
				currentGameContext.setState(this);
				Analytics.logEvent("Game Loaded", analyticsParametersForGame());
			}
		} else {
			Asserts.CSAssert(false, "currentGameContext = " + currentGameContextObj);
			throw new StateSaverException("invalid current game context");
		}

		Object gameControllerStateObj = dictionary.getObject("gameControllerState");
		if (gameControllerStateObj != null) {
			if (gameControllerStateObj instanceof Dictionary) {
				Asserts.CSAssert(currentGameContext != null, "currentGameContext == null");
				gameControllerState = (Dictionary) gameControllerStateObj;
			} else {
				Asserts.CSAssert(false, "invalid game controller state = " + gameControllerStateObj);
				throw new StateSaverException("invalid game controller state");
			}
		} else if (currentGameContext != null) {
			// As in toData, a game in progress without animation state should still be at frame 0,
			// ball 0.
			Scores scores = currentGameContext.game().getScoresForPlayer(currentGameContext.game().getCurrentPlayer());
			Asserts.CSAssert(scores.getFrame() == 0 && scores.getBalls() == 0,
					"currentGameContext.game = " + currentGameContext.game());
		}

		saveDate = dictionary.getDate("date");
	}

	public GameContext startNextGame() {
		// Only one game can be open; finishCurrentGame must run before the next start.
		Asserts.CSAssert(currentGameContext == null);
		Game game = series.startNewGame(saveGame);
		Asserts.CSAssert(game != null);

		if (game == null)
			return null;

		ActiveGameData gameData = new ActiveGameData(this.saveGame);
		gameData.setScores(game.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()));
		// The slot index is read after startNewGame, so when gamesStarted() returns 1 the result
		// goes in slot 0.
		seriesData.setGameResult(gameData, series.gamesStarted() - 1);

		currentGameContext = new GameContext(game, gameData, this);
		dirty = true;

		Analytics.logEvent("Game Started", analyticsParametersForGame());
		NewUserHandler.newGameStarted();

		return currentGameContext;
	}

	public void finishCurrentGame(GameFinishReason reason) {
		Asserts.CSAssert(currentGameContext != null);
		dirty = true;
		// The series is told before the context is cleared, so it can still read the finished
		// game.
		series.completedGame(currentGameContext, this, reason);
		if (reason == GameFinishReason.COMPLETED) {
			Analytics.logEvent("Game Completed", analyticsParametersForGame());
		} else if (reason == GameFinishReason.FORFEITED) {
			Analytics.logEvent("Game Forfeit", analyticsParametersForGame());
		}
		currentGameContext = null;
		// The animation state belongs to the finished game and is dropped with it, including any
		// consumed copy waiting in lastData.
		gameControllerState = null;
		gameControllerStateNeedsReload = false;
	}

	/**
	 * Needs a current game context, so it is called only after one is set and before it is
	 * cleared.
	 */
	private Map<String, String> analyticsParametersForGame() {
		Player opp = currentGameContext.game().getNonHumanPlayer();
		Tournament t = currentGameContext.tournament();
		String mode = "none";
		String opponent = "none";
		switch (currentGameContext.game().getGameType()) {
		case QuickplaySingle:
			mode = "QuickPlay";
			break;
		case QuickplayVsAI:
			mode = "QuickPlay";
			opponent = opp.getPlayerID();
			break;
		case OnlineTournament:
			mode = "OnlineTournament";
			break;
		// No break here: after the opponent is set, control falls into default, which sets the
		// mode to the tournament identifier. For example, a tournament game against the computer
		// reports that opponent's ID and the tournament's identifier, while unlisted types report
		// opponent "none".
		case TournamentVsAI:
			opponent = opp.getPlayerID();
		default:
			if (t != null)
				mode = t.getIdentifier();
			break;
		case LocalMultiplayer:
			mode = "LocalMultiplayer";
			opponent = opp.getPlayerID();
			break;
		case OnlineMultiplayer:
			// Online multiplayer assumes the non-human player is a RemotePlayer and reports only
			// whether it was automatched.
			if (((RemotePlayer) opp).wasAutomatched()) {
				opponent = "automatched";
			} else {
				opponent = "friend";
			}
			mode = "Multiplayer";
			break;

		}

		Map<String, String> ret = new HashMap<String, String>();

		ret.put("location", currentGameContext.game().getLocation().getIdentifier());
		ret.put("oil", currentGameContext.game().getOilPattern().getName());
		ret.put("opponent", opponent);
		ret.put("tournament", mode);
		// The game number is the series' count of started games, as text.
		ret.put("game", String.valueOf(series.gamesStarted()));
		return ret;
	}

	/**
	 * With consume true the dictionary is returned once and then set to null with the reload flag
	 * on; the next call reparses it from lastData. For example, get(true) returns D and get(false)
	 * then returns D reparsed from the saved bytes, until setGameControllerState or
	 * finishCurrentGame clears the flag.
	 */
	public Dictionary getGameControllerState(boolean consume) {
		if (gameControllerStateNeedsReload) {
			// This reloads the game controller state in cases where it has
			// already been requested and consumed, but the game has not yet
			// ended.

			byte[] saveData = lastData;
			Asserts.CSAssert(saveData != null, "save data null");
			Dictionary saveDictionary = DictionaryWrapper.fromData(lastData);
			Asserts.CSAssert(saveDictionary != null, "save dictionary failed to load");
			gameControllerState = saveDictionary.getDictionary("gameControllerState");
			Asserts.CSAssert(gameControllerState != null, "no game controller state in dictionary");
		}
		gameControllerStateNeedsReload = false;
		Dictionary result = gameControllerState;
		if (consume && gameControllerState != null) {
			// If nothing has been serialized yet, toData runs first so lastData holds the state
			// before it is dropped; a failure is reported, not thrown.
			if (lastData == null) {
				try {
					toData();
				} catch (StateSaverException e) {
					ErrorReport report = new ErrorReport(e);
					report.submitAssertionFailure();
				}
			}
			gameControllerStateNeedsReload = true;
			gameControllerState = null;
		}
		return result;
	}

	public void setGameControllerState(Dictionary dict) {
		gameControllerState = dict;
		dirty = true;
		// A newly set state replaces any consumed one, so nothing needs reloading from lastData.
		gameControllerStateNeedsReload = false;
	}

	public GameSeries getSeries() {
		return series;
	}

	public GameContext getCurrentGameContext() {
		return currentGameContext;
	}

	public Tournament getTournament() {
		return tournament;
	}

	public TournamentResult getTournamentResult() {
		return result;
	}

	public ActiveTournamentData getSeriesData() {
		return seriesData;
	}

	@Deprecated
	public Date getSaveDate() {
		return saveDate;
	}

	@Deprecated
	public void setSaveDate(Date date) {
		saveDate = date;
	}

	@Deprecated
	public String getDeviceID() {
		return deviceID;
	}

	@Deprecated
	public void setDeviceID(String id) {
		deviceID = id;
	}

	@Deprecated
	public String getDeviceName() {
		return deviceName;
	}

	@Deprecated
	public void setDeviceName(String name) {
		deviceName = name;
	}

	@Deprecated
	public boolean isDirty() {
		// Also counts the current game's own dirty flag, which toData clears.
		return dirty || (currentGameContext != null && currentGameContext.game().isDirty());
	}

	public boolean differsFrom(GameState other) {
		return compare(other) != GameComparisonResult.SAME;
	}

	/**
	 * Checks run from cheapest to most detailed: context presence, game IDs, the series, then
	 * either the game context or tournament, result, series data and animation state. Any mismatch
	 * gives INCOMPATIBLE.
	 */
	public GameComparisonResult compare(GameState other) {
		GameComparisonResult result = GameComparisonResult.SAME;
		if ((currentGameContext == null) != (other.currentGameContext == null))
			result = GameComparisonResult.INCOMPATIBLE;
		else if (currentGameContext != null
				&& !ObjectUtil.isEqual(currentGameContext.game().getGameID(), other.currentGameContext.game().getGameID()))
			result = GameComparisonResult.INCOMPATIBLE;
		else {
			result = series.compare(other.series);
			if (result == GameComparisonResult.SAME) {
				if (currentGameContext != null) {
					result = currentGameContext.compare(other.currentGameContext);
				} else if ((tournament == null) != (other.tournament == null)
						|| (tournament != null && !ObjectUtil.isEqual(tournament.getIdentifier(),
								other.tournament.getIdentifier())))
					result = GameComparisonResult.INCOMPATIBLE;
				else {
					if (!ObjectUtil.isEqual(this.result, other.result)) {
						result = GameComparisonResult.INCOMPATIBLE;
					} else if (!seriesData.equals(other.seriesData)) {
						result = GameComparisonResult.INCOMPATIBLE;
					} else {
						// With the reload flag set, these reads reparse each state's dictionary
						// from its lastData, so comparing can change the compared objects' fields.
						Dictionary gc1 = getGameControllerState(false);
						Dictionary gc2 = other.getGameControllerState(false);
						if (!ObjectUtil.isEqual(gc1, gc2)) {
							result = GameComparisonResult.INCOMPATIBLE;
						} else {
							result = GameComparisonResult.SAME;
						}
					}
				}
			}
		}
		return result;
	}

	public Validity getValidity() {
		return validity;
	}

	public void setValidity(Validity newValidity) {
		// Once the state is not VALID it stays that way. For example, VALID to DISCARDED posts the
		// notification, and a later DISCARDED to VALID is only logged.
		if (validity != Validity.VALID) {
			Log.i("Ignoring attempt to set validity from %s to %s", validity, newValidity);
		} else {
			validity = newValidity;
			NotificationCenter.getDefaultCenter().postNotification(INVALIDATED_NOTIFICATION, this);
		}
	}

	public void discardWithoutUsing(SaveGame saveGame) {
		// The given save game ends this series, not the one stored in the field.
		saveGame.gameStates.finishGameSeries(this, GameFinishReason.DISCARDED);
	}

	public boolean validate() {
		// Support stored data with no GameContext, but not with no series or
		// seriesData
		return (currentGameContext == null || currentGameContext.validate()) && series != null && seriesData != null;
	}

	public void setSaveGame(SaveGame theSaveGame) {
		// The current game keeps its own reference, so it is updated too.
		saveGame = theSaveGame;
		if(currentGameContext!=null){
			Game game = currentGameContext.game();
			if(game!=null){
				game.saveGame=theSaveGame;
			}
		}
	}
	
	public void rewindGame(){
		if(series instanceof GameSeries.TournamentGameSeries){
			((GameSeries.TournamentGameSeries)series).rewindGame();
		}
		// A tournament result is only present for tournament series.
		if (result != null) {
			result.rewindGame();
		}
		// seriesData is rewound for every series type, so it must be set.
		seriesData.rewindGame();
	}
}
