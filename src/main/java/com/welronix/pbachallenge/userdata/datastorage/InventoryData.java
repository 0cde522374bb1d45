/*
 * Counts, per item ID, how many of each item were earned and spent, in two SparseIntArray maps,
 * and implements PLSavable by hand rather than through reflection. saveState writes each map as
 * two parallel arrays of keys and values, and initWithStateLoader rebuilds both maps from them. A
 * new instance holds one each of the initial venue, oil pattern and ball, and hasNontrivialData
 * treats exactly that state as trivial. The loader constructor leaves both maps null, so
 * initWithStateLoader must run before any getter, setter or comparison.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseIntArray;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class InventoryData implements PLSavable {
	public static final int INITIAL_VENUE = 2000;
	public static final int INITIAL_OIL_PATTERN = 3000;
	public static final int INITIAL_BALL = 4000;
	
	SparseIntArray inventoryEarned;
	SparseIntArray inventorySpent;
	
	public InventoryData() {
		inventoryEarned = new SparseIntArray();
		inventorySpent = new SparseIntArray();
		// Initialize values
		inventoryEarned.put(INITIAL_VENUE, 1);
		inventoryEarned.put(INITIAL_OIL_PATTERN, 1);
		inventoryEarned.put(INITIAL_BALL, 1);
	}
	
	public InventoryData(PLStateLoader stateLoader) {
	}
	
	public int getEarned(int itemID) {
		// SparseIntArray.get returns 0 for an ID with no entry, so an unknown item reads as zero
		// earned.
		return inventoryEarned.get(itemID);
	}
	
	public void setEarned(int itemID, int value) {
		inventoryEarned.put(itemID, value);
	}
	
	public int getSpent(int itemID) {
		return inventorySpent.get(itemID);
	}
	
	public void setSpent(int itemID, int value) {
		inventorySpent.put(itemID, value);
	}
	
	public boolean hasNontrivialData() {
		// Trivial means the earned map holds just the three starting items at count 1 and nothing
		// is in the spent map; e.g. setSpent(INITIAL_BALL, 0) adds a key and makes this true even
		// though the count is zero.
		return inventoryEarned.size() != 3 
				|| inventorySpent.size() != 0 
				|| inventoryEarned.get(INITIAL_VENUE) != 1
				|| inventoryEarned.get(INITIAL_OIL_PATTERN) != 1
				|| inventoryEarned.get(INITIAL_BALL) != 1;
	}
	
	public boolean differsFrom(InventoryData other) {
		// SparseIntArray keeps its keys sorted, so after the sizes match, equal maps hold the same
		// keys at the same indexes and an index-by-index comparison is enough.
		if (inventoryEarned.size() != other.inventoryEarned.size()) {
			return true;
		}
		if (inventorySpent.size() != other.inventorySpent.size()) {
			return true;
		}
		int s = inventoryEarned.size();
		for (int i = 0; i < s; i++) {
			if (other.inventoryEarned.keyAt(i) != inventoryEarned.keyAt(i)) {
				return true;
			}
			if (other.inventoryEarned.valueAt(i) != inventoryEarned.valueAt(i)) {
				return true;
			}
		}
		s = inventorySpent.size();
		for (int i = 0; i < s; i++) {
			if (other.inventorySpent.keyAt(i) != inventorySpent.keyAt(i)) {
				return true;
			}
			if (other.inventorySpent.valueAt(i) != inventorySpent.valueAt(i)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean validate() {
		return inventoryEarned != null && inventorySpent != null; 
	}

	public void saveState(PLStateSaver plStateSaver) throws StateSaverException {
		writeDict(plStateSaver, inventoryEarned, "earned");
		writeDict(plStateSaver, inventorySpent, "spent");
	}
	
	/**
	 * Writes two arrays under keyname plus "_keys" and "_values", e.g. "earned_keys" and
	 * "earned_values", where index i of one pairs with index i of the other.
	 */
	private void writeDict(PLStateSaver plStateSaver, SparseIntArray toWrite, String keyname) throws StateSaverException {
		int s = toWrite.size();
		Integer[] keys = new Integer[s];
		Integer[] values = new Integer[s];
		for (int i = 0; i < s; i++) {
			keys[i] = toWrite.keyAt(i);
			values[i] = toWrite.valueAt(i);
		}
		plStateSaver.putArray(keyname + "_keys", keys);
		plStateSaver.putArray(keyname + "_values", values);
	}

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		// Fresh maps replace any earlier contents, so loaded data holds only what the saved arrays
		// contain, without the three starting items the no-argument constructor adds.
		inventoryEarned = new SparseIntArray();
		inventorySpent = new SparseIntArray();
		
		readDict(stateLoader, inventoryEarned, "earned");
		readDict(stateLoader, inventorySpent, "spent");
	}
	
	private void readDict(PLStateLoader stateLoader, SparseIntArray toWrite, String prefix) throws StateSaverException {
		String keysKey = prefix + "_keys";
		String valuesKey = prefix + "_values";
		// Both arrays must be present under their keys, or loading fails with StateSaverException.
		if (!stateLoader.containsKey(keysKey) || !stateLoader.containsKey(valuesKey)) {
			throw new StateSaverException("Inventory data is missing required values");
		}

		Object[] keys = stateLoader.getSavedArray(keysKey);
		Object[] values = stateLoader.getSavedArray(valuesKey);
		
		// Fails when exactly one array is null or their lengths differ; when both are null the map
		// is left empty.
		if ((keys == null) != (values == null) || (keys != null && keys.length != values.length)) {
			throw new StateSaverException("Inventory data has invalid data stored");
		}
		
		int size = 0;
		if (keys != null) {
			size = keys.length;
		}
		
		for (int i = 0; i < size; i++) {
			// Each element is cast to Integer and unboxed, so an element of another type or a null
			// element throws a runtime exception rather than StateSaverException.
			toWrite.put((Integer)keys[i], (Integer)values[i]);
		}
	}

}
