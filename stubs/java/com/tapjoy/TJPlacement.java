// Stand-in for the Tapjoy SDK: a named placement. Ads never fill here: each request succeeds with no
// content (reported to the listener on the main thread), so there is never content to show.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement
{
	private final String name;
	private final TJPlacementListener listener;

	public TJPlacement(Context context, String name, TJPlacementListener listener)
	{
		this.name = name;
		this.listener = listener;
	}

	public String getName()
	{
		return name;
	}

	public void requestContent()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onRequestSuccess(TJPlacement.this);
			}
		});
	}

	public boolean isContentAvailable()
	{
		return false;
	}

	public boolean isContentReady()
	{
		return false;
	}

	public void showContent()
	{
	}
}
