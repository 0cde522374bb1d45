/*
 * Saves a single experience total by hand rather than by reflection. Loading accepts the value
 * either as a SecureValue savable or as a plain long, but saving always writes the plain long. One
 * save-and-load cycle therefore moves the data to the plain form.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class PlayerAttributeData implements PLSavable {

	public long experience;
	
	
	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader){
		// A null savable means the value is stored as a plain long under the same key.
		SecureValue exp = (SecureValue)loader.getSavable("experience");
		if (exp != null){
			experience = exp.get();
		} else {
			experience = loader.getLong("experience");
		}
		
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
	 */
	@Override
	public void saveState(PLStateSaver saver) {
		
		saver.putLong("experience", experience);
		

	}

	public boolean hasNontrivialData() {
		return experience > 0;
	}
	
	
	
	public boolean differsFrom(PlayerAttributeData other) {
		return (experience != other.experience);
	}

	public boolean validate() {
		// Negative experience fails validation; zero passes but does not count as nontrivial.
		return experience >= 0;
	}

}
