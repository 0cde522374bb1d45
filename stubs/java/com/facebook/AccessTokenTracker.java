// Stand-in for the Facebook SDK (core): the token never changes here, so the tracker never reports.
package com.facebook;

public abstract class AccessTokenTracker
{
	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking()
	{
	}
}
