/*
 * Records, once at app start, what kind of input the device supports and whether this build may
 * offer an inbox; the rest of the app reads these flags through the static getters. onCreate sets
 * a default context only for this setup and clears it afterwards. If feature detection throws, the
 * flags keep their initial values: touch navigation on, focus navigation and TV variant off.
 */
package com.welronix.pbachallenge;

import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.util.Log;

public class ApplicationWrapper extends MultiDexApplication
{
	private static boolean hasInbox = true;
	private static boolean hasFocusNavigation;
    private static boolean hasTouchNavigation = true;
	private static boolean isTVVariant;
	@Override
	public void onCreate()
	{
		super.onCreate();
		ConcreteApplication.setDefaultContext(this);
		String variant = Layout.getBuildName("androidmarket");
		
        if(variant.equals("fuhu"))
        	hasInbox = false;

		determineCapabilities();
		
		ConcreteApplication.setDefaultContext(null);
	}
	
	private void determineCapabilities()
	{
		try
		{
			boolean hasTouchscreen = getPackageManager().hasSystemFeature("android.hardware.touchscreen");
            boolean hasFakeTouch = getPackageManager().hasSystemFeature("android.hardware.faketouch");
            String deviceName = android.os.Build.DEVICE;
            // A preference flag or this device name clears both touch flags, so the device is
            // treated as a console: focus navigation and TV variant on, touch navigation off.
            if(Preferences.getSharedPreferences().getBoolean("cheatForceConsole") || "bueller".equals(deviceName))
            {
            	hasFakeTouch = false;
            	hasTouchscreen = false;
            }
			hasFocusNavigation = !hasTouchscreen;
            // Fake touch alone enables touch navigation but does not count as a touchscreen. For
            // example, with touchscreen false and faketouch true, focus, touch and TV are all
            // true.
            hasTouchNavigation = hasTouchscreen || hasFakeTouch;
			isTVVariant = !hasTouchscreen;
		}
		catch(Exception e)
		{
			Log.e("Error determining capabilities.", e);
		}
	}
	
	public static boolean hasFocusNavigation()
	{
        return hasFocusNavigation;
    }

    public static boolean hasTouchNavigation()
    {
        return hasTouchNavigation;
    }
	
	public static boolean isTVVariant()
	{
		return isTVVariant;
	}
	
	public static boolean hasInbox()
	{
		// The inbox needs both a build variant that allows it and touch navigation.
		return hasInbox && hasTouchNavigation;
	}
}
