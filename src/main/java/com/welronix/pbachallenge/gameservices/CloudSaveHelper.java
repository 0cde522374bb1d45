/*
 * Keeps a game's save data as a committed base dictionary plus two change sets, unsubmitted local
 * edits and a versioned batch sent to the cloud, and persists each one, along with a local-only
 * dictionary, in its own store file with a version and SHA-1 trailer. save() writes the local
 * files. When the cloud is available and idle, it folds unsubmitted edits into the batch, bumps
 * the batch's version, applies it to the base and requests the cloud slot. onStateLoaded or
 * onStateConflict then adopt or merge the cloud copy on the main thread and call save() again.
 * load() must run first, because submittedChanges is created only there.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

/**
 * This class makes it easier to save game data to the cloud.
 */
@Deprecated
public class CloudSaveHelper extends ChangeTracker implements AppStateClientWrapper.OnStateLoadedListener {
	static private final String TAG = "!SVDB:CloudSaveHelper";
	
	static private final int DIGEST_LENGTH = 20; // SHA-1 output is 20 bytes long
	static private final int VERSION_LENGTH = 4; // size of an int
	/**
	 * Every stored file ends with a 4-byte big-endian version followed by a 20-byte digest, so 24
	 * bytes are dropped before decoding; a 100-byte file yields a 76-byte payload.
	 */
	static private final int METADATA_LENGTH = VERSION_LENGTH + DIGEST_LENGTH;
	
	// salt mixed into the digest before and after the data
	static private final byte[] EXTRA_1 = new byte[20];
	/**
	 * addValidation and validateData must hash the same salts; changing either array makes every
	 * previously written file fail validation and be treated as absent.
	 */
	static private final byte[] EXTRA_2 = new byte[20];
	
	/**
	 * Each suffix is appended to storeName, or to a backup name, to give the four file names; a
	 * store named "game" uses "gamecommitted", "gamepending", "gamechanges" and "gamelocal".
	 */
	static private final String UNSUBMITTED_CHANGES_SUFFIX = "changes";
	static private final String SUBMITTED_CHANGES_SUFFIX = "pending";
	static private final String LOCAL_PRIVATE_SUFFIX = "local";
	static private final String COMMITTED_CHANGES_SUFFIX = "committed";
	
	/**
	 * These notifications are posted with this helper as the object.
	 */
	static public final String CLOUD_SAVE_SUCCESS_NOTIFICATION = "PBACloudSaveHelperSuccess";
	static public final String CLOUD_SAVE_FAILURE_NOTIFICATION = "PBACloudSaveHelperFail";
	static public final String CLOUD_DATA_WILL_LOAD_NOTIFICATION = "PBACloudSaveHelperDataWillLoad";
	static public final String CLOUD_DATA_DID_LOAD_NOTIFICATION = "PBACloudSaveHelperDataDidLoad"; 
	
	/**
	 * Posted when cloud data is received, before it's merged with local data
	 */
	static public final String CLOUD_DATA_RECEIVED_NOTIFICATION = "PBACloudSaveReceived";
	
	/**
	 * Posted when loaded data was saved by a newer, incompatible version of the app
	 */
	static public final String INCOMPATIBLE_VERSION_NOTIFICATION = "PBCloudSaveHelperIncompatibleVersion";
	
	/**
	 * Written into the trailer of every file; reading a file stamped with a larger number disables
	 * cloud saving.
	 */
	private int compatibilityVersion;
	
	private String storeName;
	private int cloudSlot;

	/**
	 * The batch in flight to the cloud, null until load() runs; its version is compared with this
	 * app's entry in the base state's "versions" dictionary to tell whether the cloud already
	 * holds it.
	 */
	private VersionedChangeSet submittedChanges;

	/**
	 * Cleared when a cloud request starts so save() won't start another; set back by the
	 * main-thread merge in onStateLoaded or by cloudSaveFailed(true).
	 */
	private boolean safeToSave = true;
	/**
	 * True while this helper holds the ServicesManager connection lock for a pending loadState
	 * request.
	 */
	private boolean cloudOperationInProgress;
	/**
	 * Set by the first loadCloudData call; afterwards, regaining availability re-requests cloud
	 * data.
	 */
	private boolean automaticallyLoadCloudDataOnSignIn;
	/**
	 * True for requests made by loadCloudData or a conflict, where the response replaces
	 * baseState; false for save-triggered requests, where the downloaded bytes are only written to
	 * the committed file.
	 */
	private boolean dataNeedsReload;
	
	/**
	 * If it turns out that we have a newer version of the save than we're compatible with,
	 * this tells whether or not cloud saving should be disabled.
	 */
	private boolean cloudSavingDisabled;
	
	/**
	 * Set by markLocalDataAsModified; save() writes the local-private file only while this is set
	 * and clears it once the write succeeds.
	 */
	private boolean localDataNeedsSave;
	
	/**
	 * When requesting data from the cloud, if we have a complete version of it, we keep it here until
	 * data is received (in case we don't get any data), since the local copy has extra data which must
	 * be merged. When we receive the data then we know what to actually discard out of this copy.
	 */
	private Dictionary oldBaseStateForSaveOnLoad;
	
	public CloudSaveHelper(String storeName, int cloudSlot, int compatibilityVersion) {
		// Starts with empty states; load() later replaces them with stored data.
		super(new Dictionary(), new ChangeSet(), new Dictionary(), null);
		this.compatibilityVersion = compatibilityVersion;
		this.root = this;
		this.storeName = storeName;
		this.cloudSlot = cloudSlot;
		
		// The observer method is given by name as a string, so renaming availabilityChanged
		// silently stops these callbacks.
		NotificationCenter.getDefaultCenter().addObserver(this, "availabilityChanged", "PBACloudSaveAvailabilityChanged", null);
	}
	
	/**
	 * Holds the validated file bytes read by load(), trailers still attached, so saveBackup can
	 * copy them unchanged.
	 */
	public class LoadedData {
		private boolean loadedFromBackup;
		private byte[] unsubmittedData;
		private byte[] submittedData;
		private byte[] baseData;
		private byte[] localPrivateData;
		private boolean loadedOldData;
		
		public boolean loadedFromBackup() {
			return loadedFromBackup;
		}
		
		public void saveBackup(String backupStateName) {
			// Skipped when the data already came from the backup, so the backup is never rewritten
			// from itself.
			if (!loadedFromBackup) {
				Store.writeData(baseData, backupStateName + COMMITTED_CHANGES_SUFFIX);
				Store.writeData(submittedData, backupStateName + SUBMITTED_CHANGES_SUFFIX);
				Store.writeData(unsubmittedData, backupStateName + UNSUBMITTED_CHANGES_SUFFIX);
				Store.writeData(localPrivateData, backupStateName + LOCAL_PRIVATE_SUFFIX);
			}
		}
		
		public byte[] getBaseData() {
			return baseData;
		}
		
		public byte[] getSubmittedData() {
			return submittedData;
		}
		
		public byte[] getUnsubmittedData() {
			return unsubmittedData;
		}
		
		/**
		 * The local-private file and the legacy property-list fallback do not count here.
		 */
		public boolean loadedSomeData() {
			return baseData != null || submittedData != null || unsubmittedData != null;
		}
		
		public boolean loadedOldData() {
			return loadedOldData;
		}
	}
	
	/**
	 * A change set with a counter. applyTo stamps the counter into the target's "versions"
	 * dictionary under this app's persistent ID, so a downloaded base carrying a stamp at least
	 * this large shows that the batch reached the cloud.
	 */
	static private class VersionedChangeSet extends ChangeSet {
		int version;
		boolean hasChanges;
		
		public VersionedChangeSet(PLStateLoader l) {
			
		}
		
		public VersionedChangeSet() {
			
		}
		
		@Override
		public void applyTo(Dictionary dict) {
			super.applyTo(dict);
			Dictionary versions = dict.getDictionary("versions", false);
			if (versions == null) {
				versions = new Dictionary();
				dict.put("versions", versions);
			}
			
			versions.putInt(ConcreteApplication.getConcreteApplication().getPersistentID(), version);
		}
		
		/**
		 * With changes, the batch is applied when the stamp is at least the version: version 5
		 * against stamp 4 is still pending. Without changes, the result is always true and the
		 * stamp becomes the version, so stamp 7 leads the next incrementVersion to 8.
		 */
		public boolean isApplied(Dictionary target) {
			Dictionary versions = target.getDictionary("versions");
			int applicationVersion = versions.getInt(ConcreteApplication.getConcreteApplication().getPersistentID());
			
			boolean result;
			if (hasChanges) {
				result = (applicationVersion >= version);
			} else {
				result = true;
				version = applicationVersion; 
			}
			
			return result;
		}
		
		public void saveState(PLStateSaver s) throws StateSaverException {
			s.putInt("version", version);
			s.putBoolean("hasChanges", hasChanges);
			
			// Own fields are written before the superclass state; initWithStateLoader reads them
			// back by key, so order within the saver does not matter.
			super.saveState(s);
		}
		
		public void initWithStateLoader(PLStateLoader l) throws StateSaverException {
			super.initWithStateLoader(l);
			version = l.getInt("version");
			hasChanges = l.getBoolean("hasChanges");
		}
		
		public void incrementVersion() {
			version++;
			// Marks the batch as carrying changes, so isApplied compares versions instead of
			// re-syncing.
			hasChanges = true;
		}
		
		@Override
		public void clear() {
			// Clearing drops hasChanges, so the next isApplied call adopts the cloud stamp as the
			// version.
			hasChanges = false;
			super.clear();
		}
		
		@Override
		public void removeAllValues() {
			hasChanges = false;
			super.removeAllValues();
		}
		
		public boolean getHasChanges() {
			return hasChanges;
		}
	}
	
	public synchronized boolean isAllDataSavedToCloud() {
		// True only when no relevant edits are waiting and the current batch's stamp is already in
		// baseState.
		return !unsubmittedChanges.hasRelevantChanges(baseState) && submittedChanges.isApplied(baseState);
	}
	
	/**
	 * You can call this after modifying data and it will safely save it to disk and then (if it can)
	 * upload it to the cloud and merge it.
	 */
	public synchronized void save() {
		if (localDataNeedsSave) {
			try {
				// The local-only dictionary is written before any cloud check, so it is stored
				// even when cloud saving is unavailable.
				byte[] localData = addValidation(DictionaryWrapper.toData(localPrivateState));
				Store.writeData(localData, storeName + LOCAL_PRIVATE_SUFFIX);
				localDataNeedsSave = false;
			} catch (StateSaverException e) {
				Log.tagE(TAG, "Error saving changes for %s", e, storeName);
			}
		}
		
		// A cloud round trip starts only when no request is in flight and the previous response
		// has been merged.
		if (safeToSave && !cloudSavingDisabled && !cloudOperationInProgress &&
				CloudSave.getCloudSaveAvailable()) {
			if (unsubmittedChanges.hasRelevantChanges(baseState) || !submittedChanges.isApplied(baseState)) {
				ServicesManager.getInstance().lockConnection(this);
				cloudOperationInProgress = true;
				safeToSave = false;
				dataNeedsReload = false;
				// New edits are folded in only after the previous batch is confirmed; an
				// unconfirmed batch keeps its version and contents, and later edits wait in
				// unsubmittedChanges. Example: batch 3 confirmed, new edits become batch 4.
				if (submittedChanges.isApplied(baseState)) {
					submittedChanges.apply(unsubmittedChanges);
					unsubmittedChanges.clear();
					submittedChanges.incrementVersion();
					try {
						// The pending file is written before the request, so a later load() still
						// finds the batch if no response arrives.
						Store.writeData(addValidation(PLStateSaver.encodedDataWithRootObject(submittedChanges)), storeName + SUBMITTED_CHANGES_SUFFIX);
					} catch (StateSaverException e) {
						Log.tagE(TAG, "Error saving submitted changes for %s", e, storeName);
					}
				}
				// Stamps the batch version into baseState before the request goes out.
				submittedChanges.applyTo(baseState);

				try {
					Log.tagD(TAG, "save(): instead calling loadState(..., %d)", cloudSlot);
					// The response arrives through onStateLoaded or onStateConflict; a
					// RuntimeException here moves the batch back into unsubmitted edits through
					// cloudSaveFailed(true).
					AppStateClientWrapper.getInstance().loadState(this, cloudSlot);
				} catch (RuntimeException e) {
					Log.tagE(TAG, "Error loading from cloud", e);
					cloudSaveFailed(true);
				}
			} else {
				Log.tagD(TAG, "save(): No interesting changes; not saving. (%s)", storeName);
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCESS_NOTIFICATION, this);
				// Returning here skips the unsubmitted-file write below, which holds nothing
				// relevant in this case.
				return;
			}
		} else if (cloudSavingDisabled || !CloudSave.getCloudSaveAvailable()) {
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILURE_NOTIFICATION, this);
		}
		
		try {
			// Rewritten on every path except the early return; after a fold it stores the
			// now-empty edit set.
			byte[] data = addValidation(PLStateSaver.encodedDataWithRootObject(unsubmittedChanges));
			Store.writeData(data, storeName + UNSUBMITTED_CHANGES_SUFFIX);
		} catch (StateSaverException e) {
			Log.tagE(TAG, "Error saving changes for %s", e, storeName);
		}
	}
	
	private void cloudSaveFailed(boolean cleanShutdown) {
		synchronized (this) {
			// The connection lock is released and failure posted only if a request was actually
			// marked in progress, so repeated calls are harmless.
			if (cloudOperationInProgress) {
				cloudOperationInProgress = false;
				Log.tagW(TAG, "Cloud operation aborted (%s)", storeName);
				ServicesManager.getInstance().unlockConnection(this);
				
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILURE_NOTIFICATION, this);
			}
			// When false, cloud saves from save() stay blocked until a later loadCloudData
			// response sets this back.
			safeToSave = cleanShutdown;

			// A clean abort returns the batch's changes to the unsubmitted set and clears the
			// pending file, so the next save() resubmits them under a new version.
			if (cleanShutdown && submittedChanges != null && submittedChanges.getHasChanges()) {
				unsubmittedChanges.apply(submittedChanges);
				submittedChanges.clear();
				try {
					byte[] data = addValidation(PLStateSaver.encodedDataWithRootObject(unsubmittedChanges));
					Store.writeData(null, storeName + SUBMITTED_CHANGES_SUFFIX);
					Store.writeData(data, storeName + UNSUBMITTED_CHANGES_SUFFIX);
				} catch (StateSaverException e) {
					Log.tagE(TAG, "Error saving changes for %s", e, storeName);
				}
			}
		}
	}
	
	private void availabilityChanged(Notification n) {
		// Losing availability aborts without a clean shutdown. Regaining it reloads only if
		// loadCloudData has been called before.
		if (!CloudSave.getCloudSaveAvailable()) {
			if (cloudOperationInProgress) {
				Log.tagW(TAG, "Availability changed while a cloud operation was in progress.");
			}
			cloudSaveFailed(false);
		} else {
			if (automaticallyLoadCloudDataOnSignIn) {
				loadCloudData();
			}
		}
	}
	
	/**
	 * Load the latest data from local disk.
	 * 
	 * @param backupStoreName The name of a backup store to load data from if the primary file is
	 * not available.
	 * @param forceBackupUse If true, only use the backup store
	 * @param loadCloudData If true, then cloud data is requested as well
	 * @return The LoadedData objects that contains the data as loaded and any additional info.
	 */
	public LoadedData load(final String backupStoreName, boolean forceBackupUse, boolean loadCloudData) {
		// Any stored class that cannot be instantiated is decoded as an empty placeholder, so an
		// unknown type does not abort the whole load.
		PLStateLoader.Delegate delegate = new PLStateLoader.DelegateAdapter() {

			public PLSavable cannotInstantiateObject(PLStateLoader l, final String className) throws StateSaverException {
				return new PLSavable() {

					public void saveState(PLStateSaver s) throws StateSaverException {
					}
					
					public void initWithStateLoader(PLStateLoader l) throws StateSaverException {
					}
					
					public String toString() {
						return "Uninstantiated " + className;
					}
					
				};
			}
			
		};
		
		LoadedData loadedData = new LoadedData();
		loadedData.loadedFromBackup = forceBackupUse;
		
		// With forceBackupUse, all four files come from the backup name.
		String usedStoreName = forceBackupUse ? backupStoreName : storeName;
		
		byte[] data = Store.readData(usedStoreName + COMMITTED_CHANGES_SUFFIX);
		// validateData returns null for a missing file, a file shorter than the 24-byte trailer,
		// or a digest mismatch.
		data = validateData(data);
		boolean noData = false;
		if (data != null) {
			baseState = DictionaryWrapper.fromData(data, data.length-METADATA_LENGTH, delegate, false);
		} else {
			baseState = null;
			noData = true;
		}
		if (baseState == null) {
			Log.tagW(TAG, "No base state for %s", storeName);
			// The backup is tried only for the base file, but once it is used, usedStoreName makes
			// the other three files come from the backup as well.
			if (backupStoreName != null && !loadedData.loadedFromBackup) {
				data = Store.readData(backupStoreName + COMMITTED_CHANGES_SUFFIX);
				data = validateData(data);
				if (data != null) {
					loadedData.loadedFromBackup = true;
					usedStoreName = backupStoreName;
					baseState = DictionaryWrapper.fromData(data, data.length-METADATA_LENGTH, delegate, false);
				}
			}
			if (baseState == null) {
				if (backupStoreName != null) {
					Log.tagW(TAG, "No base state or backup state for %s", storeName);
				}
				// noData stays true unless a change set decodes below, which triggers the legacy
				// fallback.
				baseState = new Dictionary();
				noData = true;
			}
		}
		loadedData.baseData = data;
		
		data = Store.readData(usedStoreName + SUBMITTED_CHANGES_SUFFIX);
		data = validateData(data);
		loadedData.submittedData = data;
		if (data != null) {
			try {
				// A decoded root that is not a VersionedChangeSet is logged, and submittedChanges
				// keeps its earlier value.
				submittedChanges = (VersionedChangeSet) PLStateLoader.decodeObjectWithData(data, 0, data.length - METADATA_LENGTH, delegate);
				noData = false;
			} catch (StateSaverException e) {
				Log.tagE(TAG, "Error loading submitted changes for %s (%s)", e, storeName, usedStoreName);
			} catch (ClassCastException e) {
				Log.tagE(TAG, "Invalid object in submitted changes for %s (%s)", e, storeName, usedStoreName);
			}
		}
		if (submittedChanges == null) {
			// A fresh batch has no changes, so isApplied reports true and adopts the cloud stamp.
			submittedChanges = new VersionedChangeSet();
		}
		
		data = Store.readData(usedStoreName + UNSUBMITTED_CHANGES_SUFFIX);
		data = validateData(data);
		if (data != null) {
			try {
				unsubmittedChanges = (ChangeSet) PLStateLoader.decodeObjectWithData(data, 0, data.length - METADATA_LENGTH, delegate);
				noData = false;
			} catch (StateSaverException e) {
				Log.e("Error loading unsubmitted changes for %s (%s)", e, storeName, usedStoreName);
			}
		}
		loadedData.unsubmittedData = data;
		if (unsubmittedChanges == null) {
			unsubmittedChanges = new ChangeSet();
		}
		
		
		// The local-private file never clears noData.
		data = Store.readData(usedStoreName + LOCAL_PRIVATE_SUFFIX);
		data = validateData(data);
		loadedData.localPrivateData = data;
		if (data != null) {
			localPrivateState = DictionaryWrapper.fromData(data, data.length-METADATA_LENGTH, delegate, false);
		}
		if (localPrivateState == null) {
			localPrivateState = new Dictionary();
		}
		
		// Legacy fallback reads a file named by the bare store name, without a trailer, as a
		// property list; the backup is tried when the primary is missing or empty, and any
		// exception is only logged.
		if (noData) {
			data = Store.readData(storeName);
			if ((data == null || data.length == 0) && backupStoreName != null) {
				data = Store.readData(backupStoreName);
			}
			if (data != null) {
				try {
					PropertyList pl = new PropertyList(data);
					Dictionary oldData = (Dictionary) pl.getRootObject();
					loadedData.loadedOldData = true;
					applyChangesFromDictionary(oldData);
				} catch (Exception e) {
					Log.tagE(TAG, "Error loading old data", e);
				}
			}
		}
		
		if (loadCloudData) {
			loadCloudData();
		} else if (!submittedChanges.isApplied(baseState)) {
			oldBaseStateForSaveOnLoad = deepCopy(baseState);
			submittedChanges.applyTo(baseState);
		}
		return loadedData;
	}
	
	/**
	 * Nested Dictionaries are replaced by recursive copies while other values are shared. applyTo
	 * writes into the nested "versions" dictionary, so a shallow copy would receive the stamp too.
	 */
	static private Dictionary deepCopy(Dictionary dict) {
		dict = new Dictionary(dict);
		Iterator<Map.Entry<String, Object>> it = dict.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			Object value = entry.getValue();
			if (value instanceof Dictionary) {
				entry.setValue(deepCopy((Dictionary)value));
			}
		}
		return dict;
	}

	
	private byte[] validateData(byte[] data) {
		if (data != null && data.length >= METADATA_LENGTH) {
			boolean ok = true;
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				
				digest.update(EXTRA_1);
				// The digest covers salt, payload plus version bytes, then salt, which is the same
				// sequence addValidation hashes.
				digest.update(data, 0, data.length-DIGEST_LENGTH);
				digest.update(EXTRA_2);
				
				byte[] output = digest.digest();
				for (int i = 0; i < DIGEST_LENGTH; i++) {
					if (output[i] != data[data.length - DIGEST_LENGTH + i]) {
						ok = false;
						break;
					}
				}
				
				if (ok) {
					// Bytes are sign-extended, so each lower byte is masked: a stored 0xFF would
					// become -1 without "&0xff" instead of 255. The top byte needs no mask because
					// shifting by 24 discards the extension.
					int version = ((data[data.length - METADATA_LENGTH] << 24)
							| ((data[data.length - METADATA_LENGTH + 1] << 16)&0xff0000)
							| ((data[data.length - METADATA_LENGTH + 2] << 8)&0xff00)
							| (data[data.length - METADATA_LENGTH + 3]&0xff));
					if (version > compatibilityVersion) {
						Log.tagW(TAG, "Loaded version save by version %d but my version is %d. Disabling saving.", version, compatibilityVersion);
						NotificationCenter.getDefaultCenter().postNotification(INCOMPATIBLE_VERSION_NOTIFICATION, this);
						cloudSavingDisabled = true;
					}
					// Data from a newer version is still returned, so it loads locally; only cloud
					// saving is turned off.
					return data;
				} else {
					Log.tagE(TAG, "Data validation failed!", new Throwable());
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				// Without SHA-1 the file is accepted unchecked.
				return data;
			}
		}
		return null;
	}
	
	private byte[] addValidation(byte[] data) {
		if (data == null) {
			return null;
		} else {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				
				digest.update(EXTRA_1);
				digest.update(data);
				// The version is packed big-endian, matching how validateData unpacks it.
				byte[] version = { (byte)(compatibilityVersion >> 24),
						           (byte)(compatibilityVersion >> 16),
						           (byte)(compatibilityVersion >>  8),
						           (byte)(compatibilityVersion      )};
				digest.update(version);
				digest.update(EXTRA_2);
				byte[] output = digest.digest();
				
				// A 100-byte payload becomes 124 bytes: payload, 4 version bytes, 20 digest bytes.
				byte[] newData = new byte[data.length + version.length + output.length];
				System.arraycopy(data, 0, newData, 0, data.length);
				System.arraycopy(version, 0, newData, data.length, version.length);
				System.arraycopy(output, 0, newData, data.length + version.length, output.length);
				
				return newData;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return data;
			}
		}
	}
	
	/**
	 * Load the latest data from the cloud and merge with local data. If we haven't yet
	 * been logged in (or if we get logged out at some point), this will be run automatically. It
	 * is safe to call this method multiple times whether or not it is actually ready to do anything.
	 * Note that if this results in cloud data being loaded, the new data might actually be the same
	 * as what we already have (i.e. to result in a no-op).
	 */
	public synchronized void loadCloudData() {
		// Set even when nothing can run yet, so a later sign-in retries through
		// availabilityChanged.
		automaticallyLoadCloudDataOnSignIn = true;
		if (!cloudOperationInProgress && !cloudSavingDisabled && CloudSave.getCloudSaveAvailable()) {
			// A download starts only when no batch is waiting and no copy is held; otherwise
			// save() resubmits the batch first.
			if (submittedChanges.isApplied(baseState) && oldBaseStateForSaveOnLoad == null) {
				cloudOperationInProgress = true;
				ServicesManager.getInstance().lockConnection(this);
				safeToSave = false;
				dataNeedsReload = true;

				Log.tagD(TAG, "loadState(..., %d)", cloudSlot);
				try {
					AppStateClientWrapper.getInstance().loadState(this, cloudSlot);
				} catch (RuntimeException e) {
					Log.tagW(TAG, "Disconnected while trying to load cloud data. (%s)", storeName);
					cloudOperationInProgress = false;
					ServicesManager.getInstance().unlockConnection(this);
					NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILURE_NOTIFICATION, this);
				}
			} else {
				if (oldBaseStateForSaveOnLoad != null) {
					// Restores the base without the locally applied batch, so save() sees the
					// batch as unconfirmed and resends it.
					baseState = oldBaseStateForSaveOnLoad;
					oldBaseStateForSaveOnLoad = null;
					updateChildrenTrackers();
				}
				save(); // trigger cloud saving (in case we're behind)
			}
		}
	}
	
	/**
	 * Reached from the cloud wrapper and also from onStateConflict with status 0 and rebuilt data.
	 */
	public void onStateLoaded(int statusCode, final int stateKey, final byte[] localData) {
		Log.tagD(TAG, "onStateLoaded(%d, %d, %d bytes)", statusCode, stateKey, localData != null ? localData.length : -1);
		// A missing key counts as success: localData may then be null, validation fails, and the
		// reloaded base becomes empty.
		if (statusCode == AppStateClientWrapper.STATUS_OK || statusCode == AppStateClientWrapper.STATUS_STATE_KEY_NOT_FOUND) {
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_RECEIVED_NOTIFICATION, this);
			// The merge runs later on the main thread, while the connection lock is released right
			// after posting, possibly before the merge runs.
			Director.runOnMainThread(new Runnable() {
				
				public void run() {
					final boolean reloaded = dataNeedsReload;
					
					if (reloaded) {
						Log.tagD(TAG, "Preparing to reload data for state %d loading", stateKey);
						NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_WILL_LOAD_NOTIFICATION, CloudSaveHelper.this);
					}

					synchronized (CloudSaveHelper.this) {
						safeToSave = true;

						// Merge the downloaded cloud data with the local state.
						if (reloaded) {
							byte[] data = validateData(localData);
							
							if (data != null) {
								baseState = DictionaryWrapper.fromData(data, data.length-METADATA_LENGTH, null, false);
							} else {
								baseState = null;
							}

							if (baseState == null) {
								baseState = new Dictionary();
							}
							
							updateChildrenTrackers();
						}

						// The downloaded bytes are stored with their trailer intact, even when
						// baseState was not replaced.
						Store.writeData(localData, storeName + COMMITTED_CHANGES_SUFFIX);

						// If the base carries the batch stamp, the batch is confirmed, cleared and
						// written empty; otherwise it is re-applied on top.
						if (submittedChanges.isApplied(baseState)) {
							submittedChanges.clear();
							try {
								Store.writeData(addValidation(PLStateSaver.encodedDataWithRootObject(submittedChanges)), storeName + SUBMITTED_CHANGES_SUFFIX);
							} catch (StateSaverException e) {
								Log.tagE(TAG, "Error saving submitted changes after load", e);
							}
						} else {
							submittedChanges.applyTo(baseState);
						}
					}
					
					if (reloaded) {
						Log.tagD(TAG, "Finished reloading data after state %d loaded", stateKey);
						
						NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_DID_LOAD_NOTIFICATION, CloudSaveHelper.this);
					}
					
					if (isAllDataSavedToCloud()) {
						NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCESS_NOTIFICATION, CloudSaveHelper.this);
					}
					
                    // Pushes any edits made while the request was in flight.
                    save(); // trigger cloud saving (in case we're behind)
				}
				
			});
			
			synchronized (CloudSaveHelper.this) {
				if (cloudOperationInProgress) {
					cloudOperationInProgress = false;
					ServicesManager.getInstance().unlockConnection(this);
				}
			}
		} else {
			Log.tagW(TAG, "onStateLoaded called with status %d (stateKey = %d)", statusCode, stateKey);
			// Only a write-size-exceeded status counts as a clean shutdown; other statuses leave
			// cloud saves blocked.
			cloudSaveFailed(statusCode == AppStateClientWrapper.STATUS_WRITE_SIZE_EXCEEDED);
		}
	}
	
	/**
	 * This gets called (instead of onStateLoaded) in a case where the local and server copies conflict.
	 */
	public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData) {
		// The server copy is taken and the pending batch applied if the copy lacks it; the result
		// is repackaged and passed to onStateLoaded. If the server data fails validation, the
		// current baseState is sent instead.
		Log.tagD(TAG, "onStateConflict(%d, %s, %d bytes, %d bytes)", stateKey, resolvedVersion, localData.length, serverData.length);
		
		final byte[] validData = validateData(serverData);
		Director.runOnMainThread(new Runnable() {

			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_WILL_LOAD_NOTIFICATION, CloudSaveHelper.this);
				synchronized (this) {
					Dictionary resolvedState = baseState;
					if (validData != null) {
						// Makes onStateLoaded's main-thread merge replace baseState with the
						// resolved data.
						dataNeedsReload = true;
						// This local variable shadows the field; the field changes only inside
						// onStateLoaded.
						Dictionary baseState = DictionaryWrapper.fromData(validData, validData.length - METADATA_LENGTH, null, false);
						if (baseState == null) {
							baseState = new Dictionary();
						}

						if (!submittedChanges.isApplied(baseState)) {
							submittedChanges.applyTo(baseState);
						}
						
						
						resolvedState = baseState;
					}

					try {
						byte[] resolvedData = addValidation(DictionaryWrapper.toData(resolvedState));
						onStateLoaded(0, stateKey, resolvedData);
					} catch (Exception e) {
						Log.tagE(TAG, "Error resolving conflict for %s", e, storeName);
						cloudSaveFailed(true);
					}
				}
				
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_DID_LOAD_NOTIFICATION, CloudSaveHelper.this);
			}
			
		});
		
	}

	@Override
	public void removeAllValues() {
		// Also drops the held base copy and empties the batch, so nothing stale is resubmitted.
		oldBaseStateForSaveOnLoad = null;
		submittedChanges.removeAllValues();
		super.removeAllValues();
	}
	
	public int getStateKey() {
		return cloudSlot;
	}

	@Override
	public void markLocalDataAsModified() {
		// Only flags the change; the local-private file is written at the next save().
		localDataNeedsSave = true;
	}

	public void createErrorReport(StringBuilder sb) {
		// Appends all four store files for this helper.
		CloudSave.appendFileToErrorReport(sb, storeName + COMMITTED_CHANGES_SUFFIX);
		CloudSave.appendFileToErrorReport(sb, storeName + SUBMITTED_CHANGES_SUFFIX);
		CloudSave.appendFileToErrorReport(sb, storeName + UNSUBMITTED_CHANGES_SUFFIX);
		CloudSave.appendFileToErrorReport(sb, storeName + LOCAL_PRIVATE_SUFFIX);
	}
}
