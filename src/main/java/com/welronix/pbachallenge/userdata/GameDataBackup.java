/*
 * Uploads a gzip-compressed copy of the serialized save to a remote store, and downloads and
 * restores one by key. backupIfNecessary limits automatic uploads with a stored timestamp and an
 * in-progress flag. backupNow serializes, compresses and hands the bytes to GameDataTransfer.
 * loadGameData reverses the steps on the main thread. When the current loader rejects the data,
 * loadDataInOldFormat tries to read it as a property-list dictionary of named files, writes them
 * to storage and asks the user to restart.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.BackupOldCloudSaveData;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.sauron.GameDataTransfer;
import com.welronix.sauron.GameDataTransfer.Error;
import com.welronix.system.Preferences;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GameDataBackup {

	public static void backupIfNecessary(final SaveGame currentSave) {
		BackupOldCloudSaveData.uploadBackupIfNecessary();

		if (backupInProgress) {
			return;
		}

		// Rate limit to once per day
		final long now = TimeUtils.bestGuessCurrentTimestamp();
		long lastBackup = Preferences.getSharedPreferences().getLong("lastBackupTimestamp");
		// The threshold is 86,400,000 ms, one day. With a last backup at 1,000 and now at
		// 86,401,001 the difference is 86,400,001, so a backup starts; one millisecond earlier it
		// would not.
		if (now - lastBackup > 24L * 60 * 60 * 1000) {
			// The flag is set before the upload starts and cleared only in the callback, so calls
			// made while an upload is running return early.
			backupInProgress = true;
			backupNow(currentSave, new GameDataTransfer.UploadCallback() {

				@Override
				public void callback(Error error, String errorString) {
					// A null error counts as success. The timestamp only advances on success, so a
					// failed upload is retried on the next call instead of waiting a day.
					if ((error == null || error == Error.NO_ERROR)) {
						Preferences.getSharedPreferences().set("lastBackupTimestamp", now);
					} else {
						Log.w("Unable to submit backup data: %s (%s)", error, errorString);
					}
					backupInProgress = false;
				}
			}, false);
		}
	}

	public static void backupNow(SaveGame currentSave, GameDataTransfer.UploadCallback callback, boolean SendSupportEmail) {
		// With no caller callback, the outcome is logged and a failure is shown to the user in a
		// dialog.
		if (callback == null) {
			callback = new GameDataTransfer.UploadCallback() {
				@Override
				public void callback(Error error, String errorString) {
					if ((error == null || error == Error.NO_ERROR)) {
						Log.d("Successfully submitted game data to server.");
					} else {
						Log.w("Unable to submit data to server: %s", error);
						displayErrorMessage(error, "Error submitting data");
					}
				}
			};
		}
		byte[] backupData = SaveManager.getInstance().saveDataToByteArray(currentSave);
		if (backupData == null) {
			Log.w("Unable to successfully serialize backup game data.");
			// A serialization failure is reported through the same callback, synchronously, so the
			// caller's completion logic still runs.
			callback.callback(Error.CLIENT_ERROR, "Unable to successfully serialize backup game data");
		} else {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream compressed = new GZIPOutputStream(baos);
				compressed.write(backupData);
				// Closing the gzip stream writes its trailer; the buffer is only read afterwards
				// so the uploaded bytes form a complete gzip stream.
				compressed.close();
				GameDataTransfer.transferToServer(baos.toByteArray(), true, false, SendSupportEmail, callback);
			} catch (IOException e) {
				Log.e("Error compressing data", e);
				callback.callback(Error.CLIENT_ERROR, "Unable to compress data");
			}
		}
	}

	public static void loadGameData(String key) {
		GameDataTransfer.transferFromServer(key, new GameDataTransfer.DownloadCallback() {
			@Override
			public void callback(byte[] data, final Error error, final String errorString) {
				// The download callback moves to the main thread before showing dialogs or
				// replacing save data.
				Director.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (error != null && error != Error.NO_ERROR) {
							displayErrorMessage(error, "Download Error");
							Log.w("Error downloading data: %s (%s)", error, errorString);
						} else {
							try {
								// The payload is expected to be the gzip stream produced by
								// backupNow.
								GZIPInputStream decompressed = new GZIPInputStream(new ByteArrayInputStream(data));
								byte[] decompressedData = IOUtils.streamToByteArray(decompressed);
								SaveManager.ByRefParameter<MainData> byRefMainData = new SaveManager.ByRefParameter<MainData>();
								SaveError saveError = SaveManager.getInstance().loadRecoveryData(decompressedData, true, byRefMainData);
								if (saveError.code == ErrorCode.NO_ERROR) {
									MainData mainData = byRefMainData.value;
									// With a null error, displayErrorMessage titles this dialog
									// "Success", so it reads as a notice rather than a failure.
									if (!mainData.getGameData().hasNontrivialData()) {
										displayErrorMessage(null, "You tried to load data for an empty (new) game.");
									}
								} else {
									// Only when the old-format reader also rejects the bytes is
									// the loader's error shown.
									if(!loadDataInOldFormat(decompressedData)){
										//not old format either
									displayErrorMessage(GameDataTransfer.Error.CLIENT_ERROR,
											"Unable to load the downloaded data. The error was " + saveError);
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								displayErrorMessage(GameDataTransfer.Error.CLIENT_ERROR, "Error decompressing data");
							}
						}
					}

				});
			}
		});
	}

	/**
	 * The title is "Success" for a null or NO_ERROR error and "Error" otherwise, and the detail
	 * line is the error's name or "no error". The dialog is posted to the main thread, so callers
	 * on any thread can use it.
	 */
	private static void displayErrorMessage(GameDataTransfer.Error error, String errorMessage) {
		final String message = errorMessage;
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AnimationDialog
				.createDialog(null, (error == null || error == GameDataTransfer.Error.NO_ERROR) ? "Success" : "Error", message,
						error == null ? "no error" : error.toString(), "OK", null).showNonModal(null);
			}
		});
	}

	/**
	 * Guards backupIfNecessary against overlapping uploads; only that method and its callback read
	 * or write it.
	 */
	private static boolean backupInProgress = false;
	
	//was in old format so it can still be loaded
	private static boolean loadDataInOldFormat(byte[] data) {
		// Any exception, including a root object that is not a Dictionary, makes the method return
		// false.
		try {
			PropertyList plist = new PropertyList(data);
			Dictionary dict = (Dictionary) plist.getRootObject();
			String[] files = {"cloud_currentGame_committed","cloud_currentGame_unsubmitted","completedGames","persistchanges",
					"persistcommitted","persistlocal","persistpending","statschanges","statscommitted","statspending",
					"tournament_resultschanges","tournament_resultscommitted","tournament_resultspending"};
			boolean writtenfiles = false;
			for (String filename : files) {
				byte[] filedata = dict.getData(filename);
				// Once any listed entry has data, the flag stays true, so the check means at least
				// one entry is present.
				if(filedata != null || writtenfiles ){ 
					writtenfiles = true;
				}
			}
			if(writtenfiles){
				// Every listed name is written, not only the ones that were found.
				for (String filename : files) {
					Store.writeData(dict.getData(filename), filename);
				}
				// The flags are set before the sign-out and reset calls so the game can restart
				// and finish loading the files just written.
				CheatCodes.facilitateResettingData = true; //so we can restart to finish loading
				Preferences.getSharedPreferences().set("allowDataResetting", true);
				SaveManager.getInstance().signOutAndResetGame();
				ServicesManager.getInstance().signOut();
				// Local data is cleared after the reset so only the files written above remain
				// when the game restarts.
				new FileSystemSaveBacking().clearLocalData();
				AnimationDialog
				.createDialog(null, "Restart required", "Restart to finish.",
						"Restart", "Exit", null).showNonModal(new Runnable() {
							@Override
							public void run() {
								System.exit(0);
							}
						});
				return true;
				
			} else{
				return false;
			}
		} catch (Exception e) {
			Log.e("Couldn't interpret data as old format either", e);
			return false;
		}
	}
}
