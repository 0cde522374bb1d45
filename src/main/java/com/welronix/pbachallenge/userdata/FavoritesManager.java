package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.ObjectUtil;

/**
 * Defines the data used to keep track of a user's favorites.
 * 
 * <p>
 * Favorites are stored as strings which are internally mapped to bowling balls. A number of favorite "slots" are
 * unlocked to hold the player's favorite balls.
 */
@Deprecated
public class FavoritesManager {
    public static final int NUMBER_OF_FAVORITES_SLOTS = 5;

    /**
     * A null entry means the slot is empty.
     */
    private String[] favorites = new String[NUMBER_OF_FAVORITES_SLOTS];
    private ChangeTracker myTracker;

    private Object levelChangedNotificationObservationReceipt;
    private int unlockedFavoriteSlots;
    private static FavoritesManager instance = new FavoritesManager();

    private FavoritesManager() {

    }

    public static FavoritesManager getInstance() {
        return instance;
    }

    /**
     * Returns the ball assigned to the given favorite slot
     * 
     * @return the favorite ball, or null if it is not set
     */
    public BowlingBall getBallForSlot(int index) {
        BowlingBall ball;
        if (index >= NUMBER_OF_FAVORITES_SLOTS) {
            Asserts.CSAssert(false, "index (%d) out of bounds (%d)", index, NUMBER_OF_FAVORITES_SLOTS);
            ball = null;
        } else {
            synchronized (this) {
                ball = BowlingBall.getBowlingBall(favorites[index]);
            }
        }
        return ball;
    }

    public int getUnlockedFavoriteSlots() {
        return unlockedFavoriteSlots;
    }

    public void initializeWithData(ChangeTracker changeTracker) {
        initializeWithData(changeTracker, false);
    }

    public void reinitializeWithData(ChangeTracker changeTracker) {
        initializeWithData(changeTracker, true);
    }

    private void initializeWithData(ChangeTracker changeTracker, boolean stillMine) {
        String[] oldFavorites = new String[NUMBER_OF_FAVORITES_SLOTS];
        String[] newFavorites = new String[NUMBER_OF_FAVORITES_SLOTS];
        synchronized (this) {
            myTracker = changeTracker;
            unlockedFavoriteSlots = changeTracker.getInt("unlockedFavoriteSlots");
        }
        synchronized (this) {
            Object storedBall;
            // Only unlocked slots are read. Entries at or beyond the unlocked count stay null in
            // newFavorites, so the loop below clears them.
            for (int i = 0; i < unlockedFavoriteSlots; i++) {
                oldFavorites[i] = favorites[i];
                // The stored value "none" is treated the same as a missing entry.
                newFavorites[i] = ((storedBall = changeTracker.getVersionedObject("ball" + i)) != null && !storedBall
                        .equals("none")) ? storedBall.toString() : null;
                // keep the previous favorite if the stored slot is empty and the data is still ours
                if (stillMine && newFavorites[i] == null && oldFavorites[i] != null) {
                    newFavorites[i] = oldFavorites[i];
                }
            }
            if (newFavorites[0] == null) {
            }
            // Only changed slots are written back to the tracker, but the data is marked dirty on
            // every call.
            for (int i = 0; i < NUMBER_OF_FAVORITES_SLOTS; i++) {
                if (!ObjectUtil.isEqual(favorites[i], newFavorites[i])) {
                    favorites[i] = newFavorites[i];
                    myTracker.setVersionedValue("ball" + i, favorites[i]);
                }
            }
            PersistentData.markDirty(PersistentData.FAVORITES);
        }
    }

    public void saveData(ChangeTracker changeTracker) {
    }
}
