package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents the set app config action
 */
public class SetAppConfigAction extends AnalyticsAction {
	
	private long appConfigID;
	
	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new set app config ID action, of no interest to human beings.
	 */
	public SetAppConfigAction() {
		super(ACTION_SET_APP_CONFIG);
	}
	
	/**
	 * Creates a new set app config ID action, of no interest to human beings.
	 * 
	 * @param appConfigID The ID of this action's app config
	 */
	public SetAppConfigAction(long appConfigID) {
		this();
		this.appConfigID = appConfigID;
	}
	
	/**
	 * Gets the app config ID of this action
	 * 
	 * @return the app config ID of this action
	 */
	public long getAppConfigID() {
		return appConfigID;
	}
	

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// The ID is stored as an unsigned 32-bit value, so only 0 to 4294967295 round-trips.
		appConfigID = stream.readUnsignedInt();
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		stream.writeUnsignedInt(appConfigID);
		return null;
	}
	
	public String toString() {
		return "SetAppConfig: appConfigID=" + appConfigID;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// Example: 100 gives 100 % 34 = 32.
		return (appConfigID%34);
	}

}
