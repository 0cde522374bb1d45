/*
 * Reads the contests from the store data into a cached list that is dropped whenever the store
 * changes, and lets callers find the running contest or a contest by name and id. Starting a
 * contest puts a one-game series on the save game. When that game completes, the score is kept on
 * this object, and a score at or above the minimum opens the entry form; submitEntry then signs
 * the entry and sends it on a background thread. Because the list is rebuilt after each store
 * change, the save game and last score live only on the instance that started the game.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.ui.dialogs.OnlineTournamentSubmissionDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A timed contest played as one game at a set venue and oil. The first entry is free, later ones
 * cost pins; a game scoring at least the minimum may be submitted to the contest server. The
 * contests are listed under "onlineTournaments" in the store data.
 */
public class OnlineTournament {
	private static final String TAG = "OnlineTournament";

	/**
	 * Null until first read, and again after each store change.
	 */
	private static List<OnlineTournament> tournaments;

	private final String name;
	private final int id;
	private final String locationName;
	private final String oilPatternName;
	private final int minimumScore;
	private final String prizeDescription;
	private final int retryCost;
	private final String moreInfoURL;
	private final String submitURL;
	private final String testSubmitURL;
	private final String submitKey;
	/** Milliseconds, on the clock of TimeUtils.bestGuessCurrentTimestamp. */
	private long endDate;
	private boolean useTestServer;
	/**
	 * Set by StartGame or setSaveGame; without it, submitEntry leaves out the entry count.
	 */
	private SaveGame saveGame;
	/**
	 * The human player's score from the last completed contest game; 0 until one completes.
	 */
	private int lastScore;

	private OnlineTournament(Dictionary dict) {
		name = dict.getString("name");
		id = dict.getInt("id");
		locationName = dict.getString("venue");
		oilPatternName = dict.getString("oil");
		minimumScore = dict.getInt("minimumScore");
		prizeDescription = dict.getString("prizeDescription", "");
		retryCost = dict.getInt("retryCost");
		moreInfoURL = dict.getString("moreInfoURL");
		submitURL = dict.getString("submitURL");
		// A missing test URL falls back to the live one, so switching to the test server then
		// still submits to submitURL.
		testSubmitURL = dict.getString("testSubmitURL", submitURL);
		submitKey = dict.getString("submitKey", "");
		Date end = dict.getDate("endDate");
		// A missing end date gives 0, which makes the contest count as ended.
		endDate = end == null ? 0 : end.getTime();
	}

	/**
	 * The list is read from the store data on first use and again after every store change.
	 */
	private static synchronized List<OnlineTournament> getTournaments() {
		if (tournaments == null) {
			// The observer is added each time the list is rebuilt and removed in storeDataChanged,
			// so there is at most one registration at a time.
			NotificationCenter.getDefaultCenter().addObserver(OnlineTournament.class, "storeDataChanged", "StoreDataChanged", null);
			List<Dictionary> dicts = CollectionUtilities.objectsOfType(StoreData.getStoreData().getList("onlineTournaments"), Dictionary.class);
			tournaments = new ArrayList<OnlineTournament>();
			// With no usable list the cache is left empty rather than null, so it is not read
			// again until the next store change.
			if (dicts != null) {
				for (Dictionary dict : dicts) {
					tournaments.add(new OnlineTournament(dict));
				}
			}
		}
		return tournaments;
	}

	@SuppressWarnings("unused")
	private static synchronized void storeDataChanged(Notification note) {
		NotificationCenter.getDefaultCenter().removeObserver(OnlineTournament.class, "StoreDataChanged", null);
		// Instances handed out earlier keep working but are no longer in the list. Later lookups
		// return new instances with no save game or last score.
		tournaments = null;
	}

	/**
	 * The first listed contest that has not ended, or null.
	 */
	public static OnlineTournament getActiveOnlineTournament() {
		for (OnlineTournament tournament : getTournaments()) {
			// Example: an end 900 ms away gives 0 seconds, so that contest is already skipped.
			if (tournament.getTimeRemainingInSeconds() > 0) {
				return tournament;
			}
		}
		return null;
	}

	public static OnlineTournament getTournamentByNameAndId(String name, int id) {
		for (OnlineTournament tournament : getTournaments()) {
			if (tournament.id == id && tournament.name != null && tournament.name.equals(name)) {
				return tournament;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getOilPatternName() {
		return oilPatternName;
	}

	public int getMinimumScore() {
		return minimumScore;
	}

	public String getPrizeDescription() {
		return prizeDescription;
	}

	/** Pins for each entry after the first. */
	public int getRetryCost() {
		return retryCost;
	}

	/** Entries already submitted from this save game. */
	public int getEntries(SaveGame saveGame) {
		return saveGame.gameData.stats.getEntriesForOnlineTournament(id);
	}

	public void setSaveGame(SaveGame saveGame) {
		this.saveGame = saveGame;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public long getTimeRemainingInSeconds() {
		// Integer division truncates: 1,500 ms left gives 1, and a past end date gives zero or a
		// negative number.
		return (endDate - TimeUtils.bestGuessCurrentTimestamp()) / TimeUtils.MILLISECONDS_IN_SECOND;
	}

	public String getTimeRemainingString() {
		// The countdown is given the end time in seconds.
		return TimeUtils.getDisplayCountdown(endDate / TimeUtils.MILLISECONDS_IN_SECOND, null);
	}

	public void switchToTestServer(boolean useTestServer) {
		this.useTestServer = useTestServer;
	}

	public void openMoreInfoLink() {
		if (moreInfoURL != null) {
			ConcreteApplication.getConcreteApplication().gotoURL(moreInfoURL);
		}
	}

	/**
	 * Starts the contest game as the save game's current game; if it cannot become current, the
	 * state is discarded and the menu stays.
	 */
	public void StartGame(SaveGame saveGame) {
		setSaveGame(saveGame);
		Location location = Location.getLocation(locationName);
		GameState gameState = new GameState(saveGame, new GameSeries.OnlineTournamentGameSeries(this, location));
		if (saveGame.gameStates.addCurrentState(gameState)) {
			saveGame.gameScene.getMainMenu().setOnScreen(false);
			saveGame.gameScene.setLocation(location);
			gameState.startNextGame();
			// The game left unfinished under it (kept in the save) gives up its controller, as for
			// a multiplayer game.
			GameController gameController = MainApplication.getMainApplication().getCurrentGameController();
			if (gameController != null) {
				gameController.setState(GameController.GameControllerState.DISPOSED);
				MainApplication.getMainApplication().setCurrentGameController(null);
			}
			saveGame.gameScene.setController(GameControllerFactory.makeController(gameState));
		} else {
			gameState.discardWithoutUsing(saveGame);
		}
	}

	/**
	 * A contest has one game, so a completed game also ends its series, which takes the player
	 * back to the menu; a score of at least the minimum then opens the entry form. Both happen on
	 * the next pass of the main thread, after the game's own handling of its end.
	 */
	public void completedGame(GameContext completedGame, final GameState state, GameState.GameFinishReason reason) {
		if (reason != GameState.GameFinishReason.COMPLETED) {
			return;
		}
		// Any reason other than COMPLETED returns before this point, leaving lastScore from an
		// earlier game.
		lastScore = completedGame.game().getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()).getScoreThroughFrame(9);
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				SaveGame saveGame = state.saveGame;
				saveGame.gameStates.finishGameSeries(state, GameState.GameFinishReason.COMPLETED);
				if (lastScore >= minimumScore) {
					new OnlineTournamentSubmissionDialog(saveGame, OnlineTournament.this).display();
				}
			}
		});
	}

	/**
	 * Sends the last game's score with the player's contact details to the contest server, with a
	 * SHA-256 checksum of the entry and the contest's key. The request runs on its own thread.
	 */
	public void submitEntry(String realName, String email, String playerName)
			throws NoSuchAlgorithmException, JSONException, UnsupportedEncodingException {
		JSONObject entry = new JSONObject();
		entry.put("tournament", id);
		entry.put("tournamentName", name);
		entry.put("name", realName);
		entry.put("email", email);
		entry.put("player", playerName);
		entry.put("score", lastScore);
		// Without a save game, the entry count is left out of the entry.
		if (saveGame != null) {
			entry.put("entries", getEntries(saveGame));
		}
		String body = entry.toString();

		// The key is appended to the exact body string that is sent as the entry parameter, so the
		// checksum covers the text as sent.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((body + submitKey).getBytes("UTF-8"));
		StringBuilder checksum = new StringBuilder();
		for (byte b : hash) {
			// Each byte becomes two lowercase hex digits, giving 64 characters in all; for
			// example, byte -1 becomes 255 and then "ff".
			checksum.append(String.format("%02x", b & 0xff));
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("entry", body);
		parameters.put("checksum", checksum.toString());
		String serverURL = useTestServer ? testSubmitURL : submitURL;
		// Hashing and encoding errors surface as exceptions before this point. A missing URL
		// returns quietly apart from the log.
		if (serverURL == null) {
			Log.tagW(TAG, "No server to submit %s to", name);
			return;
		}
		final URL url = HTTPUtils.createURLByAppendingParameters(parameters, serverURL);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The caller is not told the outcome; a failed request is only logged and is not
				// retried.
				if (url == null || HTTPUtils.readContentsOfURL(url) == null) {
					Log.tagW(TAG, "Entry for %s was not submitted", name);
				}
			}
		}).start();
	}
}
