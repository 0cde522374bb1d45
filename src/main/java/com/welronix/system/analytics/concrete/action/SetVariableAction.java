package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents the set session variable action
 */
public class SetVariableAction extends AnalyticsAction {
	private String name;
	private int value;
	
	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new set session variable action, of no interest to human beings.
	 */
	public SetVariableAction() {
		super(ACTION_SET_VARIABLE);
	}
	
	/**
	 * Creates a new set session variable action with the given data.
	 * 
	 * @param name The name of the variable to set
	 * @param value The value of this action's variable
	 */
	public SetVariableAction(String name, int value) {
		this();
		this.name = name;
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		name = stream.readUTF();
		value = stream.readInt();
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		stream.writeUTF(name);
		stream.writeInt(value);
		return null;
	}

	public String toString() {
		return "SetVariable: "+name+" to "+value;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// Example: value 100 gives 100 % 44 = 12; a negative value gives a negative term.
		return (name!=null?name.hashCode()/5:321)+(value%44);
	}

}
