// Stand-in for Google's GameHelper (the sign-in helper of the Play games samples). Signing in needs
// no network: it connects the games client, which signs in the one local player of this device
// (see com.google.android.gms.games.Players), and tells the listener through the main Looper.
// Automatic sign-in happens on every start until the player signs out, and again after a sign-in
// the player asks for.
package com.welronix.pbachallenge.gameservices.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks
{
	/** Sign in with every client (games, plus, app state); the local sign-in serves them all alike. */
	public static final int CLIENT_ALL = 15;

	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * The reason the last sign-in failed; the local sign-in never fails, so it stays null.
	 */
	public ConnectionResult mConnectionResult;

	private final GoogleApiClient apiClient;
	private GameHelperListener listener;
	private boolean connectOnStart = true;

	public GameHelper(Activity activity, int clientsToUse)
	{
		apiClient = new GoogleApiClient.Builder(activity, this, null).build();
	}

	/**
	 * Every automatic sign-in succeeds here, so there are no failed attempts to limit.
	 */
	public void setMaxAutoSignInAttempts(int max)
	{
	}

	public void setup(GameHelperListener listener)
	{
		this.listener = listener;
	}

	public GoogleApiClient getApiClient()
	{
		return apiClient;
	}

	public void onStart(Activity activity)
	{
		if (connectOnStart)
			apiClient.connect();
		else if (listener != null)
			listener.onSignInFailed();
	}

	public void onStop()
	{
		apiClient.disconnect();
	}

	public void disconnect()
	{
		apiClient.disconnect();
	}

	public boolean isSignedIn()
	{
		return apiClient.isConnected();
	}

	public boolean isConnecting()
	{
		return apiClient.isConnecting();
	}

	public void beginUserInitiatedSignIn()
	{
		connectOnStart = true;
		if (apiClient.isConnected())
		{
			if (listener != null)
				listener.onSignInSucceeded();
		}
		else
		{
			apiClient.connect();
		}
	}

	public void reconnectClient()
	{
		apiClient.disconnect();
		apiClient.connect();
	}

	public void signOut()
	{
		connectOnStart = false;
		apiClient.disconnect();
	}

	/**
	 * No invitation can reach this device, so the game was never started from one.
	 */
	public String getInvitationId()
	{
		return null;
	}

	/**
	 * The helper starts no sign-in activity of its own, so no result is its to handle.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		if (listener != null)
			listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}
}
