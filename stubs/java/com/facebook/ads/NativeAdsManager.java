// Stand-in for the Facebook Audience Network SDK: ads never fill, so every load reports NO_FILL to
// the listener on the main thread and there is never a next ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager
{
	public interface Listener
	{
		void onAdsLoaded();

		void onAdError(AdError error);
	}

	private Listener listener;

	public NativeAdsManager(Context context, String placementId, int numAdsRequested)
	{
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public void loadAds(NativeAd.MediaCacheFlag mediaCacheFlag)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onAdError(AdError.NO_FILL);
			}
		});
	}

	public NativeAd nextNativeAd()
	{
		return null;
	}
}
