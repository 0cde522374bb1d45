/*
 * Keeps the player's five favorite-ball slots in saved preferences, and counts unlocked slots in
 * an inventory item. Each slot stores a ball's numeric identifier, with 0 meaning empty, and the
 * getters turn that identifier back into a BowlingBall. Slots unlock one at a time in index order,
 * either through unlockSlot or when levelChanged finds store items whose required level the player
 * has reached. Each newly unlocked slot posts a notification keyed by its index.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.stores.FavoriteSlotStore;
import com.welronix.pbachallenge.userdata.datastorage.FavoritesData;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.util.Collections;

public class FavoriteBallsManager {

    public static final String BALL_CHANGED_NOTIFICATION = "PBAFavoritesManagerBallChanged";
    public static final String UNLOCKED_SLOT_NOTIFICATION = "PBAFavoritesManagerUnlockedSlot";
    public static final String SLOT_KEY = "slot";

    /**
     * The inventory count for this item id is the number of unlocked slots, so slots 0 through
     * count-1 are open.
     */
    public static final int FAVORITE_SLOT_INVENTORY_ITEM_ID = 1;

    private final SaveGame saveGame;

    public FavoriteBallsManager(SaveGame saveGame) {
        this.saveGame = saveGame;
    }

    public BowlingBall getBallForSlot(int index) {
        saveGame.checkThread();
        BowlingBall ball;
        // An index of 5 or more asserts and yields null instead of reading the stored favorites.
        if (index >= 5) {
            Asserts.CSAssert(false, "index (%d) out of bounds (%d)", index, 5);
            ball = null;
        } else {
            ball = BowlingBall.getBowlingBall(saveGame.gameData.preferences.favoriteBalls.getFavorite(index));
        }
        return ball;
    }

    public void setBallForSlot(BowlingBall ball, int index) {
        saveGame.checkThread();
        if (index >= 5) {
            Asserts.CSAssert(false, "index (%d) out of bounds (%d)", index, 5);
        } else {

            BowlingBall oldBall = BowlingBall.getBowlingBall(saveGame.gameData.preferences.favoriteBalls
                    .getFavorite(index));
            // A null ball is stored as identifier 0, which marks the slot empty.
            saveGame.gameData.preferences.favoriteBalls.setFavorite(index,
                    (ball == null ? 0 : ball.getNumericIdentifier()));

            // Analytics and the change notification fire only when the resolved ball differs, so
            // setting the same ball again stays silent.
            if (!ObjectUtil.isEqual(oldBall, ball)) {
                String ballName = ball == null ? "none" : ball.getIdentifier();
                Analytics.logEvent("Favorite Ball Set", String.valueOf(index), SLOT_KEY, ballName, "ball");
                postBallChanged(index);
            }
        }
    }

    public int getSlotForBall(BowlingBall ball) {
        saveGame.checkThread();
        // Passing null searches for identifier 0, so it returns the first empty slot, or -1 if
        // every slot holds a ball.
        int ballID = (ball == null) ? 0 : ball.getNumericIdentifier();
        FavoritesData favorites = saveGame.gameData.preferences.favoriteBalls;
        for (int i = 0; i < 5; i++) {
            if (favorites.getFavorite(i) == ballID)
                return i;
        }
        return -1;
    }

    public boolean isSlotUnlocked(int index) {
        saveGame.checkThread();
        return index < getUnlockedFavoriteSlots();
    }
    
    public int getUnlockedFavoriteSlots() {
        saveGame.checkThread();
        return saveGame.inventory.get(FAVORITE_SLOT_INVENTORY_ITEM_ID);
    }
    
    public boolean canUnlockSlot(int index) {
        saveGame.checkThread();
        // Slots unlock strictly in order, so only the index equal to the current count, and below
        // 5, qualifies. For example, with 2 slots unlocked only index 2 can be unlocked.
        return index == getUnlockedFavoriteSlots() && index < 5;
    }

    public void unlockSlot(int index) {
        saveGame.checkThread();
        if (canUnlockSlot(index)) {
            saveGame.inventory.awardInGame(FAVORITE_SLOT_INVENTORY_ITEM_ID, 1);
            NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_SLOT_NOTIFICATION, this,
                    Collections.singletonMap(SLOT_KEY, index));
        } else {
            Log.d("Couldn't unlock slot %d because currently %d slots are unlocked", index, getUnlockedFavoriteSlots());
        }
    }

    private void postBallChanged(int slot) {
        Dictionary notificationInfo = new Dictionary();
        notificationInfo.putInt(SLOT_KEY, slot);
        // Posts at once when already on the main thread, and otherwise hands the notification to
        // the main thread for delivery.
        if (Director.isMainThread()) {
            NotificationCenter.getDefaultCenter().postNotification(BALL_CHANGED_NOTIFICATION, this, notificationInfo);
        } else {
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(BALL_CHANGED_NOTIFICATION, this,
                    notificationInfo);
        }
    }

    public void levelChanged(int newLevel) {
        int oldSlots = getUnlockedFavoriteSlots();
        int newSlots = oldSlots;
        // Walks the locked slots upward and stops at the first slot with no store item or a level
        // above newLevel, so no slot unlocks past a gap. Example: 1 slot unlocked, slot 1 needs
        // level 5, slot 2 needs level 10, newLevel 7 gives newSlots 2.
        for (int i = getUnlockedFavoriteSlots(); i < 5; i++) {
            FavoriteSlotStore.FavoriteSlotPurchasableItem item = FavoriteSlotStore.sharedSlotStore().getPurchasableItemForSlot(
                    saveGame, i);
            if (item == null || item.getLevel() > newLevel)
                break;
            newSlots++;
        }
        
        if (oldSlots != newSlots) {
            // Awards all gained slots in a single inventory change, then posts one unlock
            // notification for each new index.
            saveGame.inventory.awardInGame(FAVORITE_SLOT_INVENTORY_ITEM_ID, newSlots - oldSlots);
            for (int i = oldSlots; i < newSlots; i++) {
                NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_SLOT_NOTIFICATION, this,
                        Collections.singletonMap(SLOT_KEY, i));
            }
        }
    }

}
