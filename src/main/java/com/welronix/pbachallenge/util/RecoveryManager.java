/*
 * Downloads saved game data from a server by key and tries to load it as recovery data. The
 * download callback hands its work to the main thread, which gunzips the bytes and passes them to
 * SaveManager. A result slot is filled in by reference. The caller gets no result: download,
 * decompression and load failures, and loading an empty game, are only logged as warnings.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.userdata.ErrorCode;
import com.welronix.pbachallenge.userdata.SaveError;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.sauron.GameDataTransfer;
import com.welronix.ui.Director;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class RecoveryManager {
	/**
	 * Set to true as soon as a recovery download starts; nothing in this class sets it back to
	 * false.
	 */
	public static boolean attemptingToLoadRecoveryData = false;
	
	public static void RecoverWithKey(String key) {
		RecoveryManager.attemptingToLoadRecoveryData = true;
		GameDataTransfer.transferFromServer(key, new GameDataTransfer.DownloadCallback() {
			
			public void callback(final byte[] dataFromServer, final GameDataTransfer.Error error, final String httpErrorMessage) {
				// The callback may arrive off the main thread, so decompression and the save load
				// are posted to the main thread.
				Director.runOnMainThread(new Runnable() {
					public void run() {
						boolean success = true;
						
						// A null error counts as success, the same as NO_ERROR.
						if ( error != null && error != GameDataTransfer.Error.NO_ERROR) {
							Log.w("Error downloading data: %s (%s)", error, httpErrorMessage);
							success = false;
						}
						
						if (success) {
							InputStream inStream;
							try {
								// The payload must be gzip data; anything else throws IOException,
								// which the catch below logs, and then nothing is loaded.
								inStream = new GZIPInputStream(new ByteArrayInputStream(dataFromServer));
								byte[] newData = IOUtils.streamToByteArray(inStream);
								SaveManager.ByRefParameter<MainData> mData = new SaveManager.ByRefParameter<MainData>();
								// On success the loaded MainData comes back through mData.value
								// rather than the return value.
								SaveError sError = SaveManager.getInstance().loadRecoveryData(newData, true, mData);
								
								if (sError.code == ErrorCode.NO_ERROR) {
									// A load that succeeds but holds only trivial game data still
									// goes ahead; it is only warned about.
									if (!mData.value.getGameData().hasNontrivialData() ) {
										Log.w("You tried to load data for an empty (new) game.");
									}
								} else {
									Log.w("Unable to load the downloaded data. The error was " + sError);
								}
							} catch (IOException e) {
								Log.w("Error decompressing data");
								e.printStackTrace();
							}
						}
					}
				});

			}
		});
	}
}
