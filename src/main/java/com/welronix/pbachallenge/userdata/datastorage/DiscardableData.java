/*
 * Keeps a single play-time counter saved through the reflection-based base class; validate accepts
 * any value, so this data never fails the validity check.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class DiscardableData extends ReflectionPLSavable {
	
	public int totalPlayTime;

	public DiscardableData() {
		super((PLStateLoader)null);
	}
	
	public DiscardableData(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	@Override
	public boolean validate() {
		return true;
	}
}
