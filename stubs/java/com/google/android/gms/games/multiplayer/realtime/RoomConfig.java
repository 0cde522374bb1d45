// Stand-in for Google Play services (games real-time multiplayer): how to create or join a room.
// No other player can be reached from this device, so invitees, auto-match criteria and the
// message and peer listeners are accepted but never used.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig
{
	public static class Builder
	{
		private final RoomUpdateListener roomUpdateListener;
		private String invitationId;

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
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria)
		{
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener)
		{
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener)
		{
			return this;
		}

		public RoomConfig build()
		{
			return new RoomConfig(roomUpdateListener, invitationId);
		}
	}

	private final RoomUpdateListener roomUpdateListener;
	private final String invitationId;

	private RoomConfig(RoomUpdateListener roomUpdateListener, String invitationId)
	{
		this.roomUpdateListener = roomUpdateListener;
		this.invitationId = invitationId;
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
}
