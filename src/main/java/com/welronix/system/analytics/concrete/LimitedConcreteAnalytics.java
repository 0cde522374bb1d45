/*
 * Provides a reduced analytics variant whose logging methods do nothing. Its only network work is
 * a session control request for the app config, sent on a background thread at construction, on
 * each resume and on each CSSceneDidAppear notification. A fresh delegate per request gathers user
 * ID, app instance ID, app config, the analytics-unavailable value and errors into a Dictionary.
 * The delegate applies any server time to TimeManager and posts that Dictionary under
 * ConcreteAnalytics' session control notification when the request ends or fails. Pause and resume
 * callbacks only change the reported state.
 */
package com.welronix.system.analytics.concrete;

import android.os.Build;
import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.SauronRequest;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class LimitedConcreteAnalytics extends Analytics {
	/**
	 * Set by each constructor; getAppInstanceManager returns null until one has run.
	 */
	private static LimitedConcreteAnalytics instance;

	/**
	 * Prints the stack trace and returns null for a malformed string, so CONTENT_REQUEST_URL can
	 * be null.
	 */
	private static URL makeURL(String str) {
		URL result = null;
		try {
			result = new URL(str);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Built once, when the class loads, from AnalyticsClient's host name.
	 */
	private static final URL CONTENT_REQUEST_URL = makeURL("http://" + AnalyticsClient.getHostName() + "/sessionControl");

	private Analytics.State state;

	private AppInstanceInfo appInstanceManager;

	/**
	 * lifecycleHandler only reaches AppInstanceInfo; its init is never called here, so pause and
	 * resume are wired directly to ConcreteApplication below.
	 */
	public LimitedConcreteAnalytics(String appID, String appVersion, short authoritativeTypeID, AppStore authoritativeAppStore, Map<String, String> orientations, LifecycleHandler lifecycleHandler) {
		instance = this;
		
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				state = Analytics.State.Paused;
			}
		});

		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				downloadAppConfig();
				// downloadAppConfig only schedules the request, so state becomes Running without
				// waiting for a response.
				state = Analytics.State.Running;
			}
		});

		state = Analytics.State.Running;
		appInstanceManager = new AppInstanceInfo(appID, appVersion, authoritativeTypeID, authoritativeAppStore, orientations, lifecycleHandler);
		AppInstanceInfo.setCurrentAppInstanceInfo(appInstanceManager);

		// Each scene appearance leads to sceneAppeared, which requests the config again.
		NotificationCenter.getDefaultCenter().addObserver(this, "sceneAppeared", "CSSceneDidAppear", null);
		downloadAppConfig();
	}

	public LimitedConcreteAnalytics(String appID, String appVersion, short authoritativeTypeID, AppStore authoritativeAppStore, Map<String, String> orientations) {
		this(appID, appVersion, authoritativeTypeID, authoritativeAppStore, orientations, new LimitedLifecycleHandler());
	}

	public LimitedConcreteAnalytics(String appID, String appVersion, short authoritativeTypeID, AppStore authoritativeAppStore) {
		this(appID, appVersion, authoritativeTypeID, authoritativeAppStore, null, new LimitedLifecycleHandler());
	}

	@Override
	public void logEventI(String eventName, Map<String, String> arguments) {
		// do nothing
	}

	@Override
	public void logPurchaseI(String purchaseName, double priceInPremiumCurrency, String premiumCurrencyName) {
		// do nothing
	}

	@Override
	public void setVariableI(String name, int value) {
		// do nothing
	}

	@Override
	public void changeVariableI(String name, int delta) {
		// do nothing
	}

	@Override
	public void setUserAppInstanceValueI(String key, String value) {
		// do nothing
	}

	@Override
	public void setAppConfigI(long appConfigID) {
		// do nothing
	}

	@Override
	public Analytics.State getStateI() {
		// Set to Running in the constructor, so it is not null once an instance exists.
		return state;
	}

	public static AppInstanceInfo getAppInstanceManager() {
		return instance != null ? instance.appInstanceManager : null;
	}
	
	private void sceneAppeared(Notification notification) {
		downloadAppConfig();
	}
	
	private void downloadAppConfig() {
		Director.runOnBackgroundThread(new Runnable() {
			public void run() {
				// A new delegate per request, so each response builds and posts its own result
				// Dictionary.
				SauronRequest request = new SauronRequest(CONTENT_REQUEST_URL, new LimitedAnalyticsResponseDelegate());
				request.getParameters().put("needAppConfig", "true");
				request.start();
			}
		});
	}

	/**
	 * A handler with no hooks. Its values come straight from the app version name and Build,
	 * without the preference overrides used by ConcreteApplicationLifecycleHandler.
	 */
	private static class LimitedLifecycleHandler extends LifecycleHandler {    
		protected void initInternal() {}

		@Override
		public AppInstanceValues getCurrentAppInstanceValues() {
			AppInstanceValues result = new AppInstanceValues();

			// determine the version name
			String versionName = ConcreteApplication.getConcreteApplication().getVersionName();
			result.setVersionName(versionName);

			long version = AppInstanceValues.encodeVersion(versionName);
			result.setVersion(version);


			result.setDeviceType(Build.DEVICE);

			String osVersionName = Build.VERSION.RELEASE;

			result.setOsVersionName(osVersionName);

			long osVersion = AppInstanceValues.encodeVersion(osVersionName);
			result.setOsVersion(osVersion);

			result.setScreenWidth((int) Director.screenSize.width);
			result.setScreenHeight((int) Director.screenSize.height);

			Size deviceSize = Director.getDisplaySize();
			result.setDeviceWidth((int) deviceSize.width);
			result.setDeviceHeight((int) deviceSize.height);

			return result;
		}
	}

	private static class LimitedAnalyticsResponseDelegate extends SauronRequest.Delegate {

		private Dictionary result;
		private long responseTime;

		public LimitedAnalyticsResponseDelegate() {
			result = new Dictionary();
		}

		public void requestWillWriteStandardParameters(SauronRequest request, ExtendedDataOutputStream out) throws IOException {
			// The standard parameters carry the current wall-clock time in milliseconds.
			out.writeLong(System.currentTimeMillis());
		}

		public void requestWriteCustomBody(SauronRequest request, ExtendedDataOutputStream out) throws IOException {
			// The custom body is a single zero byte.
			out.writeByte(0);
		}

		/**
		 * Transport and parse failures record the error and end the request.
		 * requestDidReceiveError only records it and leaves posting to a later callback.
		 */
		public void requestDidFailWithError(SauronRequest request, String error) {
			addError(error);
			finished();
		}

		public void requestDidFailToParseWithError(SauronRequest request, String error) {
			addError(error);
			finished();
		}

		public void requestDidReceiveError(SauronRequest request, String error) {
			addError(error);
		}

		public void requestWillParseResponse(SauronRequest request, byte[] responseData) {
			// Uptime captured before parsing starts and passed along with any server time object,
			// linking the server timestamp to when the response arrived; it stays 0 if this
			// callback never runs.
			responseTime = SystemClock.elapsedRealtime();
		}

		/**
		 * Joins errors with CRLF. After "timeout" and then "bad data", ERROR_KEY holds
		 * "timeout\r\nbad data".
		 */
		private void addError(String error) {
			String currentErrors = result.getString(ConcreteAnalytics.ERROR_KEY);
			if (currentErrors != null && currentErrors.length() > 0) {
				result.putString(ConcreteAnalytics.ERROR_KEY, currentErrors += "\r\n" + error);
			} else {
				result.putString(ConcreteAnalytics.ERROR_KEY, error);
			}
		}

		public void requestDidReceiveResponseObject(SauronRequest request, byte code, int length, ExtendedDataInputStream data) throws IOException {
			switch (code) {
			case RESPONSE_CODE_USER_ID:
				result.put(ConcreteAnalytics.USER_ID_KEY, data.readUnsignedLong());
				break;
			case RESPONSE_CODE_APP_INSTANCE_ID:
				result.put(ConcreteAnalytics.APP_INSTANCE_ID_KEY, data.readUnsignedLong());
				break;
			case RESPONSE_CODE_APP_CONFIG:
				// Layout is a 4-byte int ID followed by length minus 4 bytes of config. For length
				// 104, that is the ID and then 100 bytes.
				int appConfigID = data.readInt();
				
				// the rest of the object is the config data
				if (length < 4)
					throw new IOException("Invalid app config length: " + length);
				// A length of exactly 4 yields an empty config array.
				byte[] appConfig = readBytes(data, length - 4);

				// The int ID is widened to long, so a negative int stays negative.
				ConcreteAnalytics.AppConfig config = new ConcreteAnalytics.AppConfig((long) appConfigID, appConfig);
				result.put(ConcreteAnalytics.APP_CONFIG_KEY, config);
				break;
			case RESPONSE_CODE_CURRENT_TIME:
				TimeManager.getInstance().setActualTimestamp(new Timestamp(data.readLong(), Timestamp.TimestampType.SERVER_TIME), responseTime, ConcreteAnalytics.TIMESTAMP_SOURCE);
				break;
			case RESPONSE_CODE_ANALYTICS_UNAVAILABLE:
				// Stored as an int under ANALYTICS_UNAVAILABLE_KEY.
				result.putInt(ConcreteAnalytics.ANALYTICS_UNAVAILABLE_KEY, data.readInt());
				break;
			case RESPONSE_CODE_SNS_RESULT:
				String status = data.readUTF();
				// The status is only logged and never added to the result.
				Log.d("Received SNS status: %s", status);
				break;
			// Unknown codes add nothing to the result.
			default:
			}
		}

		public void requestDidParseResponse(SauronRequest request, byte[] responseData) {
			finished();
		}

		/**
		 * Reads in chunks of at most 8192 bytes. A count of 20000 gives chunks of 8192, 8192 and
		 * 3616, each filled completely by readFully.
		 */
		private static byte[] readBytes(ExtendedDataInputStream data, int count) throws IOException {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int remaining = count;
			while (remaining > 0) {
				byte[] chunk = new byte[Math.min(remaining, 8192)];
				data.readFully(chunk);
				out.write(chunk, 0, chunk.length);
				remaining -= chunk.length;
			}
			return out.toByteArray();
		}

		private void finished() {
			// The same Dictionary is posted for success and failure, and listeners tell them apart
			// by ERROR_KEY and by the keys present.
			NotificationCenter.getDefaultCenter().postNotification(ConcreteAnalytics.SESSION_CONTROL_RESPONSE_NOTIFICATION, null, result);
			Log.d("LimitedAnalytics: Client disconnected, appConfigID = %d, error = %s", getAppConfigID(), result.getString(ConcreteAnalytics.ERROR_KEY));
		}

		private long getAppConfigID() {
			ConcreteAnalytics.AppConfig config = (ConcreteAnalytics.AppConfig) result.get(ConcreteAnalytics.APP_CONFIG_KEY);
			// 0 when no app config arrived.
			return config == null ? 0 : config.appConfigID;
		}

		/**
		 * Object codes in the response stream; any other value falls to the default branch.
		 */
		private static final byte RESPONSE_CODE_USER_ID = 2;
		private static final byte RESPONSE_CODE_APP_INSTANCE_ID = 3;
		private static final byte RESPONSE_CODE_APP_CONFIG = 4;
		private static final byte RESPONSE_CODE_CURRENT_TIME = 5;
		private static final byte RESPONSE_CODE_ANALYTICS_UNAVAILABLE = 6;
		private static final byte RESPONSE_CODE_SNS_RESULT = 7;
	}
}
