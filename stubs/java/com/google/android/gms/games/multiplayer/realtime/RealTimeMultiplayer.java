// Stand-in for Google Play services (games real-time multiplayer). A room can be created, holding
// the local player; the room of a pending invitation (Invitations) can be joined: it holds its
// inviter and the local player. Joining any other invitation fails. The other participant's device
// is played by whoever calls connectOpponent (the program host): the room then connects, the
// messages this device sends go to that device, and what it sends (deliver) comes to the room's
// message listener; opponentLeft has it leave. Room callbacks and messages arrive through the main
// Looper, as from the real service.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RealTimeMultiplayer
{
	public static final int REAL_TIME_MESSAGE_FAILED = -1;

	public interface ReliableMessageSentCallback
	{
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	/** The other participant's device, as the room's relay reaches it. */
	public interface OtherDevice
	{
		void receive(byte[] messageData, boolean reliable);
	}

	private int roomsCreated;
	private int tokens;
	private RoomConfig currentConfig;
	private Room currentRoom;
	private Participant opponent;
	private OtherDevice otherDevice;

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
			enter(config, room);
		}
		// Only onRoomCreated is posted, and the status listener hears nothing until
		// connectOpponent; the service also reports the room as connecting.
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
		if (room != null)
			enter(config, room);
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
		synchronized (this)
		{
			if (currentRoom != null && currentRoom.getRoomId().equals(roomId))
				enter(null, null);
		}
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

	/**
	 * Answers the message's token, or REAL_TIME_MESSAGE_FAILED when the recipient's device is not
	 * connected to this room.
	 */
	public int sendReliableMessage(GoogleApiClient client, final ReliableMessageSentCallback callback, byte[] messageData, String roomId, final String recipientParticipantId)
	{
		Games.requireConnected(client);
		final int token;
		OtherDevice to;
		synchronized (this)
		{
			if (!relays(roomId, recipientParticipantId))
				return REAL_TIME_MESSAGE_FAILED;
			token = ++tokens;
			to = otherDevice;
		}
		// receive runs on the calling thread, outside the lock, and is called before the sent
		// callback is posted.
		to.receive(messageData, true);
		post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token, recipientParticipantId);
			}
		});
		return token;
	}

	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId)
	{
		Games.requireConnected(client);
		OtherDevice to;
		synchronized (this)
		{
			if (!relays(roomId, recipientParticipantId))
				return GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED;
			to = otherDevice;
		}
		to.receive(messageData, false);
		return GamesStatusCodes.STATUS_OK;
	}

	/**
	 * The other participant's device connects to the room this device is in: an automatched
	 * player called name, the first invited player (with that name), or the inviter of the
	 * invitation this device accepted. Null if this device is in no room or one is connected.
	 */
	public synchronized String connectOpponent(String name, OtherDevice device)
	{
		if (currentRoom == null || otherDevice != null)
			return null;
		ArrayList<Participant> participants = currentRoom.getParticipants();
		// For an accepted invitation, the opponent is the inviter, who is first in the room.
		// Otherwise a new p_2 is added and the room is rebuilt with it. That p_2 holds a Player
		// made from the first invitee id and name, or for a quick match (no invitees) only the
		// display name.
		if (currentConfig.getInvitationId() != null)
			opponent = participants.get(0);
		else
		{
			ArrayList<String> invitees = currentConfig.getInvitedPlayerIds();
			opponent = invitees.isEmpty() ? new Participant("p_2", null, name) : new Participant("p_2", new Player(invitees.get(0), name));
			participants.add(opponent);
			currentRoom = new Room(currentRoom.getRoomId(), participants);
		}
		otherDevice = device;
		final RoomConfig config = currentConfig;
		final Room room = currentRoom;
		final List<String> opponentId = Collections.singletonList(opponent.getParticipantId());
		post(new Runnable()
		{
			@Override
			public void run()
			{
				config.getRoomStatusUpdateListener().onPeerJoined(room, opponentId);
				config.getRoomStatusUpdateListener().onConnectedToRoom(room);
				config.getRoomStatusUpdateListener().onPeersConnected(room, opponentId);
				config.getRoomUpdateListener().onRoomConnected(GamesStatusCodes.STATUS_OK, room);
			}
		});
		return opponent.getDisplayName();
	}

	/** A message from the other participant's device reaches this one; false if none is connected. */
	public synchronized boolean deliver(final byte[] messageData)
	{
		if (otherDevice == null)
			return false;
		final RealTimeMessageReceivedListener listener = currentConfig.getMessageReceivedListener();
		post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onRealTimeMessageReceived(new RealTimeMessage()
				{
					@Override
					public byte[] getMessageData()
					{
						return messageData;
					}
				});
			}
		});
		return true;
	}

	/** The other participant leaves the room; false if none is connected. */
	public synchronized boolean opponentLeft()
	{
		if (otherDevice == null)
			return false;
		final RoomStatusUpdateListener listener = currentConfig.getRoomStatusUpdateListener();
		final Room room = currentRoom;
		final List<String> opponentId = Collections.singletonList(opponent.getParticipantId());
		otherDevice = null;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPeersDisconnected(room, opponentId);
				listener.onPeerLeft(room, opponentId);
			}
		});
		return true;
	}

	private void enter(RoomConfig config, Room room)
	{
		currentConfig = config;
		currentRoom = room;
		opponent = null;
		otherDevice = null;
	}

	private boolean relays(String roomId, String recipientParticipantId)
	{
		return otherDevice != null && currentRoom.getRoomId().equals(roomId) && opponent.getParticipantId().equals(recipientParticipantId);
	}

	/**
	 * No activity answers this intent here: the opponent picker belongs to the services app.
	 */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers)
	{
		Games.requireConnected(client);
		// minPlayers and maxPlayers are ignored here, while the library's intent carries them to
		// the picker.
		return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS");
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
