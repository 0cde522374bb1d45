/*
 * Holds the identifiers the analytics server assigns to this install (user, app instance, app
 * config) plus app name, build, store and custom parameters, and turns them into the parameter map
 * sent with each session request. The IDs arrive through the session-control response
 * notification. Once all three are known they are written to an application store file with a
 * check value, and loadInfoFromFile restores them at construction from either of two data
 * versions. getParametersForServer also notices when the advertising-based device UID changes and
 * then drops the stored user ID.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class AppInstanceInfo {
	
	// Data Versions
	private static final int DATA_VERSION_1 = 1;
	/**
	 * Version 2 stores unsigned IDs, the AppInstanceValues and a trailing check value; version 1
	 * is only read.
	 */
	private static final int DATA_VERSION_2 = 2;
	
    private static final String SAVED_INFO_FILE = "appInstanceInfo.gz";
    
    /**
     * Null until setCurrentAppInstanceInfo is called.
     */
    private static AppInstanceInfo currentAppInstanceInfo;

    private BigInteger userID;
    private BigInteger appInstanceID;
    private Long appConfigID;
    private String appName;
    private short _appVariationID;
    private String build;
    private AppStore store;
    private AppInstanceValues appInstanceValues;
    /**
     * Added last to the server parameters, so these keys override built-in ones of the same name.
     */
    private Map<String, String> customParams;
    
    public static AppInstanceInfo getCurrentAppInstanceInfo() {
    	return currentAppInstanceInfo;
    }
    
    public static void setCurrentAppInstanceInfo(AppInstanceInfo info) {
    	currentAppInstanceInfo = info;
    }

    /**
     * appInstanceValues must be set before loadInfoFromFile, which compares the stored values
     * against them.
     */
    public AppInstanceInfo(String appName, String build, short appVariationID, AppStore store, Map<String, String> params, LifecycleHandler lifecycleHandler) {
    	
        this.appName = appName;
        this._appVariationID = appVariationID;
        this.build = build;
        this.store = store;

        // Fold in given parameters
        if (customParams == null) {
            // customParams is always null at this point, so the given map itself is kept and later
            // setParameter calls write into it.
            customParams = params;
        }
        else if (params != null) {
            customParams.putAll(params);
        }

        testConfigMode = Layout.getBuild().getDictionary("buildflags").getBoolean("testSauronMode");
        
        appInstanceValues = lifecycleHandler.getCurrentAppInstanceValues();
        
        loadInfoFromFile();
        
		NotificationCenter.getDefaultCenter().addObserver(this, "serverResponse", "ConcreteAnalytics_SessionControlResponse", null);
    }


	public AppStore getStore() {
		return store;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public short getAppVariationID() {
		return _appVariationID;
	}
	
	public Long getAppConfigID() {
		return appConfigID;
	}
	
	public BigInteger getAppInstanceID() {
		return appInstanceID;
	}
	
	public AppInstanceValues getAppInstanceValues() {
		return appInstanceValues;
	}
	
	public void setParameter(String key, String value) {
		if(customParams == null) {
			customParams = new HashMap<String, String>();
		}
		
		customParams.put(key, value);
	}

	// This method returns whether its OK to send.
    public boolean getParametersForServer(boolean isFirstSession, boolean requestAppConfig, Map<String,? super String> parameters) {
    	boolean ok = true;
    	
    	if(appName == null ) {
    		Log.tagW("AppInstanceInfo", "AppInstanceInfo not initialized before trying to add parameters. Not adding any parameters for server.");
    	}
    	else {
	      
    		ConcreteApplication.DeviceUIDInfo deviceUIDInfo = ConcreteApplication.getConcreteApplication().getDeviceUID();
    		
	        if(!deviceUIDInfo.optedOut) {
	        	parameters.put("deviceUID", deviceUIDInfo.deviceUID);
		        
		        String lastUsedDeviceUID = Preferences.getSharedPreferences().getString(LAST_DEVICE_UID_KEY);
		        boolean lastUsedDeviceUIDUsingAdvertising = Preferences.getSharedPreferences().getBoolean(LAST_DEVICE_UID_WAS_ADVERTISING_KEY);
		        
		        // The user ID is kept unless the UID changed from one advertising ID to another.
		        // Example: stored "A" with advertising true and current "B" with advertising true
		        // lead to a reset.
		        if(deviceUIDInfo.deviceUID.equals(lastUsedDeviceUID) || !lastUsedDeviceUIDUsingAdvertising || !deviceUIDInfo.usingAdvertisingID) {
		        	if(this.userID != null) {
		        		parameters.put("userID", this.userID.toString());
		        	}
		        }
		        else {
		        	parameters.put("resetDeviceUID", "true");		      	
		        	
		        	// So now the deviceUID has changed and instead of just taking the server assigned userID we will clear it.
			        if(this.userID != null) {
		        		// Cleared and saved at once so the old server-assigned ID is not loaded
		        		// again.
		        		this.userID = null;
			        	saveInfoToFile();
		        	}
		        }

		        // Remembered here but written to preferences only in serverResponse, once every ID
		        // is known.
		        lastReportedDeviceUID = deviceUIDInfo.deviceUID;
		        lastReportedUsingAdvertisingID = deviceUIDInfo.usingAdvertisingID;
	        }
	        else {
	        	ok = false;
	        	parameters.put("deviceUID", "optout");
	        }
	        
	        if(this.appInstanceID != null) {
	          parameters.put("appInstanceID", this.appInstanceID.toString());
	        }
	        
	        parameters.put("build", this.build);
	        parameters.put("store", this.store.getStoreName());
	        
	        appInstanceValues.setParameters(parameters);
	        // Written after appInstanceValues.setParameters, so it replaces any appID that call
	        // added.
	        parameters.put("appID", this.appName);
	        
	        if (this.appConfigID != null) {
	          parameters.put("appConfigID", this.appConfigID.toString());
	        }
	
	        if(requestAppConfig) {
	        	parameters.put("needAppConfig", "true");
	        }
	        
	        if (testConfigMode) { 
	          parameters.put("test_config_mode", "true");
	        }
	        
	        if (customParams != null) {
		        parameters.putAll(customParams);
	        }
    	}
    	
    	return ok;
    }

    private static final String LAST_DEVICE_UID_KEY = "LastDeviceUIDKey";
    private static final String LAST_DEVICE_UID_WAS_ADVERTISING_KEY = "LastDeviceUIDWasAdvertisingKey";

    private String lastReportedDeviceUID;
    private boolean lastReportedUsingAdvertisingID;
    
    private boolean testConfigMode;

	/**
	 * Expects BigInteger IDs and a ConcreteAnalytics.AppConfig under the response keys.
	 */
	public void serverResponse(Notification notification) {
		Map<String, ?> response = notification.getUserInfo();
        
        if (response.containsKey( "UserID")) {
            this.userID = (BigInteger)response.get("UserID");
        }
       
        if (response.containsKey( "AppInstanceID")) {
            this.appInstanceID = (BigInteger)response.get("AppInstanceID");
        }
        
        if(response.containsKey("AppConfig")) {
        	ConcreteAnalytics.AppConfig appConfig = (ConcreteAnalytics.AppConfig)response.get("AppConfig");
            this.appConfigID = appConfig.appConfigID;
        }
        

        // If we have all of these things then we're in good shape from an
        // analytics server
        // standpoint.
        if ((this.userID != null) && (this.appInstanceID != null)
                && (this.appConfigID != null)) {
        									
			Preferences.getSharedPreferences().set(LAST_DEVICE_UID_KEY, lastReportedDeviceUID);
	        Preferences.getSharedPreferences().set(LAST_DEVICE_UID_WAS_ADVERTISING_KEY, lastReportedUsingAdvertisingID);
            saveInfoToFile();
        }
	}

    private void saveInfoToFile() {
    	OrderedStateSaver saver = new OrderedStateSaver(DATA_VERSION_2, 24); 
    	ExtendedDataOutputStream out = saver.getStream();
    	
        try {
            // Write order must match the version 2 read order in loadInfoFromFile.
            out.writeUnsignedLong(userID);
            out.writeUnsignedLong(appInstanceID);
            out.writeUnsignedInt(appConfigID);
            
            appInstanceValues.write(out);
            
            // The check value is computed from the same fields in the same order as on load.
            out.writeLong(check(new Object[] {userID, appInstanceID, appConfigID, appInstanceValues}));
            
            byte[] data = saver.getData();
            
            Store.writeData(data, SAVED_INFO_FILE, Store.StoreLocationType.APPLICATION, true);
        }
        catch(Exception e) {
        	AnalyticsLog.e("Error while saving AppInstanceInfo", e);
        }
    }

    private void loadInfoFromFile() {
        byte[] data = Store.readData(SAVED_INFO_FILE, Store.StoreLocationType.APPLICATION);
        if (data != null) {
            try {
            	OrderedStateLoader loader = new OrderedStateLoader(data);
            	
            	// Version 1 used -1 for an absent value; its instance ID is read only to advance
            	// the stream and is discarded.
            	if(loader.getDataVersion() == DATA_VERSION_1) {
                    long userlong = loader.readLong();
                    this.userID = userlong == -1 ? null : new BigInteger(Long
                            .toString(userlong));
                    loader.readLong();
                    this.appInstanceID = null;
                    int configInt = loader.readInt();
                    this.appConfigID = configInt == -1 ? null : (long)configInt;
            	}
            	else if(loader.getDataVersion() == DATA_VERSION_2) {
            		BigInteger userID;
            		BigInteger appInstanceID;
            		Long appConfigID;
            		
            		ExtendedDataInputStream in = loader.getStream();
            		userID = in.readUnsignedLong();
            		appInstanceID = in.readUnsignedLong();
            		appConfigID = in.readUnsignedInt();
            		
            		AppInstanceValues appInstanceValues = new AppInstanceValues();
            		appInstanceValues.read(in);
            		
            		long check = in.readLong();
            		
            		// On a mismatch all three IDs are dropped so the server assigns new ones.
            		if(check != check(new Object[] {userID, appInstanceID, appConfigID, appInstanceValues})) {
                        AnalyticsLog.e("checksum failed for app instance info", new Exception("checksum failed for app instance info"));
                        this.userID = null;
                        this.appInstanceID = null;
                        this.appConfigID = null;
            		}
            		else {
	                    // Zero or negative counts as absent, which is how the value written by
	                    // ClearUserID is read back.
	                    this.userID = (userID != null && userID.compareTo(BigInteger.ZERO) > 0) ? userID : null;
	                    this.appInstanceID = (appInstanceID != null && appInstanceID.compareTo(BigInteger.ZERO) > 0) ? appInstanceID : null;
	                    
	                    // If the stored instance values differ from the current lifecycle values,
	                    // the instance ID is dropped so a new one is requested.
	                    if(appInstanceID != null && !appInstanceValues.equals(this.appInstanceValues)) {
	                    	this.appInstanceID = null;
	                    }
	                    
	                    this.appConfigID = (appConfigID != null && appConfigID > 0) ? appConfigID : null;
            		}
            	}
            	else {
                    // An unknown version leaves the fields as they were.
                    AnalyticsLog.e("Invalid app instance data version: %d", new Exception("Invalid app instance data version"), loader.getDataVersion());            		
            	}
            	
            }
			catch (Exception e) {
				Log.tagE("AppInstanceInfo", "Unable to read info from file", e);
                this.userID = null;
				this.appInstanceID = null;
				this.appConfigID = null;
			}
        }
    }

    /**
     * Stores zero rather than null; after a reload, loadInfoFromFile treats it as no user ID.
     */
    public void ClearUserID() {
        this.userID = BigInteger.ZERO;
        saveInfoToFile();
    }
    
    private static final BigInteger TWENTY_THREE = new BigInteger("23");
    private static final BigInteger THIRTY_SEVEN = new BigInteger("37");
    
    // This method is used to verify the data wasn't edited
    private static long check(Object value) {
    	Object[] a = (Object[]) value;
    	
    	BigInteger userID = (BigInteger)a[0];
    	BigInteger appInstanceID = (BigInteger)a[1];
    	Long appConfigID = (Long)a[2];
    	AppInstanceValues appInstanceValues = (AppInstanceValues)a[3];
    	
    	long check = 0;
    	
    	check += userID != null ? userID.divide(TWENTY_THREE).longValue() : 0;
    	check += appInstanceID != null ? appInstanceID.divide(THIRTY_SEVEN).longValue() : 0;
    	check += appConfigID != null ? appConfigID % 11 : 0;
    	check += appInstanceValues.check(null);
    	
    	return check;
    }
}
