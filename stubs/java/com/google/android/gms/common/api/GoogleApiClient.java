// Stand-in for Google Play services (common api). Connecting needs no network: it always
// succeeds, and onConnected arrives through the main Looper, as from the real service.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context context;
		private final ConnectionCallbacks connectionCallbacks;

		public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener)
		{
			this.context = context;
			// The failure listener is dropped here, so it is never called; the real client calls
			// it when a connection fails.
			this.connectionCallbacks = connectedListener;
		}

		public Builder addApi(Api api)
		{
			// Ignores the Api in this stub; the real builder adds that service to the client.
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context, connectionCallbacks);
		}
	}

	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private volatile boolean connecting;
	private volatile boolean connected;

	private GoogleApiClient(Context context, ConnectionCallbacks connectionCallbacks)
	{
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
	}

	/**
	 * A disconnect before the main Looper gets to the posted step cancels the connection.
	 */
	public void connect()
	{
		if (connected || connecting)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!connecting)
					return;
				connecting = false;
				connected = true;
				if (connectionCallbacks != null)
					connectionCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		connecting = false;
		connected = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isConnecting()
	{
		return connecting;
	}

	/**
	 * The context the client was built with; the stand-in services keep their files under it.
	 */
	public Context getContext()
	{
		return context;
	}
}
