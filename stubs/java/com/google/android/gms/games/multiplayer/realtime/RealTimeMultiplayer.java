// Stand-in for Google Play services (games real-time multiplayer). A room can be created, holding
// the local player, but no opponent ever joins it, so it never connects and messages have no one
// to go to. The room of a pending invitation (Invitations) can be joined: it holds its inviter and
// the local player, but the inviter's device never connects to this one either. Joining any other
// invitation fails. Room callbacks arrive through the main Looper, as from the real service.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.Arrays;
import java.util.Collections;

public class RealTimeMultiplayer
{
	public interface ReliableMessageSentCallback
	{
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	private int roomsCreated;

	public RealTimeMultiplayer()
	{
	}

	public void create(GoogleApiClient client, RoomConfig config)
	{
		Games.requireConnected(client);
		final RoomUpdateListener listener = config.getRoomUpdateListener();
		final Room room;
		synchronized (this)
		{
			roomsCreated++;
			room = new Room("local_room_" + roomsCreated, Collections.singletonList(new Participant("p_1", Games.Players.getCurrentPlayer(client))));
		}
		post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
			}
		});
	}

	public void join(GoogleApiClient client, RoomConfig config)
	{
		Games.requireConnected(client);
		final RoomUpdateListener listener = config.getRoomUpdateListener();
		Invitation invitation = Games.Invitations.take(config.getInvitationId());
		final Room room = invitation == null ? null : new Room("room_of_" + invitation.getInvitationId(),
				Arrays.asList(invitation.getInviter(), new Participant("p_1", Games.Players.getCurrentPlayer(client))));
		post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onJoinedRoom(room == null ? GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID : GamesStatusCodes.STATUS_OK, room);
			}
		});
	}

	public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId)
	{
		Games.requireConnected(client);
		post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
			}
		});
	}

	public void declineInvitation(GoogleApiClient client, String invitationId)
	{
		Games.requireConnected(client);
		Games.Invitations.take(invitationId);
	}

	public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData, String roomId, String recipientParticipantId)
	{
		Games.requireConnected(client);
		return GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED;
	}

	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId)
	{
		Games.requireConnected(client);
		return GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED;
	}

	/**
	 * No activity answers this intent here: the opponent picker belongs to the services app.
	 */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers)
	{
		Games.requireConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS");
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
