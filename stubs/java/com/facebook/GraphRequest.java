// Stand-in for the Facebook SDK (core): nothing calls the network, so every request answers with an
// error, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final Callback callback;

	/**
	 * Only the callback is kept; token, path, parameters and method are dropped, as nothing is
	 * sent.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, "me", null, null, new Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				if (callback != null)
					callback.onCompleted(null, response);
			}
		});
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callback != null)
					callback.onCompleted(new GraphResponse(new FacebookException("No network in the stand-in SDK")));
			}
		});
	}
}
