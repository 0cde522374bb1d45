// Stand-in for Google Play services (games real-time multiplayer): a room and its participants.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class Room
{
	private final String roomId;
	private final ArrayList<Participant> participants;

	public Room(String roomId, List<Participant> participants)
	{
		this.roomId = roomId;
		this.participants = new ArrayList<Participant>(participants);
	}

	public String getRoomId()
	{
		return roomId;
	}

	public ArrayList<Participant> getParticipants()
	{
		return new ArrayList<Participant>(participants);
	}

	/**
	 * Null when the player is not in the room.
	 */
	public String getParticipantId(String playerId)
	{
		for (Participant participant : participants)
		{
			if (participant.getPlayer() != null && participant.getPlayer().getPlayerId().equals(playerId))
				return participant.getParticipantId();
		}
		return null;
	}
}
