/*
 * Keeps one multiplier per source object and caches their product, recomputed on each add or
 * remove; adding for an existing source replaces its value, and with no sources the multiplier is
 * 1.
 */
package com.welronix.pbachallenge.util;

import java.util.HashMap;
import java.util.Map;

public class AmountMultiplier {

	private float multiplier = 1;
	private Map<Object, Float> multiplierValues = new HashMap<Object, Float>();
	
	public void addMultiplier(Object source, float value){
		multiplierValues.put(source, value);
		recalculateMultiplier();
	}
	
	public void removeMultiplier(Object source){
		multiplierValues.remove(source);
		recalculateMultiplier();
	}
	
	private void recalculateMultiplier() {
		// Example: sources at 2 and 1.5 give 3; removing the 2 leaves 1.5.
		multiplier = 1;
		for (Float value : multiplierValues.values()) {
			multiplier *= value;
		}
	}
	
	public float getMultiplier(){
		return multiplier;
	}
	
	public float getValue(float base){
		return multiplier*base;
	}
	
}
