/*
 * A deprecated per-ball record backed by a ChangeTracker, with one shared instance per string
 * identifier held in a static map. initializeWithData installs the root tracker and gives each
 * existing record its sub-tracker when the tracker has that identifier, clearing it otherwise. It
 * then converts the top-level "owned" and "unlocked" lists into per-ball flags and, on the main
 * thread, runs checkOwned on the matched records and tells EnergyManager the balls are loaded.
 * userDataWithIdentifier creates records lazily, using SpecialBowlingBallUserData for the bomb,
 * split and lightning identifiers, whose charge follows the record's sub-tracker. Sub-trackers are
 * created on first write through getSubtracker(true), which then calls the createdSubtracker hook.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class BowlingBallUserData {
    private BowlingBallUserData() {
    }

    /**
     * Private, so records come only from userDataWithIdentifier or the special subclass, which
     * keeps one record per identifier.
     */
    private BowlingBallUserData(String anIdentifier, ChangeTracker aSubtracker) {
        identifier=anIdentifier;
        subtracker=aSubtracker;
    }
    
    private String identifier;
    
    /**
     * Null means this ball has no stored data yet; getters then return false or the first
     * ViewingState.
     */
    private ChangeTracker subtracker;
    
    @Deprecated
    public String identifier() {
        return identifier;
    }
    
    /**
     * Synchronized on the record, like getSubtracker and setSubtracker, which also touch
     * subtracker.
     */
    private synchronized void doReset() {
        subtracker=null;
    }
    
    @Deprecated
    public BowlingBall ball() {
        return BowlingBall.getBowlingBall(identifier);
    }
    
    /**
     * The root tracker is shared by all records; methods copy it into a local so one call sees one
     * value.
     */
    private static ChangeTracker _tracker;
    private static String OWNED_KEY = "owned";
    private static String UNLOCKED_KEY = "unlocked";
    private static String BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_KEY = "ballStateOnProShopLastViewed";
    private static String BALL_STATE_ON_DETAIL_LAST_VIEWED_KEY = "ballStateOnDetailLastViewed";

    @Deprecated
    public static final String BOWLING_BALL_OWNED_CHANGED_NOTIFICATION = "PBABowlingBallOwnedChanged";
    @Deprecated
    public static final String BOWLING_BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallProShopLastViewedChanged";
    @Deprecated
    public static final String BOWLING_BALL_STATE_ON_DETAIL_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallDetailLastViewedChanged";
    
    /**
     * Reads our data
     * @param data
     *     tracks our data
     */
    @Deprecated
    public static void initializeWithData(ChangeTracker data) {
        // Set before the loop so that records created afterwards, including those made by
        // upgradeLegacyData, attach to this tracker.
        _tracker = data;
        // see if we have any notifications to send out
        final List<BowlingBallUserData> toCheck = new ArrayList<BowlingBallUserData>();
        // Same lock as userDataWithIdentifier, so records cannot be added while this pass iterates
        // the map.
        synchronized (identifierToUserData) {
            for (String identifier : identifierToUserData.keySet()) {
                if (data.containsKey(identifier)) {
                    BowlingBallUserData ballUserData = identifierToUserData.get(identifier);
                    toCheck.add(ballUserData);
                    // set the subtracker now since we know we need it.
                    ballUserData.setSubtracker(data.getChangeTracker(identifier));
                }
                else {
                    // A record missing from the new data loses its sub-tracker and reads defaults
                    // from then on.
                    identifierToUserData.get(identifier).doReset();
                }
            }
        }
        // Runs after the lock is released; userDataWithIdentifier takes the lock itself, and data
        // must be non-null because the lists are read from it.
        upgradeLegacyData();
        // Deferred to the main thread; records created during upgradeLegacyData are not in
        // toCheck, so checkOwned does not run for them here.
        Director.runOnMainThread(new Runnable() {
            public void run() {
                for (BowlingBallUserData ballUserData : toCheck) {
                    ballUserData.checkOwned();
                }
                EnergyManager.ballsLoaded();
            }
        });
    }

    @Deprecated
    public static void reinitializeWithData(ChangeTracker tracker) {
        initializeWithData(tracker);
    }

    @Deprecated
    public static void saveData(ChangeTracker tracker) {
        // Everything should already be in tracker
    }

    @Deprecated
    public static void reset() {
        // see if we have any notifications to send out
        List<BowlingBallUserData> toCheck = null;
        synchronized (identifierToUserData) {
            // Copied under the lock so the main-thread runnable iterates a snapshot rather than
            // the live map.
            toCheck = new ArrayList<BowlingBallUserData>(identifierToUserData.values());
            for (BowlingBallUserData ballUserData : identifierToUserData.values()) {
                ballUserData.doReset();
            }
        }
        final List<BowlingBallUserData> finalCheck = toCheck;
        Director.runOnMainThread(new Runnable() {
            public void run() {
                for (BowlingBallUserData userData : finalCheck) {
                    userData.checkOwned();
                }
            }
        });
    }

    /**
     * Empty here and not overridden by the special subclass; setOwned and both load paths still
     * call it.
     */
    void checkOwned() {
       
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    public static BowlingBallUserData userDataWithIdentifier(String identifier) {
        ChangeTracker tracker = _tracker;
        synchronized (identifierToUserData) {
            BowlingBallUserData result = identifierToUserData.get(identifier);
            if (result == null) {
                ChangeTracker subtracker = null;
                // Only attaches a sub-tracker that already exists; creation waits until the first
                // write.
                if (tracker != null && tracker.containsKey(identifier)) {
                    subtracker = tracker.getChangeTracker(identifier);
                }
                // Identifiers in the fixed special set get the subclass with an energy charge.
                if (specialBalls.contains(identifier)) {
                    result = new SpecialBowlingBallUserData(identifier, subtracker);
                }
                else {
                    result = new BowlingBallUserData(identifier, subtracker);
                }
                identifierToUserData.put(identifier, result);
            }
            return result;
        }
    }

    private static Map<String, BowlingBallUserData> identifierToUserData = new HashMap<String, BowlingBallUserData>();
    private static Set<String> specialBalls = new HashSet<String>(Arrays.asList(new String[] { "bomb",
            "split", "lightning" }));
    
    private static void upgradeLegacyData() {
        ChangeTracker tracker = _tracker;
        List<?> ownedBalls = tracker.getList(OWNED_KEY);
        if (ownedBalls != null) {
            for (Object identifier : ownedBalls) {
                // Each list entry is cast to String, so a non-string entry throws
                // ClassCastException.
                userDataWithIdentifier((String) identifier).setOwned(true);
            }
        }
        List<?> specialUnlockedBalls = tracker.getList(UNLOCKED_KEY);
        if (specialUnlockedBalls != null) {
            for (Object identifier : specialUnlockedBalls) {
                userDataWithIdentifier((String) identifier).setUnlocked(true);
            }
        }
    }

    @Deprecated
    public boolean owned() {
        // Reads without creating a sub-tracker, so checking ownership never adds stored data.
        return subtracker != null ? getSubtracker(false).getBoolean(OWNED_KEY) : false;
    }

    @Deprecated
    public void setOwned(boolean owned) {
        // No-op calls neither write nor mark data dirty; setting true creates the sub-tracker,
        // while clearing needs none because a missing one already reads false.
        if (owned != owned()) {
            if (owned) {
                getSubtracker(true).setTrue(OWNED_KEY);
            }
            else if (subtracker != null) {
                getSubtracker(false).removeValue(OWNED_KEY);
            }
            checkOwned();
            PersistentData.markDirty(PersistentData.BALLS);
        }
    }

    @Deprecated
    public boolean unlocked() {
        return subtracker != null ? getSubtracker(false).getBoolean(UNLOCKED_KEY) : false;
    }

    @Deprecated
    public void setUnlocked(boolean unlocked) {
        if (unlocked != unlocked()) {
            if (unlocked) {
                getSubtracker(true).setTrue(UNLOCKED_KEY);
            }
            else if (subtracker != null) {
                getSubtracker(false).removeValue(UNLOCKED_KEY);
            }
            PersistentData.markDirty(PersistentData.BALLS);
        }
    }

    @Deprecated
    public BowlingBallData.ViewingState getBallStateOnProShopLastViewed() {
        // The stored int is used as an index into values(), so a missing sub-tracker gives the
        // first constant and an out-of-range value throws ArrayIndexOutOfBoundsException.
        return BowlingBallData.ViewingState.values()[subtracker != null ? getSubtracker(false).getInt(BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_KEY) : 0];
    }

    @Deprecated
    public BowlingBallData.ViewingState getBallStateOnDetailLastViewed() {
        // getSubtracker(true) is reached only when subtracker is non-null, so this getter never
        // creates one.
        return BowlingBallData.ViewingState.values()[(subtracker == null) ? 0 : getSubtracker(true).getInt(BALL_STATE_ON_DETAIL_LAST_VIEWED_KEY)];
    }

    /**
     * Hook run only when getSubtracker creates a sub-tracker; the base class does nothing.
     */
    protected void createdSubtracker() {

    }

    @Deprecated
    public static class SpecialBowlingBallUserData extends BowlingBallUserData {
        /**
         * Energy store kept under the "energy" key of this ball's sub-tracker.
         */
        EnergySaver charge;

        @Deprecated
        public SpecialBowlingBallUserData(String anIdentifier, ChangeTracker aSubtracker) {
            super(anIdentifier, aSubtracker);
            NotificationCenter.getDefaultCenter().addObserver(this, "bowlingBallsReloaded", "BowlingBallsChanged", null);
            // The sub-tracker may still be null here; ball() must resolve to a SpecialBall, or the
            // cast throws ClassCastException.
            charge = new EnergySaver(aSubtracker, "energy", 1, ((SpecialBall) ball()).getTotalChargeTime());
            charge.setPeriodicNotificationInterval(1);
        }

        @Deprecated
        public EnergySaver getCharge() {
            // Makes sure the sub-tracker exists first, so the charge is bound to stored data
            // before the caller uses it.
            getSubtracker(true);
            return charge;
        }

        @Override
        protected void createdSubtracker() {
            // Called right after creation, so getSubtracker(false) returns the new sub-tracker and
            // the charge reloads into it.
            charge.reloadData(getSubtracker(false));
        }

        void bowlingBallsReloaded(Notification note) {
            // Reapplies the total charge time after ball definitions reload, since it may have
            // changed.
            charge.setChargeRate(((SpecialBall) ball()).getTotalChargeTime());
        }

        @Override
        protected void setSubtracker(ChangeTracker subtracker) {
            // The field is set first, then the charge reloads from the new sub-tracker, which may
            // be null, and the notification interval is applied again.
            super.setSubtracker(subtracker);
            charge.reloadData(subtracker);
            charge.setPeriodicNotificationInterval(1);
        }
    }

    protected synchronized ChangeTracker getSubtracker(boolean createIfNecessary) {
        ChangeTracker tracker = _tracker;
        // A sub-tracker is created only when asked for, when none exists yet and when a root
        // tracker is installed, so callers may still get null.
        if (createIfNecessary && subtracker == null && tracker != null) {
            subtracker = tracker.getChangeTracker(identifier);
            createdSubtracker();
        }
        return subtracker;
    }

    protected synchronized void setSubtracker(ChangeTracker aSubtracker) {
        // Setting it directly skips createdSubtracker; the special subclass overrides this method
        // to reload its charge itself.
        this.subtracker = aSubtracker;
    }

}
