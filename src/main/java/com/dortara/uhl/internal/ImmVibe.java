/*
 * Singleton that forwards vibration device calls to a native library loaded when the class
 * initializes. init builds the one instance, which initializes the native side with a Context;
 * getInstance returns null before that. Each public method passes its arguments to a native method
 * and returns its result.
 */
package com.dortara.uhl.internal;

import android.content.Context;

/**
 * Implementation of the ImmVibeAPI interface.
 */
public final class ImmVibe implements ImmVibeAPI {
	
	// Load the device library, falling back to the emulator library when it is unavailable.
	static {
		try {
			System.loadLibrary("CUHL");
		} catch(UnsatisfiedLinkError ule) {
			System.loadLibrary("ImmEmulatorJ");
		}
	}
	
	/**
	 * Set once by init, never cleared; guarded by the class lock.
	 */
	private static ImmVibe sInstance = null;
	
	private ImmVibe(Context context) {
		initialize(context);
	}
	
	private native void Initialize2(Context context);
	private native int GetDeviceCount();
	private native int OpenDevice2(int deviceIndex);
	private native int OpenCompositeDevice2(int[] array, int maxforce);
	private native int PlayUHLEffect(int hNativeDevice, int effectId);
	private native void StopAllPlayingEffects(int hNativeDevice);

	
	public static synchronized ImmVibe getInstance() {
		return sInstance == null? null : sInstance;
	}
	
	/**
	 * Later calls ignore their Context and return the existing instance.
	 */
	public static synchronized ImmVibe init(Context context) {
		if(sInstance == null) {
			sInstance = new ImmVibe(context);
		}
		
		return sInstance;
	}
	
	public int getDeviceCount() {
		return GetDeviceCount();
	}
	
	public void initialize(Context context) {
		Initialize2(context);
	}
	
	public int openCompositeDevice(int maxforce) {
		// Passes a null array, so only maxforce reaches the native composite open.
		return OpenCompositeDevice2(null, maxforce);
	}
	
	public int openDevice(int deviceIndex) {
		return OpenDevice2(deviceIndex);
	}
	
	public int playUHLEffect(int hNativeDevice, int effectId) {
		return PlayUHLEffect(hNativeDevice, effectId);
	}
	
	public void stopAllPlayingEffects(int hNativeDevice) {
		StopAllPlayingEffects(hNativeDevice);
	}
}
