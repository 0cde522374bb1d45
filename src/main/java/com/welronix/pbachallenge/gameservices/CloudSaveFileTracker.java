package com.welronix.pbachallenge.gameservices;

import android.os.Build;
import android.util.Base64;

import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.crashreport.ErrorReport;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

// Do not use this class directly.
// Syncs local Store files to GooglePlay AppStateManager data.
// It uses AppStateManager's conflict-detection mechanism (by storing the saved data inside a Dictionary along with metadata like save time)
// In order to preserve the data in the event that one is saving to the cloud and another device is also saving but isn't seeing the data from other versions
@Deprecated
public class CloudSaveFileTracker {
	/**
	 * Callbacks arrive on a background thread and are serialized by callbackLock. saveKey is the
	 * version number assigned when the data was reported.
	 */
	public static interface Delegate{
		// called on a background thread when new data is available
		void saveDataAvailable(List<CloudSaveData> fileVersions, Object saveKey);
	}
	
	/**
	 * This is an immutable snapshot of one save version. uploaded is true only for data known to
	 * match the server copy.
	 */
	public static class CloudSaveData{
		public final byte[] data;
		public final Date saveDate;
		public final String savingDeviceModel;
		public final String savingDeviceID;
		public final boolean uploaded;
		
		public CloudSaveData(byte[] data, Date saveDate, String savingDeviceModel, String savingDeviceID, boolean uploaded){
			this.data=data;
			this.saveDate=saveDate;
			this.savingDeviceModel=savingDeviceModel;
			this.savingDeviceID=savingDeviceID;
			this.uploaded=uploaded;
		}
		
		private void appendIfNotNull(StringBuilder s, String name, Object value){
			if (value!=null){
				s.append(name);
				s.append("=");
				s.append(value);
				s.append(("; "));
			}
		}
		
		/**
		 * The fields are read from the wrapped dictionary. Raw, unwrapped data yields a null date,
		 * model and device ID.
		 */
		private CloudSaveData(CloudSaveFile file, boolean uploaded){
			this(file.getParsedData().getData(DATA_KEY), file.getParsedData().getDate(SAVE_DATE_KEY), file.getParsedData().getString(SAVING_DEVICE_MODEL_KEY), file.getParsedData().getString(SAVING_DEVICE_ID_KEY), uploaded);
		}
		
		@Override
		public String toString(){
			StringBuilder s=new StringBuilder();
			s.append("{CloudSaveData: data=");
			s.append(data.length);
			s.append(" bytes; ");
			appendIfNotNull(s, "saveDate", saveDate);
			appendIfNotNull(s, "savingDeviceModel", savingDeviceModel);
			appendIfNotNull(s, "savingDeviceID", savingDeviceID);
			s.append("uploaded=");
			s.append(uploaded);
			s.append("}");
			return s.toString();
		}
	}
	
	private static final String TAG="CloudSaveFileTracker";
	
	// The version of the format used by CloudSaveFileTracker. If we change the format, we should rename the key.
	private static final String WRAPPER_VERSION_KEY="CloudSaveFileTracker";
	// Can be noted as an observer of this notification to be informed if something goes wrong while saving data.
	// Possible ideas for how to handle this: notify the user, wait until something else gets written to the local file system and try again, give up, etc.
	public static final String FAILED_TO_SAVE_NOTIFICATION="PBACloudSaveTrackedFileFailedToSave";
	public static final String FAILED_TO_SAVE_ERROR_KEY="error";
	// Can be used as an observer for this notification if they want to wait until their file has been successfully saved.
	// Note: this notification is only sent on the change from having non-saved data to all the data being uploaded.
	public static final String SUCCESSFULLY_SAVED_NOTIFICATION="PBACloudSaveTrackedFileSavedSuccessfully";
	
	// Prevent multiple threads from modifying the state concurrently.
	// We use a separate lock for committing data to avoid one of the sync methods holding the lock and a straggling 
	// callback trying to check if its data is still relevant.
	private Object lock=new Object();
	/**
	 * This lock is separate from lock, so a slow delegate never blocks state changes.
	 */
	private Object callbackLock=new Object();//Prevent multiple threads from trying to execute delegate.saveDataAvailable at the same time
	
	//The underlying data is stored in a dictionary with this key
	private static final String DATA_KEY="data", SAVE_DATE_KEY="saveDate", SAVING_DEVICE_MODEL_KEY="savingDeviceModel", SAVING_DEVICE_ID_KEY="savingDeviceID";
	/**
	 * The file holds either serialized bytes or a parsed dictionary, and lazily derives the other.
	 * If serialization fails, getData() returns null.
	 */
	private static class CloudSaveFile {
		private byte[] data;
		private Dictionary parsedData;
		
		public CloudSaveFile(byte[] data){
			this.data=data;
		}
		
		public CloudSaveFile(Dictionary dataToWrite){
			this.parsedData=dataToWrite;
		}
		
		public byte[] getData(){
			if (data==null){
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				try {
					PropertyListWriter.writeObjectToStream(parsedData, out);
					data=out.toByteArray();
				} catch (IOException e) {
					e.printStackTrace();				
				}
			}
			return data;
		}
		
		public Dictionary getParsedData(){
			if (parsedData==null){
				if (data!=null){
					try {
						PropertyList plist=new PropertyList(data);
						parsedData=(Dictionary)plist.getRootObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only dictionaries tagged with a nonzero WRAPPER_VERSION_KEY count as wrapped.
				// Any other payload, including bytes that fail to parse, is treated as raw save
				// data and wrapped below under DATA_KEY.
				if (parsedData!=null && parsedData.getInt(WRAPPER_VERSION_KEY)==0){
					parsedData=null;
				}
				if (parsedData==null){
					// This keeps getParsedData() from ever returning null, so callers can always
					// read DATA_KEY.
					parsedData=Dictionary.dictionaryWithObjectsAndKeys(data, DATA_KEY);
				}
			}
			return parsedData;
		}
	}
	
	private final Delegate delegate;
	// to keep downloads and delegate notifications in the correct order, we keep track of which one
	// "started" last, and won't notify the delegate for an out-of-date one.
	private int versionKey;
	
	private final boolean localSavingAllowed;
	
	private final int cloudSlot;
	private final String fileName;
	private CloudSaveFile unsubmittedFile, pendingFile, committedFile;
	private String resolutionVersion;
	private boolean cloudOperationInProgress;
	private boolean serverStateKnown;// True once the server's copy has been loaded; avoids redundantly uploading data that's already there
	private boolean writeFailed;
	
	public CloudSaveFileTracker(String fileName, int cloudSlot, Delegate delegate){
		this.delegate=delegate;
		this.cloudSlot=cloudSlot;
		this.fileName=fileName;
		localSavingAllowed=true;
		
		loadLocalData();
		
		// The tracker observes its own availability notification and then checks once immediately.
		// This starts a cloud load if cloud saving is already available.
		NotificationCenter.getDefaultCenter().addObserver(this, "availabilityChanged", "PBACloudSaveAvailabilityChanged", null);
		availabilityChanged(null);
	}
	
	private final AppStateClientWrapper.OnStateLoadedListener resultCallback=new AppStateClientWrapper.OnStateLoadedListener() {
		
		@Override
		public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
			handleLoaded(localData, statusCode, null);
		}
		
		@Override
		public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData) {
			// conflicts are handled like a successful load carrying a resolution version
			handleLoaded(serverData, AppStateClientWrapper.STATUS_OK, resolvedVersion);
		}
	};
	
	private void handleLoaded(byte[] serverData, int statusCode, String newConflictResolutionVersion){
		Log.tagD(TAG, "handleLoaded(%d bytes, %d, %s) (%s)", (serverData!=null) ? serverData.length : -1, statusCode, newConflictResolutionVersion, fileName);
		boolean writeFailedBefore=false;
		
		synchronized(lock){
			// This is sampled before any state changes, so that SUCCESSFULLY_SAVED_NOTIFICATION
			// fires only on the transition from not uploaded to uploaded.
			boolean fileWasUploadedBefore=checkIfCurrentFileIsUploaded();
			// This is cleared before the submit calls below, because submitPendingDataUnlocked
			// refuses to run while an operation is in progress.
			cloudOperationInProgress=false;
			this.resolutionVersion=newConflictResolutionVersion;
			
			switch (statusCode){
				// Intentional fall-through. A missing key is treated as a successful load of an
				// empty payload. CloudSaveFile then wraps the empty bytes under DATA_KEY, because
				// they carry no wrapper version.
				case AppStateClientWrapper.STATUS_STATE_KEY_NOT_FOUND: // state key not found on the server
					serverData=new byte[0];
				case AppStateClientWrapper.STATUS_OK: // ok
					CloudSaveFile newFile=new CloudSaveFile(serverData);
					serverStateKnown=true;
					if (pendingFile!=null){
						// We just expected to receive the same data that we uploaded.
						// If uploading went as expected, then the CloudSaveData objects will return the same values for everything except the save date.
						// If that's the case, we just need to update our committed file.
						// If not, then someone else must have saved something since we last saved, and we need to carefully merge the data.
						
						if (Arrays.equals(pendingFile.getParsedData().getData(DATA_KEY), newFile.getParsedData().getData(DATA_KEY))){
							// The on-disk committed copy is written before the in-memory reference
							// changes. A failed write is only recorded here and reported after the
							// lock is released.
							if (!Store.writeData(newFile.getData(), getCommittedFileName()))
								noteWriteErrorForLaterReporting();
							committedFile=newFile;
							if (newConflictResolutionVersion!=null)
								resolveConflictBetweenIdenticalData();
							else{
								pendingFile=null;
								Store.writeData(null, getPendingFileName());
								submitUnsubmittedDataUnlocked();
							}
							incrementVersionAndReportDataAvailableToDelegate();
						}else{
							// If newer unsubmitted data already exists, it supersedes the pending
							// copy, so the pending copy is simply dropped.
							if (unsubmittedFile==null){
								if (!Store.writeData(pendingFile.getData(), getUnsubmittedFileName()))
									noteWriteErrorForLaterReporting();
								unsubmittedFile=pendingFile;
							}
							pendingFile=null;
							Store.writeData(null, getPendingFileName());
							// Both versions go to the delegate to merge. The first element becomes
							// debugData, so here that is the server copy. In the other merge
							// below, the local unsubmitted copy comes first.
							incrementVersionAndReportDataAvailableToDelegate(new CloudSaveData(newFile, true), new CloudSaveData(unsubmittedFile, false));
						}
					}else{
						// The statusCode!=STATUS_STATE_KEY_NOT_FOUND check stops a missing server key from counting as
						// disagreement when nothing has been committed locally yet. In that case
						// the empty load falls to the agreeing branch below.
						if ((committedFile!=null && !Arrays.equals(committedFile.getParsedData().getData(DATA_KEY), newFile.getParsedData().getData(DATA_KEY))) || (committedFile==null && statusCode!=AppStateClientWrapper.STATUS_STATE_KEY_NOT_FOUND)){
							// The server data and local data aren't in agreement, and there may be others who still have the new server data.
							// To ensure safety, we have to doom everyone on both sides and merge the server data with the local unsubmitted data
							if (unsubmittedFile!=null){
								incrementVersionAndReportDataAvailableToDelegate(new CloudSaveData(unsubmittedFile, false), new CloudSaveData(newFile, true));
							}else{
								committedFile=newFile;
								if (!Store.writeData(committedFile.getData(), getCommittedFileName()))
									noteWriteErrorForLaterReporting();
								incrementVersionAndReportDataAvailableToDelegate(newFile, true);
								if (newConflictResolutionVersion!=null)
									resolveConflictBetweenIdenticalData();
							}
						}else{
							if (!Store.writeData(newFile.getData(), getCommittedFileName()))
								noteWriteErrorForLaterReporting();
							committedFile=newFile;
							if (newConflictResolutionVersion!=null)
								resolveConflictBetweenIdenticalData();
							else
								submitUnsubmittedDataUnlocked();
							incrementVersionAndReportDataAvailableToDelegate();
						}
					}
					break;
				case AppStateClientWrapper.STATUS_WRITE_SIZE_EXCEEDED: // state too big
					if (unsubmittedFile==null){
						unsubmittedFile=pendingFile;
						pendingFile=null;
						// The rejected pending data is moved back to unsubmitted so it survives on
						// disk. It is not retried automatically here.
						if (!Store.writeData(unsubmittedFile.getData(), getUnsubmittedFileName()))
							noteWriteErrorForLaterReporting();
						Store.writeData(null, getPendingFileName());
						ErrorReport report=Asserts.CSAssertd(false, "File size too big (%d bytes)", unsubmittedFile.getData().length);
						// 512*1024*1024 = 536,870,912 bytes. Only payloads under this size are
						// attached to the report, as Base64.
						if (unsubmittedFile.getData().length < 512*1024*1024)
							report.setExtraData(Dictionary.dictionaryWithObjectsAndKeys(Base64.encodeToString(unsubmittedFile.getData(), Base64.DEFAULT), "file"));
						report.submitAssertionFailure();
					}else{
						pendingFile=null;
						Store.writeData(null, getPendingFileName());
						// Newer unsubmitted data exists, so the oversized pending copy is
						// discarded in its favour.
						submitUnsubmittedDataUnlocked();
					}
					break;
				default:
					Log.tagI(TAG, "Status %d returned for %s, giving up for now.", statusCode, fileName);
					break;
			}
			// The flag is taken and cleared under the lock. reportWriteError then runs outside it,
			// so observers are never notified while the lock is held.
			writeFailedBefore=writeFailed;
			writeFailed=false;
			
			// For users waiting for their data to finish saving, send a notification if the change 
			// it wasn't uploaded and now it is
			if (!fileWasUploadedBefore && checkIfCurrentFileIsUploaded()){
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(SUCCESSFULLY_SAVED_NOTIFICATION, this);

				Log.tagI(TAG, "Newly uploaded file");
			}
		}
		
		// This runs after the lock is released, using the value captured inside the synchronized
		// block.
		if (writeFailedBefore)
			reportWriteError();
	}
	
	private void noteWriteErrorForLaterReporting(){
		Exception e=new Exception();
		// Element 1 is the caller of this method, which is the site of the failed write. Element 0
		// would be this method itself.
		StackTraceElement trace=e.getStackTrace()[1];
		Log.tagW(TAG, "Write failure at %s (%s)", trace, fileName);
		writeFailed=true;
	}
	private void reportWriteError(){
		Log.tagW(TAG, "Reporting write failure to app. (%s)", fileName);
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread(FAILED_TO_SAVE_NOTIFICATION, this);
	}
	
	private void resolveConflictBetweenIdenticalData(){
		// We're trying to resolve a conflict between data that's actually the same.
		// This is probably redundant; came about because whoever overwrote our data a moment ago
		// had already uploaded this data previously. Just resolve in favor of one of them (which
		// one doesn't matter since the actual contents should be identical.)
		Log.tagD(TAG, "Conflict that wasn't really a conflict reported; resolving. (%s)", fileName);
		// Each branch leaves exactly one pending file and an empty unsubmitted slot. This
		// satisfies the preconditions of submitPendingDataUnlocked.
		if (unsubmittedFile!=null){
			if (!Store.writeData(unsubmittedFile.getData(), getPendingFileName()))
				noteWriteErrorForLaterReporting();
			Store.writeData(null, getUnsubmittedFileName());
			pendingFile=unsubmittedFile;
			unsubmittedFile=null;
			submitPendingDataUnlocked();
		}else if (pendingFile!=null){
			// The previous "save" already has the correct data, so we might as well resolve in its favor.
			submitPendingDataUnlocked();
		}else{
			// With nothing local outstanding, the committed copy is resubmitted to settle the
			// conflict. Its contents match the server data.
			pendingFile=committedFile;
			if (!Store.writeData(pendingFile.getData(), getPendingFileName()))
				noteWriteErrorForLaterReporting();
			submitPendingDataUnlocked();
		}
	}

	// This should only be called while the lock is acquired.
	private void submitUnsubmittedDataUnlocked(){
		// Submit the unsubmitted data to the cloud.
		if (unsubmittedFile!=null && pendingFile==null && !cloudOperationInProgress){
			Log.tagD(TAG, "Unsubmitted data exists. Preparing to submit... (%s)", fileName);
			pendingFile=unsubmittedFile;
			unsubmittedFile=null;
			if (!Store.writeData(pendingFile.getData(), getPendingFileName()))
				noteWriteErrorForLaterReporting();
			Store.writeData(null, getUnsubmittedFileName());
			
			submitPendingDataUnlocked();
		}
	}
	
	// This should only be called while the lock is acquired.
	private void submitPendingDataUnlocked(){
		// Submission requires that no operation is running, that pending data exists, that no
		// newer unsubmitted data would be skipped, and that the server copy has been loaded at
		// least once.
		boolean preconditionsMet=!cloudOperationInProgress && pendingFile!=null && unsubmittedFile==null && serverStateKnown;
		Asserts.CSAssert(preconditionsMet, "submitPendingDataUnlocked called at an improper time. (%s; cloudOperationInProgress=%b, committedDataKnownToBeCurrent=%b, pendingFile=%s, unsubmittedFile=%s)", fileName, cloudOperationInProgress, serverStateKnown, pendingFile, unsubmittedFile);
		if (preconditionsMet){
			try{
				cloudOperationInProgress=true;
				if (resolutionVersion==null){
					Log.tagD(TAG, "updateImmediate(%d bytes) (%s)", pendingFile.getData().length, fileName);					
					AppStateClientWrapper.getInstance().updateStateImmediate(resultCallback, cloudSlot, pendingFile.getData());
				}else{
					Log.tagD(TAG, "resolve(%s, %d bytes) (%s)", resolutionVersion, pendingFile.getData().length, fileName);
					AppStateClientWrapper.getInstance().resolveState(resultCallback, cloudSlot, resolutionVersion, pendingFile.getData());
					// A resolution version is used for one resolve call only. Later submits go
					// back to plain updates.
					resolutionVersion=null;
				}
			}catch(RuntimeException e){
				cloudOperationInProgress=false;
				unsubmittedFile=pendingFile;
				pendingFile=null;
				if (!Store.writeData(unsubmittedFile.getData(), getUnsubmittedFileName()))
					noteWriteErrorForLaterReporting();
				Store.writeData(null, getPendingFileName());
			}
		}
	}
	
	private void availabilityChanged(Notification note){
		Log.tagD(TAG, "Availability Changed (%s)", fileName);
		if (CloudSave.getCloudSaveAvailable())
			Director.runOnBackgroundThread(new Runnable() {
				
				@Override
				public void run() {
					loadFileFromCloud();					
				}
			});
	}
	
	// Deletes all local copies of the tracked file.
	public void reset(){
		Log.tagD(TAG, "reset (%s)", fileName);
		synchronized(lock){
			unsubmittedFile=null;
			Store.writeData(null, getUnsubmittedFileName());
			pendingFile=null;
			Store.writeData(null, getPendingFileName());
			committedFile=null;
			Store.writeData(null, getCommittedFileName());
		}
	}

	// Requests the current file from the cloud unless another cloud operation is running
	private void loadFileFromCloud(){
		synchronized(lock){
			try{
				if (cloudOperationInProgress)
					Log.tagD(TAG, "Skipping load. Cloud operation already in progress. (%s)", fileName);
				else{
					cloudOperationInProgress=true;
					Log.tagD(TAG, "Requesting file from cloud (%s)", fileName);
					AppStateClientWrapper.getInstance().loadState(resultCallback, cloudSlot);
				}
			}catch(IllegalStateException e){
				cloudOperationInProgress=false;
			}catch(SecurityException e){
				cloudOperationInProgress=false;
			}
		}
	}

	/**
	 * These three Store names hold the unsubmitted, pending and committed stages. A file moves
	 * from unsubmitted to pending to committed.
	 */
	private String getUnsubmittedFileName(){
		return "cloud_"+fileName+"_unsubmitted";
	}
	private String getPendingFileName(){
		return "cloud_"+fileName+"_pending";
	}
	private String getCommittedFileName(){
		return "cloud_"+fileName+"_committed";
	}
	
	private void loadLocalData(){
		synchronized(lock){
			byte[] data;
			data=Store.readData(getUnsubmittedFileName());
			if (data!=null)
				unsubmittedFile=new CloudSaveFile(data);
			else
				unsubmittedFile=null;
			data=Store.readData(getPendingFileName());
			if (data!=null)
				pendingFile=new CloudSaveFile(data);
			else
				pendingFile=null;
			data=Store.readData(getCommittedFileName());
			if (data!=null)
				committedFile=new CloudSaveFile(data);
			else
				committedFile=null;
			// After reading from local storage the server copy is unknown. Nothing is submitted
			// until a load succeeds and sets this back to true.
			serverStateKnown=false;
			// Only the newest local stage is reported: unsubmitted first, then pending, then
			// committed. Only the committed copy counts as uploaded.
			if (unsubmittedFile!=null){
				incrementVersionAndReportDataAvailableToDelegate(unsubmittedFile, false);
			}else if (pendingFile!=null){
				incrementVersionAndReportDataAvailableToDelegate(pendingFile, false);
			}else if (committedFile!=null){
				incrementVersionAndReportDataAvailableToDelegate(committedFile, true);
			}else{
				incrementVersionAndReportDataAvailableToDelegate();
			}
		}
	}
	

	// Notifies the delegate of the new file version to load
	// As in, when a file is saved, or when data is loaded from the cloud, it should be reported with this method.
	// This version keeps a flag indicating whether the file has been confirmed to be uploaded.
	private void incrementVersionAndReportDataAvailableToDelegate(CloudSaveFile versionData, boolean isUploaded){
		incrementVersionAndReportDataAvailableToDelegate(Collections.singletonList(new CloudSaveData(versionData, isUploaded)));
	}
	
	
	// Convenience method to make it easier to submit multiple CloudSaveData objects.
	private void incrementVersionAndReportDataAvailableToDelegate(CloudSaveData... versions){
		List<CloudSaveData> list=new ArrayList<CloudSaveData>(versions.length);
		for (CloudSaveData data:versions)
			list.add(data);
		incrementVersionAndReportDataAvailableToDelegate(list);
	}
	
	private byte[] debugData;// Data of the most recently reported version
	// Notifies the delegate of the new file version to load
	// As in, when a file is saved, or when data is loaded from the cloud, it should be reported with this method.
	private void incrementVersionAndReportDataAvailableToDelegate(final List<CloudSaveData> versionData){
		Log.tagD(TAG, "Reporting data available to delegate: %s (%s)", versionData, fileName);
		// Each report gets a new key. A queued callback whose key has been overtaken is dropped
		// before it reaches the delegate.
		versionKey++;
		final Integer saveKey=versionKey;
		if (versionData.size()>0){
			CloudSaveData thisVersion=versionData.get(0);
			debugData=thisVersion.data;
		}else{
			debugData=null;
		}
		Director.runOnBackgroundThread(new Runnable() {
			public void run(){
				synchronized(callbackLock){
					// versionKey is read without the main lock. A newer report queued after this
					// one suppresses this older callback.
					if (versionKey>saveKey){
						Log.tagD(TAG, "Aborting callback because another version is already available (%s)", fileName);
					}else{
						try{
							// Delegate exceptions are caught so one failing callback doesn't kill
							// the background runnable.
							delegate.saveDataAvailable(versionData, saveKey);
						}catch(Exception e){
							Log.tagE(TAG, "Exception reporting new version to delegate. (ignoring) (%s)", e, fileName);
						}
					}
				}
			}
		});
	}
	
	// Saving is disabled; always returns false.
	public boolean saveData(final byte[] data, final Object saveKey){
		Log.tagD(TAG, "Saving disabled");
		return false;
	}
	
	public void checkForNewData(){
		Director.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				loadFileFromCloud();				
			}
		});
		
	}
	
	// Returns true if the latest version has been uploaded without error, and false if it's still saving or there was a problem.
	public boolean checkIfCurrentFileIsUploaded(){
		synchronized(lock){
			// A file counts as uploaded only when nothing is in flight, the server copy has been
			// loaded, and no local stage is waiting to go out.
			return !cloudOperationInProgress && serverStateKnown && unsubmittedFile==null && pendingFile==null;
		}
	}
	
	// See checkIfCurrentFileIsUploaded
	public boolean checkIfCurrentFileIsUploading(){
		synchronized(lock){
			// This is true while data sits in the pending stage, even if no request is currently
			// running.
			return pendingFile!=null;
		}
	}
	
	private Dictionary createMetadataDictionaryForDataBeingSavedByThisDeviceRightNow(byte[] data){
		Dictionary dict=new Dictionary();
		dict.put(DATA_KEY, data);
		// The nonzero value is what getParsedData() checks to tell a wrapped file from raw bytes.
		dict.put(WRAPPER_VERSION_KEY, 1);
		dict.put(SAVE_DATE_KEY, TimeUtils.currentDate());
		dict.put(SAVING_DEVICE_MODEL_KEY, Build.MODEL);
		dict.put(SAVING_DEVICE_ID_KEY, ConcreteApplication.getConcreteApplication().getPersistentID());
		return dict;
	}
	
	public byte[] getDebugData(){
		return debugData;
	}
}
