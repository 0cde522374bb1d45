package com.welronix.sauron;

import com.welronix.system.SauronRequest;
import com.welronix.system.analytics.concrete.AnalyticsClient;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GameDataTransfer {
	public enum Error {
		/**
		 * This is actually not an error, it just means that everything
		 * succeeded.
		 */
		NO_ERROR,

		/**
		 * This error means that the data transfer failed because there was a
		 * network error that couldn't be automatically recovered.
		 */
		NETWORK_ERROR,

		/**
		 * The server encountered an error. This means that the data transfer
		 * failed because the server had an internal error and was unable to
		 * complete the request.
		 */
		SERVER_ERROR,

		/**
		 * Indicates that the client terminated the transfer.
		 */
		CLIENT_ERROR
	}

	/**
	 * If the host name is malformed these URLs are null, since makeURL only logs the exception.
	 */
	private static final URL UPLOAD_URL = makeURL(serverURL() + "/uploadGameData");
	private static final URL DOWNLOAD_URL = makeURL(serverURL() + "/downloadGameData");

	/**
	 * The build flag gameDataURL, if set, replaces "https://" and the analytics host name.
	 */
	private static String serverURL() {
		Dictionary buildFlags = Layout.getBuild().getDictionary("buildflags", false);
		if (buildFlags != null && buildFlags.containsKey("gameDataURL")) {
			return buildFlags.getString("gameDataURL");
		}
		return "https://" + AnalyticsClient.getHostName();
	}

	private static URL makeURL(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			// Only expected if the host name is malformed
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Each flag is sent as "true" only when set; unset flags are left out of the request entirely.
	 */
	public static void transferToServer(byte[] data, boolean dontReplaceData,
			boolean shortExpirationDate, boolean sendRecoveryLink,
			UploadCallback callback) {
		SauronRequest request = new SauronRequest(UPLOAD_URL,
				new UploadDelegate(callback, data));

		if (dontReplaceData) {
			request.getParameters().put("dontReplaceData", "true");
		}
		if (shortExpirationDate) {
			request.getParameters().put("shortExpirationDate", "true");
		}
		if (sendRecoveryLink) {
			request.getParameters().put("sendRecoveryLink", "true");
		}

		request.start();
	}

	public static void transferFromServer(String uniqueKey,
			DownloadCallback callback) {
		SauronRequest request = new SauronRequest(DOWNLOAD_URL,
				new DownloadDelegate(callback));

		request.getParameters().put("gameDataKey", uniqueKey);

		request.start();
	}

	public interface UploadCallback {
		void callback(Error error, String errorMessage);
	}

	public interface DownloadCallback {
		/**
		 * 
		 * @param gameData
		 *            The game data.
		 * @param error
		 *            An error, if anything went wrong.
		 * @param message
		 *            A description of the error, if any.
		 */
		void callback(byte[] gameData, Error error, String message);
	}

	private static abstract class GameDataTransferDelegate extends
			SauronRequest.Delegate {

		@Override
		public void requestDidFailWithError(SauronRequest request,
				String errorMessage) {
			// Transport failures map to NETWORK_ERROR; parse and server-reported failures map to
			// SERVER_ERROR.
			deliverCallback(null, Error.NETWORK_ERROR, errorMessage);
		}

		@Override
		public void requestDidFailToParseWithError(SauronRequest request,
				String errorMessage) {
			deliverCallback(null, Error.SERVER_ERROR, errorMessage);
		}

		@Override
		public void requestDidReceiveError(SauronRequest request,
				String errorMessage) {
			deliverCallback(null, Error.SERVER_ERROR, errorMessage);
		}

		protected abstract void deliverCallback(byte[] data, Error error,
				String errorMessage);
	}

	private static class UploadDelegate extends GameDataTransferDelegate {

		private UploadCallback callback;
		private byte[] data;

		public UploadDelegate(UploadCallback callback, byte[] data) {
			this.callback = callback;
			this.data = data;
		}

		@Override
		public void requestWriteCustomBody(SauronRequest request,
				ExtendedDataOutputStream stream) throws IOException {
			// The body is a length prefix followed by the raw bytes, so the server knows where the
			// data ends.
			stream.writeInt(data.length);
			stream.write(data);
		}

		@Override
		public boolean requestShouldParseResponse(SauronRequest request,
				byte[] response) {
			Object rootObject = null;
			String errorMessage = null;
			try {
				// Any JSON value is accepted here; only an object with "error" or "successResult"
				// counts as an answer.
				rootObject = new JSONTokener(new String(response))
						.nextValue();
			} catch (JSONException e) {
				errorMessage = e.toString();
			}
			if (rootObject instanceof JSONObject) {
				JSONObject rootDictionary = (JSONObject) rootObject;
				if (rootDictionary.has("error")) {
					// The transfer failed in some way
					deliverCallback(null, Error.SERVER_ERROR,
							rootDictionary.optString("error"));
				} else if (rootDictionary.has("successResult")) {
					// The transfer succeeded!
					deliverCallback(null, Error.NO_ERROR, null);
				} else {
					deliverCallback(null, Error.SERVER_ERROR,
							"The server sent a response in an unknown format");
				}
			} else {
				deliverCallback(null, Error.SERVER_ERROR,
						"The server returned a response that could not be parsed: "
								+ errorMessage);
			}
			// Clearing the callback ensures no later failure path reports a second result for this
			// request.
			callback = null;
			// Returning false tells the request that this delegate already handled the response
			// itself.
			return false;
		}

		@Override
		protected void deliverCallback(byte[] data, Error error,
				String errorMessage) {
			// Each delegate reports at most once: the callback is dropped after the first
			// delivery.
			if (callback != null) {
				callback.callback(error, errorMessage);
				callback = null;
			}
		}
	}

	private static class DownloadDelegate extends GameDataTransferDelegate {
		private DownloadCallback callback;

		public DownloadDelegate(DownloadCallback callback) {
			this.callback = callback;
		}

		@Override
		public void requestDidReceiveResponseObject(SauronRequest request,
				byte responseObjectType, int length, ExtendedDataInputStream in)
				throws IOException {
			// The length comes from the response header; readFully fails if fewer bytes arrive.
			byte[] gameData = new byte[length];
			in.readFully(gameData);

			deliverCallback(gameData, Error.NO_ERROR, null);
		}

		@Override
		protected void deliverCallback(byte[] data, Error error,
				String errorMessage) {
			if (callback != null) {
				callback.callback(data, error, errorMessage);
				callback = null;
			}
		}
	}
}
