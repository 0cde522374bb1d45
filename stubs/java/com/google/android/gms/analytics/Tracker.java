// Stand-in for Google Analytics: a tracker. Hits would go over the network, which the stand-in
// never calls, so they are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
	Tracker()
	{
	}

	public void setAnonymizeIp(boolean anonymize)
	{
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
	}

	public void setScreenName(String screenName)
	{
	}

	public void send(Map<String, String> params)
	{
	}
}
