// Stand-in for Google Play services (games real-time multiplayer): how to create or join a room:
// the invitees (none for a quick match) and the listeners the room's callbacks and messages go to.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig
{
	public static class Builder
	{
		private final RoomUpdateListener roomUpdateListener;
		private String invitationId;
		private ArrayList<String> invitees = new ArrayList<String>();
		private RealTimeMessageReceivedListener messageReceivedListener;
		private RoomStatusUpdateListener roomStatusUpdateListener;

		private Builder(RoomUpdateListener roomUpdateListener)
		{
			this.roomUpdateListener = roomUpdateListener;
		}

		public Builder setInvitationIdToAccept(String invitationId)
		{
			this.invitationId = invitationId;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds)
		{
			// A quick match from the opponent picker names no players (null).
			if (playerIds != null)
				invitees.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria)
		{
			// The criteria are dropped here, so they never reach a room; the library's builder
			// keeps them in the config.
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener)
		{
			messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener)
		{
			roomStatusUpdateListener = listener;
			return this;
		}

		public RoomConfig build()
		{
			return new RoomConfig(this);
		}
	}

	private final RoomUpdateListener roomUpdateListener;
	private final String invitationId;
	private final ArrayList<String> invitees;
	private final RealTimeMessageReceivedListener messageReceivedListener;
	private final RoomStatusUpdateListener roomStatusUpdateListener;

	private RoomConfig(Builder builder)
	{
		roomUpdateListener = builder.roomUpdateListener;
		invitationId = builder.invitationId;
		invitees = builder.invitees;
		messageReceivedListener = builder.messageReceivedListener;
		roomStatusUpdateListener = builder.roomStatusUpdateListener;
	}

	public static Builder builder(RoomUpdateListener listener)
	{
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
	{
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public RoomUpdateListener getRoomUpdateListener()
	{
		return roomUpdateListener;
	}

	public String getInvitationId()
	{
		return invitationId;
	}

	public ArrayList<String> getInvitedPlayerIds()
	{
		return invitees;
	}

	public RealTimeMessageReceivedListener getMessageReceivedListener()
	{
		return messageReceivedListener;
	}

	public RoomStatusUpdateListener getRoomStatusUpdateListener()
	{
		return roomStatusUpdateListener;
	}
}
