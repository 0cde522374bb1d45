package com.welronix.pbachallenge.userdata;

/** The way a conflict should be resolved. */
public enum ConflictResolutionType {
    CANCEL,
    LOCAL,
    REMOTE,
    /** Use the data contained in the resolution. */
    NEW_DATA
}
