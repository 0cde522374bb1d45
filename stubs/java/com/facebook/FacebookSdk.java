// Stand-in for the Facebook SDK (core): nothing is set up and nothing is sent.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	private FacebookSdk()
	{
	}

	public static void sdkInitialize(Context context)
	{
	}
}
