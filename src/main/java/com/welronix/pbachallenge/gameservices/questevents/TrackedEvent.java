/*
 * Binds an event definition to its event id for one tracked milestone. When the definition matches
 * an incoming event, it submits the event id to the quest manager and returns true. The save, load
 * and hasSavableData hooks here store nothing and report no data; UniqueTrackedEvent overrides
 * them.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;

public class TrackedEvent {
	
	public final EventInfo eventInfo;
	public final String eventID;
	
	public TrackedEvent(EventInfo info, String eventID) {
		this.eventInfo = info;
		this.eventID = eventID;
	}

	public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary data) {
		if (eventInfo.evaluate(event, saveGame, context, data)) {
			QuestManager.submitEvent(eventID);
			return true;
		}
		
		return false;
	}

	@Deprecated
	public boolean hasSavableData() {
		return false;
	}
	
	@Deprecated
	public void save(ChangeTracker changeTracker) {
	}

	@Deprecated
	public void load(ChangeTracker dict) {
	}
}
