/*
 * Wraps a SpecialTrigger built from a quest event's trigger dictionary, passing the incoming event
 * and its data through to the trigger. The factory returns null, so the event is skipped, when no
 * trigger could be created or when it is a plain SpecialTrigger rather than a subclass.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

class SpecialTriggerEventInfo extends EventInfo {

	public static final EventInfoFactory FACTORY = new SpecialTriggerEventInfoFactory();
	final SpecialTrigger trigger;

	private SpecialTriggerEventInfo(int uniques, SpecialTrigger trigger) {
		super(uniques);
		this.trigger = trigger;
	}

	@Override
	protected boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary data) {
		// A special trigger is checked against a specific event, so a null event never matches.
		if (event == null) {
			return false;
		}
		return trigger.evaluate(event, saveGame, context, data);
	}

	private static class SpecialTriggerEventInfoFactory implements EventInfoFactory {

		@Override
		public EventInfo createEventInfo(String eventName, int uniqueBits, Dictionary triggerDict) {
			SpecialTrigger trigger = SpecialTrigger.createTrigger(triggerDict);
			if (trigger == null || trigger.getClass() == SpecialTrigger.class) {
				Log.tagW("SpecialTriggerEventInfo", "Invalid special trigger for quest event %s", eventName);
				return null;
			}
			return new SpecialTriggerEventInfo(uniqueBits, trigger);
		}

	}

}
