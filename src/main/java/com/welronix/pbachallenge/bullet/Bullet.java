package com.welronix.pbachallenge.bullet;

/**Methods for working with the native Bullet library.
 * 
 */
public class Bullet
{
	/**
	 * Asks the native library for its version; the library must be loaded first.
	 */
	public static native String getLibraryVersion();
}
