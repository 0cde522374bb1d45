package com.welronix.pbachallenge.userdata;

/**
 * An error code returned with {@link SaveBacking.OpenCallbacks#openFailed(SaveBackingErrorCode, String)}.
 */
public enum SaveBackingErrorCode {
	/**
	 * No error.
	 */
	NO_ERROR,
	/**
	 * There is a problem with a user error like an invalid password.
	 */
	USER_ERROR,
	/**
	 * There was an error related to the service such as an internal server
	 * error.
	 */
	SERVICE_ERROR,
	/**
	 * There was an error communicating with the service.
	 */
	NETWORK_ERROR,
	/**
	 * There was an error signing in.
	 */
	SIGN_IN_ERROR
}
