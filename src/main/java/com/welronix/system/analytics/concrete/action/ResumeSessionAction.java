package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents the start of a resume session action
 */
public class ResumeSessionAction extends AnalyticsAction {
	

	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new resume session action, of no interest to human beings.
	 */
	public ResumeSessionAction() {
		super(ACTION_RESUME_SESSION);
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// Resume carries no content, so its segment length is 0.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		return null;
	}
	
	public String toString() {
		return "ResumeSession";
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// Contributes nothing; the check then rests only on the type ID and timestamp.
		return 0;
	}

}
