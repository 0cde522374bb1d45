// Stand-in for the Millennial Media SDK: SDK-wide settings. No ad is ever cached here, so there is
// no cache to clear.
package com.millennialmedia.android;

import android.content.Context;

public final class MMAdViewSDK
{
	private MMAdViewSDK()
	{
	}

	public static void resetCache(Context context)
	{
	}
}
