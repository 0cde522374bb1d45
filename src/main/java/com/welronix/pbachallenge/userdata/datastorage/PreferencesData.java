/*
 * Stores the player's practice and multiplayer quickplay settings, selected ball IDs, favorite
 * balls and how many circuits of each type were seen. The comparison and validation methods
 * delegate to the nested settings objects and combine their answers with checks on the fields held
 * here.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.ObjectUtil;

public class PreferencesData extends ReflectionPLSavable {

	public QuickplaySettings practiceSettings;
	public QuickplaySettings multiplayerSettings;
	/**
	 * 4000 is the default for both ball fields, and hasNontrivialData counts any other value as a
	 * change.
	 */
	public int ballID = 4000;
	public int nonspecialBallID = 4000;
	public FavoritesData favoriteBalls;
	private Dictionary circuitsSeenByType;
	
	public PreferencesData(PLStateLoader loader){
		super(loader);
	}

	/**
	 * Only this constructor creates the nested objects. After loading, validate checks
	 * circuitsSeenByType for null and asks each nested object, while differsFrom and
	 * hasNontrivialData call into the nested objects directly.
	 */
	public PreferencesData() {
		super((PLStateLoader)null);
		circuitsSeenByType = new Dictionary();
		practiceSettings = new QuickplaySettings();
		multiplayerSettings = new QuickplaySettings();
		favoriteBalls = new FavoritesData();
	}

	/**
	 * Replaces the stored count for the type rather than adding to it.
	 */
	public void setNumberOfCircuitsSeen(int count, String circuitType){
		circuitsSeenByType.putInt(circuitType, count);
	}

	public  int getNumberOfCircuitsSeen(String circuitType){
		return circuitsSeenByType.getInt(circuitType);
	}

	public boolean hasNontrivialData() {
		return circuitsSeenByType.size() > 0 
        || practiceSettings.hasNontrivialData()
        || multiplayerSettings.hasNontrivialData()
        || ballID != 4000 || nonspecialBallID != 4000;
	}

	public boolean differsFrom(PreferencesData other) {
		if (practiceSettings.differsFrom(other.practiceSettings)
				|| multiplayerSettings.differsFrom(other.multiplayerSettings)
				|| favoriteBalls.differsFrom(other.favoriteBalls)
				|| ballID != other.ballID
				|| nonspecialBallID != other.nonspecialBallID
				|| (!ObjectUtil.isEqual(circuitsSeenByType, other.circuitsSeenByType))) {
			return true;
		} else {
			return false;
		}
	}

	public boolean validate() {
		return circuitsSeenByType != null && practiceSettings.validate() && multiplayerSettings.validate()
				&& favoriteBalls.validate();
	}


	
	
}
