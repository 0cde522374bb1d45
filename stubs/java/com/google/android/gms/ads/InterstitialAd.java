// Stand-in for Google Mobile Ads: a full-screen ad. Ads never fill: each load reports NO_FILL to
// the listener set at that time through the main Looper, and the ad is never loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.purchase.InAppPurchaseListener;

public class InterstitialAd
{
	private AdListener adListener;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	/**
	 * No ad is ever shown, so no in-app purchase is ever offered through one.
	 */
	public void setInAppPurchaseListener(InAppPurchaseListener listener)
	{
	}

	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (adListener != null)
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded()
	{
		// Always false in this stub, unlike Google Mobile Ads, where it turns true once an ad has
		// loaded.
		return false;
	}

	/**
	 * Does nothing in this stub; the real show() displays a loaded interstitial full screen.
	 */
	public void show()
	{
	}

	/**
	 * No ad came through a mediation adapter.
	 */
	public String getMediationAdapterClassName()
	{
		return null;
	}
}
