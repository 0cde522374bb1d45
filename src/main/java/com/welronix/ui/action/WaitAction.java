/*
 * Adds nothing to DurationAction but its constructors, so within a SequenceAction it only
 * contributes its duration.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;

public class WaitAction extends DurationAction {

	public WaitAction(float duration) {
		super(duration);
	}
	
	protected WaitAction(PLStateLoader stateLoader)
	{
		super(stateLoader);
	}
}
