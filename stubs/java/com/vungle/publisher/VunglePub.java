// Stand-in for the Vungle SDK. Ads never fill here: no ad is ever cached, so none is ever playable
// and the listeners never hear of one.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub
{
	private static final VunglePub instance = new VunglePub();

	private VunglePub()
	{
	}

	public static VunglePub getInstance()
	{
		return instance;
	}

	public void init(Context context, String appId)
	{
	}

	public void addEventListeners(EventListener... listeners)
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public boolean isAdPlayable()
	{
		return false;
	}

	public void playAd(AdConfig config)
	{
	}
}
