/*
 * Tracks which game identifiers have been finished, separately for games and for tournaments. For
 * each device ID it keeps the highest finished sequence number, so any number at or below that
 * mark counts as finished. createIdentifier hands out the next local sequence number as a map of
 * device and gameNumber. finishGame raises the device's mark and gameIsFinished compares against
 * it. The per-device map is written by makeSaveData and merged back by loadSavedData, which also
 * sets the dirty flag. The local counter lives in one static dictionary shared by both instances,
 * guarded by the class lock, while per-instance state is guarded by the instance lock.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to keep track of which games have been finished. Games are identified by a Map holding a device ID and a
 * per-device sequence number.
 */
@Deprecated
public class CompletedGames
{
    /**
     * Store name under which the shared local dictionary is read and written; it holds a version
     * entry plus each instance's sequence counter.
     */
    private static final String STORE_NAME = "completedGames";
	/**
	 * Version written into a newly created local dictionary; loadLocalDataDictionary keeps a
	 * stored dictionary only when its version is 1.
	 */
	private static final int LOCAL_STORE_VERSION = 1;
	private static final String VERSION_KEY = "version";
	/**
	 * Key that wraps the per-device map inside save data, used both when writing in makeSaveData
	 * and when merging in loadSavedData.
	 */
	private static final String DEVICE_TO_HIGHEST_COMPLETED_SEQUENCE_NUMBER_MAP_KEY = "completedSequenceMap";
	
	/**
	 * The constructor argument doubles as this instance's key into localSaveDictionary, so both
	 * counters sit side by side; building the instance reads the stored counter.
	 */
	private static CompletedGames gamesInstance = new CompletedGames("games");
	private static CompletedGames tournamentsInstance = new CompletedGames("tournaments");

	public static CompletedGames gamesInstance()
	{
		return gamesInstance;
	}
	public static CompletedGames tournamentsInstance()
	{
		return tournamentsInstance;
	}
	
	private String localKey;
	/**
	 * Last sequence number handed out by createIdentifier; it is kept in localSaveDictionary under
	 * localKey.
	 */
	private int sequenceNumber;
    /**
     * Device ID to highest finished sequence number; a game counts as finished when its number is
     * at or below its device's entry.
     */
    private Dictionary deviceToHighestCompletedSequenceNumberMap;
    /**
     * Static, so both instances share one dictionary; access goes through the class lock, either
     * synchronized(CompletedGames.class) or static synchronized methods.
     */
    private static Dictionary localSaveDictionary = null;
    /**
     * Set when the per-device map gains a higher entry; cleared by makeSaveData, and by
     * loadSavedData when a loaded copy already holds everything.
     */
    private boolean dirty;
	
	private CompletedGames(String key)
	{
		localKey = key;
		deviceToHighestCompletedSequenceNumberMap = new Dictionary();
        loadLocalData();
	}

	/**
	 * Creates a new Map that identifies a game, using this device's ID and the next sequence number. If the previous
	 * identifier was not finished, this asserts (and in debug builds marks it finished and saves first).
	 */
	public Object createIdentifier()
	{
		// Read before taking the lock; the same ID keys the map lookup and goes into the returned
		// identifier.
		String myID = MainApplication.getMainApplication().getPersistentID();
		synchronized (this)
		{
            boolean finishedLastIdentifier = true;

			// Make sure the local sequence number is at least as high as the highest finished one we know of.
			int finishedSequenceNumber = deviceToHighestCompletedSequenceNumberMap.getInt(myID);
			// Example: if the counter is 4 but the map says 6 is finished for this device, the
			// counter jumps to 6, so the next identifier is 7 and no finished number is reused.
			if (finishedSequenceNumber > sequenceNumber)
            {
                sequenceNumber = finishedSequenceNumber;
            }
            // After the raise the counter can only equal or exceed the finished mark; exceeding it
            // means the last identifier handed out was never finished.
            if (finishedSequenceNumber != sequenceNumber)
            {
                finishedLastIdentifier = false;
            }
            if (!finishedLastIdentifier)
            {
                // Captured before the debug branch can raise the map entry, so the assertion
                // reports the mark as it stood before.
                int oldLastSequenceNumber = deviceToHighestCompletedSequenceNumberMap.getInt(myID);
                // In debug builds the unfinished game is finished, and the game state, counter and
                // local dictionary are all saved before the assertion fires.
                if (ConcreteApplication.isDebugBuild()) {
                    // Mark the unfinished game as finished.
                    finishGame(Dictionary.dictionaryWithObjectsAndKeys(myID, "device", sequenceNumber, "gameNumber"));
                    // Force an immediate save of the game state.
                    GameStateStore.getInstance().saveNow();
                    // Save the local dictionary as well.
                    saveLocalData();
                    saveLocalDataDictionary();
                }

                Asserts.CSAssert(
                    false,
                    "Old games should be finished before starting new games, (%s; lastFinished = %d, sequenceNumber = %d)",
                    (this == gamesInstance ? "games" : "tournaments"),
                    oldLastSequenceNumber,
                    sequenceNumber);
            }
            // Incremented under the lock, and the new value becomes the gameNumber of the returned
            // identifier.
            ++sequenceNumber;
		}
		// Identifier shape that getDevice and getSequence read back: "device" holds the ID,
		// "gameNumber" the sequence number.
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("device", myID);
		ret.put("gameNumber", sequenceNumber);
		return ret;
	}
	
	/**
	 * Returns null for a non-map or when the device entry converts to its null default.
	 */
	private static String getDevice(Object identifier)
	{
		return (identifier instanceof Map ? PropertyListFetcher.convertToString(((Map<?, ?>)identifier).get("device"), null) : null);
	}
	/**
	 * Returns -1 for a non-map or an unconvertible gameNumber; validateIdentifier rejects any
	 * negative value.
	 */
	private static int getSequence(Object identifier)
	{
		return (identifier instanceof Map ? PropertyListFetcher.convertToInt(((Map<?, ?>)identifier).get("gameNumber"), -1) : -1);
	}
	
	/**
	 * The checks are chained so only the first problem found raises an assertion; the result is
	 * true only for a map with a device and a gameNumber of 0 or more.
	 */
	private static boolean validateIdentifier(Object identifier)
	{
		boolean isMap = identifier instanceof Map;
		Asserts.CSAssert(isMap, "identifier is not a map");
		if (isMap)
		{
			boolean hasDevice = getDevice(identifier) != null;
			Asserts.CSAssert(hasDevice, "identifier missing device");
			if (hasDevice)
			{
				boolean hasSequence = getSequence(identifier) >= 0;
				Asserts.CSAssert(hasSequence, "identifier missing sequence");
				return hasSequence;
			}
		}
		return false;
	}
	
	/**
	 * Records that a game is finished
	 */
	public void finishGame(Object identifier)
	{
		// A null identifier is skipped before validation, so it raises no assertion; other invalid
		// identifiers assert and are then ignored.
		if (identifier != null && validateIdentifier(identifier))
		{
			String deviceID = getDevice(identifier);
			int gameNumber = getSequence(identifier);
			synchronized (this)
			{
				int old = deviceToHighestCompletedSequenceNumberMap.getInt(deviceID);
				// Only ever raises the mark: finishing game 3 after game 5 leaves 5, because lower
				// numbers already count as finished. Dirty is set only when the map actually
				// changes.
				if (old < gameNumber)
				{
					dirty = true;
					deviceToHighestCompletedSequenceNumberMap.putInt(deviceID, gameNumber);
				}
			}
		}
	}
	
	/**
	 * Determines if a game has already been finished. An invalid identifier counts as finished.
	 */
	public boolean gameIsFinished(Object identifier)
	{
		// Starts true, so an identifier that fails validation is reported as finished.
		boolean ret = true;
		if (validateIdentifier(identifier))
		{
			String deviceID = getDevice(identifier);
			int gameNumber = getSequence(identifier);
			synchronized (this)
			{
				int old = deviceToHighestCompletedSequenceNumberMap.getInt(deviceID);
				// Example: with a mark of 5, game 5 counts as finished and game 6 does not.
				if (old < gameNumber)
				{
					ret = false;
				}
			}
		}
		return ret;
	}
	
	public synchronized Object makeSaveData()
	{
		// Copies the counter into the shared in-memory dictionary while producing the save map.
		saveLocalData();
		// The returned data holds every current entry, so the instance stays clean until
		// finishGame or loadSavedData raise an entry.
		dirty = false;
		Dictionary ret = new Dictionary();
		ret.putDictionary(DEVICE_TO_HIGHEST_COMPLETED_SEQUENCE_NUMBER_MAP_KEY, deviceToHighestCompletedSequenceNumberMap);
		return ret;
	}
	
	/**
	 * Loads the saved data, merging it so that our map holds the highest completed sequence number for every device.
	 */
	public void loadSavedData(List<Object> data)
	{
		synchronized (this)
		{
			boolean updatedSomething = false;
			boolean subsumed = false;

			// Each element is one saved copy. Copies are merged one after another, and each is
			// also checked for whether it already holds everything the merged map holds.
			for (Object dictionaryObj : data)
			{
				boolean updatedSomethingInThisDictionary = false;
				// Starts true and is cleared if this copy is lower than ours for some device, or
				// lacks a device we have.
				boolean subsumedByThisDictionary = true;
				if (dictionaryObj instanceof Dictionary)
				{
					Dictionary dictionary = (Dictionary) dictionaryObj;
					Dictionary otherMap = dictionary.getDictionary(DEVICE_TO_HIGHEST_COMPLETED_SEQUENCE_NUMBER_MAP_KEY, false);
					if (otherMap != null)
					{
						Iterator<String> keyIterator = otherMap.keySet().iterator();
						while (keyIterator.hasNext())
						{
							String key = keyIterator.next();
							int otherValue = otherMap.getInt(key);
							int myValue = deviceToHighestCompletedSequenceNumberMap.getInt(key);
							if (otherValue > myValue)
							{
								// Their entry is higher than mine, so update my entry to theirs.
								deviceToHighestCompletedSequenceNumberMap.putInt(key, otherValue);
								updatedSomethingInThisDictionary = true;
							}
							else
							{
								if (myValue > otherValue)
								{
									// My entry is higher than theirs, so they don't contain everything we have.
									subsumedByThisDictionary = false;
								}
							}
						}
						
						// They must also have every key we have.
						if (subsumedByThisDictionary)
						{
							// Second pass over our already merged keys, looking for devices absent
							// from the other copy.
							keyIterator = deviceToHighestCompletedSequenceNumberMap.keySet().iterator();
							while (keyIterator.hasNext())
							{
								String key = keyIterator.next();
								if (!otherMap.containsKey(key))
								{
									subsumedByThisDictionary = false;
									break;
								}
							}
						}
						
						// An update clears the overall flag because copies that looked complete no
						// longer hold the new entries. Example: merging {A:5} then {A:5,B:2} into
						// {A:3} updates twice, but the last copy holds everything, so subsumed
						// ends true.
						if (updatedSomethingInThisDictionary)
						{
							 updatedSomething = true;
							 subsumed = false;
						}
						if (subsumedByThisDictionary)
						{
							subsumed = true;
						}	
					}
					else
					{
						Asserts.CSAssert(
							false,
							"completedSequenceMap isn't a dictionary: %s",
							otherMap);
					}
				}
				else
				{
					Asserts.CSAssert(
						false,
						"Save data is not a dictionary: %s",
						dictionaryObj);
				}
			}
			
			Asserts.CSAssert(deviceToHighestCompletedSequenceNumberMap.size() < 100,
					"Ridiculous number of devices in map. Count is %d",
					deviceToHighestCompletedSequenceNumberMap.size());
			// If some copy holds everything, nothing new needs saving; otherwise any raised entry
			// marks the instance dirty; if neither applies, dirty keeps its old value.
			if (subsumed)
			{
				dirty = false;
			}
			else if (updatedSomething)
			{
				dirty = true;
			}
		}
	}
	
	/**
	 * Runs under the class lock because localSaveDictionary is shared with the other instance.
	 */
	private void loadLocalData()
	{
        synchronized (CompletedGames.class) {
            loadLocalDataDictionary();
            sequenceNumber = localSaveDictionary.getInt(localKey);
        }
	}
	
	/**
	 * Updates only the in-memory shared dictionary; saveLocalDataDictionary is what writes it to
	 * the store.
	 */
	private void saveLocalData()
	{
        synchronized (CompletedGames.class) {
            loadLocalDataDictionary();
            localSaveDictionary.putInt(localKey, sequenceNumber);
        }
	}
	
	/**
	 * Lazy: the store is read only while the shared dictionary is null, and afterwards the call
	 * does nothing.
	 */
	private static synchronized void loadLocalDataDictionary()
	{
		if (localSaveDictionary == null)
		{
			localSaveDictionary = DictionaryWrapper.fromData(Store.readData(STORE_NAME));
			if (localSaveDictionary != null)
			{
				int version = localSaveDictionary.getInt(VERSION_KEY);
				// Only version 1 is kept. An older version is dropped silently, a newer one
				// asserts before being dropped, and either way a fresh dictionary stamped with the
				// current version replaces it.
				switch (version)
				{
					case 1:
						break;
					default:
						if (version < LOCAL_STORE_VERSION)
						{
							localSaveDictionary = null;
						}
						else
						{
							// Unknown newer version; discard it.
							Asserts.CSAssert(false);
							localSaveDictionary = null;
						}
						break;
				}
			}
			// Also covers store data that did not yield a dictionary at all.
			if (localSaveDictionary == null)
			{
				localSaveDictionary = new Dictionary();
				localSaveDictionary.putInt(VERSION_KEY, LOCAL_STORE_VERSION);
			}
		}
	}
	
	/**
	 * Writes whatever the shared dictionary holds; a save failure is logged and not rethrown.
	 */
	public static synchronized void saveLocalDataDictionary()
	{
		try
        {
            Store.writeData(DictionaryWrapper.toData(localSaveDictionary), STORE_NAME);
        }
        catch (StateSaverException e)
        {
            Log.e("error saving local data dictionary", e);
        }
	}

	/**
	 * Clears all completed-game data.
	 */
	public static synchronized void reset()
	{
		// Zeroes both counters and clears both maps, then empties the shared dictionary, including
		// its version entry, without reloading from the store; the dirty flags are left as they
		// are.
		gamesInstance().doReset();
		tournamentsInstance().doReset();
		if (localSaveDictionary == null)
		{
			localSaveDictionary = new Dictionary();
		}
		else
		{
			localSaveDictionary.clear();
		}
	}
	
	private void doReset()
	{
		sequenceNumber = 0;
		deviceToHighestCompletedSequenceNumberMap.clear();
	}

	/**
	 * True while the per-device map holds entries raised since the last makeSaveData, or not
	 * covered by a loaded copy.
	 */
	public boolean isDirty()
	{
		return dirty;
	}
}
