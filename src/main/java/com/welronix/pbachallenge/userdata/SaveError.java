package com.welronix.pbachallenge.userdata;

import com.welronix.util.Dictionary;

/**
 * Describes an error that occurred while saving.
 */
public class SaveError {
	/**
	 * A key for putting the exception that caused the error.
	 * This may be used to put the exception in the userInfo
	 * parameter of a constructor or it may be used for
	 * retrieving the exception.
	 */
	public static final String EXCEPTION_KEY = "exception";
	/**
	 * A key for putting the required user.
	 */
	public static final String REQUIRED_USER_KEY = "requiredUser";
	/**
	 * A key for putting the record version.
	 */
	public static final String RECORD_VERSION_KEY = "recordVersion";
	/**
	 * A key for putting the app version.
	 */
	public static final String APP_VERSION_KEY = "appVersion";
	/**
	 * The code classifying the error that has occurred.
	 */
	public final ErrorCode code;
	/**
	 * A dictionary containing user info; may be null.
	 */
	public final Dictionary userInfo;
	
	/**
	 * No user info is attached, so getException returns null.
	 */
	public SaveError(ErrorCode code) {
		this.code = code;
		this.userInfo = null;
	}
	
	public SaveError(ErrorCode code, Dictionary userInfo) {
		this.code = code;
		this.userInfo = userInfo;
	}
	
	public SaveError(ErrorCode code, Exception e) {
		this.code = code;
		// A null exception gives null user info rather than an empty dictionary.
		this.userInfo = e == null ? null : Dictionary.dictionaryWithObjectsAndKeys(e, EXCEPTION_KEY);
	}
	
	public Exception getException() {
		// Returns null when there is no user info or no exception under EXCEPTION_KEY.
		return userInfo != null ? (Exception)userInfo.getObject(EXCEPTION_KEY, null) : null;
	}
	
	@Override
	public String toString() {
		return "[SaveError: " + code + "; userInfo=" + userInfo + "]";
	}
}
