// Stand-in for the Tapjoy SDK. Nothing calls the network: connect reports failure on the main
// thread. The push-notification setting is only remembered.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public final class Tapjoy
{
	private static boolean pushNotificationDisabled;

	private Tapjoy()
	{
	}

	public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, final TJConnectListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onConnectFailure();
			}
		});
	}

	/** Never connected here, so a balance request fails on the main thread. */
	public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onGetCurrencyBalanceResponseFailure("not connected");
			}
		});
	}

	public static void actionComplete(String actionID)
	{
	}

	public static void setVideoListener(TJVideoListener listener)
	{
	}

	public static void onActivityStart(Activity activity)
	{
	}

	public static void onActivityStop(Activity activity)
	{
	}

	public static void setUserLevel(int userLevel)
	{
	}

	public static boolean isPushNotificationDisabled()
	{
		return pushNotificationDisabled;
	}

	public static void setPushNotificationDisabled(boolean disabled)
	{
		pushNotificationDisabled = disabled;
	}
}
