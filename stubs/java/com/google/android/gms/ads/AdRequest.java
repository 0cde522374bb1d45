// Stand-in for Google Mobile Ads: an ad request and the error codes of a failed load. The
// targeting it carries would only matter to the ad network, which is never called.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

public class AdRequest
{
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_NO_FILL = 3;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	public static class Builder
	{
		public Builder setGender(int gender)
		{
			return this;
		}

		public Builder setBirthday(Date birthday)
		{
			return this;
		}

		public Builder setLocation(Location location)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}

	private AdRequest()
	{
	}
}
