// Stand-in for the Adjust SDK: tracker settings. The stand-in sends nothing, so the settings are
// not kept.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig
{
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	/**
	 * This stub ignores every argument, unlike Adjust, whose config keeps them for
	 * Adjust.onCreate.
	 */
	public AdjustConfig(Context context, String appToken, String environment)
	{
	}

	public void setLogLevel(LogLevel logLevel)
	{
	}

	public void setSendInBackground(boolean sendInBackground)
	{
	}

	public void setEventBufferingEnabled(boolean eventBufferingEnabled)
	{
	}

	public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener)
	{
	}

	public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener)
	{
	}

	public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener)
	{
	}

	public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener)
	{
	}
}
