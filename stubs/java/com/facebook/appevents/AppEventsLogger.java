// Stand-in for the Facebook SDK (app events): analytics that record and send nothing.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger
{
	private AppEventsLogger()
	{
	}

	public static void activateApp(Context context, String applicationId)
	{
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName)
	{
	}

	public void logEvent(String eventName, Bundle parameters)
	{
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency)
	{
	}
}
