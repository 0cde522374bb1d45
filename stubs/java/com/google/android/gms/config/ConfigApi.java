// Stand-in for Google Play services (remote config). The config would come from the network,
// which the stand-in never calls: every fetch ends with a network error, so the code keeps the
// config it has.
package com.google.android.gms.config;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ConfigApi
{
	public static class FetchConfigRequest
	{
		public static class Builder
		{
			public Builder addCustomVariable(String name, String value)
			{
				return this;
			}

			public Builder setCacheExpirationSeconds(long seconds)
			{
				return this;
			}

			public FetchConfigRequest build()
			{
				return new FetchConfigRequest();
			}
		}

		private FetchConfigRequest()
		{
		}
	}

	public interface FetchConfigResult extends Result
	{
		Map<String, Set<String>> getAllConfigKeys();

		boolean hasConfiguredValue(String key, String namespace);

		String getAsString(String key, String defaultValue, String namespace);
	}

	/**
	 * The status code of a failed network operation.
	 */
	private static final int STATUS_NETWORK_ERROR = 7;

	ConfigApi()
	{
	}

	public PendingResult<FetchConfigResult> fetchConfig(GoogleApiClient client, FetchConfigRequest request)
	{
		return new PendingResult<FetchConfigResult>(new FetchConfigResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(STATUS_NETWORK_ERROR, "No network: the config is not fetched on this device.");
			}

			@Override
			public Map<String, Set<String>> getAllConfigKeys()
			{
				return Collections.emptyMap();
			}

			@Override
			public boolean hasConfiguredValue(String key, String namespace)
			{
				return false;
			}

			@Override
			public String getAsString(String key, String defaultValue, String namespace)
			{
				return defaultValue;
			}
		});
	}
}
