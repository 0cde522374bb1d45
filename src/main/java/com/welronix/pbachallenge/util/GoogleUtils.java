package com.welronix.pbachallenge.util;

import android.view.View;

/**
 * Static front end for an implementation that can be replaced; the default does nothing and
 * reports that it is unsupported.
 */
public class GoogleUtils {
	public static interface PlusOneDelegate {
		/**
		 * @return The url that will be plus-oned.
		 */
		public String getURLToPlusOne();
		
		/**
		 * 
		 * @param plusoned whether the +1 was apparently successful.
		 * @return whether to add the plus one -- as if the user clicked +1
		 */
		public boolean tapped(boolean plusoned);
	};
	
	private static GoogleUtils s_implementation = new GoogleUtils();
	
	protected void sharePlusImp(String subject, String text) {
		
	}
	
	/**
	 * Every later static call goes to this implementation, so it must not be null.
	 */
	public static void setGoogleUtils(GoogleUtils implementation) {
		s_implementation = implementation;
	}
	
	public static void sharePlus(String subject, String text) {
		s_implementation.sharePlusImp(subject, text);
	}
	
	protected boolean getSupportedImp() {
		return false;
	}
	
	/**
	 * This is false until a platform implementation has been installed with setGoogleUtils.
	 */
	public static boolean getSupported() {
		return s_implementation.getSupportedImp();
	}
	
	protected View createPlusOneButtonImp(PlusOneDelegate callback) {
		return null;
	}
	
	/**
	 * Create a Google Plus One View, or null if not supported.
	 * @param callback the callback that will handle plus-one related
	 * notifications.
	 * @return the view, or null if unsupported.
	 */
	public static View createPlusOneButton(PlusOneDelegate callback) {
		return s_implementation.createPlusOneButtonImp(callback);
	}
	
	/**
	 * Update the plus one button.
	 * @param plusOne the button from createPlusOneButton()
	 * @param callback the callback for the plusOne.
	 */
	protected void updatePlusOneButtonImp(Object plusOne, PlusOneDelegate callback) {
		
	}
	
	public static void updatePlusOneButton(Object plusOne, PlusOneDelegate callback) {
		s_implementation.updatePlusOneButtonImp(plusOne, callback);
	}

}
