/*
 * Holds the in-memory list of game states, each paired with its cached serialized bytes, and moves
 * them to and from cloud storage through a CloudSaveFileTracker. On load the tracker hands over
 * one or more blobs; each is read as a versioned dictionary, upgraded from version 0 or 1 or
 * refused if newer, and its states and completed-game records are merged in before
 * DATA_LOADED_NOTIFICATION is posted. A save, via saveNow, writes one dictionary of version,
 * completed games, completed tournaments and every saveable state, but only when something is
 * dirty. The list is guarded by synchronizing on the instance, and saving stays disabled until the
 * first load and after an incompatible one.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.CloudSaveFileTracker;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.pbachallenge.userdata.legacy.GameStateUpgrading;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Stores data about all the games and tournaments in progress.
 */
@Deprecated
public class GameStateStore implements CloudSaveFileTracker.Delegate {
	private static final String TAG = "GameStateStore";
	/**
	 * Notification posted when saving to the cloud fails.
	 */
	public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBAGameStateStoreCloudSaveFailed";
	/**
	 * Notification which is posted when data has been saved successfully to the cloud.
	 */
	public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBAGameStateStoreCloudSaveSucceeded";
	/**
	 * Notification posted when the GameStateStore loads data from the cloud.
	 */
	public static final String DATA_LOADED_NOTIFICATION = "PBAGameStateStoreDataLoaded";
	/**
	 * Notification posted when a load fails because the data was stored in a newer format by a different version of the app.
	 */
	public static final String INCOMPATIBLE_VERSION_NOTIFICATION = "PBAGameStateStoreIncompatibleVersion";

	/**
	 * Name of the tracked cloud file; it also labels this store's section in error reports.
	 */
	private static final String PBA_GAME_STATE_STORE_NAME = "currentGame";

	
	/**
	 * Written into every save. Loads accept versions 2 to 8, upgrade 0 and 1, refuse anything
	 * higher, and ignore negative values.
	 */
	private static final int CURRENT_VERSION = 8;
	private static final int NUMBER_OF_OIL_PATTERNS = 11;
	private static final int NUMBER_OF_TOURNAMENTS = 152;

	/**
	 * Keys of the top-level dictionary in each saved blob.
	 */
	public static final String VERSION_KEY = "version";
	public static final String GAME_STATES_ARRAY_KEY = "gameStates";
	public static final String COMPLETED_GAMES_KEY = "completedGames";
	public static final String COMPLETED_TOURNAMENTS_KEY = "completedTournaments";

	private static GameStateStore instance = new GameStateStore();

	/**
	 * Disabled until first load
	 */
	private boolean cloudSavingDisabled = true;
	/**
	 * Set when a saveable state is added or removed, when loaded entries are merged, or when a
	 * save attempt fails; cleared when the tracker accepts data or on reset.
	 */
	private boolean dirty;
	/**
	 * Guarded by synchronized on this instance; its order is the order getGameStates returns.
	 */
	private List<Entry> gameStates = new ArrayList<Entry>();
	private CloudSaveFileTracker tracker;
	/**
	 * Key received with the last load and handed back to the tracker on each save; non-null also
	 * means at least one load has happened.
	 */
	private Object currentSavingKey;

	public static GameStateStore getInstance() {
		return instance;
	}

	private GameStateStore() {
		tracker = new CloudSaveFileTracker(PBA_GAME_STATE_STORE_NAME, 3, this);
		// The method-name strings must match the two handlers below, and only notifications from
		// this tracker are delivered.
		NotificationCenter.getDefaultCenter().addObserver(this, "cloudSaveSucceeded", "PBACloudSaveTrackedFileSavedSuccessfully", tracker);
		NotificationCenter.getDefaultCenter().addObserver(this, "cloudSaveFailed", "PBACloudSaveTrackedFileFailedToSave", tracker);
	}

	/******************************************************************************************************************************
	 ** Cloud Saving Interface
	 ******************************************************************************************************************************/


	/* (non-Javadoc)
	 * @see com.welronix.pbachallenge.gameservices.CloudSaveFileTracker.Delegate#saveDataAvailable(java.util.List, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void saveDataAvailable(List<CloudSaveFileTracker.CloudSaveData> saveData, Object saveKey) {
		List<Entry> loadedGameStateEntries = new ArrayList<Entry>(); 
		List<Object> loadedCompletedGameInformation = new ArrayList<Object>();
		List<Object> loadedCompletedTournamentInformation = new ArrayList<Object>();
		// Saving is enabled before the blobs are read, so a blob in a newer format can switch it
		// off again inside loadData.
		cloudSavingDisabled = false;
		for (CloudSaveFileTracker.CloudSaveData saveObject : saveData) {
			loadData(saveObject, loadedGameStateEntries, loadedCompletedGameInformation, loadedCompletedTournamentInformation);
		}

		// Completed-game records from all blobs are collected first and handed to CompletedGames
		// in one call each.
		CompletedGames.gamesInstance().loadSavedData(loadedCompletedGameInformation);
		CompletedGames.tournamentsInstance().loadSavedData(loadedCompletedTournamentInformation);

		int loadedSavedGames;
		synchronized (this) {
			// Loaded entries are appended beside any already held, not replacing them; dirty makes
			// the merged set get written back. Duplicates are left to GameStateManager, which
			// prunes on DATA_LOADED_NOTIFICATION.
			if (loadedGameStateEntries.size() > 0) {
				gameStates.addAll(loadedGameStateEntries);
				dirty = true;
			}
			loadedSavedGames = gameStates.size();
			currentSavingKey = saveKey;
		}
		Log.tagD(TAG, "Game State Store loaded %d game states (%d total)", loadedGameStateEntries.size(), loadedSavedGames);
		NotificationCenter.getDefaultCenter().postNotification(DATA_LOADED_NOTIFICATION, this);
	}

	private void loadData(CloudSaveFileTracker.CloudSaveData saveData, List<Entry> loadedGameStateEntries, List<Object> loadedCompletedGameInformation, List<Object> loadedCompletedTournamentInformation) {
		byte[] data = saveData.data;
		Date saveDate = saveData.saveDate;
		Dictionary store = DictionaryWrapper.fromData(data, data.length, GameStateUpgrading.upgradeDelegate(), true);
		// A blob that cannot be parsed as a dictionary is skipped, and the other blobs still load.
		if (store == null) {
			Log.tagW(TAG, "Ignoring loaded bizarre store");
			return;
		}
		int version = store.getInt(VERSION_KEY);
		if (version > 1 && version <= CURRENT_VERSION) {
			List<byte[]> gameStateData = CollectionUtilities.objectsOfType(store.getList(GAME_STATES_ARRAY_KEY), byte[].class);
			if (gameStateData != null && gameStateData.size() > 0) {
				for (byte[] singleGameStateData : gameStateData) {
					try {
						// Each serialized state is parsed on its own, so one that throws
						// StateSaverException is logged and skipped while the rest load.
						GameState state = new GameState(singleGameStateData); 
						Entry entry = new Entry(state);
						// The loaded bytes are cached so an unchanged state is saved again without
						// reserializing, and so getDataForState can return them.
						entry.data = singleGameStateData;
						// Device and date come from the blob's metadata and are stamped on every
						// state read from it.
						state.setDeviceName(saveData.savingDeviceModel);
						state.setDeviceID(saveData.savingDeviceID);
						state.setSaveDate(saveDate);
						loadedGameStateEntries.add(entry);
					} catch (StateSaverException e) {
						Log.tagE(TAG, "Data could not be interpreted as a game state", e);
					}
				}
			}
			Object completedGames = store.get(COMPLETED_GAMES_KEY);
			if (completedGames != null) {
				loadedCompletedGameInformation.add(completedGames);
			}
			Object completedTournaments = store.get(COMPLETED_TOURNAMENTS_KEY);
			if (completedTournaments != null) {
				loadedCompletedTournamentInformation.add(completedTournaments);
			}
		} else if (version > CURRENT_VERSION) {
			Log.tagW(TAG, "Loaded version save by version %d but my version is %d. Disabling saving.", version, CURRENT_VERSION);
			NotificationCenter.getDefaultCenter().postNotification(INCOMPATIBLE_VERSION_NOTIFICATION, this);
			// Both isSaveNecessary and doSaveData check this flag first, so this build never
			// writes over data in the newer format.
			cloudSavingDisabled = true;
		} else if (version == 0 || version == 1) {
			// The upgraded bytes go back through loadData, so they pass the same version checks; a
			// null result drops the blob.
			data = GameStateUpgrading.upgrade(store);
			if (data != null) {
				loadData(new CloudSaveFileTracker.CloudSaveData(data, saveData.saveDate, saveData.savingDeviceModel, saveData.savingDeviceID, false), loadedGameStateEntries, loadedCompletedGameInformation, loadedCompletedTournamentInformation);
			}
		}

	}

	private void saveDataIfNecessary() {
		if (isSaveNecessary()) {
			doSaveData();
		}
	}

	/**
	 * Returns true if all data has been actually saved to the cloud. This will return false if there is
	 * unsaved data, or if a save is currently in progress.
	 * @return true if all data has been saved to the cloud. 
	 */
	public boolean isAllDataSavedToCloud() {
		// Also false while an upload is pending, since the tracker must report the current file as
		// uploaded.
		return !isSaveNecessary() && tracker.checkIfCurrentFileIsUploaded();
	}

	private boolean isSaveNecessary() {
		// A disabled store never asks to save, even when dirty. The cheap flags are checked before
		// the locked scan, and dirty states that cannot be saved do not count.
		if (cloudSavingDisabled) {
			return false;
		}

		if (dirty) {
			return true;
		}

		if (CompletedGames.gamesInstance().isDirty() || CompletedGames.tournamentsInstance().isDirty()) {
			return true;
		}

		synchronized (this) {
			for (Entry entry : gameStates) {
				GameState state = entry.state;
				if (state.getSeries().canBeSaved() && state.isDirty()) {
					return true;
				}
			}
		}
		return false;
	}

	private void doSaveData() {
		if (cloudSavingDisabled) {
			return;
		}

		// The completed-game data and the local dictionary are produced outside the lock.
		// Serialization and the tracker call happen under it, so the list cannot change between
		// them.
		final Dictionary toSave = new Dictionary();
		toSave.put(VERSION_KEY, CURRENT_VERSION);

		toSave.put(COMPLETED_GAMES_KEY, CompletedGames.gamesInstance().makeSaveData());
		toSave.put(COMPLETED_TOURNAMENTS_KEY, CompletedGames.tournamentsInstance().makeSaveData());
		CompletedGames.saveLocalDataDictionary();

		synchronized(this) {
			toSave.put(GAME_STATES_ARRAY_KEY, gameStatesData());
			byte[] data = null;
			try {
				data = DictionaryWrapper.toData(toSave);
			} catch (StateSaverException e) {
				Log.tagE(TAG, "Error saving GameState", e);
				// A failed serialization keeps dirty set, so the next saveNow tries again.
				dirty = true;
				return;
			}
			boolean savedAtAll = tracker.saveData(data, currentSavingKey);
			// A refusal by the tracker keeps the data dirty and posts the failure below. Later
			// upload results arrive through the two handlers that follow.
			dirty = !savedAtAll;
		}

		if (dirty) {
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, this);
		}

	}

	void cloudSaveSucceeded(Notification note) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, this);
	}

	void cloudSaveFailed(Notification note) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, this);
	}

	/**
	 * Returns the serialized saveable states in store order, skipping states with no series or
	 * with one that cannot be saved. A state is reserialized only when it has no cached bytes or
	 * is dirty.
	 */
	private synchronized List<byte[]> gameStatesData() {
		List<byte[]> gameStatesToSave = new ArrayList<byte[]>();
		for (Entry entry : gameStates) {
			if (entry.state.getSeries() == null || !entry.state.getSeries().canBeSaved()) {
				// Don't save the data
				continue;
			}
			if (entry.data == null || entry.state.isDirty()) {
				try {
					entry.data = entry.state.toData();
				} catch (StateSaverException e) {
					Asserts.CSAssert(false, "Error creating game state data: %s", e);
				}
			}
			gameStatesToSave.add(entry.data);
		}
		return gameStatesToSave;

	}

	/**
	 * Returns the most recent saved data for the given GameState.
	 * @param aGameState The GameState whose data is to be retrieved.
	 * @return The data representing the state, or null if there is none.
	 */
	public synchronized byte[] getDataForState(GameState aGameState) {
		for (Entry entry : gameStates) {
			if (entry.state == aGameState) {
				return entry.data;
			}
		}
		return null;
	}

	/**
	 * Returns a new list in store order, so callers can iterate it while the store changes.
	 */
	public synchronized List<GameState> getGameStates() {
		List<GameState> retVal = new ArrayList<GameState>(gameStates.size());
		for (Entry entry : gameStates) {
			retVal.add(entry.state);
		}
		return retVal;
	}

	/**
	 * Adding the same instance twice fails the assertion and is otherwise ignored. Only saveable
	 * states mark the store dirty.
	 */
	synchronized void addGameState(GameState aGameState) {
		Entry newEntry = new Entry(aGameState);
		int index = indexOfGameState(aGameState);
		boolean isNew = (index == -1);
		Asserts.CSAssert(isNew);
		if (isNew) {
			if (aGameState.getSeries().canBeSaved()) {
				dirty = true;
			}
			gameStates.add(newEntry);
		}
	}

	/**
	 * States not found are skipped, so a list with repeats or already-removed states is accepted.
	 */
	synchronized void removeGameStates(List<GameState> doomedGameStates) {
		for (GameState doomedState : doomedGameStates) {
			int index = indexOfGameState(doomedState);
			if (index != -1) {
				Entry oldEntry = gameStates.get(index);
				if (oldEntry.state.getSeries().canBeSaved()) {
					dirty = true;
				}
				gameStates.remove(index);
			}
		}
	}

	/**
	 * Writes only when isSaveNecessary finds something unsaved.
	 */
	public void saveNow() {
		saveDataIfNecessary();
	}

	public void reset() {
		// The tracker is reset outside the lock. cloudSavingDisabled and currentSavingKey keep
		// their values.
		tracker.reset();
		synchronized (this) {
			gameStates.clear();
			dirty = false;
			CompletedGames.reset();
		}
	}

	public void createErrorReportData(StringBuilder stringBuilder) {
		CloudSave.appendDataToErrorReport(tracker.getDebugData(), stringBuilder, PBA_GAME_STATE_STORE_NAME);
	}

	/**
	 * Pairs a state with its last loaded or serialized bytes; data stays null until one of those
	 * happens.
	 */
	private static class Entry {
		public final GameState state;
		public Entry(GameState aGameState) {
			Asserts.CSAssert(aGameState != null);
			state = aGameState;
		}
		public byte[] data;
	}

	/**
	 * Identity search returning -1 when absent; the callers are synchronized methods, so the list
	 * cannot change during the scan.
	 */
	private int indexOfGameState(final GameState aGameState) {
		int index = CollectionUtilities.indexOfObjectPassingTest(gameStates, new CollectionUtilities.Predicate<Entry>() {
			@Override
			public boolean test(Entry object, int index, boolean[] stop) {
				return object.state == aGameState;
			}
			
		});
		return index;
	}

	/**
	 * Re-requests saved game data from the GameStateStore.
	 */
	public void reloadCloudData() {
		// Nothing is fetched again; listeners are told to reprocess the current list, but only
		// after a first load.
		if (currentSavingKey != null) {
			NotificationCenter.getDefaultCenter().postNotification(DATA_LOADED_NOTIFICATION, this);
		}
	}
}
