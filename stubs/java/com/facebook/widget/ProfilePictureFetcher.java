// Stand-in for the Facebook SDK (widget): fetches a user's profile picture. Nothing calls the
// network, so every load ends failed: "CSProfilePictureFetcherFailed" is posted on the main thread
// with the fetcher as its object.
package com.facebook.widget;

import android.os.Handler;
import android.os.Looper;

import com.welronix.util.NotificationCenter;

public class ProfilePictureFetcher
{
	private final String userID;
	private final int width;
	private final int height;

	public ProfilePictureFetcher(String userID, int width, int height)
	{
		this.userID = userID;
		this.width = width;
		this.height = height;
	}

	public void load()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				NotificationCenter.getDefaultCenter().postNotification("CSProfilePictureFetcherFailed", ProfilePictureFetcher.this);
			}
		});
	}
}
