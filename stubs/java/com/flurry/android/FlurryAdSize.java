// Stand-in for the Flurry Ads SDK: the size of an ad space.
package com.flurry.android;

public enum FlurryAdSize
{
	FULLSCREEN
}
