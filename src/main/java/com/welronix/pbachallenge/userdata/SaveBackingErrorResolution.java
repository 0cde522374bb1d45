package com.welronix.pbachallenge.userdata;

/**
 * Tells the caller whether a failed save is worth retrying.
 */
public enum SaveBackingErrorResolution {
	/**
	 * This error cannot be resolved.
	 */
	NO_RESOLUTION,
	/**
	 * An immediate retry of the save operation may succeed.
	 */
	TRY_AGAIN
}
