/*
 * Builds an EventInfo from a trigger dictionary; a null result rejects the definition.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.util.Dictionary;

interface EventInfoFactory {
	
	public EventInfo createEventInfo(String eventName, int uniqueBits, Dictionary triggerDict);

}
