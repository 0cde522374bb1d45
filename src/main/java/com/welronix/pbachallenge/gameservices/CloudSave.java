/*
 * Coordinates saving and loading of four game data stores (persistent data, statistics, tournament
 * data and the current game) through a static implementation installed with setCloudSave.
 * CloudSaver starts a save of every store, counts as done the stores reported already in sync,
 * listens for each store's success or failure notification, and posts one overall success or
 * failure notification. Loading is tracked the same way in static state: watchForCloudDataToLoad
 * clears the flags and registers observers, and reportLoadFinished posts a finished notification
 * once all four stores load, or a failed notification on the first failure. Helpers at the end
 * build text error reports with stored bytes as Base64.
 */
package com.welronix.pbachallenge.gameservices;

import android.util.Base64;

import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.userdata.GameStateManager;
import com.welronix.pbachallenge.userdata.GameStateStore;
import com.welronix.system.saving.Store;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Arrays;

@Deprecated
public abstract class CloudSave {
    /**
     * Holds the implementation set by setCloudSave; most static forwarders check it for null
     * before calling through.
     */
    private static CloudSave imp;
    /**
     * Store keys index the saved and loaded arrays, both of length four, and getNameForStore; a
     * new key needs both arrays and the switch updated.
     */
    public static final int PERSISTENT_DATA_KEY = 0;
    public static final int STATISTICS_KEY = 1;
    public static final int TOURNAMENT_DATA_KEY = 2;
    public static final int CURRENT_GAME_KEY = 3;
    public static final String SAVE_DEBUG_LOG_TAG = "!SVDB";
    public static final String CLOUD_LOAD_FINISHED_NOTIFICATION = "PBACloudSaveLoadFinished";
    public static final String CLOUD_LOAD_FAILED_NOTIFICATION = "PBACloudSaveLoadFailed";
    public static final String CLOUD_SAVE_AVAILABILITY_CHANGED_NOTIFICATION = "PBACloudSaveAvailabilityChanged";
	public static final String CLOUD_SAVE_LOADING_DATA_AFTER_RESET = "PBACloudSaveLoadingAfterReset";
	public static final String CLOUD_SAVE_ACCOUNT_CHANGED_WITH_CHANGES_PENDING = "PBACloudSaveAccountChangedWithChangesPending";
    
    public static class CloudSaver {
    	public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBACloudSaveSuccess";
    	public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBACloudSaveFailed";

    	private boolean failed;
    	/**
    	 * One flag per store key, set to true once that store is known to be saved during the
    	 * current saveAllData run.
    	 */
    	private boolean[] saved = new boolean[4];
    	/**
    	 * Registration is removed before it is re-added, so repeated calls do not leave duplicate
    	 * observers that would report twice.
    	 */
    	public void saveAllData() {
    		synchronized(this) {
        		Arrays.fill(saved, false);
        		failed = false;
        		stopObservingAll();
        		observeAll();
        		
        		// A false result from saveNow marks the store done at once, and a true result
        		// leaves it pending until its notification arrives. The OR keeps a true value that
        		// reportSaveFinished may have set while saveNow was running on this thread,
        		// because the lock is re-entrant.
        		saved[PERSISTENT_DATA_KEY] = !PersistentData.saveNow() || saved[PERSISTENT_DATA_KEY];
        		saved[STATISTICS_KEY] = !Statistics.saveNow() || saved[STATISTICS_KEY];
        		// These two stores are only checked here; their saves start after the lock is
        		// released, at the end of the method.
        		saved[TOURNAMENT_DATA_KEY] = TournamentData.isAllDataSavedToCloud() || saved[TOURNAMENT_DATA_KEY];
        		saved[CURRENT_GAME_KEY] = GameStateStore.getInstance().isAllDataSavedToCloud() || saved[CURRENT_GAME_KEY];
    			boolean allSaved = true;
    			for (int i = 0; i < saved.length; i++) {
    				if (!saved[i]) {
    					allSaved = false;
    					break;
    				}
    			}
    			// Example: if only statistics returns true from saveNow, the saved flags are
    			// {true, false, true, true}, so success is not posted yet and "statistics" is
    			// logged as pending.
    			if (allSaved) {
    				cloudSaveSuccess();
    				return;
    			} else {
    				Log.d("Saving all data. The following stores need updating:");
        			for (int i = 0; i < saved.length; i++) {
        				if (!saved[i]) {
            				Log.d("     %s", CloudSave.getNameForStore(i));
        				}
        			}
    			}
    		}
			// These run outside the synchronized block, so completion notifications from them
			// reach reportSaveFinished without this method still holding the lock.
			TournamentData.flush();
			GameStateStore.getInstance().saveNow();
    		
    	}
    	
    	/**
    	 * The handler names are passed as strings and must match the private methods below
    	 * exactly.
    	 */
    	private void observeAll() {
    		NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
    		noteCenter.addObserver(this, "persistentDataSuccess", "PBAPersistentDataCloudSaveSuccess", null);
    		noteCenter.addObserver(this, "persistentDataFailure", "PBAPersistentDataCloudSaveFail", null);
    		noteCenter.addObserver(this, "statsSuccess", "PBAStatisticsCloudSaveSucceeded", null);
    		noteCenter.addObserver(this, "statsFailure", "PBAStatisticsCloudSaveFailed", null);
    		noteCenter.addObserver(this, "tournamentSuccess", "PBATournamentDataCloudSaveSuccess", null);
    		noteCenter.addObserver(this, "tournamentFailure", "PBATournamentDataCloudSaveFail", null);
    		noteCenter.addObserver(this, "gameSuccess", "PBAGameStateStoreCloudSaveSucceeded", null);
    		noteCenter.addObserver(this, "gameFailure", "PBAGameStateStoreCloudSaveFailed", null);
    	}
    	
    	private void stopObservingAll() {
    		NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
    		String[] notifications = { "PBAPersistentDataCloudSaveSuccess",
    				"PBAPersistentDataCloudSaveFail",
    				"PBAStatisticsCloudSaveSucceeded",
    				"PBAStatisticsCloudSaveFailed",
    				"PBATournamentDataCloudSaveSuccess",
    				"PBATournamentDataCloudSaveFail",
    				"PBAGameStateStoreCloudSaveSucceeded",
    				"PBAGameStateStoreCloudSaveFailed" };
    		for (String s : notifications) {
    			noteCenter.removeObserver(this, s, null);
    		}
    	}

    	private void persistentDataSuccess(Notification note) { reportSaveFinished(PERSISTENT_DATA_KEY, true); }
    	private void persistentDataFailure(Notification note) { reportSaveFinished(PERSISTENT_DATA_KEY, false); }
    	private void statsSuccess(Notification note) { reportSaveFinished(STATISTICS_KEY, true); }
    	private void statsFailure(Notification note) { reportSaveFinished(STATISTICS_KEY, false); }
    	private void tournamentSuccess(Notification note) { reportSaveFinished(TOURNAMENT_DATA_KEY, true); }
    	private void tournamentFailure(Notification note) { reportSaveFinished(TOURNAMENT_DATA_KEY, false); }
    	private void gameSuccess(Notification note) { reportSaveFinished(CURRENT_GAME_KEY, true); }
    	private void gameFailure(Notification note) { reportSaveFinished(CURRENT_GAME_KEY, false); }
    	
    	/**
    	 * A success sets the store's flag and posts overall success only when all four flags are
    	 * true. A failure posts overall failure only once per run, guarded by failed, and the
    	 * observers stay registered.
    	 */
    	private synchronized void reportSaveFinished(int key, boolean success) {
    		if (success) {
    			Log.d("%s finished saving", CloudSave.getNameForStore(key));
    			saved[key] = true;
    			for (int i = 0; i < saved.length; i++) {
    				if (!saved[i]) {
    					return;
    				}
    			}
    			cloudSaveSuccess();
    		} else {
    			Log.d("%s failed to save", CloudSave.getNameForStore(key));
    			if (!failed) {
    				failed = true;
    				cloudSaveFailed();
    			}
    		}
    	}
    	
    	/**
    	 * Protected so a subclass can change how the result is announced; this version posts with
    	 * the saver itself as the notification object.
    	 */
    	protected void cloudSaveSuccess() {
    		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, this);
    	}
    	
    	protected void cloudSaveFailed() {
    		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, this);
    	}
    }
    
    /**
     * Set by resetData and cleared only when a watched load finishes for all four stores.
     */
    protected static boolean dataReset;
    protected static boolean appInitialized;
    
    public static void setCloudSave(CloudSave implementation) {
        imp = implementation;
    }

    public static boolean getCloudSaveAvailable() {
        return imp != null && imp.getCloudSaveAvailableImp();
    }

    public static void abandonChangesAndEnableCloudSaveForCurrentPlayer() {
    	if (imp != null) {
    		imp.abandonChangesAndEnableCloudSaveForCurrentPlayerImp();
    	}
    }

    /**
     * Clears the local copy of every store and marks that a reset happened, so later code can
     * expect cloud data to be loaded again.
     */
    protected static void resetData() {
    	PersistentData.reset();
    	Statistics.reset();
    	TournamentData.reset();
    	GameStateManager.getInstance().reset();
    	dataReset = true;
    }
    
    
    protected abstract boolean getCloudSaveAvailableImp();
    protected abstract void abandonChangesAndEnableCloudSaveForCurrentPlayerImp();
	protected abstract void resetCloudDataImp();
    /**
     * Calls the implementation directly, so it expects setCloudSave to have been called first.
     */
    public static void resetCloudData() {
    	imp.resetCloudDataImp();
    }

    public static boolean isAllDataSavedToCloud() {
        return CloudSave.imp != null && imp.isAllDataSavedToCloudImp();
    }
    
    /**
     * With this default, an installed implementation reports everything as saved unless it
     * overrides this method.
     */
    protected boolean isAllDataSavedToCloudImp() {
        return true;
    }

    /**
     * Returns null for any key other than the four store keys; the callers here only pass it to
     * log formatting.
     */
    protected static String getNameForStore(int storeKey) {
    	String name = null;
    	switch (storeKey) {
    	case PERSISTENT_DATA_KEY:
    		name = "persistentData";
    		break;
    	case STATISTICS_KEY:
    		name = "statistics";
    		break;
    	case TOURNAMENT_DATA_KEY:
    		name = "tournamentData";
    		break;
    	case CURRENT_GAME_KEY:
    		name = "currentGame";
    		break;
    	}
    	
    	return name;
    }
    
    /**
     * Allocated on the first call to watchForCloudDataToLoad; reportLoadFinished expects that call
     * to have come first.
     */
    private static boolean[] loaded;
    private static boolean loadFailed;
    public static void watchForCloudDataToLoad() {
    	if (loaded == null) {
    		loaded = new boolean[4];
    	} else {
    		Arrays.fill(loaded, false);
    	}
    	loadFailed = false;
    	
    	// Posted before the observers are registered, so a listener reacting to it cannot trigger
    	// a result that this watch would record.
    	NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_LOADING_DATA_AFTER_RESET, null);
    	
    	stopObservingLoad();
    	startObservingLoad();
    }
    
    private static void stopObservingLoad() {
    	NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
    	String[] notifications = {
    			"PBACloudSaveReceived", "PBACloudSaveHelperFail",  
    			"PBAGameStateStoreDataLoaded", "PBAGameStateStoreIncompatibleVersion" };
    	for (String s : notifications) {
    		noteCenter.removeObserver(CloudSave.class, s, null);
    	}
    }
    
    private static void startObservingLoad() {
    	NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
    	// The observer is the class object, so the named handlers are the static methods below.
    	// Helper notifications carry a CloudSaveHelper that supplies the store key.
    	noteCenter.addObserver(CloudSave.class, "helperSuccess", "PBACloudSaveReceived", null);
    	noteCenter.addObserver(CloudSave.class, "helperFailure", "PBACloudSaveHelperFail", null);
    	noteCenter.addObserver(CloudSave.class, "gameSuccess",  "PBAGameStateStoreDataLoaded", null);
    	noteCenter.addObserver(CloudSave.class, "gameFailure", "PBAGameStateStoreIncompatibleVersion", null);
    }

    private static void helperSuccess(Notification note) {
    	reportLoadFinished(((CloudSaveHelper) note.getObject()).getStateKey(), true);
    }
    
    private static void helperFailure(Notification note) {
    	reportLoadFinished(((CloudSaveHelper) note.getObject()).getStateKey(), false);
    }

    private static void gameSuccess(Notification note) {
    	reportLoadFinished(CloudSave.CURRENT_GAME_KEY, true);
    }
    
    private static void gameFailure(Notification note) {
    	reportLoadFinished(CloudSave.CURRENT_GAME_KEY, false);
    }
    
    /**
     * Example: after the helpers report keys 0, 1 and 2 as loaded, loaded is {true, true, true,
     * false}, and the method returns early until the game store's loaded notification sets the
     * last flag.
     */
    private static void reportLoadFinished(int key, boolean success) {
    	if (success) {
    		Log.d("%s finished loading", CloudSave.getNameForStore(key));
        	loaded[key] = true;
        	for (int i = 0; i < loaded.length; i++) {
        		if (!loaded[i]) {
        			return;
        		}
        	}
        	// Observers are removed before the finished notification is posted, so results
        	// arriving after completion are ignored.
        	dataReset = false;
    		stopObservingLoad();
    		NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FINISHED_NOTIFICATION, null);
    	} else {
    		Log.d("%s failed to load", CloudSave.getNameForStore(key));
    		// Only the first failure is announced; unregistering at once means the other stores'
    		// results are no longer tracked.
    		if (!loadFailed) {
    			loadFailed = true;
    			stopObservingLoad();
    			NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FAILED_NOTIFICATION, null);
    		}
    	}
    }

    public static void stopWatchingCloudSaveResults() {
    	stopObservingLoad();
    }

	/**
	 * The static flag is set even when no implementation is installed, so an implementation
	 * installed later can still read it.
	 */
	public static void setAppInitialized() {
		appInitialized = true;
		if (imp != null) {
			imp.setAppInitializedImp();
		}
	}
	
	protected void setAppInitializedImp() {
	}
	
	/**
	 * Each store appends its own section to the shared builder, in the same key order as the
	 * constants.
	 */
	public static String createErrorReportData() {
		StringBuilder ret = new StringBuilder();
		PersistentData.createErrorReportData(ret);
		Statistics.createErrorReportData(ret);
		TournamentData.createErrorReportData(ret);
		GameStateStore.getInstance().createErrorReportData(ret);
		return ret.toString();
	}
	
	public static void appendFileToErrorReport(StringBuilder ret, String fileName) {
		byte[] data = Store.readData(fileName);
		appendDataToErrorReport(data, ret, fileName);
	}
	
	/**
	 * Produces "name (N bytes):" followed by the Base64 text and a blank line, or "name (null):"
	 * for missing data. Example: three bytes give the header "name (3 bytes):" and four Base64
	 * characters.
	 */
	public static void appendDataToErrorReport(byte[] data, StringBuilder ret, String name) {
		ret.append(name);
		ret.append(" (");
		if (data == null) {
			ret.append("null):\n");
		} else {
			ret.append(data.length);
			ret.append(" bytes):\n");
			// Base64.DEFAULT wraps long output and ends it with a line break, so each entry is
			// followed by more than one line break.
			ret.append(new String(Base64.encode(data, Base64.DEFAULT)));
		}
		ret.append("\n\n");
	}
}
