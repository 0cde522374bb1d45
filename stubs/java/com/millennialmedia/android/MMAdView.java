// Stand-in for the Millennial Media SDK: a banner or full-screen ad view. Ads never fill here: a
// banner request reports MMAdFailed and an interstitial fetch reports caching completed without
// success, both to the listener on the main thread; the view stays empty and nothing is ever ready
// to display.
package com.millennialmedia.android;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Hashtable;

public class MMAdView extends FrameLayout
{
	public interface MMAdListener
	{
		void MMAdReturned(MMAdView adview);

		void MMAdFailed(MMAdView adview);

		void MMAdClickedToOverlay(MMAdView adview);

		void MMAdOverlayLaunched(MMAdView adview);

		void MMAdRequestIsCaching(MMAdView adview);

		void MMAdCachingCompleted(MMAdView adview, boolean success);
	}

	private MMAdListener listener;

	/**
	 * A banner view.
	 */
	public MMAdView(Activity context, String apid, String adType, int refreshInterval)
	{
		super(context);
	}

	/**
	 * A full-screen view.
	 */
	public MMAdView(Activity context, String apid, String adType, boolean testMode, Hashtable<String, String> metaMap)
	{
		super(context);
	}

	public void setListener(MMAdListener listener)
	{
		this.listener = listener;
	}

	public void setMetaValues(Hashtable<String, String> metaValues)
	{
	}

	public void setIgnoresDensityScaling(boolean ignoresDensityScaling)
	{
	}

	public void updateUserLocation(Location location)
	{
	}

	public void callForAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.MMAdFailed(MMAdView.this);
			}
		});
	}

	public void fetch()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.MMAdCachingCompleted(MMAdView.this, false);
			}
		});
	}

	public boolean check()
	{
		return false;
	}

	public boolean display()
	{
		return false;
	}
}
