package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Data stored for a bowling ball
 */
public class BowlingBallData extends ReflectionPLSavable {
	public enum ViewingState {
		NOT_PRESENT,
		LOCKED,
		AVAILABLE_PREMIUM,
		AVAILABLE_BASIC,
		OWNED;
	}
	
	/**
	 * The ball state as of the last time the ball was displayed in the pro shop
	 * (and to the user).  This is used for selective alerts of new items.
	 */
	public ViewingState ballStateOnProShopLastViewed;
	/**
	 * The ball state as of the last time the ball's detail was displayed.
	 * This is used for selective alerts of items whose contents have changed.
	 */
	public ViewingState ballStateOnDetailLastViewed;
	
	/**
	 * This flag is part of differsFrom, and it alone decides hasNontrivialData.
	 */
	public boolean specialUnlockConditionSatisfied;
	
	
	/**
	 * Fresh records start as NOT_PRESENT so a later state change can trigger a new-item alert.
	 */
	public BowlingBallData() {
		super((PLStateLoader)null);
		ballStateOnProShopLastViewed = ViewingState.NOT_PRESENT;
		ballStateOnDetailLastViewed = ViewingState.NOT_PRESENT;
	}
	
	public BowlingBallData(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	/**
	 * The two viewing states and specialUnlockConditionSatisfied are compared
	 * here.
	 */
	public boolean differsFrom(BowlingBallData other) {
		return ballStateOnProShopLastViewed != other.ballStateOnProShopLastViewed 
				|| ballStateOnDetailLastViewed != other.ballStateOnDetailLastViewed
				|| specialUnlockConditionSatisfied != other.specialUnlockConditionSatisfied;
	}

	/**
	 * A loaded record with a missing enum value counts as invalid.
	 */
	public boolean validate() {
		return ballStateOnDetailLastViewed != null && ballStateOnProShopLastViewed != null;
	}
	
	
	public boolean hasNontrivialData() {
		return specialUnlockConditionSatisfied;
	}
}
