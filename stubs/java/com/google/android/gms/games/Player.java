// Stand-in for Google Play services (games): a player. Pictures would come from the network, so
// a player has none.
package com.google.android.gms.games;

import android.net.Uri;

public class Player
{
	private final String playerId;
	private final String displayName;

	public Player(String playerId, String displayName)
	{
		this.playerId = playerId;
		this.displayName = displayName;
	}

	public String getPlayerId()
	{
		return playerId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public Uri getIconImageUri()
	{
		return null;
	}

	public Uri getHiResImageUri()
	{
		return null;
	}
}
