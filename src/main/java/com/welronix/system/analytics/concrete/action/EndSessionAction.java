package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents the end of a session action
 */
public class EndSessionAction extends AnalyticsAction {
	
	private long timeUserActive;
	
	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new end session action, of no interest to human beings.
	 */
	public EndSessionAction() {
		super(ACTION_END_SESSION);
	}
	
	/**
	 * Creates a new end session action, of no interest to human beings.
	 * @param timeUserActive The amount of time that the user was active in this session
	 */
	public EndSessionAction(long timeUserActive) {
		this();
		this.timeUserActive = timeUserActive;
	}
	

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// Unsigned 32-bit encoding; values outside 0 to 4294967295 will not read back as written.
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
		return "EndSession: timeUserActive=" + timeUserActive;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// Example: 100 gives 100 % 9 = 1.
		return (timeUserActive%9);
	}

}
