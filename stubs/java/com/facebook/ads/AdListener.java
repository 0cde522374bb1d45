// Stand-in for the Facebook Audience Network SDK: hears whether an ad loaded.
package com.facebook.ads;

public interface AdListener
{
	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);
}
