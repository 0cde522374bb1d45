// Stand-in for the AppFlood SDK. Nothing calls the network, so it is never connected: the code then
// reports no ad.
package com.appflood;

import android.content.Context;

import org.json.JSONObject;

public final class AppFlood
{
	public interface AFEventDelegate
	{
		void onClose(JSONObject object);

		void onClick(JSONObject object);

		void onFinish(boolean finished, int code);
	}

	private static AFEventDelegate eventDelegate;

	private AppFlood()
	{
	}

	public static void initialize(Context context, String appKey, String secretKey, int adType)
	{
	}

	public static boolean isConnected()
	{
		return false;
	}

	public static void setEventDelegate(AFEventDelegate delegate)
	{
		eventDelegate = delegate;
	}

	public static AFEventDelegate getEventDelegate()
	{
		return eventDelegate;
	}

	/**
	 * Shows nothing and calls no delegate; AppFlood would show a full-screen ad.
	 */
	public static void showFullScreen(Context context)
	{
	}
}
