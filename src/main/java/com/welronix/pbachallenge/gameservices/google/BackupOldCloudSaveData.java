package com.welronix.pbachallenge.gameservices.google;

import com.welronix.sauron.GameDataTransfer;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Assists users upgrading from a version that stored cloud save data in the old format.
 * The old-format data is copied to a local backup folder and later submitted to the game
 * saving server, so save files that do not load correctly can still be looked into.
 */
public class BackupOldCloudSaveData {


	private static final String BACKUP_FOLDER_NAME = "oldDataBackup";
	private static final String BACKUP_OF_OLD_DATA_COMPLETED_PREFERENCE_KEY = "BackupOldCloudSaveDataCompleted";
	private static boolean uploadInProgress = false; //keep track of if submitting current old data backup to the game saving server is in progress.

	private static final String[] OLD_FILE_NAMES = {
		"cloud_currentGame_committed",
		"cloud_currentGame_pending",
		"cloud_currentGame_unsubmitted",
		"completedGames",
		"persistchanges",
		"persistcommitted",
		"persistlocal",
		"persistpending",
		"statschanges",
		"statscommitted",
		"statspending",
		"tournament_resultschanges",
		"tournament_resultscommitted",
		"tournament_resultspending",
	};

	/**
	 * This method will backup old cloud save data and store it local on the device.
	 */
	public static void backupOldCloudSaveData() {
		if (hasOldCloudSaveData() && !hasBackup()) {
			copyOldFilesToBackupLocation();
		}
	}

	/**
	 * Back up the old-format data to a specific location on the device.
	 */
	private static void copyOldFilesToBackupLocation() {
		Log.d("Copying old data to backup location because user is upgrading.");
		File filesDir = ConcreteApplication.getConcreteApplication().getFilesDir();
		// Files are written to a separate "temp" folder first and only renamed to the final name
		// once every present key has been written, so hasBackup never sees a partial copy.
		File backupTempDirectory = new File(filesDir, BACKUP_FOLDER_NAME + "temp");
		backupTempDirectory.mkdirs();
		for (String key : OLD_FILE_NAMES) {
			byte[] filecontents = Store.readData(key);
			// Keys with no stored data are skipped, so the backup may hold any subset of
			// OLD_FILE_NAMES.
			if (filecontents != null) {
				File outputFile = new File(backupTempDirectory, key);
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(outputFile);
					output.write(filecontents);
				} catch(IOException e) {
					//we use a temporary folder so a half-written backup is never taken for a complete one;
					//bailing for now means later we know there is no backup and we should try again.
					Log.e("Error writing backup file. Bailing for now, will try again next time.", e);
					return;
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		//We successfully got all possible cloud save data, so we consider it complete.
		File backupFolder = new File(filesDir, BACKUP_FOLDER_NAME);
		// delete() only removes an empty directory; if the old folder still has files, delete and
		// the following rename fail and the backup stays in the temp folder.
		if (backupFolder.exists()) {
			backupFolder.delete();
		}
		backupTempDirectory.renameTo(backupFolder);

	}

	/**
	 * A backup counts only if the final folder holds at least one persist file; a folder with only
	 * stats or tournament files is treated as no backup, so copying runs again.
	 */
	private static boolean hasBackup() {
		File filesDir = ConcreteApplication.getConcreteApplication().getFilesDir();
		File backupFolder = new File(filesDir, BACKUP_FOLDER_NAME);
		if (backupFolder.exists() && (
					new File(backupFolder, "persistcommitted").exists() ||
					new File(backupFolder, "persistpending").exists() ||
					new File(backupFolder, "persistchanges").exists() ||
					new File(backupFolder, "persistlocal").exists()
				)) {
				return true;
		}
		return false;
	}

	/**
	 * @return True if the there is old data to backup, that is if any of the old persist keys is stored.
	 */
	public static boolean hasOldCloudSaveData() {
		return (Store.dataExists("persistcommitted") ||
				Store.dataExists("persistpending") ||
				Store.dataExists("persistchanges") ||
				Store.dataExists("persistlocal"));
	}

	/**
	 * If a backup exists and it has not already been submitted to the game saving server, it will do so in the background.
	 */
	public static void uploadBackupIfNecessary() {
		// The in-progress flag keeps a second call from starting a duplicate upload while the
		// first callback is pending; the preference makes a successful upload happen once across
		// launches.
		if (!uploadInProgress && !Preferences.getSharedPreferences().getBoolean(BACKUP_OF_OLD_DATA_COMPLETED_PREFERENCE_KEY) && hasBackup()) {
			uploadInProgress = true;
			backupNow(new GameDataTransfer.UploadCallback() {

				@Override
				public void callback(GameDataTransfer.Error error, String message) {
					// A null error is treated the same as NO_ERROR, so both mark the upload
					// complete.
					if (error != null && error != GameDataTransfer.Error.NO_ERROR) {
						Log.w("Unable to submit old backup data: %s (%s)", error, message);
					} else {
						Log.i("Successfully submitted backup of data in old format");
						Preferences.getSharedPreferences().set(BACKUP_OF_OLD_DATA_COMPLETED_PREFERENCE_KEY, true); //only mark as complete when the server acknowledges receipt
					}
					// Cleared on both success and failure so a later call can retry after an
					// error.
					uploadInProgress = false;
				}
			  });
		}
	}

	private static void backupNow(GameDataTransfer.UploadCallback cb) {
		File filesDir = ConcreteApplication.getConcreteApplication().getFilesDir();
		File backupFolder = new File(filesDir, BACKUP_FOLDER_NAME);
		Dictionary files = new Dictionary();
		for (String fileName : OLD_FILE_NAMES) {
			File file = new File(backupFolder, fileName);
			if (file.exists()) {
				byte[] fileContents = null;
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					fileContents = IOUtils.streamToByteArray(fis);
				} catch (IOException e) {
					Log.e("Error reading file %s.", e, fileName);
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}

				// If reading failed, the key is still put with null contents rather than left out.
				files.put(fileName, fileContents);
			}
		}
		
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream zipStream = null;
		byte[] output = null;
		try {
			zipStream = new GZIPOutputStream(baos);
			PropertyListWriter.writeObjectToStream(files, zipStream);
			// The stream must be closed before toByteArray so the gzip trailer is flushed; setting
			// it to null stops the finally block from closing it a second time.
			zipStream.close();
			zipStream = null;
			
			output = baos.toByteArray();
		} catch (IOException e) {
			Log.e("Error writing/compressing output", e);
		}finally {
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (IOException e) {
				}
			}
		}

		if (output != null) {
			// The payload is the dictionary of file name to bytes, written as a property list and
			// gzip-compressed.
			GameDataTransfer.transferToServer(output, true, false, false, cb);
		} else if (cb != null) {
			cb.callback(GameDataTransfer.Error.CLIENT_ERROR, "Data creation failed.");
		}

	}
}
