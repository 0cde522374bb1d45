package com.welronix.system;

import android.os.Looper;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.IOUtils;
import com.welronix.util.ReflectionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * This class represents a request to the Sauron API.  The result of the
 * request is returned to the delegate.
 */
public class SauronRequest {

	/**
	 * Subclass SauronRequestDelegate to get called back with information.
	 */
	public static class Delegate {

		/**
		 * Return whether or not the standard parameters should be written to the body
		 * before calling requestWriteCustomBody().
		 * If this method is not overridden, the return value will be true.
		 * 
		 * @return True if standard parameters should be written to the body.
		 *         False if standard parameters should not be written to the body.
		 */
		public boolean requestShouldWriteStandardParameters(SauronRequest request) {
			return true;
		}
		
		public void requestWillWriteStandardParameters(SauronRequest request, ExtendedDataOutputStream outstream) throws IOException {
			
		}
		
		public void requestWriteCustomBody(SauronRequest request, ExtendedDataOutputStream outstream) throws IOException {
		}

		/**
		 * This method will be called for all failures, including network failures such
		 * as certificate issues, the server could not be reached, and invalid server
		 * responses.
		 */
		public void requestDidFailWithError(SauronRequest request, String error) {
			
		}

		/**
		 * Return whether or not the server's response should be parsed.
		 * 
		 * @return True if the SDK should parse the response from the server.  False if
		 *         the SDK should not parse the response from the server.
		 */
		public boolean requestShouldParseResponse(SauronRequest request, byte[] data) {
			return true;
		}
		
		public void requestWillParseResponse(SauronRequest request, byte[] data) {
			
		}
		
		/**
		 * This method will be called once per response object, so it may be called more than once
		 * for a single set of data.
		 */
		public void requestDidReceiveResponseObject(SauronRequest request, byte id, int length, ExtendedDataInputStream instream)
			throws IOException {
		}

		public void requestDidReceiveError(SauronRequest request, String error) {
		}

		/**
		 * This method will be called after all response objects have been processed.  This may
		 * be good if you want to wait until all data has been transferred.
		 */
		public void requestDidParseResponse(SauronRequest request, byte[] data) {
		}
		
		/**
		 * This method will be called if the response could not be parsed.
		 */
		public void requestDidFailToParseWithError(SauronRequest request, String error) {
		}
		
	};
	
	private Delegate _delegate;
	private URL _apiURL;
	private Dictionary _parameters;
	
	private HttpURLConnection myConnection;
	
	/**
	 * Create a new request with the specified API URL and delegate.  A non-null
	 * delegate object is required. 
	 * @param apiURL A non-null URL which represents the API request to make
	 * @param delegate A non-null delegate object
	 */
	public SauronRequest(URL apiURL, Delegate delegate) {
		// Requests block on network I/O, so they are expected to be built off the main thread; the
		// assert only reports and does not stop construction.
		Asserts.CSAssert(Looper.myLooper() != Looper.getMainLooper(), "Creating a SauronRequest on the main thread may cause a deadlock");
		_apiURL = apiURL;
		_delegate = delegate;
		_parameters = new Dictionary();
		// Fills the parameter dictionary with the app instance's server parameters up front, so a
		// caller may add to or replace them before start().
		AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, false, _parameters);
	}

	public URL getApiURL() {
		return _apiURL;
	}

	public void setApiURL(URL apiURL) {
		_apiURL = apiURL;
	}

	public Dictionary getParameters() {
		return _parameters;
	}

	public void setParameters(Dictionary parameters) {
		_parameters = parameters;
	}

	public Delegate getDelegate() {
		return _delegate;
	}

	public void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}
	
	/**
	 * Gets the API response and calls the SauronRequestDelegate
	 */
	public void start() {
		// Runs backgroundStart by name through reflection on a background thread, so renaming that
		// private method breaks start() without a compile error.
		Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this, "backgroundStart"));
	}
	
	private void backgroundStart() {
		ExtendedDataOutputStream dataOutputStream = null;
		ExtendedDataOutputStream gzipDataOutputStream = null;
		
		//Initialize the SSL socket to have the correctness certificates for CS servers.
		SauronSSL.initialize();
		try {
			myConnection = (HttpURLConnection)_apiURL.openConnection();
			myConnection.setRequestMethod("POST");
			myConnection.setUseCaches(false);
			myConnection.setRequestProperty("Content-Type", "application/octet-stream");
			myConnection.setDoOutput(true);
			myConnection.setDoInput(true);
			myConnection.setConnectTimeout(5000);
			// Getting the output stream opens the connection, so every request property must be
			// set before this line.
			dataOutputStream = new ExtendedDataOutputStream(myConnection.getOutputStream());
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The body is gzipped into memory first, because the uncompressed header bytes below
			// must come before it on the wire.
			gzipDataOutputStream = new ExtendedDataOutputStream(new GZIPOutputStream(byteArrayOutputStream));
			if (_delegate.requestShouldWriteStandardParameters(this)) {
			}	
			// Standard parameters are written as UTF key/value pairs and then an empty key that
			// marks their end, so the server can tell them apart from the custom body that
			// follows.
			boolean writeStandardParameters = _delegate.requestShouldWriteStandardParameters(this);
			if (writeStandardParameters)
			{
				_delegate.requestWillWriteStandardParameters(this, gzipDataOutputStream);
				for (Object keyObject : _parameters.keySet()) {
					String key = (String)keyObject;
					String value = _parameters.getString(key);
					gzipDataOutputStream.writeUTF(key);
					gzipDataOutputStream.writeUTF(value);
				}
				// Terminator for the key/value list; an empty parameter key written above would
				// end the list early on the reader's side.
				gzipDataOutputStream.writeUTF("");
			}
			_delegate.requestWriteCustomBody(this, gzipDataOutputStream);
			// Closing the gzip stream writes the gzip trailer; reading the byte array before this
			// would give a truncated stream.
			gzipDataOutputStream.close();
			gzipDataOutputStream = null;
			byte[] data = byteArrayOutputStream.toByteArray();

			// The protocol:
			// 0x04 <- protocol type
			// 0x01 <- protocol version
			// 0x0000 <- app variation id
			dataOutputStream.writeByte((byte)0x04);	// protocol
			dataOutputStream.writeByte((byte)0x01);	// version
			// Written as a two-byte short, so variation ids beyond 16 bits lose their high bits.
			dataOutputStream.writeShort(AppInstanceInfo.getCurrentAppInstanceInfo().getAppVariationID());	//Send the variation id
			// Wire layout: one protocol byte, one version byte, a two-byte variation id, then the
			// gzipped body, for example 04 01 00 00 followed by the gzip data.
			dataOutputStream.write(data);

			dataOutputStream.close();
			dataOutputStream = null;
			// Only reached after the body is fully sent; failures here are reported by
			// readResponse itself, not by the catch below.
			readResponse();
		} catch (IOException e) {
			if (myConnection != null) {
				myConnection.disconnect();
			}
			_delegate.requestDidFailWithError(this, e.toString());
		} finally {
			// Streams are set to null after a normal close, so these only close them on the error
			// path.
			if (dataOutputStream!=null) {
				try {dataOutputStream.close();}catch(IOException e){}
			}
			if (gzipDataOutputStream!=null) {
				try {gzipDataOutputStream.close();}catch(IOException e){}
			}
		}
	}
	
	private void readResponse() {
		try {
			int responseCode = myConnection.getResponseCode();
			// Only 2xx responses are read; anything else goes to the delegate as "HTTP Code " and
			// the number, with no body.
			if (responseCode >= 200 && responseCode < 300) {
				connectionDidFinishLoading(IOUtils.streamToByteArray(myConnection.getInputStream()));
			} else {
				_delegate.requestDidFailWithError(this, "HTTP Code "+responseCode);
			}
		} catch (IOException e) {
			_delegate.requestDidFailWithError(this, e.toString());
		}
		
	}

	/**
	 * Response format: a sequence of segments, each a one-byte id and, unless the id is 0, a
	 * four-byte length; id 0 ends the data and id 1 carries an error string.
	 */
	private void connectionDidFinishLoading(byte[] data) {
		Delegate delegate = _delegate;
		if (delegate.requestShouldParseResponse(this, data)) {
        	delegate.requestWillParseResponse(this, data);
        
			boolean done = false;
	        ExtendedDataInputStream dataInputStream = new ExtendedDataInputStream(new ByteArrayInputStream(data));
	        try {
	        	while (!done) {
	        		byte headerID = dataInputStream.readByte();
	        		int length;
	        		if (headerID == 0) {
	        			length = 0;
	        		} else {
	        			length = dataInputStream.readInt();
	        		}
	        		// Each segment is bounded so the delegate cannot read past its own object;
	        		// skipToEndOfSegment then moves to the next header whatever the delegate
	        		// consumed.
	        		dataInputStream.beginSegment(length);

	        		switch (headerID) {
	        		case (byte)0x00:	// end of data	
	        			done = true;
	        			break;
	        		case (byte)0x01: { // we got an error
	        			String errorString = dataInputStream.readUTF();
	        			delegate.requestDidReceiveError(this, errorString);
	        			break;
	        		}
	        		default:
	        			delegate.requestDidReceiveResponseObject(this, headerID, length, dataInputStream);
	        			break;  			
	        		}
	        		dataInputStream.skipToEndOfSegment();
	        		dataInputStream.endSegment();
	        	}
	        } catch (Exception e) {
	        	delegate.requestDidFailToParseWithError(this, e.toString());
	        }
		}
		
		// Called even when parsing was declined or failed, so delegates get this callback for
		// every response that reached this method.
		delegate.requestDidParseResponse(this, data);

	}

}
