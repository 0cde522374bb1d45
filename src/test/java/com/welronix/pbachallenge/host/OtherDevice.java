package com.welronix.pbachallenge.host;

import com.google.android.gms.games.Games;

/**
 * What other players' devices do through the game services (host inputs): {@code invite NAME} has
 * the player NAME invite this one to a room of theirs, which the services stand-in delivers to the
 * invitation listener the program registered.
 */
public final class OtherDevice
{
	private OtherDevice()
	{
	}

	/** Returns the host's note on the line. */
	public static String invite(String name)
	{
		return Games.Invitations.deliver(name) ? "(invitation from " + name + " delivered)" : "(no invitation listener registered)";
	}
}
