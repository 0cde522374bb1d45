package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A SaveBacking handles the backing store for serialized game states,
 * represented as {@link SaveBacking.Record} instances.
 * Implementations read data in {@link SaveBacking#open(SaveBacking.OpenCallbacks)}
 * and call {@link SaveBacking.OpenCallbacks#handleConflict(SaveBacking.Record, SaveBacking.Record, String)}
 * if necessary to resolve any conflicts with the current local data before
 * the data is loaded.
 */

public interface SaveBacking {

	/**
	 * Open the backing storage. This may be a slow operation, so it should
	 * be done asynchronously. See
	 * {@link OpenCallbacks#handleConflict(Record, Record, String)}
	 * in the callback interface for conflict handling.
	 * 
	 * @param callBacks a set of callbacks that allow you to handle events
	 */
	void open(OpenCallbacks callBacks);

	/**
	 * Close the backing storage.
	 */
	void close();

	/**
	 * Get the data for the current file.
	 * 
	 * @return a record stored in the save file or null if no records are stored
	 */
	Record getData();

	/**
	 * Set the data for the current file.
	 * 
	 * @param record the record to store
	 */
	void putData(Record record);

	/**
	 * Erase all saved data.
	 */
	void resetData();
	
	/**
	 * Switches the backing store to a different signed-in user.
	 */
	void switchUser();
	
	/**
	 * A callback interface for {@link SaveBacking#open(SaveBacking.OpenCallbacks)}.
	 */
	public static interface OpenCallbacks {
		/**
		 * This is called when the open has succeeded.
		 */
		void openSucceeded();
		/**
		 * This is called if an error was encountered while opening.
		 * 
		 * @param errorCode an error code which may provide additional information about the failure 
		 * @param message a message that can be displayed to the user
		 */
		void openFailed(SaveBackingErrorCode errorCode, String message);
		
		/**
		 * This is called in the process of retrieving a save file. It is an
		 * opportunity for the user of the save backing to handle any conflict
		 * between the currently active save file locally and the remote record
		 * in the backing store.
		 * 
		 * @param local the local record
		 * @param remote the remote record
		 * @param message a message that can be shown to the user if they should
		 * have to decide which is to win
		 * @return how the conflict should be resolved
		 */
		ConflictResolution handleConflict(Record local, Record remote, String message);
	}
	
	/**
	 * One stored save state with optional screenshot, description and play time; data is never
	 * null.
	 */
	public static class Record {
		public final byte[] data;
		// one of screenshot or screenshotURI should be null
		public final Bitmap screenshot;
		public final Uri screenshotURI;
		public final String description;
		public final long timePlayedMillis;
		
		public Record(byte[] data, Bitmap screenshot, String description, long timePlayedMillis) {
			if (data == null) throw new IllegalArgumentException("data is null");
			this.data = data;
			this.screenshot = screenshot;
			this.screenshotURI = null;
			this.description = description;
			this.timePlayedMillis = timePlayedMillis;
		}
		
		public Record(byte[] data, Uri screenshotURI, String description, long timePlayedMillis) {
			if (data == null) throw new IllegalArgumentException("data is null");
			this.data = data;
			this.screenshot = null;
			this.screenshotURI = screenshotURI;
			this.description = description;
			this.timePlayedMillis = timePlayedMillis;
		}
		
		public Record(byte[] data) {
			if (data == null) throw new IllegalArgumentException("data is null");
			this.data = data;
			this.screenshot = null;
			this.screenshotURI = null;
			this.description = null;
			// -1 marks play time as unknown.
			this.timePlayedMillis = -1;
		}
		
		@Override
		public String toString() {
			// The data null branch cannot occur through these constructors but is kept for
			// formatting.
			StringBuffer buffer = new StringBuffer();
			buffer.append("[Record: ");
			if (data != null) {
				buffer.append("data=");
				buffer.append(data.length);
				buffer.append(" bytes");
			} else {
				buffer.append("data=(null)");
			}
			if (screenshot != null) {
				buffer.append("; screenshot=");
				buffer.append(screenshot);
			}
			if (screenshotURI != null) {
				buffer.append("; screenshotURL=");
				buffer.append(screenshotURI);
			}
			buffer.append("; description=");
			buffer.append(description);
			
			buffer.append("; timePlayedMillis=");
			buffer.append(timePlayedMillis);
			
			buffer.append("]");
			return buffer.toString();
		}
	}
}
