/*
 * Base for one quest event definition: a bit set naming which game attributes must differ between
 * counted completions, plus an abstract check of whether an incoming event satisfies the trigger.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;

abstract class EventInfo {
	
	/**
	 * Single-bit flags OR-ed into uniquesBits. For example, opponent plus game gives 0x1 | 0x20 =
	 * 0x21.
	 */
	static final int UNIQUE_OPPONENT = 0x1;
	static final int UNIQUE_LOCATION = 0x2;
	static final int UNIQUE_OIL = 0x4;
	static final int UNIQUE_BALL = 0x8;
	static final int UNIQUE_TOURNAMENT = 0x10;
	static final int UNIQUE_GAME = 0x20;
	
	public final int uniquesBits;
	
	public EventInfo(int uniquesBits) {
		this.uniquesBits = uniquesBits;
	}

	protected abstract boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary data);
}
