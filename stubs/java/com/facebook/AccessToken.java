// Stand-in for the Facebook SDK (core): login never succeeds here, so there is never a token.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken
{
	private AccessToken()
	{
	}

	public static AccessToken getCurrentAccessToken()
	{
		return null;
	}

	public boolean isExpired()
	{
		return true;
	}

	public Set<String> getPermissions()
	{
		return Collections.emptySet();
	}
}
