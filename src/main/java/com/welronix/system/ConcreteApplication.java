package com.welronix.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.welronix.system.crashreport.CrashReporting;
import com.welronix.system.layout.Layout;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.objects.Model;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * The top-level class of a Concrete Engine application.  Your project's concrete application class must inherit from
 * this class.
 */

public class ConcreteApplication extends Activity
{
	/**
	 * This class encapulates information about the Install ID for the user's device.
	 */
	public class DeviceUIDInfo
	{
		/**
		 * Was the device uid provided by the android OS as an android AD ID
		 */
		public boolean usingAdvertisingID;
		
		/**
		 * True when the user has opted out of ad tracking. In that case the UID is the string "optout".
		 */
		public boolean optedOut;
		
		/**
		 *  The device UID, prefixed with the type of ID it is.
		 */
		public String deviceUID;
		
		public DeviceUIDInfo(boolean usingAdvertisingID, boolean optedOut, String deviceUID)
		{
			this.usingAdvertisingID = usingAdvertisingID;
			this.optedOut = optedOut;
			this.deviceUID = deviceUID;
		}
	}
	
	/**
	 * Priority for runBeforePause
	 */
	public static final int PAUSE_PRIORITY_HIGH = -20;

	/**
	 * Priority for runBeforePause
	 */
	public static final int PAUSE_PRIORITY_LOW = 20;
	
	/**
	 * Priority for runBeforePause
	 */
	public static final int PAUSE_PRIORITY_DEFAULT = 0;
	
	/**
	 * A listener that can be registered with runOnSaveInstanceState. See runOnSaveInstanceState() for details.
	 */
	public interface SaveInstanceStateListener
	{
		/**
		 * Called from onSaveInstanceState() when Android is bringing down the Activity, to ask us to store away some data.
		 */
		public void onSaveInstanceState (Bundle outState);
	}

	/**
	 * Used with getSupportedGLVersion() to describe which OpenGL version the game uses (or tries to use)
	 *
	 */
	public enum GLAPIVersion
	{
		OpenGLES10,
		OpenGLES20
	}

	public enum ResetLevel
	{
		/**
		 * Just throw away the cache and temporary files
		 */
		CACHES,
		
		/**
		 * Above plus delete user settings and go back to defaults
		 */
		CACHES_AND_SETTINGS,
		
		/**
		 *  Throw away all documents and settings.
		 */
		ALL_DATA
	}
	public static final String CORRUPT_INSTALL_MESSAGE = "Your installation appears to be corrupt. Please uninstall and reinstall or contact support@studio.example for assistance.";
	public static final String initializationError;
	static 
	{
		Log.tagI("ConcreteApplication", "ConcreteApplication static init running");
		
		String error = null;
		// Any load failure or native version mismatch is recorded in initializationError instead
		// of being thrown, so the class still loads and the message can be shown.
		try
		{
			System.loadLibrary("csjpeg");
			System.loadLibrary("csleft");
			String libraryVersion = getLibraryVersion();
			if (!"2017-01-19 13:20:02.331".equals(libraryVersion))
			{
				Log.w("CSLeft library version mismatch: expected %s got %s", "2017-01-19 13:20:02.331", libraryVersion);
				error = CORRUPT_INSTALL_MESSAGE;
			}
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.e("Error loading libraries", ule);
			error = CORRUPT_INSTALL_MESSAGE;
		}
		initializationError = error;
	}
	
	private static ConcreteApplication instance = null;
	private static Context defaultContext = null;
	
	private boolean duplicateAppCreated = false; //we will set this to true if an ConcreteApplication instance has already been created
	
	private DeviceUIDInfo cachedDeviceUID;
	private Object deviceUIDLock = new Object();
	
    private IterableList<Runnable> shutdownListeners = new IterableList<Runnable>(Runnable.class);
    private IterableList<Runnable> resumeListeners = new IterableList<Runnable>(Runnable.class);
    private SparseArray<IterableList<Runnable>> pauseListeners = new SparseArray<IterableList<Runnable>>();
    private SparseArray<IterableList<Runnable>> iteratingPauseListeners = null;
    private IterableList<Runnable> stopListeners = new IterableList<Runnable>(Runnable.class);
    private IterableList<Runnable> startListeners = new IterableList<Runnable>(Runnable.class);
    private IterableList<Runnable> focusGainedListeners = new IterableList<Runnable>(Runnable.class);
    private IterableList<Runnable> focusLostListeners = new IterableList<Runnable>(Runnable.class);
    private IterableList<Runnable> memoryWarningListeners = new IterableList<Runnable>(Runnable.class);
    private IterableList<ActivityResultListener> activityResultListeners = new IterableList<ActivityResultListener>(ActivityResultListener.class);
    private IterableList<SaveInstanceStateListener> saveInstanceStateListeners = new IterableList<SaveInstanceStateListener>(SaveInstanceStateListener.class);

	Semaphore updateSemaphore = new Semaphore(1);

	private int buildNumber = -1;
	private int firstBuildNumber;
	private int lastBuildNumber;
	private StringFetcher strings;

	private DialogView warningAboutLowStorage;
	private Runnable checkStorageSpaceRunnable;
	
	/**
	 * There should only be one instance created ever. If another one already exists, this one is
	 * flagged and exits in onCreate().
	 */
	protected ConcreteApplication()
	{
		// Only the first instance registers itself statically. A later one is only flagged, and
		// onCreate then finishes it and exits the process.
		if (instance != null)
			duplicateAppCreated = true;
		else
		{
			CrashReporting.setMainActivity (this);
		    instance = this;
		    setDefaultContext(this);
		}
	}

	/**
	 * This calls super.onDestroy directly, not this.onDestroy, so the shutdown listeners of the
	 * live instance do not run before System.exit.
	 */
	private void exitBecauseOfDuplicateApplication() 
	{
		this.finish();
		super.onDestroy();
		System.exit(0);
	}


	/**
	 * Override this to specify what version of the GL API the game uses
	 * 
	 * By default, both ES 1.0 and ES 2.0 are reported.
	 *  
	 * @return OpenGLES10 , OpenGLES20
	 */
	public EnumSet<GLAPIVersion> getSupportedGLVersion()
	{
		return EnumSet.of (GLAPIVersion.OpenGLES10, GLAPIVersion.OpenGLES20);
	}
	
	
	protected void initAllStatics()
	{
		refreshDeviceUID();
		Font.initStatics();
		StringFetcher.initStatics();
		Image.initStatics();
		Model.initStatics();
		InstallSourceBroadcastReceiver.initStatics();
		LocalNotification.setMainContext(this);
		initStatics();
	}
	
	protected void initStatics()
	{
	}

	
	public static ConcreteApplication getConcreteApplication()
	{
		return instance;
	}
	
	public static void setDefaultContext(Context context) 
	{
		defaultContext = context == null ? instance : context;
		Store.setContext(defaultContext);
		// Falls back to the singleton when given null. Store and ResourceLoader always receive the
		// same context kept here.
		ResourceLoader.setContext(defaultContext);
	}
	
	public static Context getDefaultContext()
	{
		return defaultContext;
	}
	
	private void runListeners (IterableList<Runnable> list)
	{
		// Holding the list's lock during the run blocks other threads from registering on the same
		// list until every listener finishes.
		synchronized (list) {
			IterableList.FastIterator<Runnable> iterator = list.safeEnumerate();
			Runnable[] r = iterator.get();
			for (Runnable run : r)
				run.run();
			iterator.finishIteration();
		}

	}
	
	private void onShutdown()
	{
		runListeners(shutdownListeners);
	}
	
	protected void onStart()
	{
		runListeners(startListeners);
		super.onStart();
	}
	
	protected void onStop()
	{
		runListeners(stopListeners);
		super.onStop();
	}
	
	protected void onPause()
	{
		// The update semaphore has one permit, so lifecycle callbacks and any code between
		// beginUpdatingState/endUpdatingState run one at a time. Calling begin twice on one thread
		// without end deadlocks.
		beginUpdatingState();
		synchronized (pauseListeners)
		{
			// Publishing the map being walked lets runBeforePause notice an add during iteration
			// and swap in a copy. The loop keeps reading whatever iteratingPauseListeners points
			// at, up to the count taken here, so lists added mid-pause are not run this time.
			iteratingPauseListeners = pauseListeners;
			int count = iteratingPauseListeners.size();
			// SparseArray keeps keys in ascending order, so PAUSE_PRIORITY_HIGH (-20) lists run
			// before DEFAULT (0), and those before LOW (20).
			for (int i = 0; i < count; i++)
				runListeners(iteratingPauseListeners.valueAt(i));
			iteratingPauseListeners = null;
		}
		endUpdatingState();		
		
		super.onPause();
	}
	
	protected void onResume()
	{
		refreshDeviceUID();

		beginUpdatingState();
		
		runListeners(resumeListeners);
		endUpdatingState();
		super.onResume();
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		beginUpdatingState();

		// This walk takes no lock on the list, unlike the ones in runListeners.
		IterableList.FastIterator<ActivityResultListener> r = activityResultListeners.safeEnumerate();
		for (ActivityResultListener listener : r.get())
			listener.receivedActivityResult(requestCode, resultCode, data);
		r.finishIteration();		
		
		endUpdatingState();

		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		runListeners(hasFocus ? focusGainedListeners : focusLostListeners);
	}
	
	
	public void onLowMemory()
	{
		runListeners(memoryWarningListeners);
		super.onLowMemory();
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		if (duplicateAppCreated)
		{
			exitBecauseOfDuplicateApplication();
		}
		else
		{
			super.onCreate(savedInstanceState);

	
			/* need to make sure the default context is set before anything else happens */
			Store.setContext(defaultContext);
			ResourceLoader.setContext(defaultContext);
			// Grab the name of the layout variant for this app (if any), and store that as a static in the Layout class
			Layout.setLayoutName(getLayoutName());
	
	        Preferences prefs = Preferences.getSharedPreferences();
	
	        lastBuildNumber = prefs.getInt("CSApplicationLastBuildNumber");
	        prefs.set("CSApplicationLastBuildNumber", getBuildNumberInt());
	
	        if (lastBuildNumber == 0)
	        {
	        	// first time run
	            prefs.set("CSApplicationFirstBuildNumber", firstBuildNumber = getBuildNumberInt());
	        }
	        else
	            firstBuildNumber = prefs.getInt("CSApplicationFirstBuildNumber");
	
	        // This actually needs to be the dead last thing we do before bringing the app down
			runBeforePause(new Runnable()
			{
				public void run()
				{
					Preferences.getSharedPreferences().appGoingToBackground();
				}
			},
			Integer.MAX_VALUE);
		}
	}

	@Override
	/**
	 * Override of Activity.onDestroy() - runs the shutdown listeners and then terminates the process.
	 */
	protected final void onDestroy ()
	{
		// onDestroy always ends the process, so anything after shutdown listeners must not rely on
		// the activity being reused.
		onShutdown();
		super.onDestroy();
		System.exit(0);
	}
	
	protected void onSaveInstanceState (Bundle outState)
	{
		synchronized (saveInstanceStateListeners)
		{
			IterableList.FastIterator<SaveInstanceStateListener> r = saveInstanceStateListeners.safeEnumerate();
			for (SaveInstanceStateListener listener : r.get())
				listener.onSaveInstanceState(outState);
			r.finishIteration();
		}
	}

	
	public void runBeforeShutdown(Runnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (shutdownListeners) {shutdownListeners.add(runnable);}
	}

	
	public void runBeforeStart (Runnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (startListeners) {startListeners.add(runnable);}
	}
	
	public void runBeforeStop (Runnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (stopListeners) {stopListeners.add(runnable);}
	}
	
	public void runBeforePause(Runnable runnable)
	{
		runBeforePause(runnable, PAUSE_PRIORITY_DEFAULT);
	}
	
	public void runBeforePause(Runnable runnable, int priority)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (pauseListeners)
		{
			IterableList<Runnable> list = pauseListeners.get(priority);
			if (list == null)
			{
				// Only a new priority key changes the map's shape. Adding to an existing list
				// relies on that list's own safe enumeration instead.
				if (iteratingPauseListeners != null)
				{
					// If we are in the process of iterating through the lists when somebody tries to add a new list,
					// fully copy the listeners map so that we don't mess with (or see) any changes.
					int count = pauseListeners.size();
					// The copy holds the same list objects under the same keys, so only the key
					// set is frozen for the running onPause loop.
					iteratingPauseListeners = new SparseArray<IterableList<Runnable>>(count);
					for (int i = 0; i < count; i++)
						iteratingPauseListeners.put(pauseListeners.keyAt(i), pauseListeners.valueAt(i));
				}
				list = new IterableList<Runnable>(Runnable.class);
				pauseListeners.put(priority, list);
			}
			list.add(runnable);
		}
	}
	
	public void runBeforeResume (Runnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (resumeListeners) {resumeListeners.add(runnable);}
	}
	
	public void runBeforeFocusGained (Runnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (focusGainedListeners) {focusGainedListeners.add(runnable);}
	}
	
	public void runBeforeFocusLost (Runnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (focusLostListeners) {focusLostListeners.add(runnable);}
	}
	
	public void runOnActivityResult (ActivityResultListener listener)
	{
		if (listener == null)
			throw new NullPointerException();
		synchronized (activityResultListeners) {activityResultListeners.add(listener);}
	}
	
	/**
	 * The passed listener will be notified when Android is bringing down the Activity, to ask
	 * us to store any necessary data in an Android Bundle.
	 */
	public void runOnSaveInstanceState (SaveInstanceStateListener listener)
	{
		if (listener == null)
			throw new NullPointerException();
		synchronized (saveInstanceStateListeners) {saveInstanceStateListeners.add(listener);}
	}
	
	public void runOnMemoryWarning (Runnable runnable)
	{
		if (runnable == null)
			throw new NullPointerException();
		synchronized (memoryWarningListeners) {memoryWarningListeners.add(runnable);}
	}
	
	public void terminate() 
	{
		finish();
	}
	
    /**
     * The same Runnable may be registered on several lists, so removal tries every list, including
     * each pause priority.
     */
    public void removeRunnableListener (Runnable runnable)
    {
        synchronized (shutdownListeners) {shutdownListeners.remove(runnable);}
        synchronized (startListeners) {startListeners.remove(runnable);}
        synchronized (stopListeners) {stopListeners.remove(runnable);}
        synchronized (resumeListeners) {resumeListeners.remove(runnable);}
        synchronized (focusGainedListeners) {focusGainedListeners.remove(runnable);}
        synchronized (focusLostListeners) {focusLostListeners.remove(runnable);}
        synchronized (memoryWarningListeners) {memoryWarningListeners.remove(runnable);}
        synchronized (pauseListeners)
        {
        	int count = pauseListeners.size();
        	for (int i = 0; i < count; i++)
        		pauseListeners.valueAt(i).remove(runnable);
        }
    }
    
    
    public void removeListener (Object listener)
    {
        // Each instanceof is checked separately, so an object that implements several listener
        // interfaces is removed from all of them.
        if (listener instanceof Runnable)
        	removeRunnableListener((Runnable)listener);
        if (listener instanceof ActivityResultListener)
        {
        	synchronized (activityResultListeners)
        	{
        		activityResultListeners.remove(listener);
        	}
        }
        if (listener instanceof SaveInstanceStateListener)
        {
        	synchronized (saveInstanceStateListeners)
        	{
        		saveInstanceStateListeners.remove(listener);
        	}
        }
        
    }
    
    /**
     * When a method is about to change the state of the Application (e.g. show an ad or modify touch level settings)
     * it should call beginUpdatingState(). At the end of that method, it should call endUpdatingState()
     */
    public void beginUpdatingState()
    {
        try 
        {
            updateSemaphore.acquire();
        } 
        catch (InterruptedException e) 
        {
           // The permit was not acquired, so the caller must not call endUpdatingState after this
           // exception.
           throw new RuntimeException("Thread interrupted while waiting to enter the update state", e);
        }
    }
    
    public void endUpdatingState()
    {
        updateSemaphore.release();
    }
    
	public String getPackage()
	{
		return getClass().getPackage().getName();
	}
	
	
	private void refreshDeviceUID()
	{
		synchronized (deviceUIDLock)
		{
			// Clearing the cache first makes getDeviceUID block until the background thread below
			// publishes a fresh value. This call must never run on the thread that waits in
			// getDeviceUID while holding the lock.
			this.cachedDeviceUID = null;
			new Thread()
			{
				@Override
				public void run()
				{
					doRefreshDeviceUID();
				}
			}.start();
		}
		
	}
	
	
	@SuppressWarnings("deprecation")
	private void doRefreshDeviceUID()
	{
		boolean useAdvertisingID = false;
		boolean optedOut = false;
		String deviceUID = null;
		AdvertisingIdClient.Info aaid = null;


		try
		{
			aaid = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
		}
		/**
		 * Fall back to the alternate ID just as if Google Play Services wasn't installed.
		 */
		catch (IllegalStateException e)
		{
			Log.e("Probably wrong thread while trying to get UserID.", e);
			aaid = null;
		}
		catch(Exception e)
		{
			aaid = null;
		}
		
		if (aaid != null)
		{
			if (aaid.isLimitAdTrackingEnabled())
			{
				/**
				 * If the user has opted out of ad tracking we provide no ID; the string "optout" is used instead.
				 */
				optedOut = true;
			}
			else
			{		
				useAdvertisingID = true;
				optedOut = false;

				deviceUID = aaid.getId();
			}
		}
		
		synchronized (deviceUIDLock)
		{
			// A non-null value means another refresh already stored a result; the first thread to
			// finish wins and later results are dropped. notifyAll still runs so that waiters in
			// getDeviceUID wake.
			if (this.cachedDeviceUID == null)
			{
				if (optedOut)
				{
					// Opted-out users get the fixed UID "optout", with usingAdvertisingID set to
					// true even though no advertising ID is exposed.
					this.cachedDeviceUID = new DeviceUIDInfo(true, true, "optout");
				}
				else
				{
					if (deviceUID == null)
					{
						deviceUID = getAlternateID();			
					}

					/**
					 * Preface the DeviceUID with a prefix that indicates which type of ID it is.
					 */
					String deviceIDString = useAdvertisingID ? "androidAdID:" : "androidID:";
						
					// For example, an alternate ID "abc" becomes "androidID:abc", while an
					// advertising ID "xyz" becomes "androidAdID:xyz".
					this.cachedDeviceUID =  new DeviceUIDInfo(useAdvertisingID, false, deviceIDString + deviceUID);	
				}
			}
			
			deviceUIDLock.notifyAll();
		}
	}
	
	/**
	 * This is a synchronized method. It will only return when the requested Device UID information has been properly created.
	 * May take a while because its a blocking synchronized method.
	 * @return DeviceUIDInfo
	 */
	public DeviceUIDInfo getDeviceUID()
	{
		DeviceUIDInfo r = null;
		
		synchronized (deviceUIDLock)
		{
			// The loop guards against spurious wakeups. An interrupt is only logged, so this keeps
			// waiting until some refresh stores a value.
			while(this.cachedDeviceUID == null)
			{
				try {
					deviceUIDLock.wait();
				} catch (InterruptedException e) {
					Log.e("Interrupted while getting Device Advertising ID", e);
				}
			}
			
			r = this.cachedDeviceUID;
		}
		
		return r;
	}
	
	public String getPersistentID()
	{
		String androidId = Settings.Secure.getString(ConcreteApplication.getConcreteApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (androidId == null)
			androidId = getAlternateID();

		return "androidID:" + androidId;

	}

	private String getAlternateID()
	{
		SharedPreferences prefs = null;
		String result = null;

		try {
			prefs = getSharedPreferences("devid", MODE_PRIVATE);
			result = prefs.getString("devid", null);
		} catch (Exception ex) {
			Log.e("Error checking cached id for buggy device.", ex);
		}

		// Fallback order is the cached "devid" preference, then the telephony device ID, then the
		// Wi-Fi MAC, then a random UUID. The result is saved so later calls return the same value,
		// unless the preferences could not be opened.
		if (result == null) {
			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				result = tm.getDeviceId();
			} catch (Exception ex) {
			}

			if (result == null) {
				try {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					result = wifiInfo.getMacAddress();
				} catch (Exception ex) {
				}
			}

			if (result == null) {
				result = UUID.randomUUID().toString();
			}

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("devid", result);
				editor.commit();
			}
		}

		return result;
	}

	public boolean canViewURLs()
	{
		final Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/"));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() == 0)
			return false;
		else {
			ResolveInfo resolve = list.get(0);
			// A single match that is the TV framework stub means no real browser is present.
			return resolve.activityInfo.packageName.equals("com.google.android.tv.frameworkpackagestubs") == false;
		}
	}

	public void gotoURL(final String url)
	{
		// give them an error message if this fails.
		if (	gotoURL(url, false) == false )
		{
			Director.runOnUiThread(new Runnable() {
	            public void run() {
	                AlertDialog.Builder alert = new AlertDialog.Builder(ConcreteApplication.this);
	                alert.setTitle("Sorry, web content cannot be viewed." );
	                alert.setPositiveButton("OK", null);
	                alert.show();
	            }
	        }, 0.0f);
		}
	}
	
	public boolean gotoURL(final String url, boolean internal)
	{
		if (!internal)
		{
			// A null URL or an unparseable URL counts as handled, so no error dialog is shown.
			if( url == null )
				return true;
			try
			{
				Uri uri = Uri.parse(url);
				if (uri == null)
					return true;
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				ComponentName cn = intent.resolveActivity(getPackageManager());
				if(cn == null || cn.getClassName().startsWith("com.google.android.tv.frameworkpackagestubs"))
				{
					internal = true;
				}
				else
				{
					startActivity(intent);
					return true;
				}
			}
			catch (ActivityNotFoundException anfe) 
			{
				internal = true;
			} 
			catch (SecurityException se) 
			{
				internal = true;
			} 
			catch (Exception ex)
			{
				// Other exceptions leave internal false, so the method returns false without
				// trying the internal web view.
				Log.e("gotoURL(%s) failed", ex, url);
			}
		}
		if ( internal )
		{
			boolean res = ReflectionUtils.executeMethod("showInternalWebView",
					ReflectionUtils.classForName("com.welronix.sauron.concreteads.InternalWebViewActivity"),
					url);
			if ( res )
				return true;
			else
			{
				Log.d( "Unable to start internal web view activity. Is Sauron included in the project?" );
				return false;
			}
		}
	
		return false;
	}
	
	/**
	 * Overridable version of layout selection logic
	 * 
	 * Return true if this standard set of logic selected a layout (if it didn't, you probably need to override this
	 * method in your app) and set idealSize and maximumSize appropriately.
	 * 
	 * @param screenSize screen size in terms of current context dpi
	 * @param idealSize pixel size to derive the current orientation with
	 * @param maximumSize pixel size of actual display
	 * @return true if it found a size
	 */
	public boolean getLayoutSize(Size screenSize, Size idealSize, Size maximumSize)
	{
		return Layout.getDefaultLayout ().selectLayoutForScreenSize(screenSize, idealSize, maximumSize);
	}

	/**
	 * By default, this returns "layout".
	 * 
	 * (if you have a library and you don't want to use the same layout strings as in your application, you may need
	 *  to override this method in your application!)
	 *
	 * @return layout name to use or null for a default layout
	 */
	public String getLayoutName()
	{
		return "layout";
	}
	
	public String getVersionName()
	{
		String versionName = null;
		
		try 
		{
			ComponentName comp = new ComponentName(getApplicationContext(), getClass());
			PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = info.versionName;
		} 
		catch (android.content.pm.PackageManager.NameNotFoundException e) 
		{
			
		}
		
		return versionName;
	}
	
	public static boolean isDebugBuild()
	{
		return false;
	}

	public int getBuildNumberInt()
	{
		// Parsed once and cached. The text between the first space and the first ')' is used. The
		// default " 0" has its space at index 0, which fails start > 0, so buildNumber stays -1
		// and parsing is retried on each call. A non-numeric value caches 0.
		if (buildNumber < 0)
		{
			String version = Layout.getBuild().getString("buildversion", " 0");
			int start = version.indexOf(' '), end = version.indexOf(')');
			if (start > 0 && end > start)
			{
				try
				{
					buildNumber = Integer.parseInt(version.substring(start+1, end));
				} 
				catch (Exception e)
				{
					buildNumber = 0;
				}
			}
		}
		return buildNumber;
	}
	
	public int getLastBuildNumber()
	{
		return lastBuildNumber;
	}
	
	public int getFirstBuildNumber()
	{
		return firstBuildNumber;
	}

	public StringFetcher getStrings()
	{
		return strings;
	}

	public void setStrings (StringFetcher strings)
	{
		this.strings = strings;
	}

	public static void resetApplicationData(ResetLevel level)
	{
		Log.i("Resetting application data. Level:%s", level.toString());
		// CACHES_AND_SETTINGS falls through to also clear the cache. ALL_DATA deletes the store
		// locations and the shared preferences.
		switch(level)
		{
			case ALL_DATA:
				Log.i("Deleting documents directory");
				Preferences.deleteSharedPreferences();
				Store.deleteAll(EnumSet.of(Store.StoreLocationType.APPLICATION, Store.StoreLocationType.DOCUMENTS, Store.StoreLocationType.CACHE));
				break;
			case CACHES_AND_SETTINGS:
				Log.i("Resetting settings to defaults");
				Preferences.deleteSharedPreferences();
				// fall through to next step
			case CACHES:
				Store.deleteAll(EnumSet.of(Store.StoreLocationType.CACHE));
				break;
		}		
	}
	
	public interface BackPressedInterruptionListener
	{
		public boolean shouldInterruptOnBackPressed();
	}
	
	private IterableList<BackPressedInterruptionListener> backInterruptionListeners = new IterableList<>(BackPressedInterruptionListener.class);
	 
	public void addBackInterrupter( BackPressedInterruptionListener listen )
	{
		backInterruptionListeners.add( listen );
	}
	
	public void removeBackInterrupter( BackPressedInterruptionListener listen )
	{
		backInterruptionListeners.remove( listen );
	}

	/**
	 * The back press is handled normally unless a listener registered through addBackInterrupter interrupts it.
	 */
	public void onBackPressed() 
	{
		boolean stopPropagation = false;
		IterableList.FastIterator<BackPressedInterruptionListener> l = backInterruptionListeners.safeEnumerate();
	    for (BackPressedInterruptionListener listener : l.get()) 
	    {
	        // Once one listener interrupts, the later ones are not asked.
	        stopPropagation = ( !stopPropagation ) ? listener.shouldInterruptOnBackPressed() : stopPropagation;
	    }
	    l.finishIteration();
	    
	    if( !stopPropagation )
	    	super.onBackPressed();
	}
	
	public boolean checkStorageSpace()
	{
		return checkStorageSpace(512);
	}

	public boolean checkStorageSpace(final int minimumKilobytesRequired)
	{
		return checkStorageSpace(minimumKilobytesRequired, new Runnable()
		{
			/**
			 * This function is executed every time that we get an insufficient storage space error.
			 */
			public void run()
			{
				// showModal is followed by clearing the field, so the sufficient-space dismiss
				// only sees a non-null dialog while the modal is still up.
				if (warningAboutLowStorage == null)
				{
					warningAboutLowStorage = DialogView.createDialog(DialogView.DialogType.OK, strings.getString("CSApplicationWarnLowSpace"));
					warningAboutLowStorage.showModal();
					warningAboutLowStorage = null;
				}
			}
		}, new Runnable()
		{
			/**
			 * This function is executed every time that we regain sufficient storage space.
			 */
			public void run()
			{
				if (warningAboutLowStorage != null)
					warningAboutLowStorage.dismiss();
			}
		});
	}

	public boolean checkStorageSpace(final int minimumKilobytesRequired, final Runnable runOnInsufficientSpace, final Runnable runOnSufficientSpace)
	{
		boolean hasInsufficientSpace = false;

		// Every time we resume, check the space again
		if (checkStorageSpaceRunnable == null)
		{
			checkStorageSpaceRunnable = new Runnable()
			{
				public void run()
				{
					checkStorageSpace(minimumKilobytesRequired, runOnInsufficientSpace, runOnSufficientSpace);
				}
			};
			runBeforeResume(checkStorageSpaceRunnable);
		}
		
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// The cast to long comes before the multiply so large block counts do not overflow int.
		long freeSpace = (long)stat.getAvailableBlocks() * blockSize;
		
		// The threshold is in kilobytes. The default of 512 means 524288 bytes. The int product
		// overflows past about 2 GB.
		if (freeSpace < minimumKilobytesRequired * 1024)
		{
			hasInsufficientSpace = true;
			if (runOnInsufficientSpace != null)
			{
				Director.runOnMainThread(runOnInsufficientSpace);
			}
		}
		else if (warningAboutLowStorage != null)
		{
			hasInsufficientSpace = false;
			if (runOnSufficientSpace != null)
			{
				Director.runOnMainThread(runOnSufficientSpace);
			}
		}

		return hasInsufficientSpace; 
	}

	/**
	 * Can use this to modify class names (based on the package name) when using reflection to get a RunnableListener
	 * for example, which might differ from package to package.
	 * @return Package name of this application's component
	 */
	public String getComponentPackageName()
	{
		ComponentName comp = new ComponentName(getApplicationContext(), getClass());
		return comp.getPackageName();
	}
	
	private static native String getLibraryVersion();
}
