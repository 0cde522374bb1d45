// Stand-in for Google Play services (games multiplayer): a player's place in a room or invitation.
// An automatched participant has no Player, only a display name.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant
{
	private final String participantId;
	private final Player player;
	private final String displayName;

	public Participant(String participantId, Player player)
	{
		this(participantId, player, player.getDisplayName());
	}

	public Participant(String participantId, Player player, String displayName)
	{
		this.participantId = participantId;
		this.player = player;
		this.displayName = displayName;
	}

	public String getParticipantId()
	{
		return participantId;
	}

	public Player getPlayer()
	{
		return player;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public Uri getIconImageUri()
	{
		return player == null ? null : player.getIconImageUri();
	}
}
