/*
 * Answers ownership and display-state questions about bowling balls for one save game, and keeps,
 * per ball, the state it had when last shown in the pro shop and on its detail view. getBallState
 * picks a ViewingState from ownership, visibility and purchasability. The update methods raise a
 * stored last-viewed state only when the current state has a higher ordinal, posting a
 * notification that carries the ball when they do. becomeCurrentGame refreshes ownership,
 * subscribes to ball reloads and applies charge rates and level unlocks to the lightning, split
 * and bomb balls; resignCurrentGame removes the subscription. Players still counted as new get
 * unseen regular balls marked as viewed so they are not flagged as new.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData.ViewingState;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;

public class BowlingBallManager {
   
    public static final String BOWLING_BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallProShopLastViewedChanged";
    public static final String BOWLING_BALL_STATE_ON_DETAIL_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallDetailLastViewedChanged";
    public static final String BOWLING_BALL_KEY="bowlingBall";
    
    public final SaveGame saveGame;
    /**
     * Cached from the save game at construction; a positive count for an id means the ball is
     * owned.
     */
    private final InventoryManager inventory;
    
    public BowlingBallManager(SaveGame saveGame) {
        this.saveGame=saveGame;
        inventory=saveGame.inventory;
    }
    
    
    public boolean isOwned(int numericIdentifier) {
        saveGame.checkThread();
        return inventory.get(numericIdentifier)>0;
    }
    
    public ViewingState getBallState(int numericIdentifier) {
        saveGame.checkThread();
        // Order of checks: ownership wins, so an owned hidden ball reports OWNED. A missing or
        // hidden ball reports NOT_PRESENT. Tickets are tested before pins, so a ball buyable both
        // ways reports AVAILABLE_BASIC.
        if(isOwned(numericIdentifier)) {
            return ViewingState.OWNED;
        }
        
        BowlingBall bowlingBall = getBall(numericIdentifier);
        if(bowlingBall==null || bowlingBall.hidden())
            return ViewingState.NOT_PRESENT;
        else {
            if(bowlingBall.purchasableWithTickets(saveGame))
                return ViewingState.AVAILABLE_BASIC;
            else if(bowlingBall.purchasableWithPins(saveGame))
                return ViewingState.AVAILABLE_PREMIUM;
            else
                return ViewingState.LOCKED;
        }
    }
    
    private BowlingBall getBall(int numericIdentifier) {
        return BowlingBall.getBowlingBall(numericIdentifier);
    }
    
    public ViewingState getBallStateOnProShopLastViewed(int numericIdentifier) {
        saveGame.checkThread();
        // Reads the persisted per-ball data record for this id.
        return saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).ballStateOnProShopLastViewed;
    }
    
    public void setBallStateOnProShopLastViewed(int numericIdentifier, ViewingState state) {
        saveGame.checkThread();
        saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).ballStateOnProShopLastViewed=state;
    }

    //returns true if it was changed
    public boolean updateBallStateOnProShopLastViewed(int numericIdentifier) {
        // Forward-only: a current state with an equal or lower ordinal leaves the stored value
        // alone and returns false. Repeating a call with the same state therefore posts at most
        // one notification.
        saveGame.checkThread();
        ViewingState oldState=getBallStateOnProShopLastViewed(numericIdentifier); 
        ViewingState newState=getBallState(numericIdentifier); 
        if(newState.ordinal()>oldState.ordinal()) {
            setBallStateOnProShopLastViewed(numericIdentifier, newState);
            // The notification's dictionary carries the ball object under BOWLING_BALL_KEY, not
            // its numeric id.
            NotificationCenter.getDefaultCenter().postNotification(BOWLING_BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_CHANGED_NOTIFICATION, this,
                    Dictionary.dictionaryWithObjectsAndKeys(BowlingBall.getBowlingBall(numericIdentifier), BOWLING_BALL_KEY));
            return true;
        }
        else
            return false;
    }
    
    
    public ViewingState getBallStateOnDetailLastViewed(int numericIdentifier) {
        saveGame.checkThread();
        return saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).ballStateOnDetailLastViewed;
    }
    
    public void setBallStateOnDetailLastViewed(int numericIdentifier, ViewingState state) {
        saveGame.checkThread();
        saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).ballStateOnDetailLastViewed=state;
    }

    //returns true if it was changed
    public boolean updateBallStateOnDetailLastViewed(int numericIdentifier) {
        // Same forward-only rule as the pro-shop version, applied to the detail-view field with
        // its own notification name.
        saveGame.checkThread();
        ViewingState oldState=getBallStateOnDetailLastViewed(numericIdentifier); 
        ViewingState newState=getBallState(numericIdentifier); 
        if(newState.ordinal()>oldState.ordinal()) {
            setBallStateOnDetailLastViewed(numericIdentifier, newState);
            NotificationCenter.getDefaultCenter().postNotification(BOWLING_BALL_STATE_ON_DETAIL_LAST_VIEWED_CHANGED_NOTIFICATION, this, 
                    Dictionary.dictionaryWithObjectsAndKeys(BowlingBall.getBowlingBall(numericIdentifier), BOWLING_BALL_KEY));
            return true;
        }
        else
            return false;
    }

    public void becomeCurrentGame() {
        // The detail-view state of ball id 4000 still being NOT_PRESENT is taken as the sign of a
        // new user.
        if(getBallStateOnDetailLastViewed(4000)==ViewingState.NOT_PRESENT) {
            //new user.
            clearBallNotificationsForNewUsers();
        }
        
        // Ownership is refreshed before the special-ball pass below, which may mark more balls as
        // owned.
        BowlingBall.refreshOwned(saveGame);
        // The handler is named by string, so this must keep matching the bowlingBallsReloaded
        // method below.
        NotificationCenter.getDefaultCenter().addObserver(this, "bowlingBallsReloaded", "BowlingBallsChanged", null);
        updateSpecialBallChargeTimesAndLevelLocks();
    }
    public void resignCurrentGame() {
        // Removes every registration this object holds with the default center.
        NotificationCenter.getDefaultCenter().removeObserver(this);
        
    }
    

    public void findInCategory(String categoryName, List<BowlingBall> ownedBalls, List<BowlingBall> unownedBalls) {
        // A null or empty category means no filtering.
        boolean categoryMatters=categoryName!=null && categoryName.length()>0;
        for (BowlingBall ball : BowlingBall.getRegularBalls()) {
            // Balls with invalid identifiers are always skipped; category membership is tested
            // only when filtering.
            if(ball.hasInvalidIdentifier() || (categoryMatters && !ball.getCategories().contains(categoryName)))
                continue;
            boolean owned=ball.owned(saveGame);
            // Either list may be null to skip collecting that group; hidden balls are left out
            // only from the unowned list.
            if(owned && ownedBalls!=null)
                ownedBalls.add(ball);
            else if(!owned && !ball.hidden() && unownedBalls!=null)
                unownedBalls.add(ball);
        }
    }

    private void bowlingBallsReloaded(Notification note) {
        updateSpecialBallChargeTimesAndLevelLocks();
        
        //If we're still new, then treat it as a new user
        if(saveGame.experienceManager.getLevel()<3 && saveGame.favorites.getUnlockedFavoriteSlots()==0) {
            clearBallNotificationsForNewUsers();
        }
    }
    
    private void updateSpecialBallChargeTimesAndLevelLocks() {
        // Fixed pairing of the stored special-ball data ids 5000, 5001 and 5002 with the
        // lightning, split and bomb balls.
        updateSpecialBallChargeTimeAndLevelLock(5000, BowlingBall.getLightningBall());
        updateSpecialBallChargeTimeAndLevelLock(5001, BowlingBall.getSplitBall());
        updateSpecialBallChargeTimeAndLevelLock(5002, BowlingBall.getBombBall());
    }
    
    private void updateSpecialBallChargeTimeAndLevelLock(int ballIdNumber, SpecialBall ball) {
        // The regeneration rate is the reciprocal of the total charge time; for example, a charge
        // time of 600 gives 1/600, about 0.00167 per time unit.
        saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(ballIdNumber).charge.setEnergyRegenerationRate(1.0f/ball.getTotalChargeTime());
        // Grants ownership once the player's level reaches the ball's level, but does not charge
        // it, unlike levelChanged.
        if(ball.getLevel() <= saveGame.experienceManager.getLevel())
            ball.setOwned(saveGame, true);
    }

    public int numberOfOwnedBowlingBalls() {
        int count=0;
        // Counts over all balls, so it equals the regular count plus the special count when those
        // two lists split the full list.
        for(BowlingBall ball : BowlingBall.getBowlingBalls()) {
            if(ball.owned(saveGame))
                count++;
        }
        return count;
    }
    public int numberOfOwnedRegularBalls() {
        int count=0;
        for(BowlingBall ball : BowlingBall.getRegularBalls()) {
            if(ball.owned(saveGame))
                count++;
        }
        return count;
    }
    public int numberOfOwnedSpecialBalls() {
        int count=0;
        for(BowlingBall ball : BowlingBall.getSpecialBalls()) {
            if(ball.owned(saveGame))
                count++;
        }
        return count;
    }
    
    public void levelChanged(int newLevel) {
        // On every level change, each special ball at or below the new level is set owned and
        // charged again.
        unlockOrRechargeSpecialBall(BowlingBall.getLightningBall(), newLevel);
        unlockOrRechargeSpecialBall(BowlingBall.getSplitBall(), newLevel);
        unlockOrRechargeSpecialBall(BowlingBall.getBombBall(), newLevel);

        // This check uses level 3 or below, while the reload handler uses below 3.
        if(newLevel<=3 && saveGame.favorites.getUnlockedFavoriteSlots()==0)
            clearBallNotificationsForNewUsers(); 
    }
    
    private void clearBallNotificationsForNewUsers() {
        for(BowlingBall ball : BowlingBall.getRegularBalls()) {
            int idNumber = ball.getNumericIdentifier();
            // Mark all unseen balls as viewed so we don't try and tell new users there are exciting new balls
            ViewingState ballState=getBallStateOnProShopLastViewed(idNumber);
            // Only balls never shown in the pro shop are touched; both states are raised to the
            // current state, and a ball whose current state is also NOT_PRESENT stays unchanged.
            if(ballState==ViewingState.NOT_PRESENT) {
                updateBallStateOnProShopLastViewed(idNumber);
                updateBallStateOnDetailLastViewed(idNumber);
            }
        }
    }


    private void unlockOrRechargeSpecialBall(SpecialBall ball, int newLevel) {
        // A level equal to the ball's level is enough to unlock it.
        if(ball.getLevel()<=newLevel) {
            ball.setOwned(saveGame, true);
            ball.charge(saveGame);
        }
    }
   
    
}
