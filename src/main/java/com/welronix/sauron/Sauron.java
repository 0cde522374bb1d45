package com.welronix.sauron;

import android.content.Context;
import android.os.Looper;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.ResourceLoader;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.EncryptionUtil;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Manages configuration interaction with the marketing server: the app
 * config delivered by analytics, its local cache, and the rating and
 * feedback actions.
 */
public class Sauron {

	public enum LogLevel {
		/** The standard logging level, this will print nothing */
		SILENT,
		/**
		 * For debugging purposes, this will print verbose messages
		 */
		VERBOSE,
	}

	/**
	 * Notification posted when the Sauron configuration is updated.
	 */
	public static final String CONFIGURATION_LOADED_NOTIFICATION = "SauronConfigurationLoadedNotification";

	/**
	 * Notification posted when the rated state changes. This only includes
	 * changes from the app, not when it is initially read from the config
	 */
	public static final String RATED_CHANGED_NOTIFICATION = "SauronRatedChangedNotification";

	private static final String CACHED_CONFIG_VERSION_KEY = "cachedConfigVersion";
	private static final String LAST_RATED_VERSION_KEY = "lastRatedVersion";

	/**
	 * The base URL for Sauron.
	 */
	private static final String BASE_SERVER_URL = "http://marketing.example/";

	private static final String PREFERENCES_STORE = "Sauron";

	private static boolean rated;
	private static Runnable rateAppRunnable;
	private static Runnable feedbackRunnable;
	private static String encryptionKey;

	private static Dictionary sauronConfig;

	private static Dictionary cachedConfig;
	private static Dictionary appConfig;
	private static Object notificationListenerObject;

	private static boolean overrideFeedback;

	private static Object partialSuccessListenerObject;
	private static final boolean useDevServer;
	private static String DEV_BASE_SERVER_URL = "http://marketing.example/";

	private static StringFetcher stringFetcher;
	private static LogLevel logLevel;

	static {
		// Build flags are read once at class load, so changing them needs a restart.
		Dictionary buildFlags = Layout.getBuild().getDictionary("buildflags");
		useDevServer = buildFlags.getBoolean("useDevServer");
		DEV_BASE_SERVER_URL = buildFlags.getString("devServer",
				"http://marketing.example/");

		logLevel = LogLevel.SILENT;
	}

	/**
	 * @hidden
	 */
	public static boolean shouldLoadSampleAds() {
		return false;
	}

	/**
	 * @hidden
	 */
	public static void setLoadSampleAds(boolean loadSampleAds) {
	}

	public static void initialize(String key, String initialConfig) {
		checkRated();
		encryptionKey = key;
		// Keep-alive is turned off for every HTTP connection in the process, not only this
		// class's.
		System.setProperty("http.keepAlive", "false");
		VersionChecker.doInitialize();

		if (initialConfig != null) {
			setDefaultFiles(initialConfig);
		}

		notificationListenerObject = NotificationCenter.getDefaultCenter()
				.addObserver("ConcreteAnalytics_SessionControlResponse",
						null,
						new NotificationCenter.NotificationRunnable() {
							@Override
							public void run(Notification notification) {
								ConcreteAnalytics.AppConfig appConfig = (ConcreteAnalytics.AppConfig) notification
										.getUserInfo().get(
												"AppConfig");
								if (appConfig != null) {
									newAppConfig(appConfig);
								}
							}
						});

		// The last known config is applied at once, because the notification only covers later
		// responses.
		ConcreteAnalytics.AppConfig appConfig = ConcreteAnalytics.getLastAppConfig();
		if (appConfig != null) {
			newAppConfig(appConfig);
		}
		
		UserInfoHelper.startListeningForLocationChanges();
		ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
			@Override
			public void run() {
				UserInfoHelper.stopListeningForLocationChanges();
			}
		});
	}

	/**
	 * Rated applies only to the current version name; a rating from an earlier version gives
	 * false.
	 */
	private static void checkRated() {
		// The API says that rated is true if the current version has been
		// rated, so it's possible that previous versions have been
		// rated

		String lastRated = Preferences.getPreferences(PREFERENCES_STORE)
				.getString(LAST_RATED_VERSION_KEY);
		if (lastRated == null) {
			rated = false;
		} else {
			rated = lastRated.equals(ConcreteApplication
					.getConcreteApplication().getVersionName());
		}
	}

	public static void setStringFetcher(StringFetcher stringFetcher) {
		Sauron.stringFetcher = stringFetcher;
	}

	/**
	 * Gets the current StringFetcher.
	 * 
	 * @return the current StringFetcher
	 */
	public static StringFetcher getStringFetcher() {
		return stringFetcher;
	}

	/**
	 * Retrieves the current configuration. The configuration is a Dictionary of
	 * values that affect the operation of this app.
	 * 
	 * @return The current configuration
	 */
	public static Dictionary getConfig() {
		return sauronConfig;
	}

	/**
	 * Retrieves the cached configuration
	 * @return The cached configuration
	 */
	public static Dictionary getCachedConfig() {
		synchronized (Sauron.class) {
			if (sauronConfig != null) {
				// We have a "live" config, so just return that
				return sauronConfig;
			}
			// The cache is only trusted when it was written by this same build number; after an
			// upgrade it is ignored.
			if (cachedConfig == null) {
				if ((Preferences.getPreferences(PREFERENCES_STORE)
						.getInt(CACHED_CONFIG_VERSION_KEY) == ConcreteApplication
						.getConcreteApplication().getBuildNumberInt())) {
					if (encryptionKey != null) {
						int[] length = new int[1];
						try {
							byte[] data = IOUtils.streamToByteArray(
									new FileInputStream(getCacheConfigFile()),
									length);
							GZIPInputStream stream = EncryptionUtil.decryptThenDecompressData(data, length[0], encryptionKey);
							if (stream != null) {
								PropertyList list = new PropertyList(stream, false);
								cachedConfig = (Dictionary)list.getRootObject();
							}
						} catch (FileNotFoundException e) {
							// No config has been cached yet
							Log.tagI(PREFERENCES_STORE, "No cached Sauron config");
							// Returning here leaves cachedConfig null, so the next call tries the
							// file again.
							return null;
						} catch (IOException e) {
							// If there's a read error we can't use the config,
							// so be done with it
							Log.tagE(PREFERENCES_STORE, "Bad/unreadable cached Sauron config", e);
							return null;
						}
					}
					// If decryption fails or there is no key, the file is tried as a plain
					// property list.
					if (cachedConfig == null) {
						// We couldn't actually read the data for some reason, so
						// try reading the cache file as a plain property list
						cachedConfig = FileUtils
							.createDictionaryWithContentsOfFile(getCacheConfigFile());
					}
				}
				// appConfig follows whichever cached config was loaded, so it is null while
				// nothing is cached.
				if (cachedConfig != null) {
					appConfig = cachedConfig.getDictionary("app", false);
				}
			}
			return cachedConfig;
		}
	}

	/**
	 * Resource layout: a tag byte, a length-prefixed config, another tag byte and an int, then
	 * records of length, ad set ID and data until the stream ends.
	 */
	private static void setDefaultFiles(String initialConfig) {
		synchronized (Sauron.class) {
			// Default files are copied only when no usable cached config exists, so a downloaded
			// config is never overwritten.
			if (getCachedConfig() == null) {
				try {
					DataInputStream stream = new DataInputStream(ResourceLoader.getInstance().loadResourceNamed(initialConfig));
					stream.readByte();
					int configLength = stream.readInt();
					byte[] config = new byte[configLength];
					// readFully() fills the whole buffer or throws at the end of the stream.
					stream.readFully(config);
					
					cacheConfigData(config);
					
					
					stream.readByte();
					stream.readInt();
					try {
						// The loop has no count to stop on; the end-of-stream exception is the
						// normal way out.
						while (true) {
							int length = stream.readInt();
							int adSetID = stream.readInt();
							byte[] data = new byte[length];
							stream.readFully(data);
							FileUtils.write(
									getCachePlistFile(adSetID), data, 0,
									data.length);
						}
					} catch (IOException e) {
						// Currently it's impossible to tell when the file
						// ends. This will throw an exception
					}
				} catch (Exception e) {
					Log.tagE("Sauron", "Unable to copy default files", e);
				}
			}
		}
	}
	
	private static void cacheConfigData(byte[] config) {
		// Store the version of the app that we cached
		Preferences.getPreferences(PREFERENCES_STORE).set(CACHED_CONFIG_VERSION_KEY, ConcreteApplication.getConcreteApplication().getBuildNumberInt());
		FileUtils.write(getCacheConfigFile(), config, 0, config.length);
	}

	private static void newAppConfig(ConcreteAnalytics.AppConfig appConfig) {
		byte[] appConfigData = appConfig.appConfig;
		Long appConfigID = appConfig.appConfigID;

		if (appConfigData == null) {
			Log.tagW("Sauron",
					"No config data supplied for app config %d", appConfigID);
			return;
		}
		if (appConfigID == null) {
			Log.tagW("Sauron", "No app config ID supplied for app config");
			return;
		}
		// If decryption yields nothing, the current config is kept
		Dictionary config = sauronConfig;
		if (encryptionKey != null) {
			GZIPInputStream stream = EncryptionUtil.decryptThenDecompressData(
					appConfigData, appConfigData.length, encryptionKey);
			if (stream != null) {
				try {
					PropertyList list = new PropertyList(stream, false);
					config = (Dictionary) list.getRootObject();
				} catch (IOException e) {
					Log.tagE(PREFERENCES_STORE,
							"Invalid data for app config %d", e, appConfigID);
					return;
				}
			}
		} else {

			try {
				PropertyList list = new PropertyList(appConfigData,
						appConfigData.length, false);
				config = (Dictionary) list.getRootObject();
			} catch (IOException e) {
				Log.tagE("Sauron",
						"Exception caught while loading raw Sauron configuration",
						e);
				return;
			}
		}
		if (config == null) {
			Log.tagW("Sauron", "No usable config data for app config %d", appConfigID);
			return;
		}
		sauronConfig = config;
		Sauron.appConfig = config.getDictionary("app", false);

		// Post a notification on the main thread so that no one gets confused
		// if they try to call getConfig without updating (on the main thread
		// that happens immediately afterwards, but in a background thread it
		// could end up getting the old value)
		ConcreteApplication.getConcreteApplication().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						NotificationCenter.getDefaultCenter().postNotification(
								CONFIGURATION_LOADED_NOTIFICATION, null);
					}
				});

		// The raw bytes are cached, not the parsed dictionary, so reading the cache back must
		// decrypt them the same way.
		cacheConfigData(appConfigData);
		synchronized (Sauron.class) {
			// Dropping the cached copy makes getCachedConfig return the new live config or reread
			// the file.
			cachedConfig = null;
		}
		Analytics.setAppConfig(appConfigID);
	}

	public static Dictionary getAppConfig() {
		return appConfig;
	}

	public static boolean hasRatedThisVersion() {
		return rated;
	}

	public static void setRateAppAction(Runnable runnable) {
		rateAppRunnable = runnable;
	}

	/**
	 * A custom rate action takes priority over the URL; false only when neither exists.
	 */
	public static boolean gotoRateApp(String urlString) {
		if (rateAppRunnable != null) {
			rateAppRunnable.run();
		} else {
			if (urlString != null)
				ConcreteApplication.getConcreteApplication().gotoURL(urlString);
			else
				return false;
		}
		return true;
	}

	public static void setRatedThisVersion(boolean ratedThisVersion) {
		// Nothing is saved or posted when the value is unchanged, so repeated calls are cheap.
		if (rated != ratedThisVersion) {
			rated = ratedThisVersion;
			if (rated) {
				String currentVersion = ConcreteApplication
						.getConcreteApplication().getVersionName();
				Preferences.getPreferences(PREFERENCES_STORE).set(
						LAST_RATED_VERSION_KEY, currentVersion);
			} else {
				Preferences.getPreferences(PREFERENCES_STORE).remove(
						LAST_RATED_VERSION_KEY);
			}
			Preferences.getPreferences(PREFERENCES_STORE).savePreferences();
			NotificationCenter.getDefaultCenter().postNotification(
					RATED_CHANGED_NOTIFICATION, null);
		}
	}

	public static void setFeedbackAction(Runnable runnable) {
		feedbackRunnable = runnable;
	}

	public static void setFeedbackAction(Runnable runnable,
			boolean overrideFeedback) {
		feedbackRunnable = runnable;
		Sauron.overrideFeedback = overrideFeedback;
	}

	public static boolean openUserFeedback(boolean ignoreOverride) {
		// With ignoreOverride set, the action only runs when a feedback action was installed with
		// override on.
		if (ignoreOverride && !overrideFeedback) {
			return false;
		}
		if (feedbackRunnable != null) {
			feedbackRunnable.run();
			return true;
		}
		if (AppInstanceInfo.getCurrentAppInstanceInfo().getAppName() != null) {
			ConcreteApplication.getConcreteApplication().gotoURL(
			"http://www.example/redir/"
			+ AppInstanceInfo.getCurrentAppInstanceInfo().getAppName() + "_android_feedback.html");
			return true;
		}
		return false;
	}

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public static void logV(String format, Object... params) {
		// Only VERBOSE logs; the ordinal check keeps working if levels are added after VERBOSE.
		if (logLevel.ordinal() >= LogLevel.VERBOSE.ordinal()) {
			android.util.Log.v("CSLog", String.format("Sauron: " + format, params));
		}
	}

	private static File getCacheConfigFile() {
		Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
		File cacheFolder = context.getCacheDir();
		return new File(cacheFolder, "SauronConfig");
	}

	private static File getCachePlistFile(int adSetID) {
		Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
		File cacheFolder = context.getCacheDir();
		return new File(cacheFolder, "SauronAdSet" + adSetID);
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static String getServerBaseURL() {
		return useDevServer ? DEV_BASE_SERVER_URL : BASE_SERVER_URL;
	}
}
