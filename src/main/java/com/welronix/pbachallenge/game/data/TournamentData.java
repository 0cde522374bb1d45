/*
 * Keeps each tournament's player record (best place, best score with its round count, submission
 * and completion flags, latest result) in one shared static map, and stores it through a cloud
 * save helper with one child change tracker per tournament id under "tournaments". The static
 * initializer runs on first use. It reads any old-format store file, creates the helper and
 * subscribes to its notifications, copies old values into the trackers, then keeps either the
 * cloud data or the old data and starts a cloud load. Writes go through Change objects that merge
 * with stored values, so a weaker result never replaces a better one. After each cloud load,
 * reinitialize refreshes every instance in place and a reloaded notification is posted.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Deprecated
public class TournamentData implements PLSavable {

    private static final String STORE_NAME = "tournament_results";
    
    public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBATournamentDataCloudSaveSuccess";
    public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBATournamentDataCloudSaveFail";
    public static final String TOURNAMENT_DATA_RELOADED_NOTIFICATION = "PBATournamentDataReloaded";

    /**
     * Keyed by tournament id and shared by every caller. getTournamentData and reinitialize lock
     * on this map, and reinitialize reuses existing instances, so references callers hold stay
     * valid across reloads.
     */
    private static Map<String, TournamentData> results = new HashMap<String, TournamentData>();
    /**
     * Set only when old-format data was moved into the trackers and the cloud store had nothing.
     * Only flush(true) clears it, after a save.
     */
    private static boolean resultsDirty;
    private static CloudSaveHelper helper;
    private static Object authenticationChangedObservationReceipt;
    private static Object willLoadObservationReceipt;
    private static Object didLoadObservationReceipt;

    public int bestPlace;
    public int bestScore;
    public int bestRounds;
    public boolean scoreSubmitted;
    public boolean achievementSubmitted;
    public boolean challengeComplete;
    public boolean newCleared;
    /**
     * Child tracker for this tournament. It must be assigned before saveAll runs;
     * getTournamentData, load and the static initializer assign it.
     */
    private ChangeTracker tracker;

    public TournamentResult mostRecentResult;

    static {
        try {
            InputStream dataIn = Store.openDataForReading(STORE_NAME, Store.StoreLocationType.APPLICATION);
            if (dataIn != null) {
                try {
                    // Decoded only for its side effects, and the return value is dropped. A decode
                    // failure is logged and startup goes on, and dataIn stays non-null, so the
                    // migration branches below still run.
                    PLStateLoader.decodeObjectFromStream(dataIn);
                } catch (Exception e) {
                    Log.e("Error loading old tournament results data", e);
                }
            }

            // The helper must exist before the observers below are registered, because each
            // registration is bound to this instance.
            helper = new CloudSaveHelper(STORE_NAME, 2, 0);
            // The handler methods are named by string, so renaming cloudSaveSuccess or
            // cloudSaveFailure needs the same change here.
            NotificationCenter.getDefaultCenter().addObserver(TournamentData.class, "cloudSaveSuccess", "PBACloudSaveHelperSuccess", helper);
            NotificationCenter.getDefaultCenter().addObserver(TournamentData.class, "cloudSaveFailure", "PBACloudSaveHelperFail", helper);
            willLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBACloudSaveHelperDataWillLoad", helper, new NotificationCenter.NotificationRunnable() {
                @Override
                public void run(Notification note) {
                    // Before cloud data replaces the trackers, any pending helper data is saved.
                    // With write false this is skipped while resultsDirty is set, and the flag is
                    // left as it is.
                    flush(false);
                }
            });
            didLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBACloudSaveHelperDataDidLoad", helper, new NotificationCenter.NotificationRunnable() {
                @Override
                public void run(Notification note) {
                    // Instances are refreshed before the reloaded notification goes out, so
                    // listeners read the new values.
                    reinitialize();
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(TOURNAMENT_DATA_RELOADED_NOTIFICATION, null);
                }
            });

            // The loadedSomeData answer from this result decides both migration branches below.
            CloudSaveHelper.LoadedData loadedData = helper.load(null, false, false);

            // Attach each result already in memory to its cloud change tracker.
            ChangeTracker tournaments = helper.getChangeTracker("tournaments");
            for (String key : results.keySet()) {
                TournamentData data = results.get(key);
                // Instances here come only from the old-file decode, since nothing else has filled
                // the map yet. They get their trackers before saveAll, which writes through them.
                data.tracker = tournaments.getChangeTracker(key);
                if (dataIn != null) {
                    // Copy the old-format values into the change tracker.
                    data.saveAll();
                }
            }
            // Multiplayer data flows into the cloud store only when an old file exists and the
            // cloud store is empty. In every other case the cloud store is the source.
            if (dataIn != null && !loadedData.loadedSomeData()) {
                // Old-format data exists but nothing was loaded from the cloud store: push multiplayer data into it.
                MultiplayerData.saveAll(helper.getChangeTracker("multiplayerData"));
            }
            else {
                // Otherwise take multiplayer data from the cloud store.
                MultiplayerData.loadData(helper.getChangeTracker("multiplayerData"));
            }

            if (dataIn != null) {
                if (loadedData.loadedSomeData()) {
                    // The cloud store already has data: delete the old-format file and reload everything from the cloud store.
                    Store.writeData(null, STORE_NAME);
                    reinitialize();
                }
                else {
                    // Old-format data was copied over; mark it to be saved on the next flush.
                    resultsDirty = true;
                }
            }
            else {
                // No old file: every tournament is loaded straight from the trackers.
                reinitialize();
            }
            helper.loadCloudData();
        } catch (Exception e) {
            // Any failure in the sequence is logged and not rethrown, and the steps after it are
            // skipped.
            Log.e("Error loading tournament data", e);
        }
    }

    /**
     * Returns the single shared instance for an id and creates it when absent. A new instance
     * keeps default zero and false fields and is not loaded from its tracker. Throws for a null
     * id.
     */
    public static TournamentData getTournamentData(String id) {
        if (id == null) {
            throw new NullPointerException();
        }
        synchronized (results) {
            TournamentData tournamentData = results.get(id);
            if (tournamentData == null) {
                tournamentData = new TournamentData(id);
                results.put(id, tournamentData);
                tournamentData.tracker = helper.getChangeTracker("tournaments").getChangeTracker(id);
            }
            return tournamentData;
        }
    }

    @Deprecated
    public static void flush() {
        flush(true);
    }

    /**
     * Truth table: if resultsDirty and write, save and clear the flag. If resultsDirty and not
     * write, do nothing. If not dirty, save only when the helper reports unsaved cloud data.
     */
    private static void flush(boolean write) {
        if (resultsDirty) {
            if (write) {
                helper.save();
                resultsDirty = false;
            }
        }
        else if (!helper.isAllDataSavedToCloud()) {
            helper.save();
        }
    }

    /**
     * 
     * @return true if there are no unsaved results and the cloud save helper reports all data saved to the cloud
     */
    public static boolean isAllDataSavedToCloud() {
        return !resultsDirty && helper.isAllDataSavedToCloud();
    }

    /**
     * Invoked through the name-based registration, and re-posted under this class's own name on
     * the calling thread. The reload notification, by contrast, goes to the main thread.
     */
    private static void cloudSaveSuccess(Notification note) {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, null);
    }
    private static void cloudSaveFailure(Notification note) {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
    }

    /**
     * For every known tournament id, an existing instance is reused, or a new one is made, and
     * loaded from its tracker. Map entries whose ids are not in that set are left untouched.
     */
    private static void reinitialize() {
        ChangeTracker tournaments = helper.getChangeTracker("tournaments");
        // Called only for its side effect; the count itself is not used.
        Circuit.getCircuitCount();
        Set<String> tournamentIds = Tournament.getTournamentIdentifiers();
        synchronized (results) {
            for (String tournamentId : tournamentIds) {
                TournamentData data = results.get(tournamentId);
                if (data == null) {
                    data = new TournamentData(tournamentId);
                }
                data.load(tournaments.getChangeTracker(tournamentId));
                results.put(tournamentId, data);
            }
        }
        MultiplayerData.loadData(helper.getChangeTracker("multiplayerData"));
    }

    /**
     * Clears every value the helper holds, then reloads all instances and multiplayer data from
     * the emptied trackers.
     */
    public static void reset() {
        helper.removeAllValues();
        reinitialize();
    }

    /**
     * Also rebinds this instance to the given tracker. Score, rounds and submission flag are
     * stored together in one "bestScoreInfo" dictionary, and when it is missing all three fall
     * back to zero or false.
     */
    private void load(ChangeTracker tracker) {
        this.tracker = tracker;
        bestPlace = tracker.getInt("bestPlace");
        Dictionary d = (Dictionary) tracker.get("bestScoreInfo");
        if (d != null) {
            bestScore = d.getInt("bestScore");
            bestRounds = d.getInt("bestRounds");
            scoreSubmitted = d.getBoolean("scoreSubmitted");
        }
        else {
            bestScore = 0;
            bestRounds = 0;
            scoreSubmitted = false;
        }
        achievementSubmitted = tracker.getBoolean("achievementSubmitted");
        challengeComplete = tracker.getBoolean("challengeComplete");
        newCleared = tracker.getBoolean("newCleared");
        // Any recorded rounds force newCleared on, even if the stored flag is false.
        if (bestRounds > 0) {
            newCleared = true;
        }
        // This reads the versioned key "mostRecentResult". The old-format methods below use
        // "mostRecentResults" instead.
        mostRecentResult = TournamentResult.fromData((byte[]) tracker.getVersionedObject("mostRecentResult"));
        if (mostRecentResult != null
                && mostRecentResult.getDataVersion() <= 1) {
            mostRecentResult.versionUpdateComplete();
        }
    }

    /**
     * Boolean flags are only ever set true here. A false field leaves the tracker unchanged, so
     * this never clears a stored flag. Place and score go through merging changes rather than
     * plain sets.
     */
    private void saveAll() {
        tracker.change("bestPlace", new PlaceChanger(bestPlace));
        tracker.change("bestScoreInfo", new ScoreInfoChanger(bestScore, bestRounds, scoreSubmitted));
        if (achievementSubmitted) {
            tracker.setTrue("achievementSubmitted");
        }
        if (challengeComplete) {
            tracker.setTrue("challengeComplete");
        }
        if (newCleared) {
            tracker.setTrue("newCleared");
        }
        if (mostRecentResult != null) {
            tracker.setVersionedValue("mostRecentResult", mostRecentResult.toData());
        }
    }

    /**
     * Returns the live shared map itself. The class's own writers synchronize on it.
     */
    public static Map<String, TournamentData> getResults() {
        return results;
    }

    /**
     * The id is not stored, and fields keep their defaults until load or initWithStateLoader runs.
     */
    private TournamentData(String tournamentID) {
    }
    
    private TournamentData(PLStateLoader reader) {
    }

    /**
     * Old-format writer. The two completion flags and the result bytes are written only when true
     * or present, so a reader sees them as absent otherwise.
     */
    public void saveState(PLStateSaver writer) throws StateSaverException
    {
        writer.putInt("bestPlace", bestPlace);
        writer.putInt("bestScore", bestScore);
        writer.putInt("bestRounds", bestRounds);
        writer.putBoolean("scoreSubmitted", scoreSubmitted);
        writer.putBoolean("achievementSubmitted", achievementSubmitted);
        if (challengeComplete) {
            writer.putBoolean("challengeComplete", challengeComplete);
        }
        if (newCleared) {
            writer.putBoolean("newCleared", newCleared);
        }
        if (mostRecentResult != null) {
            // The key must match the one initWithStateLoader reads.
            writer.putData("mostRecentResults", mostRecentResult.toData());
        }
    }

    public void initWithStateLoader(PLStateLoader reader) throws StateSaverException {
        bestPlace = reader.getInt("bestPlace");
        bestScore = reader.getInt("bestScore");
        bestRounds = reader.getInt("bestRounds");
        scoreSubmitted = reader.getBoolean("scoreSubmitted");
        achievementSubmitted = reader.getBoolean("achievementSubmitted");
        challengeComplete = reader.getBoolean("challengeComplete");
        newCleared = reader.getBoolean("newCleared");
        // When there are no result bytes, mostRecentResult keeps whatever value it already had.
        byte[] data = reader.getData("mostRecentResults");
        if (data != null) {
            mostRecentResult = TournamentResult.fromData(data);
        }
    }

    /**
     * Writes nothing itself. When loading, it rebuilds the whole results map from an old-format
     * file.
     */
    private static class SaveHelper implements PLSavable {
        public SaveHelper() {
        }

        public SaveHelper(PLStateLoader reader) {
        }

        public void saveState(PLStateSaver writer) throws StateSaverException {
        }

        public void initWithStateLoader(PLStateLoader reader) throws StateSaverException {
            results.clear();
            Dictionary tournaments = reader.getDictionary("tournaments");
            // Newer files nest the tournaments in a "tournaments" dictionary. Without it, every
            // top-level key of the reader is taken as a tournament id holding a savable.
            for (String id : (tournaments == null ? reader : tournaments).keySet()) {
                TournamentData data;
                if (tournaments == null) {
                    data = (TournamentData) reader.getSavable(id);
                }
                else {
                    data = (TournamentData) tournaments.get(id);
                }
                results.put(id, data);
            }
            MultiplayerData.loadData(reader.getDictionary("multiplayerData"));
        }
    }

    public static void createErrorReportData(StringBuilder sb) {
        helper.createErrorReport(sb);
    }

    public static void reloadCloudData() {
        helper.loadCloudData();
    }

    /**
     * Merges a finishing place where a lower number is better and 0 means no place. The stored
     * value is replaced only by a better one.
     */
    private static class PlaceChanger implements ChangeTracker.Change {
        int place;
        @Override
        public void saveState(PLStateSaver writer) throws StateSaverException {
            writer.putInt("place", place);
        }

        public PlaceChanger(int place) {
            this.place = place;
        }

        public PlaceChanger(PLStateLoader reader) {
        }

        @Override
        public void initWithStateLoader(PLStateLoader reader) throws StateSaverException {
            place = reader.getInt("place");
        }

        @Override
        public Object apply(Object object) {
            // Example: stored 3 and place 2 gives 2. Stored 1 and place 2 keeps 1. Stored 0 or a
            // negative value and place 4 gives 4. A place of 0 never changes the stored value.
            if (place != 0) {
                int oldPlace = PropertyListFetcher.convertToInt(object, 0);
                if (oldPlace <= 0 || oldPlace > place) {
                    object = place;
                }
            }
            return object;
        }

        @Override
        public ChangeTracker.Change combine(ChangeTracker.Change change) {
            // Keeps the smaller nonzero place of the two and always returns this, changed in
            // place. For example, 0 combined with 4 becomes 4, and 3 combined with 2 becomes 2.
            if (change instanceof TournamentData.PlaceChanger) {
                PlaceChanger c = (PlaceChanger) change;
                int oldPlace = c.place;
                if (place == 0) {
                    place = oldPlace;
                }
                else if (oldPlace != 0 && oldPlace < place) {
                    place = oldPlace;
                }
            }
            return this;
        }

        @Override
        public boolean relevant(Object object) {
            boolean ret = false;
            // Needed only when this place is nonzero and the stored place is 0 or worse. For
            // example, stored 5 with place 3 is relevant, and stored 3 with place 3 is not.
            if (place != 0) {
                int oldPlace = PropertyListFetcher.convertToInt(object, 0);
                ret = oldPlace == 0 || oldPlace > place;
            }
            return ret;
        }
    }

    /**
     * Merges the score record as a unit. The higher score wins and brings its own rounds and
     * submission flag with it.
     */
    private static class ScoreInfoChanger implements ChangeTracker.Change {
        private int bestScore;
        private int bestRounds;
        private boolean scoreSubmitted;

        @Override
        public void saveState(PLStateSaver writer) throws StateSaverException {
            writer.putInt("bestScore", bestScore);
            writer.putInt("bestRounds", bestRounds);
            writer.putBoolean("scoreSubmitted", scoreSubmitted);
        }

        public ScoreInfoChanger(PLStateLoader reader) {
        }

        public ScoreInfoChanger(int bestScore, int bestRounds, boolean scoreSubmitted) {
            this.bestScore = bestScore;
            this.bestRounds = bestRounds;
            this.scoreSubmitted = scoreSubmitted;
        }

        @Override
        public void initWithStateLoader(PLStateLoader reader) throws StateSaverException {
            bestScore = reader.getInt("bestScore");
            bestRounds = reader.getInt("bestRounds");
            scoreSubmitted = reader.getBoolean("scoreSubmitted");
        }

        @Override
        public Object apply(Object object) {
            // A missing or non-dictionary stored value is treated as absent, and this change's
            // values are used as they are.
            Dictionary dest = PropertyListFetcher.convertToDictionary(object, null);
            int newBestScore;
            int newBestRounds;
            boolean newScoreSubmitted;
            if (dest == null) {
                newBestScore = bestScore;
                newBestRounds = bestRounds;
                newScoreSubmitted = scoreSubmitted;
            }
            else {
                newBestScore = bestScore;
                newBestRounds = bestRounds;
                newScoreSubmitted = scoreSubmitted;
                int storedBestScore = dest.getInt("bestScore");
                int storedBestRounds = dest.getInt("bestRounds");
                boolean storedScoreSubmitted = dest.getBoolean("scoreSubmitted");
                // Example: stored 250/10/true against change 240/12/false keeps 250/10/true. A
                // result is always built as a new dictionary.
                if (storedBestScore > newBestScore) {
                    newBestScore = storedBestScore;
                    newBestRounds = storedBestRounds;
                    newScoreSubmitted = storedScoreSubmitted;
                }
                else if (storedBestScore == newBestScore) {
                    // On a tie with equal rounds, the submission flag becomes true if either side
                    // is submitted. On a tie with different rounds, this change's rounds and flag
                    // win.
                    if (storedBestRounds == newBestRounds) {
                        newScoreSubmitted = newScoreSubmitted || storedScoreSubmitted;
                    }
                }
            }
            return Dictionary.dictionaryWithObjectsAndKeys(
                    newBestScore, "bestScore",
                    newBestRounds, "bestRounds",
                    newScoreSubmitted, "scoreSubmitted");
        }

        @Override
        public ChangeTracker.Change combine(ChangeTracker.Change change) {
            // A higher incoming score replaces this change entirely. On a tie, the submission
            // flags are ORed into this, and this change's rounds are kept.
            if (change instanceof ScoreInfoChanger) {
                ScoreInfoChanger c = (ScoreInfoChanger) change;
                if (c.bestScore > bestScore) {
                    change = c;
                }
                else if (c.bestScore == bestScore) {
                    scoreSubmitted = scoreSubmitted || c.scoreSubmitted;
                    change = this;
                }
                else {
                    change = this;
                }
            }
            else {
                change = this;
            }
            return change;
        }

        @Override
        public boolean relevant(Object object) {
            // Needed when nothing is stored or the stored score is lower. A stored higher score
            // makes it irrelevant.
            boolean relevant = true;
            Dictionary d = PropertyListFetcher.convertToDictionary(object, null);
            if (d != null) {
                int storedBestScore = d.getInt("bestScore");
                if (storedBestScore > bestScore) {
                    relevant = false;
                }
                else if (storedBestScore == bestScore) {
                    // On a tie it matters only if this change is submitted and the stored one is
                    // not. Rounds are not compared here.
                    if (!scoreSubmitted || d.getBoolean("scoreSubmitted")) {
                        relevant = false;
                    }
                }
            }
            return relevant;
        }
    }
}
