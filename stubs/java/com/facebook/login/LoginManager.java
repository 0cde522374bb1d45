// Stand-in for the Facebook SDK (login): every login ends cancelled, reported on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager
{
	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	private LoginManager()
	{
	}

	public static synchronized LoginManager getInstance()
	{
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	/**
	 * The CallbackManager is ignored; in Facebook's SDK results reach this callback through it,
	 * here cancelLogin calls it.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		cancelLogin();
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		cancelLogin();
	}

	/**
	 * No one is logged in here, so there is nothing to do.
	 */
	public void logOut()
	{
	}

	private void cancelLogin()
	{
		final FacebookCallback<LoginResult> cb = callback;
		if (cb == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				cb.onCancel();
			}
		});
	}
}
