// Stand-in for the Amazon Mobile Ads SDK: hears an ad's load result and display changes.
package com.amazon.device.ads;

public interface AdListener
{
	void onAdLoaded(Ad ad, AdProperties properties);

	void onAdFailedToLoad(Ad ad, AdError error);

	void onAdExpanded(Ad ad);

	void onAdCollapsed(Ad ad);

	void onAdDismissed(Ad ad);
}
