// Stand-in for the Facebook Audience Network SDK: a native ad. Ads never fill here, so none is
// ever made.
package com.facebook.ads;

public class NativeAd implements Ad
{
	public enum MediaCacheFlag
	{
		ALL
	}

	private NativeAd()
	{
	}
}
