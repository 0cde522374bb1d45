// Stand-in for the Flurry Ads SDK. Ads never fill here: each fetch reports spaceDidFailToReceiveAd
// to the listener on the main thread, and displaying shows nothing.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public final class FlurryAds
{
	private static FlurryAdListener listener;

	private FlurryAds()
	{
	}

	public static void initializeAds(Context context)
	{
	}

	public static void setAdListener(FlurryAdListener adListener)
	{
		listener = adListener;
	}

	public static void fetchAd(Context context, final String adSpace, ViewGroup viewGroup, FlurryAdSize size)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.spaceDidFailToReceiveAd(adSpace);
			}
		});
	}

	public static void displayAd(Context context, String adSpace, ViewGroup viewGroup)
	{
	}

	public static void removeAd(Context context, String adSpace, ViewGroup viewGroup)
	{
	}
}
