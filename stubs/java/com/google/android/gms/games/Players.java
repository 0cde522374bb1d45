// Stand-in for Google Play services (games): the signed-in player is the one local player of this
// device, with a fixed id and the name the game's profile holds ("Local Player" until it has one).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welronix.system.Preferences;

public class Players
{
	private static final String LOCAL_PLAYER_ID = "local_player";

	Players()
	{
	}

	public Player getCurrentPlayer(GoogleApiClient client)
	{
		Games.requireConnected(client);
		String name = Preferences.getSharedPreferences().getString("profileName");
		return new Player(LOCAL_PLAYER_ID, name != null && name.length() > 0 ? name : "Local Player");
	}

	public String getCurrentPlayerId(GoogleApiClient client)
	{
		Games.requireConnected(client);
		return LOCAL_PLAYER_ID;
	}
}
