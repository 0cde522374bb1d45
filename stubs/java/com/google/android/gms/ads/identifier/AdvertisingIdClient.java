// Stand-in for Google Play services (advertising id). There is no advertising id on this device:
// asking for one fails as when Google Play services is missing, so callers use their own id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient
{
	public static class Info
	{
		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled)
		{
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTrackingEnabled;
		}
	}

	private AdvertisingIdClient()
	{
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		// Always throws in this stub; the real client returns the id, and reports a missing
		// service with GooglePlayServicesNotAvailableException instead.
		throw new IOException("No advertising id service on this device.");
	}
}
