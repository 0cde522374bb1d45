// Stand-in for the Vungle SDK: playback settings of one ad.
package com.vungle.publisher;

public class AdConfig
{
	private boolean soundEnabled = true;

	public void setSoundEnabled(boolean soundEnabled)
	{
		this.soundEnabled = soundEnabled;
	}
}
