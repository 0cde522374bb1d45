package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents the start of a background session action
 */
public class BackgroundSessionAction extends AnalyticsAction {
	
	private long timeUserActive;
	
	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new background session action, of no interest to human beings.
	 */
	public BackgroundSessionAction() {
		super(ACTION_BACKGROUND_SESSION);
	}
	
	/**
	 * Creates a new background session action, of no interest to human beings.
	 * @param timeUserActive The amount of time that the user was active in this session
	 */
	public BackgroundSessionAction(long timeUserActive) {
		this();
		this.timeUserActive = timeUserActive;
	}
	

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// Read as unsigned 32 bits, so values up to 4294967295 survive a round trip; larger values
		// written by writeUnsignedInt will not match on read.
		timeUserActive = stream.readUnsignedInt();
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		stream.writeUnsignedInt(timeUserActive);
		return null;
	}
	
	public String toString() {
		return "BackgroundSession: timeUserActive=" + timeUserActive;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// Derived from the field, not from checkObject, since content returns null; e.g. 100 gives
		// 100 % 19 = 5.
		return (timeUserActive%19);
	}

}
