/*
 * Saves daily-challenge and multiplayer progress: expiry time, streak, wins today, reward slots, a
 * completion flag, optional challenge data and invited player IDs. hasNontrivialData, differsFrom
 * and validate let callers decide whether the data is worth keeping, whether two copies disagree
 * and whether a loaded copy is usable.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;

public class MultiplayerData extends ReflectionPLSavable {
	public long dailyChallengeExpireTime;
	public int consecutiveChallengesCompleted;
	public int multiplayerWinsToday;
	/**
	 * Ten reward slots, with amounts and types paired by index; neither differsFrom nor
	 * hasNontrivialData looks at them.
	 */
	public int[] challengeRewardAmounts = new int[10];
	public RewardType[] challengeRewardTypes = new RewardType[10];
	public boolean challengeCompleted;
	@OptionalField
	public Dictionary challengeData;
	public ArrayList<String> invitedPlayerIDs;

	/**
	 * Only a new object gets an empty invited list; a loaded one holds whatever the loader set,
	 * which validate checks for null.
	 */
	public MultiplayerData() {
		super((PLStateLoader)null);
		this.invitedPlayerIDs = new ArrayList<String>();
	}

	public MultiplayerData(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);

		if (challengeData != null && challengeData.size() == 0){
			// An empty dictionary is treated as no challenge data.
			challengeData = null;
		}
	}

	public boolean hasNontrivialData() {
		// The expiry time and challenge data alone do not make the data nontrivial.
		// invitedPlayerIDs must be non-null here.
		return (consecutiveChallengesCompleted != 0
				|| multiplayerWinsToday != 0
				|| challengeCompleted
				|| invitedPlayerIDs.size() != 0 );
	}

	public boolean differsFrom(MultiplayerData other) {
		if (dailyChallengeExpireTime  != other.dailyChallengeExpireTime
				|| consecutiveChallengesCompleted != other.consecutiveChallengesCompleted
				|| multiplayerWinsToday != other.multiplayerWinsToday
				|| !ObjectUtil.isEqual(challengeData, other.challengeData)
				|| challengeCompleted != other.challengeCompleted
				|| !invitedPlayerIDs.equals(other.invitedPlayerIDs)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean validate() {
		return invitedPlayerIDs != null;
	}
}
