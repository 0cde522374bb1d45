package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Encapsulates player statistics, stored in a cloud-synced dictionary.
 */
@Deprecated
public class Statistics
{
    /**
     * Posted after statistics are reloaded from the dictionary, whether from cloud data or a
     * reset.
     */
    public static final String STATISTICS_RELOADED_NOTIFICATION =  "PBAStatisticsReloaded";

    private static final String STORE_NAME = "stats";
    public static CloudSaveHelper dictionary;

    /**
     * Starts at MAX_VALUE so any stored or local build number replaces it when the minimum is
     * taken.
     */
    private static int cloudFirstBuildNumber = Integer.MAX_VALUE;
    /**
     * Set when counters differ from what was last written; writeToDictionary writes nothing while
     * it is false.
     */
    private static boolean dirty;
    private static Object dataWillLoadObservationReceipt;
    private static Object dataDidLoadObservationReceipt;

    public static boolean hasMadeInAppPurchase;
    public static int supportLeaderboardScoreOffset;
    
    /** total number of "no contest" games recorded */
    public static int gamesNoOpponent;
    
    /** total number of completed games that the player has won */
    public static int gamesWon;

    /** total number of completed games that the player has lost */
    public static int gamesLost;

    /** total number of games the player has forfeited */
    public static int gamesForfeit;

    /** total number of quick play games that the player has completed */
    public static int quickplayGames;

    /** total number of quick play games that the player has won */
    public static int quickplayGamesWon;

    /** total number of quick play games that the player has lost */
    public static int quickplayGamesLost;

    /** total number of multi-player games that the player has lost */
    public static int multiplayerGamesLost;

    /** Total number of multi-player games that the local player has forfeited. */
    public static int multiplayerGamesForfeit;

    /** total number of multi-player games that the player has won because the opponent forfeited */
    public static int multiplayerGamesWonDueToForfeit;
    
    /** The number of completed multiplayer games won due to a forfeit. */
    public static int completedMultiplayerGamesWonDueToForfeit;
    
    /** total number of multi-player games started */
    public static int multiplayerGamesStarted;
    
    /** total number of multi-player games that resulted in a tie */
    public static int multiplayerGamesTied;
    
    /** total number of multi-player games that the player has won */
    public static int multiplayerGamesWon;
    
    /** total number of multiplayer challenges that have been completed */
    public static int multiplayerChallengesCompleted;
    
    /** maximum number of consecutive multi-player challenges completed. */
    public static int multiplayerMaxConsecutiveChallengesCompleted;
    
    /** total score that the player has achieved in multi-player games */
    public static int totalMultiplayerScore;
    
    /** the sum of all scores in multi-player games that the player forfeited */
    public static int totalMultiplayerForfeitScore;
    
    /** the sum of all scores in multi-player games that the player won because the opponent forfeited */
    public static int totalMultiplayerOpponentForfeitScore;
    
    /** the sum of all scores in "no contest" games */
    public static int totalNoOpponentScore;
    
    /** total score that the player has achieved in quick play games */
    public static int totalQuickplayScore;
    
    /** the sum of all scores of winning games */
    public static int totalWinningScore;
    
    /** the sum of all scores of losing games */
    public static int totalLosingScore;
    
    /** the sum of all scores of games where the player forfeited */
    public static int totalForfeitScore;
    
    /** total number of 300 games the player has rolled */
    public static int pba300Games;

    /** best score achieved so far */
    public static int bestGameScore;
    
    /** total number of strikes the player has rolled */
    public static int strikesRolled;
    
    /** total number of strikes attempted */
    public static int strikesAttempted;
    
    /** total number of spares rolled */
    public static int sparesRolled;
    
    /** total number of times a spare was attempted */
    public static int sparesAttempted;

    /** total number of splits that were converted */
    public static int splitsConverted;

    /** total number of splits that were attempted */
    public static int splitsAttempted;
    
    /** total number of gutter balls */
    public static int gutterBalls;
    
    /** total number of balls rolled */
    public static int totalRolls;
    
    public static ChangeTracker bowlingBallUseCounts;
    public static ChangeTracker bowlingBallsUsedInPinfallGames;
    public static ChangeTracker bowlingBallsUsedInEliminationGames;
    public static ChangeTracker bowlingBallsUsedInQuickplayGames;
    public static ChangeTracker bowlingBallsUsedInMultiplayerGames;

    public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBAStatisticsCloudSaveSucceeded";
    public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBAStatisticsCloudSaveFailed";

    /**
     * Bonus score for a multiplayer win.
     */
    public static final int MULTIPLAYER_SCORE_WIN_BONUS = 30;

    /**
     * Statistics are loaded when the class is first used.
     */
    static
    {
        loadStats();
    }
    
    static void markDirty()
    {
        dirty = true;
    }
        
    /**
     * On first use, creates the store and registers observers, loads local data, migrates
     * old-format data, then requests cloud data; later calls only refresh from the cloud.
     */
    private static void loadStats()
    {
        if (dictionary == null)
        {
            dictionary = new CloudSaveHelper(STORE_NAME, 1, 0);
            
            NotificationCenter.getDefaultCenter().addObserver(Statistics.class, "cloudSaveSuccess", "PBACloudSaveHelperSuccess", dictionary);
            NotificationCenter.getDefaultCenter().addObserver(Statistics.class, "cloudSaveFailure", "PBACloudSaveHelperFail", dictionary);

            // Flushes pending counters into the dictionary before incoming cloud data replaces the
            // values they depend on.
            dataWillLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBACloudSaveHelperDataWillLoad", dictionary, new NotificationCenter.NotificationRunnable()
            {
                @Override
                public void run(Notification note)
                {
                    saveStats(false);
                }
            });
            dataDidLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBACloudSaveHelperDataDidLoad", dictionary, new NotificationCenter.NotificationRunnable()
            {
                @Override
                public void run(Notification note)
                {
                    loadStatsFromDictionary();
                    NotificationCenter.getDefaultCenter().postNotification(STATISTICS_RELOADED_NOTIFICATION, null);

                }
            });
                        
            // Load the local data
            boolean upgrading = dictionary.load(null, false, false).loadedOldData();
            
            loadStatsFromDictionary();
            
            if (upgrading)
            {
                dirty = true;
                // The old tracker is copied out before removeAllValues clears the store it belongs
                // to.
                Dictionary ballDict = bowlingBallUseCounts.toDictionary();
                dictionary.removeAllValues();
                bowlingBallUseCounts = dictionary.getChangeTracker("bowlingBallUseCounts");
                for (String bowlingBall : ballDict.keySet())
                {
                    // Copy the old counts into the fresh tracker as increments
                    bowlingBallUseCounts.incrementIntValue(bowlingBall, ballDict.getInt(bowlingBall));
                }
                
                Log.tagD("!SVDB", "Saving stats because of upgrade");
                // Writes straight to the cloud so the upgraded layout is saved.
                saveStats(true);
            }
            
            dictionary.loadCloudData();
        }
        else
        {
            dictionary.loadCloudData();
        }
    }
    
    @SuppressWarnings("unused")
    private static void cloudSaveSuccess(Notification note)
    {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, null);
    }
    
    @SuppressWarnings("unused")
    private static void cloudSaveFailure(Notification note)
    {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
    }
    
    /**
     * Missing keys read through getInt; fields are overwritten in full, so unsaved in-memory
     * changes are lost unless written first.
     */
    private static void loadStatsFromDictionary()
    {
        gamesNoOpponent = dictionary.getInt("gamesNoOpponent");
        gamesWon = dictionary.getInt("gamesWon");
        gamesLost = dictionary.getInt("gamesLost");
        gamesForfeit = dictionary.getInt("gamesForfeit");
        quickplayGames = dictionary.getInt("quickplayGames");
        quickplayGamesWon = dictionary.getInt("quickplayGamesWon");
        quickplayGamesLost = dictionary.getInt("quickplayGamesLost");
        multiplayerGamesLost = dictionary.getInt("multiplayerGamesLost");
        multiplayerGamesForfeit = dictionary.getInt("multiplayerGamesForfeit");
        multiplayerGamesWonDueToForfeit = dictionary.getInt("multiplayerGamesWonDueToForfeit");
        completedMultiplayerGamesWonDueToForfeit = dictionary.getInt("completedMultiplayerGamesWonDueToForfeit");
        multiplayerGamesStarted = dictionary.getInt("multiplayerGamesStarted");
        multiplayerGamesTied = dictionary.getInt("multiplayerGamesTied");
        multiplayerGamesWon = dictionary.getInt("multiplayerGamesWon");
        totalMultiplayerScore = dictionary.getInt("totalMultiplayerScore");
        totalMultiplayerForfeitScore = dictionary.getInt("totalMultiplayerForfeitScore");
        totalMultiplayerOpponentForfeitScore = dictionary.getInt("totalMultiplayerOpponentForfeitScore");
        totalNoOpponentScore = dictionary.getInt("totalNoOpponentScore");
        totalWinningScore = dictionary.getInt("totalWinningScore");
        totalLosingScore = dictionary.getInt("totalLosingScore");
        totalForfeitScore = dictionary.getInt("totalForfeitScore");
        totalQuickplayScore = dictionary.getInt("totalQuickplayScore");
        pba300Games = dictionary.getInt("pba300Games");
        bestGameScore = dictionary.getInt("bestGameScore");
        strikesRolled = dictionary.getInt("strikesRolled");
        strikesAttempted = dictionary.getInt("strikesAttempted");
        sparesRolled = dictionary.getInt("sparesRolled");
        sparesAttempted = dictionary.getInt("sparesAttempted");
        splitsConverted = dictionary.getInt("splitsConverted");
        splitsAttempted = dictionary.getInt("splitsAttempted");
        gutterBalls = dictionary.getInt("gutterBalls");
        totalRolls = dictionary.getInt("totalRolls");
        multiplayerChallengesCompleted = dictionary.getInt("multiplayerChallengesCompleted");
        // The stored key name differs from the field name; the same key is used in
        // writeToDictionary.
        multiplayerMaxConsecutiveChallengesCompleted = dictionary.getInt("multiplayerMaxChallengesCompleted");
        supportLeaderboardScoreOffset = dictionary.getInt("supportLeaderboardScoreOffset");
        hasMadeInAppPurchase = dictionary.getBoolean("hasMadeInAppPurchase");
        
        bowlingBallUseCounts = dictionary.getChangeTracker("bowlingBallUseCounts");
        ChangeTracker gameCounts = dictionary.getChangeTracker("gameCounts");
        bowlingBallsUsedInPinfallGames = gameCounts.getChangeTracker("pinfall");
        bowlingBallsUsedInEliminationGames = gameCounts.getChangeTracker("elimination");
        bowlingBallsUsedInQuickplayGames = gameCounts.getChangeTracker("quickplay");
        bowlingBallsUsedInMultiplayerGames = gameCounts.getChangeTracker("multiplayer");
        
        // Cloud preferences share this store and are reinitialized on every reload.
        CloudPreferences.initialize(dictionary.getChangeTracker("cloudPreferences"));
        
        cloudFirstBuildNumber = dictionary.getInt("firstBuild", cloudFirstBuildNumber);
        int localFirstBuild = ConcreteApplication.getConcreteApplication().getFirstBuildNumber();
        if (cloudFirstBuildNumber > localFirstBuild) // Keep the lowest ever first build number
        {
            cloudFirstBuildNumber = localFirstBuild;
            // setIntValueToAtMost only lowers the stored value, so merges keep the earliest build.
            dictionary.setIntValueToAtMost("firstBuild", cloudFirstBuildNumber);
        }
        
        // Memory now matches the dictionary.
        dirty = false;
    }
    
    private static void saveStats(boolean writeToCloud)
    {
        writeToDictionary();
        
        if (writeToCloud)
        {
            dictionary.save();
        }
    }
    
    /**
     * Writes every counter through putIntAsIncrement, which lets concurrent cloud copies merge by
     * increments rather than overwrite each other; the best score and the longest streak are
     * maxima, so they merge through setIntValueToAtLeast instead.
     */
    private static void writeToDictionary()
    {
        if (dirty)
        {
            dictionary.putIntAsIncrement("gamesNoOpponent", gamesNoOpponent);
            dictionary.putIntAsIncrement("gamesWon", gamesWon);
            dictionary.putIntAsIncrement("gamesLost", gamesLost);
            dictionary.putIntAsIncrement("gamesForfeit", gamesForfeit);
            dictionary.putIntAsIncrement("quickplayGames", quickplayGames);
            dictionary.putIntAsIncrement("quickplayGamesWon", quickplayGamesWon);
            dictionary.putIntAsIncrement("quickplayGamesLost", quickplayGamesLost);
            dictionary.putIntAsIncrement("multiplayerGamesLost", multiplayerGamesLost);
            dictionary.putIntAsIncrement("multiplayerGamesForfeit", multiplayerGamesForfeit);
            dictionary.putIntAsIncrement("multiplayerGamesWonDueToForfeit", multiplayerGamesWonDueToForfeit);
            dictionary.putIntAsIncrement("completedMultiplayerGamesWonDueToForfeit", completedMultiplayerGamesWonDueToForfeit);
            dictionary.putIntAsIncrement("multiplayerGamesStarted", multiplayerGamesStarted);
            dictionary.putIntAsIncrement("multiplayerGamesTied", multiplayerGamesTied);
            dictionary.putIntAsIncrement("multiplayerGamesWon", multiplayerGamesWon);
            dictionary.putIntAsIncrement("totalMultiplayerScore", totalMultiplayerScore);
            dictionary.putIntAsIncrement("totalMultiplayerForfeitScore", totalMultiplayerForfeitScore);
            dictionary.putIntAsIncrement("totalMultiplayerOpponentForfeitScore", totalMultiplayerOpponentForfeitScore);
            dictionary.putIntAsIncrement("totalNoOpponentScore", totalNoOpponentScore);
            dictionary.putIntAsIncrement("totalWinningScore", totalWinningScore);
            dictionary.putIntAsIncrement("totalLosingScore", totalLosingScore);
            dictionary.putIntAsIncrement("totalForfeitScore", totalForfeitScore);
            dictionary.putIntAsIncrement("totalQuickplayScore", totalQuickplayScore);
            dictionary.putIntAsIncrement("pba300Games", pba300Games);
            dictionary.setIntValueToAtLeast("bestGameScore", bestGameScore);
            dictionary.putIntAsIncrement("strikesRolled", strikesRolled);
            dictionary.putIntAsIncrement("strikesAttempted", strikesAttempted);
            dictionary.putIntAsIncrement("sparesRolled", sparesRolled);
            dictionary.putIntAsIncrement("sparesAttempted", sparesAttempted);
            dictionary.putIntAsIncrement("splitsConverted", splitsConverted);
            dictionary.putIntAsIncrement("splitsAttempted", splitsAttempted);
            dictionary.putIntAsIncrement("gutterBalls", gutterBalls);
            dictionary.putIntAsIncrement("totalRolls", totalRolls);
            dictionary.putIntAsIncrement("multiplayerChallengesCompleted", multiplayerChallengesCompleted);
            dictionary.setIntValueToAtLeast("multiplayerMaxChallengesCompleted", multiplayerMaxConsecutiveChallengesCompleted);
            dictionary.putIntAsIncrement("supportLeaderboardScoreOffset", supportLeaderboardScoreOffset);
            
            // Only ever set true, never false, so a purchase flag stays set after merging.
            if (hasMadeInAppPurchase)
            {
                dictionary.setTrue("hasMadeInAppPurchase");
            }
            
            dictionary.setIntValueToAtMost("firstBuild", cloudFirstBuildNumber);

            dirty = false;
        }
    }
    
    @Deprecated
    public static void reset()
    {
        // Clears the values, then reloads so every field reads back from the empty store.
        dictionary.removeAllValues();
        loadStatsFromDictionary();
        
        NotificationCenter.getDefaultCenter().postNotification(STATISTICS_RELOADED_NOTIFICATION, null);
    }
    
    @Deprecated
    public static int getFirstBuildNumber()
    {
        return Math.min(cloudFirstBuildNumber, ConcreteApplication.getConcreteApplication().getFirstBuildNumber());
    }
    
    @Deprecated
    public static boolean saveNow()
    {
        // Saves only when something is unsaved; returns whether a save was started.
        if (!isAllDataSavedToCloud())
        {
            saveStats(true);
            return true;
        }
        
        return false;
    }
    
    @Deprecated
    public static boolean isAllDataSavedToCloud()
    {
        return !dirty && dictionary.isAllDataSavedToCloud();
    }

    @Deprecated
    public static void createErrorReportData(StringBuilder data)
    {
        // Flushes pending changes so the report reflects the current counters.
        if (dirty)
        {
            writeToDictionary();
            dictionary.save();
        }
        
        dictionary.createErrorReport(data);
    }    
    
    public static void reloadCloudData()
    {
        dictionary.loadCloudData();
    }
}
