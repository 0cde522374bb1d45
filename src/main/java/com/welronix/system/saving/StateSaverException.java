/*
 * Checked exception that OrderedStateLoader throws when a read from its input stream fails.
 */
package com.welronix.system.saving;

public class StateSaverException extends Exception {
	public StateSaverException() {
		super();
	}

	public StateSaverException(String s) {
		super(s);
	}

	public StateSaverException(Throwable cause) {
		super(cause);
	}

	public StateSaverException(String s, Throwable cause) {
		super(s, cause);
	}
}
