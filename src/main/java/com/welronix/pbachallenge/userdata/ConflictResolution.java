package com.welronix.pbachallenge.userdata;

/** Records how to deal with a conflict. */
public class ConflictResolution {
    public final ConflictResolutionType type;
    /**
     * Only set for NEW_DATA; the other resolution types carry null.
     */
    public final SaveBacking.Record newData;

    /**
     * Each factory returns a new object, so compare resolutions by type, not by identity.
     */
    public static ConflictResolution getCancelResolution() {
        return new ConflictResolution(ConflictResolutionType.CANCEL, null);
    }
    
    public static ConflictResolution getLocalResolution() {
        return new ConflictResolution(ConflictResolutionType.LOCAL, null);
    }
    
    public static ConflictResolution getRemoteResolution() {
        return new ConflictResolution(ConflictResolutionType.REMOTE, null);
    }
    
    /** Acquires a resolution with data in it.
     * 
     * @param value the data to resolve the conflict with.
     */
    public static ConflictResolution getResolutionWithValue(
        SaveBacking.Record value) {
        return new ConflictResolution(ConflictResolutionType.NEW_DATA, value);
    }

    private ConflictResolution(
        ConflictResolutionType type,
        SaveBacking.Record newData) {
        this.type = type;
        this.newData = newData;
    }
}
