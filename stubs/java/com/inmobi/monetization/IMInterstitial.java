// Stand-in for the InMobi SDK: a full-screen ad. Ads never fill here: each load reports NO_FILL to
// the listener on the main thread, so the interstitial never becomes READY.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial
{
	public enum State
	{
		INIT,
		READY
	}

	private IMInterstitialListener listener;

	public IMInterstitial(Activity activity, String appId)
	{
	}

	public void setIMInterstitialListener(IMInterstitialListener listener)
	{
		this.listener = listener;
	}

	public void setIMIncentivisedListener(IMIncentivisedListener listener)
	{
	}

	public void loadInterstitial()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.NO_FILL);
			}
		});
	}

	public State getState()
	{
		return State.INIT;
	}

	public void show()
	{
	}
}
