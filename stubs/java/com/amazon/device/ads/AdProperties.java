// Stand-in for the Amazon Mobile Ads SDK: properties of a loaded ad. Ads never fill here.
package com.amazon.device.ads;

public class AdProperties
{
	private AdProperties()
	{
	}
}
