/*
 * Keeps the game's saved state in one cloud-backed store and gives each subsystem its own section
 * of it. initializePersistentData must run first. It creates the shared CloudSaveHelper, loads
 * local data (falling back to a backup copy) and hands each manager a ChangeTracker for its
 * section key. It then starts a cloud load, and when that load completes
 * reinitializePersistentData feeds the same sections again. Unsaved changes are recorded as
 * section bits ORed into dirtyFlags by markDirty, and isAllDataSavedToCloud reports false while
 * any bit is set.
 */
package com.welronix.pbachallenge.game;

import android.util.Base64;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.pbachallenge.gameservices.questevents.QuestProgressManager;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.FavoritesManager;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.crashreport.ErrorReport;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

@Deprecated
public class PersistentData {
	private static final String STORE_NAME = "persist";
	private static final String BACKUP_STORE_NAME = "persist.bak";
	public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBAPersistentDataCloudSaveSuccess";
	public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBAPersistentDataCloudSaveFail";

	/**
	 * Section bits are distinct powers of two so they can be combined: CURRENCY | BALLS is 10,
	 * which markDirty logs as "CURRENCY | BALLS".
	 */
	public static final int PLAYER = 1;
	public static final int CURRENCY = 2;
	public static final int ENERGY = 4;
	public static final int BALLS = 8;
	public static final int UNLOCKABLES = 16;
	public static final int FAVORITES = 32;
	public static final int QUEST_PROGRESS = 64;
	private static final int WRITE_DELAY = 5;
	private static final int CURRENT_SAVE_VERSION = 1;
	private static CloudSaveHelper dataDict;
	/**
	 * Combined section bits not yet saved; -1 sets every bit, so every section counts as dirty.
	 */
	private static int dirtyFlags;
	private static boolean writeScheduled;
	private static Object didLoadObservationReceipt;
	private static Object willLoadObservationReceipt;
	/**
	 * True while subsystems are being fed their data, so markDirty ignores changes they report
	 * during loading.
	 */
	private static boolean initializing;

	public static void initializePersistentData() {
		initializePersistentData(false);
	}

	private static void initializePersistentData(boolean useBackup) {
		// The helper and its observers are created only once; the retry with useBackup reuses them
		// instead of registering the observers again.
		if (dataDict == null) {
			dataDict = new CloudSaveHelper(STORE_NAME, 0, 1);

			NotificationCenter.getDefaultCenter().addObserver(PersistentData.class, "cloudSaveSuccess", "PBACloudSaveHelperSuccess", dataDict);
			NotificationCenter.getDefaultCenter().addObserver(PersistentData.class, "cloudSaveFailure", "PBACloudSaveHelperFail", dataDict);
			didLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBACloudSaveHelperDataDidLoad", dataDict, new NotificationCenter.NotificationRunnable(){
				@Override
				public void run(Notification note) {
					Log.tagD("!SVDB", "Reloading persistent data after cloud data load");
					PersistentData.reinitializePersistentData();
				}
			});
		}


		// With useBackup false the main store is read first; the returned LoadedData tells whether
		// the backup or an older save format was used instead.
		CloudSaveHelper.LoadedData result = dataDict.load(BACKUP_STORE_NAME, useBackup, false);
		boolean reportedError = false;
		if (result.loadedFromBackup()) {
			Log.tagW("!SVDB", "Reporting error because original data was missing and the backup was used.");
			reportError(null, null);
		}

		try {
			initializing = true;
			// Each key names the section a subsystem reads and writes; reinitializePersistentData
			// uses the same keys, so a key changed here must change there too.
			HumanPlayer.loadData(getSubDataDict("player"));
			// A true result means currency data was altered while loading, so its bit is set
			// directly, since markDirty ignores calls while initializing is set.
			if (CurrencyManager.initializeWithData(getSubDataDict("currency"))) {
				dirtyFlags |= CURRENCY;
			}
			EnergyManager.initializeWithData(getSubDataDict("energy"));
			BowlingBallUserData.initializeWithData(getSubDataDict("balls"));
			Unlockables.initializeWithData(getSubDataDict("unlockables"));
			FavoritesManager.getInstance().initializeWithData(getSubDataDict("favorites"));
			QuestProgressManager.getInstance().initializeWithData(getSubDataDict("quests"));
		} catch (Exception e) {
			Log.tagW("!SVDB", "Error loading persistent data. File appeared to be OK, but initialization failed.");
			if (!reportedError) {
				reportError(result, e);
			}
			// If the main data loaded but a subsystem rejected it, the whole load is retried once
			// from the backup; if the backup also fails, loading continues with whatever state the
			// subsystems reached.
			if (!result.loadedFromBackup()) {
				initializePersistentData(true);
				return;
			}
		}
		initializing = false;
		// Older-format data is dropped from the store and every section is marked dirty, so the
		// values now held by the subsystems are written back in the current format.
		if (result.loadedOldData()) {
			dataDict.removeAllValues();
			dirtyFlags = -1;
		} else if (!result.loadedFromBackup()) {
			// Only a clean load from the main store is copied to the backup, so a failed or
			// backup-based load never overwrites the last good backup.
			result.saveBackup(BACKUP_STORE_NAME);
		}
		dataDict.loadCloudData();
	}

	/**
	 * A null result reports the main file as missing; otherwise the three raw data blocks are
	 * attached as Base64 text.
	 */
	private static void reportError(CloudSaveHelper.LoadedData result, Throwable ex) {
		if (MainApplication.isDebugBuild()) Log.e("Error reported in PersistentData (%s)", ex, result);
		ErrorReport report = new ErrorReport();
		if (result != null) {
			report.setExtraData(Dictionary.dictionaryWithObjectsAndKeys(dataToString(result.getBaseData()), "CorruptBaseData"));
			report.setExtraData(Dictionary.dictionaryWithObjectsAndKeys(dataToString(result.getSubmittedData()), "CorruptSubmittedData"));
			report.setExtraData(Dictionary.dictionaryWithObjectsAndKeys(dataToString(result.getUnsubmittedData()), "CorruptUnsubmittedData"));
		} else {
			report.setExtraData(Dictionary.dictionaryWithObjectsAndKeys("Main Data File Missing or Inaccessible", "ErrorReason"));
		}
		report.setMessage("An error occurred loading your game and some progress may be lost. Please tell us what you were last doing in the game so we can fix this issue.  We are very interested in fixing this.  We will send an email response as soon as possible and try to get your game progress back.  If you have any questions, email us at support@gamestudio.example or leave us a voicemail at 555-010-0199. We apologize for the inconvenience!");
		report.setThrowable(ex);
		report.showErrorReporter(IssueManager.GetIssues());
	}

	/**
	 * Flag 0 is the default Base64 encoding. Null becomes "(null)", and an empty array encodes to
	 * an empty string, which is replaced by "(0 bytes)".
	 */
	protected static String dataToString(byte[] data) {
		String dataStr;
		if (data == null) {
			dataStr = "(null)";
		} else {
			dataStr = Base64.encodeToString(data, 0);
			if (dataStr.length() == 0) {
				dataStr = "(" + data.length + " bytes)";
			}
		}
		return dataStr;
	}

	/**
	 * Unlike the first load, a failure here is only logged: subsystems fed before the exception
	 * keep the new data and the rest keep their previous data.
	 */
	private synchronized static void reinitializePersistentData() {
		try {
			HumanPlayer.reloadData(getSubDataDict("player"));
			CurrencyManager.reinitializeWithData(getSubDataDict("currency"));
			EnergyManager.reinitializeWithData(getSubDataDict("energy"));
			BowlingBallUserData.reinitializeWithData(getSubDataDict("balls"));
			Unlockables.reinitializeWithData(getSubDataDict("unlockables"));
			FavoritesManager.getInstance().reinitializeWithData(getSubDataDict("favorites"));
			QuestProgressManager.getInstance().reinitializeWithData(getSubDataDict("quests"));
		} catch (Exception e) {
			Log.tagW("!SVDB", "Error reloading persistent data from cloud");
		}
	}

	/**
	 * Clearing the store first means every subsystem is reinitialized from empty sections; the
	 * currency bit is then set directly, bypassing markDirty.
	 */
	public static synchronized void reset() {
		dataDict.removeAllValues();
		reinitializePersistentData();
		CurrencyManager.reset();
		BowlingBallUserData.reset();

		dirtyFlags |= CURRENCY;
	}

	private static ChangeTracker getSubDataDict(String key) {
		return dataDict.getChangeTracker(key);
	}

	public static void markDirty(int dirty) {
		markDirty(dirty, true);
	}

	/**
	 * Flag names are built only for the log line; a value with none of the known bits, such as
	 * 128, is logged as its number.
	 */
	public synchronized static void markDirty(int dirty, boolean scheduleFlush) {
		if (!initializing) {
			String flags = "";
			if ((dirty & PLAYER) != 0) {
				flags = "PLAYER";
			}
			if ((dirty & CURRENCY) != 0) {
				flags += (flags.length() > 0 ? " | " : "") + "CURRENCY";
			}
			if ((dirty & ENERGY) != 0) {
				flags += (flags.length() > 0 ? " | " : "") + "ENERGY";
			}
			if ((dirty & BALLS) != 0) {
				flags += (flags.length() > 0 ? " | " : "") + "BALLS";
			}
			if ((dirty & UNLOCKABLES) != 0) {
				flags += (flags.length() > 0 ? " | " : "") + "UNLOCKABLES";
			}
			if ((dirty & FAVORITES) != 0) {
				flags += (flags.length() > 0 ? " | " : "") + "FAVORITES";
			}
			if ((dirty & QUEST_PROGRESS) != 0) {
				flags += (flags.length() > 0 ? " | " : "") + "QUEST_PROGRESS";
			}
			if (flags.length() == 0) {
				flags = String.valueOf(dirty);
			}
			Log.tagD("PersistentData", "Setting dirty flags: %s (%s)", flags, scheduleFlush ? "YES" : "NO");
			dirtyFlags |= dirty;
			if (!writeScheduled && scheduleFlush) {
				writeScheduled = true;
			}
		}
	}

	public static boolean isAllDataSavedToCloud() {
		// A pending local change means the cloud copy is behind, whatever the helper reports.
		if (dirtyFlags != 0) {
			return false;
		}
		return dataDict.isAllDataSavedToCloud();
	}

	/**
	 * This method and cloudSaveFailure are named as strings in the addObserver calls in
	 * initializePersistentData, so their names must match those strings.
	 */
	private static void cloudSaveSuccess(Notification note) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, null);
	}

	private static void cloudSaveFailure(Notification note) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
	}

	public static boolean saveNow() {
		return false;
	}

	public static void createErrorReportData(StringBuilder errorReport) {
		dataDict.createErrorReport(errorReport);
	}

	public static void reloadCloudData() {
		dataDict.loadCloudData();
	}

}
