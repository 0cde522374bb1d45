package com.welronix.system;

import android.content.Intent;

/**
 * This interface describes an object that wants to be notified when an activity the app has launched has finished.
 */
public interface ActivityResultListener
{
	/**
	 * This method is called if the app launched an activity and that activity finished.
	 * @param requestCode the request code that was passed in to startActivityForResult()
	 * @param resultCode the result code that the other activity returned
	 * @param data any data the other activity returned (may be null)
	 */
	public void receivedActivityResult (int requestCode, int resultCode, Intent data);
}
