package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;

import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.gameservices.google.BackupOldCloudSaveData;
import com.welronix.pbachallenge.userdata.legacy.SaveGameUpgrading;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Log;

//FileSystemSaveBacking - a SaveBacking that keeps the save data
// in local files
//
//
//---------------------------------------------------------------
public class FileSystemSaveBacking implements SaveBacking {

    private static final String STORE_NAME = "localSave";
    private static final String CONFLICT_NAME = "localConflict";
    private static final String TAG = "FileSystemSaveBacking";

    // Implement SaveBacking methods.
    @Override
    public void open(OpenCallbacks callbacks) {
        if (null == callbacks)
            return;

        // When both files exist, the caller picks which one wins. CANCEL exits without calling
        // either callback.
        if (Store.dataExists(STORE_NAME) && Store.dataExists(CONFLICT_NAME)) {
            Log.tagD(TAG, "Local conflict detected");
            byte[] localBytes = Store.readData(STORE_NAME);
            byte[] conflictBytes = Store.readData(CONFLICT_NAME);
            Record localRecord = new Record(localBytes);
            Record conflictRecord = new Record(conflictBytes);

            // Ok, so ask our client to resolve that
            ConflictResolution resolution = callbacks.handleConflict(localRecord, conflictRecord, "FileSystemConflict");
            Log.tagD(TAG, "Resolving local conflict with resolution type: " + resolution.type);
            if (resolution.type == ConflictResolutionType.CANCEL)
                return;
            else {
                // LOCAL keeps the main file and throws away the conflict copy.
                if (resolution.type == ConflictResolutionType.LOCAL)
                    Store.writeData(null, CONFLICT_NAME);
                else if (resolution.type == ConflictResolutionType.REMOTE) {
                    // The main file is cleared first, so the rename below does not collide with
                    // it.
                    Store.writeData(null, STORE_NAME);
                    // Moves the conflict data to be the main data
                    if (!moveConflictDataToMainData(callbacks))
                        return;
                } else if (resolution.type == ConflictResolutionType.NEW_DATA) {
                    // Any other resolution type writes nothing but still reports success.
                    Store.writeData(resolution.newData.data, STORE_NAME);
                    Store.writeData(null, CONFLICT_NAME);
                }
                callbacks.openSucceeded();
            }
        }

        // Only conflict data exists; it becomes the local data.
        else if (Store.dataExists(CONFLICT_NAME)) {
            Log.tagD(TAG, "Unexpectedly found conflict data when no local data exists; moving it to be the local data.");

            // Moves the conflict data to be the main data
            if (!moveConflictDataToMainData(callbacks))
                return;
            callbacks.openSucceeded();
        }

        // No local data at all; check for data from an older game to upgrade
        else if (!Store.dataExists(STORE_NAME) && !Store.dataExists(CONFLICT_NAME)) {
            checkForUpgrade(callbacks);
        } else {
            callbacks.openSucceeded();
        }

    }

    private boolean moveConflictDataToMainData(OpenCallbacks callbacks) {
        // If the rename fails, this reports openFailed and returns false, so callers must not also
        // call openSucceeded.
        if (!Store.rename(CONFLICT_NAME, Store.StoreLocationType.APPLICATION, STORE_NAME, Store.StoreLocationType.APPLICATION)) {
            Log.tagW(TAG, "Unable to rename %s to %s", CONFLICT_NAME, STORE_NAME);
            callbacks.openFailed(SaveBackingErrorCode.SERVICE_ERROR, "Unable to move save file into place.");
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        // no op
    }

    @Override
    public void switchUser() {
        clearLocalData();
    }

    public void clearLocalData() {
        Store.writeData(null, STORE_NAME);
        Store.writeData(null, CONFLICT_NAME);
    }

    @Override
    public Record getData() {
        byte[] bytes = Store.readData(STORE_NAME);
        // A missing file is returned as an empty record rather than null.
        if (null == bytes)
            bytes = new byte[0];
        return new Record(bytes);
    }

    @Override
    public void putData(Record dataToWrite) {
        byte[] dataBytes = dataToWrite.data;
        Store.writeData(dataBytes, STORE_NAME);
    }

    // Static on the class so it can be checked from the outside.
    public static boolean checkForExistingData() {
        return Store.dataExists(STORE_NAME) || Store.dataExists(CONFLICT_NAME);
    }

    // Moves any existing local data aside to the conflict file
    public static void moveExistingDataToConflictFile() {
        // Move the local file aside
        if (Store.dataExists("localSave")) {
            Log.tagD(TAG, "Local data exists. Moving it asside for a later conflict");
            if (!Store.rename("localSave", Store.StoreLocationType.APPLICATION, "localConflict", Store.StoreLocationType.APPLICATION)) {
                Log.tagW(TAG, "Failed to rename store data to conflict data.");
            }
        } else {
            Log.tagD(TAG, "No local data exists; so there will be no conflict later.");
        }
    }

    @Override
    public void resetData() {
        clearLocalData();
    }

    //
    // Legacy support bits:
    // - maybe we have data from an older game that needs to be "upgraded".
    //

    private void checkForUpgrade(OpenCallbacks callbacks) {
        boolean hasData = BackupOldCloudSaveData.hasOldCloudSaveData();
        if (hasData) {
            debugLog("Found old save files. Upgrading.");
            upgradeData(callbacks);
        } else {
            debugLog("Succeeding: no local data saved using FileSystem backing");
            callbacks.openSucceeded();
        }
    }

    private void upgradeData(final OpenCallbacks callbacks) {
        debugLog("Starting to upgrade old data");
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "starting to upgrade old data");
        // Loading the old data runs on the main thread, so openSucceeded is also called from
        // there.
        Director.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                // Load up the old persistent data first.
                PersistentData.initializePersistentData();
                // These calls load each legacy store before the SaveGame is built from them.
                Statistics.getFirstBuildNumber();
                TournamentData.getResults();
                GameStateManager.getInstance();
                upgradeGameAndSucceed(callbacks);
            }
        });
    }

    private void upgradeGameAndSucceed(OpenCallbacks callbacks) {
        try {
            // Create a new SaveGame from the old data.
            SaveGame newGameData = SaveGameUpgrading.loadSaveGameFromOldDataStructures();
            byte[] dataBytes = SaveManager.getInstance().saveDataToByteArray(newGameData);
            debugLog("Upgraded data to new " + dataBytes.length + " byte save data");

            // Put the new data locally for future sessions.
            Record record = new Record(dataBytes, (Bitmap) null, "Newly-upgraded game", 0L);
            putData(record);

            // Keep a separate copy of the upgraded data.
            Store.writeData(dataBytes, "UpgradedGameData");

        } catch (Exception e) {
            Log.tagE(TAG, "Error upgrading old data", e);
        }

        // Finally, succeed.
        if (callbacks != null)
            callbacks.openSucceeded();
        else
            Log.tagW(TAG, "Callbacks are null after upgrading data");
    }

    // Convenience methods.

    protected void debugLog(String text, Object... vals) {
        Log.d(text, vals);
    }

}
