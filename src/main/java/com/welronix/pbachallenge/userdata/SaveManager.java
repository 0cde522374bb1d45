/*
 * Keeps the single SaveManager, which opens the backing from ServicesManager, loads its bytes into
 * a SaveGame and writes the current game back as encoded MainData. An open sets opening and clears
 * ready. The backing's callbacks are moved to the main thread: success loads the data, failure
 * offers a retry dialog, and a conflict that can't be settled at once is cancelled and shown.
 * Pause saves and closes unless locked for multiplayer, resume or sign-in opens again, and resolve
 * either applies recovery data directly or stores the choice and reopens so the repeated conflict
 * is settled by it.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.scene.ConflictScene;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.userdata.datastorage.Metadata;
import com.welronix.pbachallenge.util.RunnableWith1Parameter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the services' save backing, holds the current SaveGame made from its data and writes that
 * game back. Conflicts between two versions of the save are shown in a ConflictScene and settled
 * through resolve. Loading and saving happen on the main thread.
 * 
 * Notifications (sender: the manager): "SaveManagerCloudSaveNotReady" when an open starts,
 * "SaveManagerCloudSaveMightBecomeReady" likewise, "SaveManagerDataDidReload" when another SaveGame
 * has replaced the current one and "SaveManagerCloudSaveReady" once the current game is loaded.
 */
public class SaveManager {
	private static final String TAG = "SaveManager";
	/**
	 * Conflict key for recovery data, which lets resolve tell a backup choice from a conflict
	 * raised by the backing.
	 */
	private static final String RECOVERY_KEY = "recovery";

	public static enum SaveResult {
		SAVED,
		/** Nothing changed since the last save, so nothing was written. */
		UNCHANGED,
		ERROR
	}

	public static enum OpenResult {
		SUCCESS,
		/** Another conflict came up. */
		CONFLICT,
		/** The backing could not be opened. */
		FAILED,
		/** The data opened could not be loaded. */
		ERROR
	}

	public static interface OpenResultListener {
		void run(OpenResult result);
	}

	/**
	 * Carries a second result out of a method.
	 */
	public static class ByRefParameter<T> {
		public T value;
	}

	/**
	 * Created lazily by getInstance; getCurrentSaveGameOrNull reads it without creating it.
	 */
	private static SaveManager instance;

	private SaveBacking backing;
	/**
	 * True between a successful open callback and the next close; saveData writes only while it is
	 * true.
	 */
	private boolean backingOpen;
	/**
	 * Set while an open waits for its callback; any second open is refused meanwhile.
	 */
	private boolean opening;
	/**
	 * True only after a load finishes; cleared when an open starts, the backing closes or the
	 * cloud data is reset.
	 */
	private boolean ready;
	private SaveGame currentSaveGame;
	/**
	 * While true, pause keeps the backing open and closeAndReopenBacking only marks
	 * reopenWhenUnlocked.
	 */
	private boolean lockedOpenForMultiplayer;
	private boolean reopenWhenUnlocked;
	/**
	 * Decided at pause: resume opens again only if the backing was open or a conflict was shown.
	 */
	private boolean reopenOnResume;
	private final List<Runnable> runWhenReady = new ArrayList<Runnable>();
	private final List<RunnableWith1Parameter<SaveGame>> runBeforePause = new ArrayList<RunnableWith1Parameter<SaveGame>>();

	// The conflict being shown and the choice made for it
	private ConflictScene conflictScene;
	/**
	 * Backup data waiting for the player's choice under RECOVERY_KEY.
	 */
	private MainData recoveryData;
	/**
	 * Set by resolve and used by the next conflict callback with the same key; finishResolve
	 * clears the key and listener.
	 */
	private String resolveKey;
	private boolean resolveKeepRemote;
	private OpenResultListener resolveListener;

	public static synchronized SaveManager getInstance() {
		if (instance == null) {
			instance = new SaveManager();
		}
		return instance;
	}

	public static SaveGame getCurrentSaveGameOrNull() {
		SaveManager manager = instance;
		return manager == null ? null : manager.currentSaveGame;
	}

	/**
	 * Runs on the main thread once a current game is loaded and no open is in progress; at once if
	 * that is already so.
	 */
	public static void runWhenReady(final Runnable runnable) {
		final SaveManager manager = getInstance();
		// Posted even from the main thread, so ready is read and the queue changed only there.
		Director.runOnMainThread(new Runnable() {
			public void run() {
				if (manager.ready) {
					runnable.run();
				} else {
					manager.runWhenReady.add(runnable);
				}
			}
		}, false);
	}

	private SaveManager() {
		// While the app is paused, the game is saved and the backing closed so a cloud save is
		// committed; it is opened again on resume.
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		// Without an application object there are no pause or resume hooks, only the sign-in
		// observer.
		if (app != null) {
			// Saved here, before the director's own pause listener stops its thread: onPause holds
			// the update permit, so the director is between updates meanwhile.
			app.runBeforePause(new Runnable() {
				public void run() {
					if (currentSaveGame != null) {
						// The pause hook may run on another thread, so that thread is allowed to
						// use the game before the timer pauses and the game is saved.
						currentSaveGame.allowUseFromAdditionalThread(Thread.currentThread());
						currentSaveGame.gameTimer.pause();
					}
					appWillPause();
				}
			}, ConcreteApplication.PAUSE_PRIORITY_HIGH);
			app.runBeforeResume(new Runnable() {
				public void run() {
					// Resume work is moved to the main thread, where opens and loads happen.
					Director.runOnMainThread(new Runnable() {
						public void run() {
							appWillResume();
						}
					}, false);
				}
			});
		}
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", ServicesManager.AUTHENTICATION_CHANGED_NOTIFICATION, null);
	}

	public SaveGame getCurrentSaveGame() {
		Asserts.CSAssert(currentSaveGame != null, "No current save game");
		return currentSaveGame;
	}

	/**
	 * Each runnable gets the current game (if any) when the app pauses, after it has been saved.
	 */
	public void runBeforePause(RunnableWith1Parameter<SaveGame> runnable) {
		runBeforePause.add(runnable);
	}

	/**
	 * Saves, then closes and opens the backing again, loading whatever it holds.
	 */
	public void reopen() {
		// With no open backing saveData would only return ERROR, so it is skipped.
		if (backingOpen) {
			saveData();
		}
		closeAndReopenBacking();
	}

	public void closeAndReopenBacking() {
		if (lockedOpenForMultiplayer) {
			// Deferred, not dropped: unlocking calls reopen, which also saves first.
			reopenWhenUnlocked = true;
			return;
		}
		closeBacking();
		openBacking();
	}

	/**
	 * While locked, a multiplayer game is in progress: the backing stays open and reopening waits
	 * until the lock is released.
	 */
	public void setLockedOpenForMultiplayer(boolean locked) {
		lockedOpenForMultiplayer = locked;
		// A pending reopen runs once when the lock is released.
		if (!locked && reopenWhenUnlocked) {
			reopenWhenUnlocked = false;
			reopen();
		}
	}

	public SaveResult saveData() {
		return saveData(true);
	}

	/**
	 * Writes the current game to the backing.
	 * 
	 * @param onlyIfChanged skip writing when the game equals what was last saved or loaded
	 */
	public SaveResult saveData(boolean onlyIfChanged) {
		SaveGame saveGame = currentSaveGame;
		if (saveGame == null || !backingOpen) {
			return SaveResult.ERROR;
		}
		saveGame.checkThread();
		// The timer is brought up to date so the stored play time is current.
		saveGame.gameTimer.update();
		// A fresh Metadata is built each time, which is why the comparison ignores metadata.
		MainData data = new MainData(saveGame, new Metadata());
		// lastSaveData is what was last loaded or written, so an untouched game is not written
		// again; with onlyIfChanged false it is always written.
		if (onlyIfChanged && data.dataIdenticalExceptMetadata(saveGame.lastSaveData)) {
			return SaveResult.UNCHANGED;
		}
		byte[] bytes = encode(data);
		if (bytes == null) {
			return SaveResult.ERROR;
		}
		// The description is the level, such as Level 12, and the timer value times 1000 is
		// stored, so 90.5 becomes 90500 ms.
		backing.putData(new SaveBacking.Record(bytes, saveGame.screenshot, "Level " + saveGame.experienceManager.getLevel(),
				(long) (saveGame.gameTimer.getValue() * 1000)));
		// Set only after putData, so an encoding error keeps the old reference and the next save
		// tries again.
		saveGame.lastSaveData = data;
		return SaveResult.SAVED;
	}

	/**
	 * Returns the saved form of a game, or null if it can't be serialized.
	 */
	public byte[] saveDataToByteArray(SaveGame saveGame) {
		saveGame.gameTimer.update();
		return encode(new MainData(saveGame, new Metadata()));
	}

	/**
	 * Reads save data received from elsewhere (a backup). With askUser, the player chooses between
	 * it and the current game in a ConflictScene; otherwise it replaces the current game.
	 * 
	 * @param mainData receives the data read
	 */
	public SaveError loadRecoveryData(byte[] data, boolean askUser, ByRefParameter<MainData> mainData) {
		// mainData is filled only when reading succeeds; the error is returned either way.
		SaveError error = readSaveData(data, mainData);
		if (error.code == ErrorCode.NO_ERROR) {
			recoveryData = mainData.value;
			if (askUser && currentSaveGame != null) {
				ByRefParameter<MainData> current = new ByRefParameter<MainData>();
				// The current game is encoded and read back so both sides of the conflict are
				// MainData built the same way.
				readSaveData(saveDataToByteArray(currentSaveGame), current);
				showConflict(current.value, recoveryData, RECOVERY_KEY);
			} else {
				// Without a current game or without asking, the backup replaces the game at once
				// and is saved.
				useRecoveryData();
			}
		}
		return error;
	}

	/**
	 * Settles the conflict shown for key.
	 * 
	 * @param keepRemote true to keep the remote version (the recovery data), false for the local one
	 */
	public void resolve(boolean keepRemote, String key, OpenResultListener listener) {
		if (RECOVERY_KEY.equals(key)) {
			// Recovery conflicts are settled here with no reopen; keeping local just drops the
			// backup.
			if (keepRemote) {
				useRecoveryData();
			}
			recoveryData = null;
			removeConflictScene();
			listener.run(OpenResult.SUCCESS);
		} else {
			// The choice is stored and the backing opened again, so the backing raises the same
			// conflict and conflict() applies it; the listener hears the outcome through
			// finishResolve.
			resolveKey = key;
			resolveKeepRemote = keepRemote;
			resolveListener = listener;
			openBacking();
		}
	}

	/**
	 * The current game is dropped for a new one and the backing is switched away from the signed-in
	 * user; reopen loads the next user's data.
	 */
	public void signOutAndResetGame() {
		closeBacking();
		if (backing != null) {
			backing.switchUser();
		}
		// A new empty game replaces the current one at once, before any reopen.
		makeCurrent(new SaveGame(new GameData(), new DiscardableData(), new MergeableData()));
	}

	/**
	 * Erases the saved data in the backing (cloud and local).
	 */
	public void resetCloudData() {
		if (backing != null) {
			backing.resetData();
		}
		// The backing is marked closed without calling close, and ready is cleared so runWhenReady
		// work waits for the next open.
		backingOpen = false;
		setReady(false);
	}

	/**
	 * Reopens with the upgrade of old save data forced.
	 */
	public void forceDataUpgrade() {
		// Set before reopen, so the load it triggers sees the flag.
		CheatCodes.forceDataUpgrade = true;
		reopen();
	}

	private void openBacking() {
		if (opening) {
			Log.tagW(TAG, "Open already in progress");
			return;
		}
		opening = true;
		// Cleared before any callback can arrive, so runWhenReady work queues until this open
		// finishes.
		setReady(false);
		NotificationCenter.getDefaultCenter().postNotification("SaveManagerCloudSaveMightBecomeReady", this);
		if (backing == null) {
			// Fetched once and kept, including across switchUser on sign-out.
			backing = ServicesManager.getInstance().getSaveBacking();
		}
		backing.open(new SaveBacking.OpenCallbacks() {
			public void openSucceeded() {
				Director.runOnMainThread(new Runnable() {
					public void run() {
						opening = false;
						backingOpen = true;
						loadFromBacking();
					}
				}, false);
			}

			public void openFailed(final SaveBackingErrorCode errorCode, final String message) {
				Director.runOnMainThread(new Runnable() {
					public void run() {
						opening = false;
						Log.tagW(TAG, "Open failed: %s (%s)", errorCode, message);
						// A pending resolve reports FAILED to its listener instead of showing the
						// retry dialog.
						if (!finishResolve(OpenResult.FAILED)) {
							showOpenError("Unable to load your game data (" + message + ").");
						}
					}
				}, false);
			}

			public ConflictResolution handleConflict(SaveBacking.Record local, SaveBacking.Record remote, String key) {
				return conflict(local, remote, key);
			}
		});
	}

	private void closeBacking() {
		setReady(false);
		if (backingOpen) {
			backingOpen = false;
			backing.close();
		}
	}

	/**
	 * Called by the backing, possibly off the main thread. The choice made in resolve settles a
	 * conflict with the same key; two versions of which one is unreadable, or with the same game,
	 * are settled at once; any other conflict is shown and the open cancelled.
	 */
	private ConflictResolution conflict(SaveBacking.Record local, SaveBacking.Record remote, final String key) {
		final ByRefParameter<MainData> localData = new ByRefParameter<MainData>();
		final ByRefParameter<MainData> remoteData = new ByRefParameter<MainData>();
		boolean localReadable = readSaveData(local.data, localData).code == ErrorCode.NO_ERROR;
		boolean remoteReadable = readSaveData(remote.data, remoteData).code == ErrorCode.NO_ERROR;
		if (!localReadable || !remoteReadable || localData.value.dataIdenticalExceptMetadata(remoteData.value)) {
			// Only readable local against unreadable remote keeps local; two unreadable versions,
			// unreadable local, or two equal games all keep the remote record.
			return localReadable && !remoteReadable ? ConflictResolution.getLocalResolution() : ConflictResolution.getRemoteResolution();
		}
		// A choice from resolve applies only to a conflict with the same key; other keys fall
		// through and are shown.
		if (key.equals(resolveKey)) {
			// The version kept takes in the other's mergeable data (purchases).
			MainData kept = resolveKeepRemote ? remoteData.value : localData.value;
			MainData dropped = resolveKeepRemote ? localData.value : remoteData.value;
			SaveBacking.Record keptRecord = resolveKeepRemote ? remote : local;
			// For example, keeping remote merges the local version's purchases into the remote
			// data; clearBytesForMerge follows the merge, before encoding.
			kept.getMergeableData().merge(dropped.getMergeableData());
			kept.clearBytesForMerge();
			byte[] bytes = encode(kept);
			if (bytes != null) {
				// The merged record keeps the kept version's screenshot, or its screenshot URI
				// when it has no image, plus its description and play time.
				SaveBacking.Record merged = keptRecord.screenshot != null
						? new SaveBacking.Record(bytes, keptRecord.screenshot, keptRecord.description, keptRecord.timePlayedMillis)
						: new SaveBacking.Record(bytes, keptRecord.screenshotURI, keptRecord.description, keptRecord.timePlayedMillis);
				return ConflictResolution.getResolutionWithValue(merged);
			}
			// If encoding fails the chosen side is kept as it is, without the merged data.
			return resolveKeepRemote ? ConflictResolution.getRemoteResolution() : ConflictResolution.getLocalResolution();
		}
		// On the main thread opening is cleared, a pending resolve hears CONFLICT and the scene is
		// pushed, while the backing is told to cancel.
		Director.runOnMainThread(new Runnable() {
			public void run() {
				opening = false;
				finishResolve(OpenResult.CONFLICT);
				showConflict(localData.value, remoteData.value, key);
			}
		}, false);
		return ConflictResolution.getCancelResolution();
	}

	private void loadFromBacking() {
		ByRefParameter<MainData> data = new ByRefParameter<MainData>();
		SaveError error = readSaveData(backing.getData().data, data);
		if (error.code == ErrorCode.NO_DATA) {
			// Nothing saved yet: a game that was never saved stays, else a new game starts.
			if (currentSaveGame == null || currentSaveGame.lastSaveData != null) {
				makeCurrent(new SaveGame(new GameData(), new DiscardableData(), new MergeableData()));
			}
		} else if (error.code != ErrorCode.NO_ERROR) {
			Log.tagW(TAG, "Can't load saved data: %s", error);
			// Closed so a retry from the dialog opens from scratch.
			closeBacking();
			if (!finishResolve(OpenResult.ERROR)) {
				showOpenError("Unable to load your game data: " + error.code.toUserFriendlyString() + ".");
			}
			return;
		} else if (currentSaveGame == null || !data.value.dataIdenticalExceptMetadata(currentSaveGame.lastSaveData)) {
			makeCurrent(new SaveGame(data.value));
		}
		// Reached on success and on no data: the conflict scene goes, a pending resolve hears
		// SUCCESS, and ready runs the queue.
		removeConflictScene();
		finishResolve(OpenResult.SUCCESS);
		setReady(true);
	}

	private void useRecoveryData() {
		MainData data = recoveryData;
		recoveryData = null;
		if (currentSaveGame != null) {
			// The current game's mergeable data is carried into the backup before it replaces the
			// game.
			data.getMergeableData().merge(currentSaveGame.mergeableData);
			data.clearBytesForMerge();
		}
		makeCurrent(new SaveGame(data));
		// false forces the write, so the backing holds the backup right away.
		saveData(false);
	}

	private void makeCurrent(SaveGame saveGame) {
		SaveGame previous = currentSaveGame;
		if (previous != null) {
			// The old game resigns before the new one becomes current, then observers are told.
			previous.resignCurrentGame();
		}
		currentSaveGame = saveGame;
		saveGame.becomeCurrentGame();
		NotificationCenter.getDefaultCenter().postNotification("SaveManagerDataDidReload", this);
	}

	private void setReady(boolean newReady) {
		if (ready == newReady) {
			return;
		}
		ready = newReady;
		if (ready) {
			NotificationCenter.getDefaultCenter().postNotification("SaveManagerCloudSaveReady", this);
			// Copied and cleared first, so a runnable that adds to the queue or changes ready
			// doesn't disturb the loop.
			List<Runnable> toRun = new ArrayList<Runnable>(runWhenReady);
			runWhenReady.clear();
			for (Runnable runnable : toRun) {
				runnable.run();
			}
		} else {
			NotificationCenter.getDefaultCenter().postNotification("SaveManagerCloudSaveNotReady", this);
		}
	}

	/**
	 * Tells the listener of a pending resolve how it ended; false if there was none.
	 */
	private boolean finishResolve(OpenResult result) {
		OpenResultListener listener = resolveListener;
		// Cleared before the listener runs, so a listener calling resolve again starts a fresh
		// pending choice.
		resolveListener = null;
		resolveKey = null;
		if (listener == null) {
			return false;
		}
		listener.run(result);
		return true;
	}

	private void showConflict(MainData local, MainData remote, String key) {
		// Only one conflict scene at a time: an earlier one is taken off the stack first.
		removeConflictScene();
		conflictScene = new ConflictScene(local, remote, key);
		Director.pushScene(conflictScene);
	}

	private void removeConflictScene() {
		if (conflictScene != null && Director.isSceneOnStack(conflictScene)) {
			// The scene may not be on top, so it is removed from a copy and the whole stack set,
			// keeping the other scenes in order.
			List<Scene> stack = new ArrayList<Scene>(Director.getSceneStack());
			stack.remove(conflictScene);
			Director.setSceneStack(stack);
		}
		conflictScene = null;
	}

	private void showOpenError(String message) {
		// Retry calls openBacking; if an open is still running it only logs a warning.
		final AnimationDialog dialog = AnimationDialog.createDialog(null, "Error", message, "Game data not loaded", "Retry", null);
		dialog.showNonModal(new Runnable() {
			public void run() {
				openBacking();
			}
		});
	}

	private void appWillPause() {
		// Must be read before closeBacking below clears backingOpen.
		reopenOnResume = backingOpen || conflictScene != null;
		saveData();
		// The copy lets a runnable register another safely; each runs after the save, receiving
		// null when there is no game.
		for (RunnableWith1Parameter<SaveGame> runnable : new ArrayList<RunnableWith1Parameter<SaveGame>>(runBeforePause)) {
			runnable.run(currentSaveGame);
		}
		// Locked, the backing stays open through the pause, and resume then skips the open because
		// backingOpen is still true.
		if (!lockedOpenForMultiplayer) {
			closeBacking();
		}
	}

	private void appWillResume() {
		if (currentSaveGame != null) {
			currentSaveGame.gameTimer.resume();
		}
		if (reopenOnResume && !backingOpen && !opening) {
			openBacking();
		}
	}

	/**
	 * Signing in makes the cloud save available, so the backing is opened again.
	 */
	@SuppressWarnings("unused")
	private void authenticationChanged(Notification note) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				// A change reopens only when signed in, no open is running and the backing was in
				// use (open or conflict shown).
				if (ServicesManager.getInstance().getSignedIn() && !opening && (backingOpen || conflictScene != null)) {
					reopen();
				}
			}
		}, false);
	}

	/**
	 * Reads saved data: an error if it is empty, unreadable, from a newer version of the game or
	 * fails validation.
	 */
	private static SaveError readSaveData(byte[] bytes, ByRefParameter<MainData> mainData) {
		// Null or empty is NO_DATA, which loadFromBacking treats as no saved game rather than an
		// error.
		if (bytes == null || bytes.length == 0) {
			return new SaveError(ErrorCode.NO_DATA);
		}
		Object root;
		try {
			root = PLStateLoader.decodeObjectWithData(bytes);
		} catch (Exception e) {
			return new SaveError(ErrorCode.INCOMPREHENSIBLE_DATA, e);
		}
		if (!(root instanceof MainData)) {
			return new SaveError(ErrorCode.INCOMPREHENSIBLE_DATA);
		}
		MainData data = (MainData) root;
		try {
			data.deserializeAll();
		} catch (StateSaverException e) {
			return new SaveError(ErrorCode.DESERIALIZATION_ERROR, e);
		}
		// minAppVersion is the oldest app version that can read the record; a higher one gives
		// INCOMPATIBLE_DATA with the record's and this app's versions.
		if (data.getMetadata().minAppVersion > Metadata.CURRENT_APP_VERSION) {
			return new SaveError(ErrorCode.INCOMPATIBLE_DATA, Dictionary.dictionaryWithObjectsAndKeys(
					data.getMetadata().appVersion, SaveError.RECORD_VERSION_KEY, Metadata.CURRENT_APP_VERSION, SaveError.APP_VERSION_KEY));
		}
		// All three parts must pass; the check stops at the first failure.
		if (!(data.getGameData().validate() && data.getDiscardableData().validate() && data.getMergeableData().validate())) {
			return new SaveError(ErrorCode.VALIDATION_ERROR);
		}
		mainData.value = data;
		return new SaveError(ErrorCode.NO_ERROR);
	}

	private static byte[] encode(MainData data) {
		try {
			// Errors are logged and become null, so callers get null instead of an exception.
			return PLStateSaver.encodedDataWithRootObject(data);
		} catch (StateSaverException e) {
			Log.tagE(TAG, "Error serializing save data", e);
			return null;
		}
	}
}
