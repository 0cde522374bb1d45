/*
 * Maps event keys to TrackedEventData for quest tracking, with checks for content, equality and
 * validity, and pruning of the map to a given set of milestone IDs.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class QuestData extends ReflectionPLSavable {
	private Dictionary eventData;

	public QuestData() {
		super((PLStateLoader)null);
		eventData = new Dictionary();
	}

	public QuestData(PLStateLoader loader) {
		super(loader);
	}

	public TrackedEventData getEventData(String key) {
		return (TrackedEventData) eventData.get(key);
	}
	
	public void putEventData(String key, TrackedEventData data) {
		eventData.put(key, data);
	}

	public boolean hasNontrivialData() {
		return eventData.size() > 0;
	}

	public boolean differsFrom(QuestData other) {
		// Equality is left to the Dictionary's equals, so it depends on how the stored
		// TrackedEventData compare.
		if (eventData.equals(other.eventData)) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Fails on the first entry whose validate returns false; an empty map passes.
	 */
	public boolean validate() {
		Iterator<String> iter = eventData.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			TrackedEventData ed = (TrackedEventData) eventData.get(key);
			if (!ed.validate()) {
				return false;
			}
		}
		return true;
	}

	public void retainOnlyQuestsWithMilestoneIDs(Set<String> milestoneIDs) {
		// Keys are gathered first and removed afterwards, so the key set is not changed while it
		// is being iterated.
		ArrayList<String> keysToRemove = new ArrayList<String>();
		for (String key : eventData.keySet()) {
			if (!milestoneIDs.contains(key)) {
				keysToRemove.add(key);
			}
		}
		for (String key : keysToRemove) {
			eventData.remove(key);
		}
	}

}
