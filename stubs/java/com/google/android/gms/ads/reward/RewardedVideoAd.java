// Stand-in for Google Mobile Ads (rewarded video). Ads never fill: each load reports NO_FILL to the
// listener through the main Looper, and the video is never loaded.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
	private RewardedVideoAdListener listener;

	public RewardedVideoAd()
	{
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded()
	{
		return false;
	}

	/**
	 * Does nothing in this stub; the real one plays a loaded video and reports through the
	 * listener.
	 */
	public void show()
	{
	}
}
