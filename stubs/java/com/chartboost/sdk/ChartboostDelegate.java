// Stand-in for the Chartboost SDK: hears interstitial events; each answer has a neutral default.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Holds only interstitial callbacks, while Chartboost's delegate also has rewarded-video and
 * more-apps ones.
 */
public abstract class ChartboostDelegate
{
	public boolean shouldRequestInterstitial(String location)
	{
		return true;
	}

	public boolean shouldDisplayInterstitial(String location)
	{
		return true;
	}

	public void didCacheInterstitial(String location)
	{
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
	{
	}

	public void didDisplayInterstitial(String location)
	{
	}

	public void didDismissInterstitial(String location)
	{
	}

	public void didCloseInterstitial(String location)
	{
	}

	public void didClickInterstitial(String location)
	{
	}

	public void didFailToRecordClick(String location, CBError.CBClickError error)
	{
	}
}
