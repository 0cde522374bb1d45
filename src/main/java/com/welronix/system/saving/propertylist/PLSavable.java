package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

/**
 * Objects saved to a PLStateSaver are restored by calling initWithStateLoader on a fresh instance.
 */
public interface PLSavable {
	public void saveState(PLStateSaver stateSaver) throws StateSaverException;

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException;

	/**
	 * Lets a loaded temporary object hand back a different object, such as an existing shared
	 * instance, as the load result.
	 */
	public interface Replaceable extends PLSavable {
		/**
		 * When an object that implements this interface is save with PLStateSaver,
		 * during loading with PLStateLoader, it will load and init a temp object
		 * first, then call replacementObject to determine the object to return.
		 * @param loader The PLStateLoader being used to load the object.
		 * @return The object to return as the result of the PLStateLoader.
		 */
		public PLSavable replacementObject(PLStateLoader loader) throws StateSaverException;
	}
}
