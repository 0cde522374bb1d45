// Stand-in for the Amazon Mobile Ads SDK: app registration; nothing is sent.
package com.amazon.device.ads;

public final class AdRegistration
{
	private AdRegistration()
	{
	}

	public static void setAppKey(String appKey)
	{
	}
}
