package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class ChangeVariableAction extends AnalyticsAction {
	private String name;
	private int change;
	
	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new change session variable action, of no interest to human beings.
	 */
	public ChangeVariableAction() {
		super(ACTION_CHANGE_VARIABLE);
	}
	
	/**
	 * Creates a new change session variable action with the given data.
	 * 
	 * @param name The name of the variable to change
	 * @param change The amount to change the variable
	 */
	public ChangeVariableAction(String name, int change) {
		this();
		this.name = name;
		this.change = change;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		name = stream.readUTF();
		// Fields must be read in the same order writeContent writes them: name first, then change.
		change = stream.readInt();
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		stream.writeUTF(name);
		stream.writeInt(change);
		return null;
	}

	public String toString() {
		return "ChangeVariable: "+name+" to "+change;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// Java's % keeps the sign, so a negative change contributes a negative term; e.g. -20
		// gives -3.
		return (name!=null?name.hashCode()/5:234)+(change%17);
	}

}
