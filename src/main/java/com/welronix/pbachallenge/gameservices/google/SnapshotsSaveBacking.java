/*
 * Stores the game's save record in one cloud snapshot named "Main" or, when the player is not
 * signed in, cloud saving is OFF or conflicts force a switch, in a file-system backing that most
 * data calls then delegate to. Opening waits for sign-in, locks the services connection, opens the
 * snapshot and passes the result through conflict handling or a local-data check before reporting
 * to the caller's callbacks. putData writes bytes into the open snapshot and remembers the record,
 * whose metadata close commits asynchronously. The opening and closing flags order these steps; an
 * open asked for during a close is queued until the commit returns, and cloud-save mode and
 * conflict counters are static state shared by every instance.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.os.SystemClock;
import android.util.Base64;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.ConflictResolution;
import com.welronix.pbachallenge.userdata.ConflictResolutionType;
import com.welronix.pbachallenge.userdata.FileSystemSaveBacking;
import com.welronix.pbachallenge.userdata.SaveBacking;
import com.welronix.pbachallenge.userdata.SaveBackingErrorCode;
import com.welronix.system.Preferences;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A {@link SaveBacking} implementation that stores its data in a Google Play Game Services
 * snapshot. When the user is not signed in, or cloud saving is turned off, it falls back to
 * local file system storage. Data written with {@link #putData(Record)} is committed to the
 * snapshot when the backing is closed.
 */
public class SnapshotsSaveBacking implements SaveBacking {
	private static final String TAG = "SnapshotsSaveBacking";
	/**
	 * Every open uses this one name, so all cloud reads and writes target the same single
	 * snapshot.
	 */
	private static final String SNAPSHOT_NAME = "Main";

	/**
	 * Set when an open starts and cleared by failures, cancels, close, closeAndDiscard and
	 * resetData; while it is set, any further open request fails at once with USER_ERROR.
	 */
	private boolean opening;
	/**
	 * True from the commitAndClose call until its result callback runs or the call throws; opens
	 * requested in that window are deferred instead of started.
	 */
	private boolean closing;
	/**
	 * Holds at most one deferred open; a second request during the same close replaces the first,
	 * so only the latest one runs.
	 */
	private Runnable snapshotClosedRunnable;
	/**
	 * Non-null only between a successful cloud open and close, discard, reset or a switch to local
	 * saving; localBacking is checked first, so when both could apply the file system wins.
	 */
	private Snapshot snapshot;
    private FileSystemSaveBacking localBacking;
    /**
     * Static so the count spans every instance; it resets when more than an hour passes between
     * conflicts or when the mode is changed.
     */
    private static int conflictsThisSession = 0;
    private static long lastConflictTime = 0;
    private Runnable signInRunnable;
    /**
     * Set only when OFF is chosen while the stored mode is still -1, and read once through the
     * getter below.
     */
    private static boolean disabledCloudSaveForNewOrUpgradingUser;

    /**
     * The ordinal is what gets persisted, so reordering these constants changes the meaning of
     * modes already stored on devices.
     */
    public static enum CloudSaveMode {
        TURN_OFF_AUTOMATICALLY,
        ON,
        OFF
    }

    /**
     * Maps the stored ordinal back to a constant, e.g. a stored 1 gives ON, while -1 or any other
     * out-of-range value gives TURN_OFF_AUTOMATICALLY.
     */
    public static CloudSaveMode getCloudSaveMode() {
        int mode = Preferences.getSharedPreferences().getInt("CloudSaveMode");
        CloudSaveMode[] values = CloudSaveMode.values();
        if (mode >= 0 && mode < values.length) {
            return values[mode];
        } else {
            return CloudSaveMode.TURN_OFF_AUTOMATICALLY;
        }
    }

    /**
     * Registering -1 as the default before reading lets a key that was never written be told apart
     * from a stored ordinal 0, which is TURN_OFF_AUTOMATICALLY.
     */
    public static void setCloudSaveMode(CloudSaveMode newMode) {
        Preferences.getSharedPreferences().setDefault("CloudSaveMode", -1);
        int rawMode = Preferences.getSharedPreferences().getInt("CloudSaveMode");
        if (rawMode == -1 && newMode == CloudSaveMode.OFF) {
            disabledCloudSaveForNewOrUpgradingUser = true;
        }
        // Any mode change gives the new mode a fresh count toward the five-conflict limit used in
        // doOpen.
        conflictsThisSession = 0;
        Preferences.getSharedPreferences().set("CloudSaveMode", newMode.ordinal());
    }

    /**
     * A one-shot read: the flag is cleared as it is returned, so a second call gives false until
     * OFF is chosen again from the -1 state.
     */
    public static boolean getAndClearDisabledCloudSaveForNewOrUpgradingUser() {
        boolean retVal = disabledCloudSaveForNewOrUpgradingUser;
        disabledCloudSaveForNewOrUpgradingUser = false;
        return retVal;
    }

    private void debugLog(String message) {
        Log.tagD(TAG, message);
    }

	@Override
	public void open(final OpenCallbacks callbacks) {
		if (opening) {
			callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Snapshots open in progress");
		} else if (closing) {
		    snapshotClosedRunnable = new Runnable() {
                @Override
                public void run() {
                    open(callbacks);
                }
            };
            Log.w("snapshot close in progress, waiting to open snapshot save backing. 1");
		} else {
            opening = true;
            doOpen(callbacks, true, false);
		}
	}

	/**
	 * Same guard as open(callbacks), but the caller chooses whether the file-system conflict check
	 * after a cloud open is skipped.
	 */
	public void open(final boolean suppressLocalConflict, final OpenCallbacks callbacks) {
        if (opening) {
            callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Snapshots open in progress");
        } else if (closing) {
            snapshotClosedRunnable = new Runnable() {
                @Override
                public void run() {
                    open(suppressLocalConflict, callbacks);
                }
            };
            Log.w("snapshot close in progress, waiting to open snapshot save backing. 2");
        } else { 
            opening = true;
            doOpen(callbacks, true, suppressLocalConflict);
        }
    }

	/**
	 * With allowCreation false, a missing snapshot or missing local file is reported as NO_ERROR
	 * "No existing data" instead of creating one; the cloud path is taken only when signing in or
	 * signed in and the mode is not OFF, otherwise the file system is used.
	 */
	private void doOpen(final OpenCallbacks callbacks, final boolean allowCreation, final boolean suppressLocalConflict) {
		if (signedInOrWillSignIn() && getCloudSaveMode() != CloudSaveMode.OFF) {
		    debugLog("Signed in or will sign in");
            waitForSignInWithDebugDelay(new Runnable() {
                @Override
                public void run() {
                    debugLog("Sign in finished");
                    // Checked again because sign-in may have finished by failing; in that case the
                    // open falls back to local files instead of failing.
                    if (GoogleGameServicesInterface.getInstance().getSignedIn()) {
                        debugLog("Signed in");
                        // The lock keeps the connection in use while the snapshot is open; it is
                        // released by openFailed, the close commit callback, closeAndDiscard or
                        // switchToLocalSaving.
                        GoogleGameServicesInterface.getInstance().lockConnection(SnapshotsSaveBacking.this);
                        try {
                            Games.Snapshots.open(GoogleGameServicesInterface.getApiClient(), SNAPSHOT_NAME, allowCreation)
                                    .setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                                        @Override
                                        public void onResult(Snapshots.OpenSnapshotResult result) {
                                            Log.tagI(TAG, "Open returned with status %s", result.getStatus());
                                            switch (result.getStatus().getStatusCode()) {
                                            // Success keeps the snapshot open and holds the
                                            // connection lock until close, closeAndDiscard or a
                                            // switch to local saving releases it.
                                            case GamesStatusCodes.STATUS_OK:
                                                snapshot = result.getSnapshot();
                                                // Either branch can still move saving to local files
                                                // when the mode is TURN_OFF_AUTOMATICALLY, through
                                                // callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary.
                                                if (suppressLocalConflict) {
                                                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                                                } else {
                                                    checkForLocalConflict(true, callbacks);
                                                }
                                                break;
                                            case GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND:
                                                // When creation was allowed a missing snapshot is
                                                // unexpected and counts as a service error; when it
                                                // was not, it just means no cloud save exists yet.
                                                if (allowCreation) {
                                                    openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, String.valueOf(result.getStatus().getStatusCode()));
                                                } else {
                                                    openFailed(callbacks, SaveBackingErrorCode.NO_ERROR, "No existing data");
                                                }
                                                break;
                                            case 4002:
                                                // This status is only logged with whatever snapshot
                                                // metadata the result carries, then reported as a
                                                // service error with the status code as detail.
                                                if (result.getSnapshot() != null) {
                                                    SnapshotMetadata metadata = result.getSnapshot().getMetadata();
                                                    if (metadata != null) {
                                                        debugLog(String.format("snapshot contents unavailable. Metadata = (timePlayed=%s, description=%s, coverURI=%s)",
                                                        metadata.getPlayedTime(), metadata.getDescription(), metadata.getCoverImageUri()));
                                                    } else {
                                                        debugLog("snapshot contents unavailable. Metadata is also null.");
                                                    }
                                                } else {
                                                    debugLog("No snapshot in result");
                                                }
                                                openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, String.valueOf(result.getStatus().getStatusCode()));
                                                break;
                                            case 2:
                                                // This status code is passed to the caller as a
                                                // sign-in error, with the code as the detail text.
                                                openFailed(callbacks, SaveBackingErrorCode.SIGN_IN_ERROR, String.valueOf(result.getStatus().getStatusCode()));
                                                break;
                                            case 4:
                                                // This status code is passed to the caller as a
                                                // network error, with the code as the detail text.
                                                openFailed(callbacks, SaveBackingErrorCode.NETWORK_ERROR, String.valueOf(result.getStatus().getStatusCode()));
                                                break;
                                            case 4004: {
                                                // Here the result carries both a snapshot and a
                                                // conflicting one; their hashes form a key so the
                                                // callback can recognise a repeat of the same pair,
                                                // and the callback picks LOCAL, REMOTE, new data or
                                                // cancel.
                                                Snapshot local = result.getSnapshot();
                                                Snapshot remote = result.getConflictingSnapshot();
                                                ConflictResolution resolution;
                                                try {
                                                    String conflictKey = createConflictKey(local, remote);
                                                    resolution = callbacks.handleConflict(createRecord(local), createRecord(remote), conflictKey);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    resolution = ConflictResolution.getCancelResolution();
                                                    openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, "Conflict data could not be read");
                                                    // If either side can't be read, the open fails and
                                                    // the break leaves the switch without resolving
                                                    // anything.
                                                    break;
                                                }
                                                // Cancel ends the open without calling openSucceeded
                                                // or openFailed; only the opening flag is cleared.
                                                if (resolution.type == ConflictResolutionType.CANCEL) {
                                                    opening = false;
                                                    return;
                                                }

                                                // The one-hour window is measured from the previous
                                                // conflict, not the first: conflicts at minutes 0,
                                                // 30 and 100 count 1, 2, then 1 again because 70
                                                // minutes passed.
                                                long now = SystemClock.elapsedRealtime();
                                                if (now - lastConflictTime > 60 * 60 * 1000) {
                                                    // Greater than an hour ago 
                                                    conflictsThisSession = 0;
                                                }
                                                lastConflictTime = now;
                                                conflictsThisSession++;

                                                // On the fifth conflict inside the window, or on any
                                                // conflict in TURN_OFF_AUTOMATICALLY mode, the
                                                // chosen record is saved locally instead; the alert
                                                // is shown only when the mode was not
                                                // TURN_OFF_AUTOMATICALLY.
                                                if (conflictsThisSession >= 5 || getCloudSaveMode() == CloudSaveMode.TURN_OFF_AUTOMATICALLY) {
                                                    try {
                                                        Record recordToSaveLocally;
                                                        if (resolution.type == ConflictResolutionType.LOCAL) {
                                                            recordToSaveLocally = createRecord(local);
                                                        } else if (resolution.type == ConflictResolutionType.REMOTE) {
                                                            recordToSaveLocally = createRecord(remote);
                                                        } else {
                                                            recordToSaveLocally = resolution.newData;
                                                        }
                                                        // switchToLocalSaving returns true whenever the
                                                        // record is non-null, and it then reports success
                                                        // through the local open; a null record falls
                                                        // through to a cloud resolution.
                                                        if (switchToLocalSaving(recordToSaveLocally, callbacks, getCloudSaveMode() != CloudSaveMode.TURN_OFF_AUTOMATICALLY)) {
                                                            return;
                                                        }
                                                    } catch (IOException e) {
                                                        // A read failure here is only logged, and the
                                                        // conflict is still resolved in the cloud below.
                                                        Log.tagE(TAG, "Caught exception while attempting to auto-disable snapshots cloud saving for excessive conflicts.", e);
                                                    }
                                                }

                                                if (resolution.type == ConflictResolutionType.LOCAL) {
                                                    // Resolving re-registers this same callback, so the
                                                    // resolved open comes back through onResult; a
                                                    // further conflict runs this branch again and a
                                                    // success lands in the STATUS_OK case.
                                                    Games.Snapshots.resolveConflict(GoogleGameServicesInterface.getApiClient(), 
                                                            result.getConflictId(), result.getSnapshot()).setResultCallback(this);
                                                } else if (resolution.type == ConflictResolutionType.REMOTE) {
                                                    Games.Snapshots.resolveConflict(GoogleGameServicesInterface.getApiClient(), 
                                                            result.getConflictId(), result.getConflictingSnapshot()).setResultCallback(this);
                                                } else {
                                                    // Metadata is copied from whichever old snapshot has
                                                    // the record's cover URI, then overridden by the
                                                    // record's own fields; the new bytes go into the
                                                    // resolution contents, resolved under the local
                                                    // snapshot's id.
                                                    SnapshotMetadataChange metadataChange =
                                                            getMetadataChange(resolution.newData,
                                                                    result.getSnapshot().getMetadata(),
                                                                    result.getConflictingSnapshot().getMetadata());

                                                    SnapshotContents contents = result.getResolutionSnapshotContents();
                                                    contents.writeBytes(resolution.newData.data);
                                                    Games.Snapshots.resolveConflict(GoogleGameServicesInterface.getApiClient(), 
                                                            result.getConflictId(), result.getSnapshot().getMetadata().getSnapshotId(),
                                                            metadataChange, contents).setResultCallback(this);
                                                }
                                                break;
                                            }
                                            default:
                                                openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, String.valueOf(result.getStatus().getStatusCode()));
                                                break;
                                            }
                                        }
                                    });
                        } catch (RuntimeException e) {
                            // A runtime exception thrown by the open call is reported as a sign-in
                            // error; openFailed also releases the lock taken just above.
                            Log.tagE(TAG, "Exception while opening snapshot", e);
                            openFailed(callbacks, SaveBackingErrorCode.SIGN_IN_ERROR, "try signing out and back in");
                        }
                    } else {
                        debugLog("Not signed in.");
                        openLocal(callbacks, allowCreation);
                    }
                }
            });
        } else {
            debugLog("Won't sign in");
            openLocal(callbacks, allowCreation);
        }
	}

    /**
     * The key is the unpadded, unwrapped Base64 of the local MD5 followed by that of the remote
     * MD5; each 16-byte digest gives 22 characters, so a key is 44 characters and swapping local
     * and remote gives a different key.
     */
    private String createConflictKey(Snapshot local, Snapshot remote) throws IOException {
        // if the MD5s of the contents of each of the conflicting versions is 
        // the same, then the same conflict will result in the same conflict 
        // ID.

        SnapshotContents localContents = local.getSnapshotContents();
        SnapshotContents remoteContents = remote.getSnapshotContents();
        if (localContents == null || remoteContents == null) {
            throw new IOException("Unable to fetch snapshot contents");
        }
        byte[] localData = localContents.readFully(); 
        byte[] remoteData = remoteContents.readFully();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // digest() resets the MessageDigest after finishing, so the same instance can then
            // hash the remote bytes.
            byte[] localMd5 = md5.digest(localData);
            byte[] remoteMd5 = md5.digest(remoteData);

            return Base64.encodeToString(localMd5, Base64.NO_PADDING|Base64.NO_WRAP) + 
                    Base64.encodeToString(remoteMd5, Base64.NO_PADDING|Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // this should never happen.
            e.printStackTrace();
        }

        // Reached only when MD5 is unavailable; every conflict then shares this one key.
        return "error";
    }

    /**
     * Used by the cloud paths after lockConnection: clears opening, releases the lock, then tells
     * the caller, so a retry from inside openFailed passes the opening guard.
     */
    private void openFailed(OpenCallbacks callbacks, SaveBackingErrorCode error, String detail) {
        opening = false;
        GoogleGameServicesInterface.getInstance().unlockConnection(SnapshotsSaveBacking.this);
        callbacks.openFailed(error, detail);
    }

    /**
     * Reuses an existing local backing if there is one; the wrapper clears opening when the local
     * open fails or is cancelled.
     */
    private void openLocal(final OpenCallbacks callbacks, boolean allowCreation) {
        if (localBacking == null) {
            localBacking = new FileSystemSaveBacking();
        }
        if (allowCreation || FileSystemSaveBacking.checkForExistingData()) {
            localBacking.open(new LocalBackingCallbacksWrapper(callbacks));
        } else {
            // Without creation and with no file data, the backing is dropped again so later data
            // calls don't go to an empty local store.
            opening = false;
            localBacking = null;
            callbacks.openFailed(SaveBackingErrorCode.NO_ERROR, "No existing data");
        }
    }

    @Override
	public void close() {
		opening = false;
		if (localBacking != null) {
		    localBacking.close();
		    localBacking = null;
        } else if (snapshot != null) {
            if (!closing) {
                // Built from the record last passed to putData on this instance, which is not
                // cleared here; if nothing was written, an empty change is committed with the
                // contents.
                SnapshotMetadataChange metaDataChange = getMetadataChange(lastWrittenRecord);
                try {
                    closing = true;
                    Games.Snapshots.commitAndClose(GoogleGameServicesInterface.getApiClient(), snapshot, metaDataChange).setResultCallback(
                            new ResultCallback<Snapshots.CommitSnapshotResult>() {
                                @Override
                                public void onResult(Snapshots.CommitSnapshotResult result) {
                                    Log.tagI(TAG, "commit returned with status %s", result.getStatus());
                                    if (!result.getStatus().isSuccess()) {
                                        Log.tagW(TAG, "SNAPSHOT COMMIT FAILED: status %s", result.getStatus());
                                    }
                                    // The lock is released only after the commit returns so the
                                    // connection stays in use during it; any deferred open then
                                    // runs, before observers hear that the backing closed.
                                    GoogleGameServicesInterface.getInstance().unlockConnection(SnapshotsSaveBacking.this);
                                    closing = false;
                                    if (snapshotClosedRunnable != null) {
                                        snapshotClosedRunnable.run();
                                        snapshotClosedRunnable = null;
                                    }
                                    // Inside this anonymous callback, this is the ResultCallback
                                    // object, so that is what the notification carries as its
                                    // sender.
                                    NotificationCenter.getDefaultCenter().postNotification(BackingClosed, this);
                                }
                            });
                } catch (IllegalStateException e) {
                    // If commitAndClose throws, closing is cleared and any deferred open runs at
                    // once instead of waiting for a callback that won't come.
                    closing = false;
                    if (snapshotClosedRunnable != null) {
                        snapshotClosedRunnable.run();
                        snapshotClosedRunnable = null;
                    }
                    // GPG API randomly disconnects us.
                    Log.e("Google API Client appears to have been randomly disconnected", e);
                }
                // Cleared right after the commit is requested, so data calls made while it is in
                // flight see the backing as not open.
                snapshot = null;
            }
		} else {
			Log.tagW(TAG, "Closing backing, but backing wasn't open.");
		}
	}

	/**
	 * Drops the snapshot's changes without committing; the lock is released even if
	 * discardAndClose throws, in which case the snapshot reference is kept.
	 */
	public void closeAndDiscard() {
		opening = false;
		if (localBacking != null) {
		    localBacking.close();
		    localBacking = null;
        } else if (snapshot != null) {
            try {
                Games.Snapshots.discardAndClose(GoogleGameServicesInterface.getApiClient(), snapshot);
                snapshot = null;
            } catch (RuntimeException e) {
                Log.tagE(TAG, "Client disconnected before discardAndClose", e);
            }
            GoogleGameServicesInterface.getInstance().unlockConnection(SnapshotsSaveBacking.this);
        } else {
			Log.tagW(TAG, "Closing (and discarding) backing, but backing wasn't open.");
		}
	}

    /**
     * With no old metadata (as from close) only the record's own fields apply; a null record gives
     * an empty change, and a played time of zero or less leaves the played time unchanged.
     */
    private SnapshotMetadataChange getMetadataChange(Record data, SnapshotMetadata... oldMetadata) {
        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
        if (data != null) {
            if (data.screenshotURI != null) {
                for (SnapshotMetadata md : oldMetadata) {
                    if (data.screenshotURI.equals(md.getCoverImageUri())) {
                        // Copies all of the old snapshot's metadata when its cover URI equals the
                        // record's; the setters below then override it field by field.
                        builder.fromMetadata(md);
                    }
                }
            }
            if (data.screenshot != null) {
                builder.setCoverImage(data.screenshot);
            }
            if (data.description != null) {
                builder.setDescription(data.description);
            }
            if (data.timePlayedMillis > 0) {
                builder.setPlayedTimeMillis(data.timePlayedMillis);
            }
        }
        return builder.build();
    }

    /**
     * Written only by putData and read by close to build the commit metadata.
     */
    private Record lastWrittenRecord;
	/**
	 * Name of the notification posted when a snapshot commit finishes.
	 */
	public static final String BackingClosed = "backingClosed";

	@Override
	public void switchUser() {
	    if (localBacking != null) {
            localBacking.switchUser();
        }
	}

	@Override
	public Record getData() {
		if (localBacking != null) {
		    return localBacking.getData();
		} else if (snapshot != null) {
			try {
			    return createRecord(snapshot);
			} catch (IOException e) {
				Log.tagE(TAG, "Exception reading snapshot", e);
				return new Record(new byte[0]);
			}
		} else {
			Log.tagW(TAG, "Trying to get data, but backing wasn't open.");
			return new Record(new byte[0]);
		}
	}

    /**
     * Packs the full contents with the metadata's cover URI, description and played time into one
     * Record.
     */
    private Record createRecord(Snapshot snapshot) throws IOException {
        SnapshotMetadata md = snapshot.getMetadata();
        return new Record(snapshot.getSnapshotContents().readFully(), md.getCoverImageUri(),
                md.getDescription(), md.getPlayedTime());
    }

	@Override
	public void putData(Record toWrite) {
	    lastWrittenRecord = toWrite;
	    if (localBacking != null) {
            localBacking.putData(toWrite);
        } else if (snapshot != null) {
			SnapshotContents contents = snapshot.getSnapshotContents();
			contents.writeBytes(toWrite.data);
		} else {
			Log.tagW(TAG, "Trying to put data, but backing wasn't open.");
		}
	}

	/**
	 * A snapshot read error counts as existing data, so an unreadable save is not taken for an
	 * empty one.
	 */
	public boolean checkForExistingData() {
	    if (localBacking != null) {
	        return FileSystemSaveBacking.checkForExistingData();
	    } else if (snapshot != null) {
			try {
				byte[] savedBytes = snapshot.getSnapshotContents().readFully();
				return (savedBytes != null && savedBytes.length > 0);
			} catch (IOException e) {
				return true;
			}
		} else {
			Log.tagW(TAG, "Trying to check for existing data, but backing wasn't open.");
			return false;
		}
	}

	@Override
	public void resetData() {
	    if (localBacking != null) {
	        localBacking.resetData();
	        localBacking = null;
        }

		if (snapshot != null) {
			Games.Snapshots.delete(GoogleGameServicesInterface.getApiClient(), snapshot.getMetadata()).setResultCallback(
					new ResultCallback<Snapshots.DeleteSnapshotResult>() {
						@Override
						public void onResult(Snapshots.DeleteSnapshotResult result) {
							debugLog("Delete snapshot finished: " + result);
							debugLog("Result status: " + result.getStatus().getStatusCode());
						}
					});
			snapshot = null;
		}
		opening = false;
	}

	private boolean signedInOrWillSignIn() {
		ServicesManager services = GoogleGameServicesInterface.getInstance();
		// A sign-in still in progress counts, so an open waits for it instead of falling back to
		// local files at once.
		return 	services.getSignedIn() || services.getSigningIn();
	}
	
	/**
	 * Waits for sign-in, first adding a random delay when slow cloud saving is enabled
	 * through the debugging cheat codes.
	 * 
	 * @param runWhenSignedIn The code to execute to complete the open operation, once sign-in has finished.
	 */
    private void waitForSignInWithDebugDelay(final Runnable runWhenSignedIn) {
        // The random delay is drawn between the cheat-code minimum and maximum before the normal
        // wait begins.
        if (CheatCodes.slowCloudSaving) {
            Director.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    waitForSignIn(runWhenSignedIn);
                }
            }, Random.sharedRandom.nextFloat(CheatCodes.minCloudSavingDelay, CheatCodes.maxCloudSavingDelay));
        } else {
            waitForSignIn(runWhenSignedIn);
        }
    }

    /**
     * Runs the continuation at once when already signed in; otherwise it is stored and run when
     * the authentication-finished notification arrives, whether sign-in succeeded or failed.
     */
    private void waitForSignIn(final Runnable runWhenSignedIn) {
        final ServicesManager services = GoogleGameServicesInterface.getInstance();
        if (services.getSignedIn()) {
            runWhenSignedIn.run();
        } else {
            // We may have been a race where the sign-in process succeeded or failed 
            // asynchronously, after we last checked if it was done but before 
            // we reach here. To close a gap in which that race could cause us to queue
            // our sign-in callback without it ever being run, we check getSigningIn 
            // on the UI thread. Still not 100% safe, since the sign-in process
            // could finish after we check, but still...
            this.signInRunnable = runWhenSignedIn;
            Director.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The observer is registered before re-checking getSigningIn, so a sign-in
                    // ending after this point still reaches signInFinished; the method is found by
                    // the name "signInFinished", so renaming it breaks the callback.
                    NotificationCenter.getDefaultCenter().addObserver(SnapshotsSaveBacking.this, "signInFinished", "CSServicesManagerAuthenticationFinished", null);
                    if (!services.getSigningIn()) {
                        // good thing we checked again, because we've missed sign-in. Now we just have to hope we didn't miss it again.  
                        signInFinished(null);
                    }
                }

            }, false);
        }
    }
	
	/**
	 * Removes the observer and clears the stored runnable before running it, so it runs at most
	 * once even if the notification and the direct call both arrive.
	 */
	private void signInFinished(Notification note) {
	    NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationFinished", null);
	    Runnable whenSignedIn = signInRunnable;
	    signInRunnable = null;
	    if (whenSignedIn != null) {
	        whenSignedIn.run();
	    }
    }
	
	public interface ExistingDataCallback {
		public void snapshotsHasExistingData(SaveBackingErrorCode errorCode, boolean hasExistingData);
	}

    /**
     * Opens without creating anything and without the file-system conflict check: a missing
     * snapshot, or with local saving a missing file, is reported as NO_ERROR "No existing data".
     */
    public void checkForExistingDataOrOpen(final OpenCallbacks callbacks) {
        if (opening) {
            callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Snapshots open in progress");
        } else if (closing) {
            snapshotClosedRunnable = new Runnable() {
                @Override
                public void run() {
                    checkForExistingDataOrOpen(callbacks);
                }
            };
            Log.w("snapshot close in progress, waiting to open snapshot save backing. 3");
        } else { 
            opening = true;
            doOpen(callbacks, false, true);
        }
    }

    /**
     * Only acts when file-system data exists next to an open snapshot: LOCAL copies the file
     * record into the snapshot, REMOTE clears the file, new data does both, and cancel closes
     * (committing unless discardChanges) without calling any callback.
     */
    public void checkForLocalConflict(boolean discardChanges, OpenCallbacks callbacks) {
        if (localBacking != null) {
            callbacks.openSucceeded();
        } else if (snapshot != null) {
            if (FileSystemSaveBacking.checkForExistingData()) {
                debugLog("Existing file system data. Creating conflict between snapshot and local data.");
                // This local variable shadows the field, so the field stays null and later data
                // calls keep going to the snapshot.
                FileSystemSaveBacking localBacking = new FileSystemSaveBacking();
                localBacking.open(null);
                Record localRecord = localBacking.getData();
                ConflictResolution resolution;
                try {
                    // All local-versus-cloud conflicts share the fixed key "local".
                    resolution = callbacks.handleConflict(localRecord, createRecord(snapshot), "local");
                } catch (IOException e) {
                    e.printStackTrace();
                    resolution = ConflictResolution.getCancelResolution();
                }
                if (resolution.type == ConflictResolutionType.LOCAL) {
                    putData(localRecord);
                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                } else if (resolution.type == ConflictResolutionType.REMOTE) {
                    localBacking.clearLocalData();
                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                } else if (resolution.type == ConflictResolutionType.NEW_DATA) {
                    putData(resolution.newData);
                    localBacking.clearLocalData();
                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                } else {
                    if (discardChanges) {
                        closeAndDiscard();
                    } else {
                        close();
                    }
                }
            } else {
                callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
            }
        } else {
            debugLog("Backing should already be open when checkForLocalConflict is called, but it wasn't.");
            callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "backing not open in check for local conflict");
        }
    }

    /**
     * In TURN_OFF_AUTOMATICALLY mode the current data moves to local files; getData never returns
     * null in the shown code, so success then comes from the local open through the wrapper.
     */
    public void callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(OpenCallbacks callbacks) {
        if (getCloudSaveMode() != CloudSaveMode.TURN_OFF_AUTOMATICALLY) {            
            callbacks.openSucceeded();
        } else if (!switchToLocalSaving(getData(), callbacks, false)) {
            callbacks.openSucceeded();
        }
    }

    /**
     * Returns false, changing nothing, only for a null record. Existing file data is first moved
     * to a conflict file, the mode is stored as OFF, and the snapshot is discarded uncommitted
     * with the lock released before the local open reports to the caller.
     */
    private boolean switchToLocalSaving(Record recordToSaveLocally, final OpenCallbacks callbacks, boolean showAlertOnSpawnedThread) {
        if (recordToSaveLocally != null) {
            Log.tagD(TAG, "Automatically disabling cloud saving.");
            Asserts.CSAssert(localBacking == null, "local backing not null when disabling cloud save");
            FileSystemSaveBacking.moveExistingDataToConflictFile();
            localBacking = new FileSystemSaveBacking();
            localBacking.putData(recordToSaveLocally);
            setCloudSaveMode(CloudSaveMode.OFF);
            Preferences.getSharedPreferences().savePreferences();
            if (snapshot != null) {
                Games.Snapshots.discardAndClose(GoogleGameServicesInterface.getApiClient(), snapshot);
                snapshot = null;
                GoogleGameServicesInterface.getInstance().unlockConnection(SnapshotsSaveBacking.this);
            }
            localBacking.open(new LocalBackingCallbacksWrapper(callbacks));
            
            if (showAlertOnSpawnedThread) {
                Director.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AnimationDialog.showDialog(null, "Cloud Save Disabled",
                                "We have detected a large number of data conflicts on this device. " +
                        		"To allow you to continue enjoying the game we've disabled cloud saving. " +
                        		"It can be enabled in the settings menu.", "", "OK", null);
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Passes every call through to the caller's callbacks while keeping the opening flag in step
     * with the outcome of the local open.
     */
    private class LocalBackingCallbacksWrapper implements OpenCallbacks {
        private OpenCallbacks callbacks;
        public LocalBackingCallbacksWrapper(OpenCallbacks wrapped) {
            if (wrapped == null) {
                throw new NullPointerException("wrapped callbacks must not be null");
            }
            this.callbacks = wrapped;
        }
        @Override
        public ConflictResolution handleConflict(Record local, Record remote, String remoteExtra) {
            ConflictResolution resolution = callbacks.handleConflict(local, remote, remoteExtra);
            // A cancelled local conflict ends the open, so opening is cleared here just as it is
            // on failure.
            if (resolution.type == ConflictResolutionType.CANCEL) {
                opening = false;
            }
            return resolution;
        }
        @Override
        public void openFailed(SaveBackingErrorCode error, String detail) {
            opening = false;
            callbacks.openFailed(error, detail);
        }
        @Override
        public void openSucceeded() {
            callbacks.openSucceeded();
        }
    }

}
