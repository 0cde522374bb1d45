package com.welronix.system.saving.ordered;

/**
 * Interface for objects that will write state to an OrderedStateSaver.
 */
public interface OrderedSavable {
	/**
	 * Write to state to stateSaver.
	 * @param stateSaver
	 */
	public void saveState(OrderedStateSaver stateSaver);

}
