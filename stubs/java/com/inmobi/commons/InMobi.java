// Stand-in for the InMobi SDK: setup; nothing is sent.
package com.inmobi.commons;

import android.app.Activity;

public final class InMobi
{
	private InMobi()
	{
	}

	public static void initialize(Activity activity, String appId)
	{
	}
}
