// Stand-in for the Amazon Mobile Ads SDK: a full-screen ad. Ads never fill here: each load reports
// NO_FILL to the listener on the main thread, and there is never an ad to show.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad
{
	private AdListener listener;

	public InterstitialAd(Context context)
	{
	}

	public void setListener(AdListener listener)
	{
		this.listener = listener;
	}

	public boolean loadAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onAdFailedToLoad(InterstitialAd.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad in the stand-in SDK"));
			}
		});
		return true;
	}

	public boolean isShowing()
	{
		return false;
	}

	public boolean showAd()
	{
		return false;
	}
}
