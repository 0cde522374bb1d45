// Stand-in for the Chartboost SDK. Ads never fill here: each cache request reports NO_AD_FOUND to
// the delegate on the main thread, and there is never an interstitial to show.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

public final class Chartboost
{
	private static ChartboostDelegate delegate;

	private Chartboost()
	{
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature)
	{
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate)
	{
		delegate = chartboostDelegate;
	}

	public static void onCreate(Activity activity)
	{
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onDestroy(Activity activity)
	{
	}

	/**
	 * No Chartboost view is ever open, so back presses are never taken.
	 */
	public static boolean onBackPressed()
	{
		return false;
	}

	public static void cacheInterstitial(final String location)
	{
		// Unlike Chartboost, this never asks the delegate's shouldRequestInterstitial before
		// requesting.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (delegate != null)
					delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
			}
		});
	}

	public static boolean hasInterstitial(String location)
	{
		return false;
	}

	public static void showInterstitial(String location)
	{
	}
}
