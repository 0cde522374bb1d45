// Stand-in for Google Analytics: builds the parameters of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class EventBuilder
	{
		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder()
		{
			// This stub keys parameters by plain names such as hitType, unlike Google Analytics,
			// whose builders use measurement protocol keys such as &t and &ec.
			params.put("hitType", "event");
		}

		public EventBuilder(String category, String action)
		{
			this();
			setCategory(category);
			setAction(action);
		}

		public EventBuilder setCategory(String category)
		{
			params.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action)
		{
			params.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			params.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value)
		{
			params.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(params);
		}
	}

	public static class ScreenViewBuilder
	{
		public Map<String, String> build()
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("hitType", "screenview");
			return params;
		}
	}

	private HitBuilders()
	{
	}
}
