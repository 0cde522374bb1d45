// Stand-in for the Facebook SDK (core, internal utilities).
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utility
{
	private Utility()
	{
	}

	/**
	 * The app id from the manifest's "com.facebook.sdk.ApplicationId" meta-data, or null.
	 */
	public static String getMetadataApplicationId(Context context)
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData == null ? null : ai.metaData.getString("com.facebook.sdk.ApplicationId");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
