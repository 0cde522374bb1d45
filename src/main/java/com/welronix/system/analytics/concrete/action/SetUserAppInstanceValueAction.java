package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents the set user app instance value action
 */
public class SetUserAppInstanceValueAction extends AnalyticsAction {
	
	private String name;
	private String value;
	
	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new set user app instance value action, of no interest to human beings.
	 */
	public SetUserAppInstanceValueAction() {
		super(ACTION_SET_USER_APP_INSTANCE_VALUE);
	}
	
	/**
	 * Creates a new set user app instance value action, of no interest to human beings.
	 * @param name The name of this action's variable
	 * @param value The value of this action's variable
	 */
	public SetUserAppInstanceValueAction(String name, String value) {
		this();
		this.name = name;
		this.value = value;
	}
	

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		name = stream.readUTF();
		value = stream.readUTF();
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		// Name and value are written in this order and must be read back in the same order.
		stream.writeUTF(name);
		stream.writeUTF(value);
		return null;
	}
	
	public String toString() {
		return "SetUserAppInstanceValue: " + name + " to " + value;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		return (name!=null?name.hashCode()/101:298)+(value!=null?value.hashCode()/87:876);
	}

}
