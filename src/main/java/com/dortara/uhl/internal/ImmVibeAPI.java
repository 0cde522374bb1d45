package com.dortara.uhl.internal;

/**
 * C-like API mapped onto the native vibration functions.
 */
public interface ImmVibeAPI {
	public int getDeviceCount();
	
	public int openDevice(int deviceIndex);
	
	/**
	 * Unlike the native call, this takes no device list; ImmVibe passes null.
	 */
	public int openCompositeDevice(int maxforce);
	
	public int playUHLEffect(int hNativeDevice, int effectId);
	
	public void stopAllPlayingEffects(int hNativeDevice);
}
