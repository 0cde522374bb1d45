package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents the beginning of a session action
 */
public class StartSessionAction extends AnalyticsAction {
	private long sessionID;

	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 * 
	 * Creates a new start session action, of no interest to human beings.
	 */
	public StartSessionAction() {
		super(ACTION_START_SESSION);
	}

	/**
	 * Creates a new start session action with the given data.
	 * 
	 * @param sessionID The session ID referenced by this event
	 */
	public StartSessionAction(long sessionID) {
		this();
		this.sessionID = sessionID;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// Unsigned 32-bit encoding; session IDs outside 0 to 4294967295 do not round-trip.
		sessionID = stream.readUnsignedInt();
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		stream.writeUnsignedInt(sessionID);
		return null;
	}

	public String toString() {
		return "StartSession: " + sessionID;
	}

	/**
	 * {@inheritDoc}
	 */
	protected long checkContent(Object checkObject) {
		// Example: session 1000 gives 1000 % 611 = 389.
		return (sessionID % 611);
	}
}
