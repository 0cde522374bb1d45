/*
 * Wraps a snapshot-based cloud save backing and, when the cloud snapshot is empty or missing,
 * converts old-format save data into a new save record before reporting success. Opening first
 * asks the snapshot backing whether data exists; depending on the answer it either finishes
 * directly or starts an asynchronous upgrade that waits for the old game-state loaders to finish,
 * with a timeout and a wait dialog as fallbacks. The caller's callbacks are kept in a field across
 * these asynchronous steps and cleared once used. The openInProgress flag rejects a second open
 * until the first one ends through failure, a cancelled conflict, close or reset.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.ConflictResolution;
import com.welronix.pbachallenge.userdata.ConflictResolutionType;
import com.welronix.pbachallenge.userdata.FileSystemSaveBacking;
import com.welronix.pbachallenge.userdata.GameStateManager;
import com.welronix.pbachallenge.userdata.SaveBacking;
import com.welronix.pbachallenge.userdata.SaveBackingErrorCode;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.legacy.SaveGameUpgrading;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.games.Games;

/**
 * Cloud save backing that will automatically upgrade old data if detected.
 */
public class CloudSaveUpgradeBacking implements SaveBacking {
	/**
	 * Log tag used by debugLog and the error and warning calls.
	 */
	private static final String TAG = "CloudSaveUpgradeBacking";
	
	/**
	 * Every SaveBacking call is delegated to this snapshot backing; the upgrade writes its
	 * converted record into it too.
	 */
	SnapshotsSaveBacking backing;
	private AnimationDialog loadingDialog;
	/**
	 * Handle returned by Director for the scheduled load timeout, kept so clearLoadingDialog can
	 * cancel it.
	 */
	private Object showLoadingDialogReceipt;
	/**
	 * Set the first time old saving is initialized on this instance; a later upgrade attempt shows
	 * a restart dialog instead of loading again.
	 */
	boolean oldSavingInitialized;
	boolean openInProgress;
	
	/**
	 * Records whether old local data can be converted directly if the timeout fires before the
	 * load-finished notification arrives.
	 */
	boolean canUpgradeLocalData;
	/**
	 * Callbacks of the open that started an upgrade; each path that consumes them sets the field
	 * to null first, so only one of them reports a result.
	 */
	private OpenCallbacks callbacksForUpgrade;
    
    public CloudSaveUpgradeBacking() {
    	backing = new SnapshotsSaveBacking();
    }

	@Override
	public void open(final OpenCallbacks callbacks) {
		/*
In order to know if a conflict exists, we have to do "backing.checkForExistingDataOrOpen()". This is
	because the conflict could have occurred during the last run, so there wouldn't be any local 
	changes. checkForExistingDataOrOpen reports an existing conflict for us.

If local data exists, the checkForLocalConflict backing method is used to get the conflict with it.
		 */
		if (openInProgress) {
			// Reject re-entry rather than queue it: the shared upgrade state fields hold only one
			// caller's callbacks at a time.
			callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Upgrade backing open in progress");
			return;
		}
		openInProgress = true;
		backing.checkForExistingDataOrOpen(new OpenCallbacks() {
			
			@Override
			public void openSucceeded() {
				// The flag is cleared before checking so the forced upgrade is used up after one
				// open.
				if (CheatCodes.forceDataUpgrade) {
					debugLog("Success, but forceDataUpgrade was set. Checking for upgrade");
					CheatCodes.forceDataUpgrade = false;
					checkForUpgrade(callbacks);
				}
				// An existing but empty snapshot is treated like a missing one, so old data is
				// looked for; a non-empty snapshot skips the upgrade entirely.
				if (backing.getData().data.length == 0) {
					debugLog("Success, but not actually any data saved in snapshot. Checking for upgrade");
					checkForUpgrade(callbacks);
				} else {
					debugLog("Success. Not checking for upgrade.");
					succeedAfterCheckingForLocalData(true, callbacks);
				}
			}

			@Override
			public ConflictResolution handleConflict(
					Record local,
					Record remote,
					String versionKey) {
				debugLog("Conflict already exists; no need to check for old data to upgrade");
				return CloudSaveUpgradeBacking.this.handleConflict(callbacks, local, remote, versionKey);
			}

			@Override
			public void openFailed(SaveBackingErrorCode errorCode,
					String errorMessage) {
				// NO_ERROR arriving through openFailed signals that no existing data was found,
				// not a real failure; the backing is then opened with true before checking for old
				// data.
				if (errorCode == SaveBackingErrorCode.NO_ERROR) {
					debugLog("No existing data. Check for old data to upgrade.");
					backing.open(true, new OpenCallbacks() {
						
						@Override
						public void openSucceeded() {
							checkForUpgrade(callbacks);
						}
						
						@Override
						public void openFailed(SaveBackingErrorCode errorCode,
								String errorMessage) {
							debugLog("Failed to open backing after determining that no data exists. (%s, %s)", errorCode, errorMessage);
							// With the data-reset cheat on and this exact error message, the same
							// callbacks object is reopened after a delay of 2 instead of failing,
							// and openInProgress stays set.
							if (CheatCodes.facilitateResettingData && "4002".equals(errorMessage)) {
								debugLog("Reopening after brief delay to facilitate resetting data", errorCode, errorMessage);
								final OpenCallbacks o = this;
								Director.runOnMainThread(new Runnable() {
									
									@Override
									public void run() {
										backing.open(true, o);
									}
								}, 2);
								return;
							}
							openInProgress = false;
							callbacks.openFailed(errorCode, errorMessage);
						}
						
						@Override
						public ConflictResolution handleConflict(Record local,
								Record remote, String versionKey) {
							// During a cheat-driven reset, a conflict whose remote copy is null or
							// empty is resolved to the remote side without asking the caller.
							if (CheatCodes.facilitateResettingData && (remote.data == null || remote.data.length == 0)) {
								debugLog("auto-resolving conflict to empty data to facilitate resetting data");
								return ConflictResolution.getRemoteResolution();
							}
							debugLog("Conflict exists after determining that there was no data. This shouldn't have happened.");
							return CloudSaveUpgradeBacking.this.handleConflict(callbacks, local, remote, versionKey);
						}
					});
				} else {
					debugLog("Unable to determine whether or not there is existing data due to an error. (%s, %s)", errorCode, errorMessage);
					openInProgress = false;
					callbacks.openFailed(errorCode, errorMessage);
				}
			}
		});
	}
	
	/**
	 * When local file-system data also exists, the snapshot backing is asked for a local conflict,
	 * which reaches the caller through handleConflict; otherwise success is reported at once.
	 */
	private void succeedAfterCheckingForLocalData(boolean discardChanges, final OpenCallbacks callbacks) {
		if (FileSystemSaveBacking.checkForExistingData()) {
			debugLog("Local data exists; closing and re-opening backing to get conflict.");
			backing.checkForLocalConflict(discardChanges, new OpenCallbacks() {

				@Override
				public void openSucceeded() {
					callbacks.openSucceeded();
				}

				@Override
				public void openFailed(SaveBackingErrorCode errorCode,
						String errorMessage) {
					debugLog("Open failed while checking for local conflict.", errorCode, errorMessage);
					openInProgress = false;
					callbacks.openFailed(errorCode, errorMessage);
				}

				@Override
				public ConflictResolution handleConflict(Record local,
						Record remote, String versionKey) {
					return CloudSaveUpgradeBacking.this.handleConflict(callbacks, local, remote, versionKey);
				}
			
			});
		} else {
			debugLog("Succeeding: no local data saved using FileSystem backing");
			callbacks.openSucceeded();
		}
	}
	
	/**
	 * Forwards the conflict to the caller and, when the caller cancels, clears openInProgress
	 * because that open is over.
	 */
	protected ConflictResolution handleConflict(OpenCallbacks callbacks,
			Record local,
			Record remote, String versionKey) {
		ConflictResolution resolution = callbacks.handleConflict(local, remote, versionKey);
		if (resolution.type == ConflictResolutionType.CANCEL) {
			openInProgress = false;
		}
		return resolution;
	}

	protected void debugLog(String message, Object... args) {
		Log.tagD(TAG, message, args);
	}

	/**
	 * Old data is used only if the player id saved in preferences equals the current player id;
	 * getCurrentPlayerId throwing a RuntimeException leaves the current id as null.
	 */
	private void checkForUpgrade(final OpenCallbacks callbacks) {
		// Check for old data to upgrade.
		// Do a sanity check to make sure the player matches.
		String lastPlayer = Preferences.getSharedPreferences().getString("PBACloudSaveLastPlayer");
		String currentPlayer;
		try {
			currentPlayer = Games.Players.getCurrentPlayerId(GoogleGameServicesInterface.getApiClient());
		} catch (RuntimeException e) {
			currentPlayer = null;
		}

		boolean playersMatch = ObjectUtil.isEqual(lastPlayer, currentPlayer);
		boolean hasLocalData = BackupOldCloudSaveData.hasOldCloudSaveData();
		// Every branch other than this one finishes the open without any upgrade; the two logging
		// branches differ only in their messages.
		if (playersMatch && hasLocalData) {
			debugLog("Found old save files. Upgrading.");
			// Yes, we can use the local data
			upgradeData(callbacks, true);
		} else if (!GoogleGameServicesInterface.getInstance().getSignedIn()) {
			// Player can't log in. :(
			if (!hasLocalData) {
				debugLog("Not signed in and no local data. Can't upgrade.");
			} else {
				// This message is also logged when old data exists but the players differ, while
				// the player is signed out.
				debugLog("Not signed in and last signed in player doesn't match (current \"%s\" vs. old \"%s\"). Can't upgrade.", currentPlayer, lastPlayer);
			}
			succeedAfterCheckingForLocalData(true, callbacks);
		} else {
			// No usable local data; the server is not checked
			debugLog("No local save files. Not checking server because server doesn't exist anymore.");
			succeedAfterCheckingForLocalData(true, callbacks);
		}
	}
	
	/**
	 * The caller's callbacks and the local-data flag go into fields because the upgrade finishes
	 * later, from the notification observer or the timeout.
	 */
	private void upgradeData(final OpenCallbacks callbacks, boolean hasLocalData) {
		/*
		 * Initialize the "old" user data and wait for it to finish loading before upgrading it.
		 * If the old saving was already initialized, a restart is required.
		 */
		debugLog("Starting to upgrade old data");
		canUpgradeLocalData = hasLocalData;
		callbacksForUpgrade = callbacks;
		if (!oldSavingInitialized) {
			oldSavingInitialized = true;
			Director.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The observer is registered before the loaders run so the
					// "GameStateManagerLoadComplete" notification cannot be missed; it is
					// delivered to cloudSaveLoadFinished by name.
					NotificationCenter.getDefaultCenter().addObserver(CloudSaveUpgradeBacking.this,
							"cloudSaveLoadFinished",
							"GameStateManagerLoadComplete", null);
					Director.runOnMainThread(new Runnable() {
						
						@Override
						public void run() {
							// Touching these singletons starts loading the old data structures
							// that SaveGameUpgrading later reads.
							PersistentData.initializePersistentData();
							Statistics.getFirstBuildNumber();
							TournamentData.getResults();
							GameStateManager.getInstance();
						}
					});
				}
			}, false);
			// Schedules timeoutCloudDataLoadForUpgrade after a delay of 15 in case the load
			// notification does not arrive.
			showLoadingDialogReceipt = Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "timeoutCloudDataLoadForUpgrade"), 15);
		} else {
			debugLog("old saving already initialized. Restart required.");
			Director.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					AnimationDialog dlg = AnimationDialog.createDialog(null, 
							"Restart required", 
							"In order to load your game data, the application will need to close. "
							+ "This will only happen once for each account.", 
							"Close Now", 
							"Close", 
							null);
					
					// When the dialog closes, the application's terminate method is run through
					// reflection.
					dlg.showNonModal(new ReflectionUtils.MethodRunner(ConcreteApplication.getConcreteApplication(), "terminate"));
				}
			});
		}
	}

	// For test purposes only
	public void upgradeDataForTest(final OpenCallbacks callbacks) {
		// Test helper: opens the backing and upgrades on success; any conflict is shown to the
		// callbacks but always cancelled.
		backing.open(new OpenCallbacks() {
			
			@Override
			public void openSucceeded() {
				upgradeData(callbacks, true);
			}
			
			@Override
			public void openFailed(SaveBackingErrorCode errorCode, String errorMessage) {
				callbacks.openFailed(errorCode, errorMessage);
			}
			
			@Override
			public ConflictResolution handleConflict(Record local, Record remote, String versionKey) {
				callbacks.handleConflict(local, remote, versionKey);
				return ConflictResolution.getCancelResolution();
			}
		});
	}

	/**
	 * Dismisses any visible wait dialog and cancels a pending timeout, so a finished load does not
	 * later pop up the dialog.
	 */
	private void clearLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (showLoadingDialogReceipt != null) {
			debugLog("Canceling showing loading dialog");
			Director.cancelRunOnMainThread(showLoadingDialogReceipt);
			showLoadingDialogReceipt = null;
		}
	}

	@SuppressWarnings("unused") // Reflection
	private void cloudSaveLoadFinished(Notification note) {
		debugLog("Cloud Save Load Finished");
		Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "clearLoadingDialog"));
		NotificationCenter.getDefaultCenter().removeObserver(this);
		
		debugLog("cloudSaveLoadFinished");
		
		// Wait a few main-thread cycles before actually upgrading the data.
		Director.runOnMainThread(new Runnable() {
			
			int count;

			@Override
			public void run() {
				// Re-queues itself until count reaches 5: runs one to five increment count from 0
				// to 5, and the sixth run performs the upgrade.
				if (count < 5) {
					count++;
					Director.runOnMainThread(this);
				} else {
					upgradeGameAndSucceed();
				}
			}
		});
	}

	/**
	 * Reached from the notification path or straight from the timeout when local data exists.
	 * Conversion errors are only logged, and success is still reported.
	 */
	private void upgradeGameAndSucceed() {
		try {
			SaveGame upgradedGame = SaveGameUpgrading.loadSaveGameFromOldDataStructures();
			byte[] upgradedGameData = SaveManager.getInstance().saveDataToByteArray(upgradedGame);
			debugLog("Upgraded data to new "+upgradedGameData.length+" byte save data");
			
			/*
			 * Create a placeholder image for this data from the banner drawable.
			 */
			Bitmap defaultImage = null;
			try {
				Context app = ConcreteApplication.getConcreteApplication();
				// If the "banner" drawable cannot be found or decoded, the exception is logged and
				// the record is written with a null image.
				int resourceId = app.getResources().getIdentifier("banner", "drawable", app.getPackageName());
				defaultImage = BitmapFactory.decodeResource(app.getResources(), resourceId);
			} catch (Exception e) {
				Log.tagE(TAG, "Unable to load banner for initial image for upgraded game", e);
			}
			
			// The upgraded bytes become the snapshot's content with a placeholder image and
			// description; a copy is also written to the store under "UpgradedGameData".
			backing.putData(new Record(upgradedGameData, defaultImage, "Newly-upgraded game", 0));
			
			// Also store a copy of the upgraded game data.
			Store.writeData(upgradedGameData, "UpgradedGameData");
		} catch (Exception e) {
			Log.tagE(TAG, "Error upgrading old data", e);
		}
		// Taking and clearing the callbacks means a second call, for example from a late timeout,
		// only logs a warning instead of reporting success twice.
		OpenCallbacks callbacks = callbacksForUpgrade;
		callbacksForUpgrade = null;
		if (callbacks != null) {
			// Passes false, unlike the other callers, which pass true, because the upgraded record
			// has just been put into the backing.
			succeedAfterCheckingForLocalData(false, callbacks);
		} else {
			Log.tagW(TAG, "Callbacks are null after upgrading data");
		}
	}

	@SuppressWarnings("unused") // Via reflection
	private void timeoutCloudDataLoadForUpgrade() {
		debugLog("Cloud data load timed out");
		// A null callbacks field means the upgrade already finished or was cancelled, so a late
		// timeout does nothing.
		if (callbacksForUpgrade != null) {
			if (canUpgradeLocalData) {
				debugLog("Local data for upgrade exists. Upgrade local data.");
				upgradeGameAndSucceed();
			} else {
				// Without local data there is nothing to convert yet, so the user chooses between
				// waiting longer and cancelling.
				loadingDialog = AnimationDialog.createDialog(null, "Cloud Data Loading", "Your data hasn't loaded yet.", "Please wait", "OK", "Cancel");
				loadingDialog.setCanDismissWithEscape(false);
				loadingDialog.showNonModal(new ReflectionUtils.MethodRunner(this, "loadingDialogDismissed"));
			}
		}
	}
	
	@SuppressWarnings("unused") // Via reflection
	private void loadingDialogDismissed() {
		if (loadingDialog != null) {
			if (loadingDialog.getResult() == DialogView.DialogResult.OK) {
				// OK schedules the same timeout again, so the dialog may come back after another
				// 15-unit wait.
				showLoadingDialogReceipt = Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "timeoutCloudDataLoadForUpgrade"), 15);
			} else if (loadingDialog.getResult() == DialogView.DialogResult.CANCEL) {
				// Cancel ends the open: state is reset, the backing is closed without keeping
				// changes, and the caller gets a network error.
				OpenCallbacks callbacks = callbacksForUpgrade;
				callbacksForUpgrade = null;
				openInProgress = false;
				backing.closeAndDiscard();
				if (callbacks != null) {
					callbacks.openFailed(SaveBackingErrorCode.NETWORK_ERROR, "User canceled");
				} else {
					Log.tagW(TAG, "Callbacks are null after upgrading data");
				}
			}
			loadingDialog = null;
		}
	}

	@Override
	public void close() {
		// Closing ends any open in progress so a new open call is accepted.
		openInProgress = false;
		backing.close();
	}

	@Override
	public void switchUser() {
		backing.switchUser();
	}

	@Override
	public Record getData() { return backing.getData(); }

	@Override
	public void putData(Record toWrite) { backing.putData(toWrite); }

	@Override
	public void resetData() {
		backing.resetData();
		// Resetting also clears the in-progress flag, after the wrapped backing has been reset.
		openInProgress = false;
	}

}
