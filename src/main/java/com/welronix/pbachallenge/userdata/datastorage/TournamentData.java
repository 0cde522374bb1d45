/*
 * Keeps per-tournament bests and submission flags, plus the latest result held both as bytes and
 * as a decoded object. The bytes are the copy used by the change and emptiness checks. The object
 * is decoded from the bytes on first read, or replaced together with them on write.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

import java.util.Arrays;

/**
 * Data for a certain tournament such as the best place and best rounds. It also stores if an achievement and the
 * score were submitted.
 */
public class TournamentData extends ReflectionPLSavable {

    public int bestScore;
    public boolean scoreSubmitted;
    public int bestRounds;
    public int bestPlace;
    public boolean challengeComplete;
    public boolean newCleared;
    public boolean achievementSubmitted;

    /**
     * Decoded form of mostRecentResult, kept in step with it by the getter and setter.
     */
    @NonSerialized
    private TournamentResult result;

    @OptionalField
    private byte[] mostRecentResult;

    public TournamentData() {
        super((PLStateLoader) null);
    }

    public TournamentData(PLStateLoader loader) {
        super(loader);
    }

    public TournamentResult getMostRecentResult() {
        // Decodes only once; later calls return the cached object until the setter replaces it.
        if (result == null && mostRecentResult != null) {
            result = TournamentResult.fromData(mostRecentResult);
        }
        return result;
    }

    public void setMostRecentResult(TournamentResult result) {
        this.result = result;
        // Clearing the object also clears the bytes, so a later get returns null rather than
        // decoding old data.
        if (result == null) {
            mostRecentResult = null;
        } else {
            mostRecentResult = result.toData();
        }
    }

    public boolean validate() {
        // Called for its side effect of decoding any stored bytes now.
        getMostRecentResult();
        return true;
    }

    public boolean hasNontrivialData() {
        // newCleared is not part of this test, so an entry with only that flag set counts as
        // empty.
        return bestScore > 0 || scoreSubmitted || bestRounds > 0 || bestPlace > 0 || achievementSubmitted
                || challengeComplete || (mostRecentResult != null && mostRecentResult.length > 0);
    }

    public boolean differsFrom(TournamentData otherData) {
        return bestScore != otherData.bestScore || scoreSubmitted != otherData.scoreSubmitted
                || bestRounds != otherData.bestRounds || bestPlace != otherData.bestPlace
                || newCleared != otherData.newCleared || achievementSubmitted != otherData.achievementSubmitted
                || challengeComplete != otherData.challengeComplete
                || !Arrays.equals(mostRecentResult, otherData.mostRecentResult);
    }

}
