/*
 * Holds the quickplay choices of opponent, location and oil as IDs, any of which may be null when
 * unchosen. It counts as having data once any ID is set, and it differs from another instance when
 * any pair of IDs is unequal.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.ObjectUtil;

public class QuickplaySettings extends ReflectionPLSavable {
	
	public String opponentID, locationID, oilID;
	
	public QuickplaySettings(){
		super(null);
	}
	
	public QuickplaySettings(PLStateLoader loader){
		super(loader);
	}

	public boolean validate() {
		return true;
	}

	public boolean hasNontrivialData() {
		return opponentID != null || locationID != null || oilID != null;
	}

	public boolean differsFrom(QuickplaySettings otherData) {
		return !ObjectUtil.isEqual(opponentID, otherData.opponentID) || !ObjectUtil.isEqual(locationID, otherData.locationID)
				|| !ObjectUtil.isEqual(oilID, otherData.oilID);
	}

}
