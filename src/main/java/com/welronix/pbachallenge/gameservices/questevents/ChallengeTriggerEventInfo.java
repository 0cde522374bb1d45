/*
 * Adapts a ChallengeTrigger, built from a quest event's trigger dictionary, into an EventInfo. Its
 * check looks at the save game and game context, and at the incoming event only to reject throws
 * and game endings. QuestProgressManager reads challenge events through the nested factory. The
 * factory returns null when the trigger cannot be built, so that event is skipped.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.ChallengeTrigger;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

class ChallengeTriggerEventInfo extends EventInfo {
	
	public static EventInfoFactory FACTORY = new ChallengeTriggerEventInfoFactory();
	final ChallengeTrigger trigger;
	
	private ChallengeTriggerEventInfo(int uniques, ChallengeTrigger trigger) {
		super(uniques);
		this.trigger = trigger;
	}

	@Override
	protected boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary data) {
		// Throw and game-ended events never match. Every other event, including a null one, falls
		// through to the trigger's own check.
		if (event == SpecialTrigger.Event.THROW || event == SpecialTrigger.Event.GAME_ENDED) {
			return false;
		}
		return trigger.evaluate(saveGame, context);
	}
	
	private static class ChallengeTriggerEventInfoFactory implements EventInfoFactory {

		@Override
		public EventInfo createEventInfo(String eventName, int uniqueBits, Dictionary triggerDict) {
			try {
				ChallengeTrigger trigger = new ChallengeTrigger(triggerDict);
				return new ChallengeTriggerEventInfo(uniqueBits, trigger);
			} catch (UnsupportedOperationException e) {
				Log.tagE("ChallengeTriggerEventInfo", "Unable to load challenge trigger for quest event %s", e, eventName);
				return null;
			}
		}
		
	}
}
