// Stand-in for Google Play services (remote config): the service's entry points.
package com.google.android.gms.config;

import com.google.android.gms.common.api.Api;

public final class Config
{
	public static final Api API = new Api();
	public static final ConfigApi ConfigApi = new ConfigApi();

	private Config()
	{
	}
}
