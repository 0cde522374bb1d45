// Stand-in for the Amazon Mobile Ads SDK: a banner view. Ads never fill here: each load reports
// NO_FILL to the listener on the main thread and the view stays empty.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad
{
	private AdListener listener;

	/**
	 * adSize is ignored here; the Amazon SDK's AdLayout requests and lays out ads of that size.
	 */
	public AdLayout(Context context, AdSize adSize)
	{
		super(context);
	}

	public void setListener(AdListener listener)
	{
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad in the stand-in SDK"));
			}
		});
		return true;
	}
}
