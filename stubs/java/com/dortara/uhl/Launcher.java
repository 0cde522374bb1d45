// Stand-in for the haptics SDK's Launcher: a thin wrapper over ImmVibe that plays the built-in
// effects on the device's first actuator.
package com.dortara.uhl;

import android.content.Context;

import com.dortara.uhl.internal.ImmVibe;

public class Launcher
{
	private final ImmVibe immVibe;
	private final int deviceHandle;

	/**
	 * Throws an Error when no haptics library can be loaded.
	 */
	public Launcher(Context context)
	{
		immVibe = ImmVibe.init(context);
		deviceHandle = immVibe.openDevice(0);
	}

	public void play(int effectId)
	{
		immVibe.playUHLEffect(deviceHandle, effectId);
	}

	public void stop()
	{
		immVibe.stopAllPlayingEffects(deviceHandle);
	}
}
