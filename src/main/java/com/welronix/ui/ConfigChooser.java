/*
 * Supplies a new GLConfiguration each time the Director asks for an EGL config chooser.
 */
package com.welronix.ui;

/**
 * Makes the EGL config chooser the {@link Director} hands to its {@link GLView}.
 */
class ConfigChooser
{
	static GLConfiguration create()
	{
		return new GLConfiguration();
	}
}
