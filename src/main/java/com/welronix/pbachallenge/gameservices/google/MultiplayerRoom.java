/*
 * Wraps one Google Play Games real-time room and is its own listener for room, status, message and
 * reliable-send callbacks. Each constructor builds a RoomConfig once, and doJoin then uses it to
 * create a new room or join an invitation. Callbacks move the inherited room state and post
 * notifications such as PBARoomJoined, PBARoomConnected or PBARoomLeft on the main thread. Sending
 * and leaving use the roomID, myID and opponent recorded on creation or connection. Send failures
 * and service disconnects schedule a DISCONNECTED state on the main thread after a delay.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.os.Bundle;

import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;

public class MultiplayerRoom extends com.welronix.pbachallenge.gameservices.MultiplayerRoom implements RealTimeMessageReceivedListener, RealTimeMultiplayer.ReliableMessageSentCallback, RoomStatusUpdateListener, RoomUpdateListener {
	/**
	 * IDs added by onPeersConnected and removed by onPeerLeft and onPeersDisconnected; its size
	 * counts as the peer count only while CONNECTED.
	 */
	private ArrayList<String> connectedParticipantIDs;
	private RoomConfig createConfig;
	/**
	 * Null until onJoinedRoom, onRoomCreated or onRoomConnected supplies it; doLeave takes null to
	 * mean there is nothing to leave on the service.
	 */
	private String roomID;
	private String myID;
	/**
	 * First participant whose ID differs from myID; every message is addressed to this participant
	 * only.
	 */
	private Participant opponent;
	private ArrayList<Participant> participants;
	private RemoteParticipant wrappedOpponent;
	
	/**
	 * Invitation form: createdLocally is false, so doJoin calls join with the invitation ID rather
	 * than create.
	 */
	public MultiplayerRoom(String invitationIDToAccept) {
		connectedParticipantIDs = new ArrayList<String>();
		createdLocally = false;

		RoomConfig.Builder crb = RoomConfig.builder(this);
		crb.setInvitationIdToAccept(invitationIDToAccept).setMessageReceivedListener(this).setRoomStatusUpdateListener(this);
		createConfig = crb.build();
	}

	public MultiplayerRoom(ArrayList<String> invitees, int minAutoMatchPlayers, int maxAutoMatchPlayers) {
		connectedParticipantIDs = new ArrayList<String>();
		createdLocally = true;
		invitedPlayerIDs = invitees;

		Bundle autoMatchCriteria = null;
		// Auto-matching is requested only when either bound is positive. E.g. 1 and 1 asks for one
		// auto-matched player with an exclusive bit mask of 0, while 0 and 0 makes an invite-only
		// room.
		if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
			autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
		}

		RoomConfig.Builder crb = RoomConfig.builder(this);
		crb.addPlayersToInvite(invitees);
		if (autoMatchCriteria != null) {
			crb.setAutoMatchCriteria(autoMatchCriteria);
		}
		crb.setMessageReceivedListener(this);
		crb.setRoomStatusUpdateListener(this);
		createConfig = crb.build();
	}

	/**
	 * Reaching LEFT drops the authentication observer that doJoin registered, so later sign-in
	 * changes cannot move a left room.
	 */
	@Override
	protected void setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State roomState) {
		if (roomState == com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT) {
			NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
		}
		super.setRoomState(roomState);
	}

	@Override
	protected void doLeave() {
		// Without a room ID the state goes straight to LEFT and PBARoomLeft is not posted. If the
		// leave call throws, the room is treated as already left and posts PBARoomLeft itself
		// instead of waiting for onLeftRoom.
		if (roomID != null) {
			try {
				Games.RealTimeMultiplayer.leave(GoogleGameServicesInterface.getApiClient(), this, roomID);
			}
			catch(Exception e) {
				Log.e("Exception trying to leave the room. Assuming we've already left.", e);
				setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT);
				postNotificationOnMainThread("PBARoomLeft");
			}
		}
		else {
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT);
		}
	}
	
	@Override
	protected void startJoin() {
		super.startJoin();
	}

	@Override
	protected void doJoin() {
		// Registered before the API call so a sign-in change during joining is seen; setRoomState
		// removes it on LEFT.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);

		try {
			if (createdLocally) {
				Games.RealTimeMultiplayer.create(GoogleGameServicesInterface.getApiClient(), createConfig);
			}
			else {
				Games.RealTimeMultiplayer.join(GoogleGameServicesInterface.getApiClient(), createConfig);
			}
		}
		catch(RuntimeException e) {
			// A failure to even start goes straight to LEFT; code 2 maps in getFailureReason to
			// the disconnected message.
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT);
			postFailureNotification("PBARoomJoinFailed", 2);
		}
	}
	
	/**
	 * While JOINING, an authentication change fails the join with code 2. From JOINED through
	 * LEAVING it marks the room LEFT and posts PBARoomLeft, and in the other states it only logs.
	 * Holding the room's lock keeps the state read and the change together.
	 */
	private void authenticationChanged(Notification n) {
		synchronized (this) {
			com.welronix.pbachallenge.gameservices.MultiplayerRoom.State roomState = getRoomState();
			switch (roomState) {
				case NOT_JOINED:
				case WAITING_TO_JOIN:
				case LEFT:
					Log.w("%s: authenticationChanged called on room with state %s", this, roomState);
					break;
				case JOINING:
					setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT);
					postFailureNotification("PBARoomJoinFailed", 2);
					break;
				case JOINED:
				case CONNECTED:
				case DISCONNECTED:
				case LEAVING:
					setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT);
					postNotificationOnMainThread("PBARoomLeft");
					break;
			}
		}
	}

	/**
	 * Join callback for the invitation form. A failed join sets DISCONNECTED, not LEFT, and a
	 * pending leaveOnJoin request is carried out after either outcome.
	 */
	@Override
	public void onJoinedRoom(int code, Room room) {
		Log.d("%s: onJoinedRoom(%d)", this, code);
		// On success the room ID is kept for leaving and sending.
		if (code == GamesStatusCodes.STATUS_OK) {
			roomID = room.getRoomId();
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.JOINED);
			postNotificationOnMainThread("PBARoomJoined");
		}
		else {
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.DISCONNECTED);
			postFailureNotification("PBARoomJoinFailed", code);
		}
		if (leaveOnJoin) {
			leave();
		}
	}

	@Override
	public void onLeftRoom(int code, String roomid) {
		Log.d("%s: onLeftRoom(%d)", this, code);
		setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT);
		postNotificationOnMainThread("PBARoomLeft");
	}

	/**
	 * Participants and opponent are recorded before the state becomes CONNECTED, so listeners of
	 * PBARoomConnected can already read getOpponent.
	 */
	@Override
	public void onRoomConnected(int code, Room room) {
		Log.d("%s: onRoomConnected(%d)", this, code);
		if (code == GamesStatusCodes.STATUS_OK) {
			roomID = room.getRoomId();
			setupRoomAfterConnection(room);

			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.CONNECTED);
			postNotificationOnMainThread("PBARoomConnected");
		}
		else {
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.DISCONNECTED);
			postFailureNotification("PBARoomConnectFailed", code);
		}
	}

	/**
	 * Records the participants and this player's participant ID, then wraps the first other
	 * participant as the opponent with an invited flag. Any runtime error leaves the room
	 * DISCONNECTED with no notification.
	 */
	protected void setupRoomAfterConnection(Room room) {
		try {
			participants = room.getParticipants();
			myID = room.getParticipantId(Games.Players.getCurrentPlayerId(GoogleGameServicesInterface.getApiClient()));
			
			Log.d("Room ID: "+roomID);
			Log.d("Participants, count "+participants.size());
			for(Participant participant : participants) {
				Log.d(" - " + participant.getDisplayName() + ", id " + participant.getParticipantId());
			}
			Log.d("My ID "+myID);

			for (Participant p : participants) {
				String pid = p.getParticipantId();
				if (!pid.equals(myID)) {
					opponent = p;
					Player player = p.getPlayer();
					boolean invited = false;
					// invited is true only when the opponent has a Player whose ID is in the
					// invitee list; the invitation form sets no list here.
					if (player != null && invitedPlayerIDs != null) {
						invited = invitedPlayerIDs.contains(player.getPlayerId());
					}
					wrappedOpponent = new RemoteParticipant(p, invited);
					break;
				}
			}
			// Posted on the calling thread, unlike the other room notifications.
			NotificationCenter.getDefaultCenter().postNotification("PBARoomParticipantsChanged", this);
		}
		catch(RuntimeException re) {
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.DISCONNECTED);
		}
	}

	@Override
	public int getConnectedPeerCount() {
		// Reports 0 in any state other than CONNECTED, even if peers were recorded.
		return (getRoomState() == com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.CONNECTED) ? connectedParticipantIDs.size():0;
	}

	@Override
	public com.welronix.pbachallenge.gameservices.RemoteParticipant getOpponent() {
		return wrappedOpponent;
	}
	
	/**
	 * Create callback for the locally built room. Success sets up participants at once and reports
	 * JOINED. On failure a returned room still supplies its ID so doLeave can leave it, and a
	 * pending leaveOnJoin request runs either way.
	 */
	@Override
	public void onRoomCreated(int code, Room room) {
		Log.d("%s: onRoomCreated(%d)", this, code);
		if (code == GamesStatusCodes.STATUS_OK) {
			roomID = room.getRoomId();
			setupRoomAfterConnection(room);
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.JOINED);
			postNotificationOnMainThread("PBARoomJoined");
		}
		else {
			if (room != null) {
				roomID = room.getRoomId();
			}
			setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.DISCONNECTED);
			postFailureNotification("PBARoomJoinFailed", code);
		}
		if (leaveOnJoin) {
			leave();
		}
	}

	@Override
	public void onConnectedToRoom(Room room) {
		Log.d("%s: onConnectedToRoom", this);
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.d("%s: onDisconnectedFromRoom", this);
		// A service-side disconnect is not handled at once; the room becomes DISCONNECTED after
		// the delay.
		disconnectRoomAfterDelay();
	}

	/**
	 * E.g. [myID] alone posts nothing, while [myID, other] or [other] post PBARoomPeerDeclined.
	 */
	@Override
	public void onPeerDeclined(Room room, List<String> participantIDs) {
		Log.d("%s: onPeerDeclined(%s)", this, participantIDs);
		// Only this player declining is not reported
		if (!participantIDs.contains(myID) || participantIDs.size() > 1) {
			postNotificationOnMainThread("PBARoomPeerDeclined");
		}
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIDs) {
		Log.d("%s: onPeerInvitedToRoom(%s)", this, participantIDs);
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIDs) {
		Log.d("%s: onPeerJoined(%s)", this, participantIDs);
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIDs) {
		Log.d("%s: onPeerLeft(%s)", this, participantIDs);
		// A peer leaving is recorded and announced to listeners; a plain disconnect below is only
		// recorded.
		connectedParticipantIDs.removeAll(participantIDs);
		postNotificationOnMainThread("PBARoomPeerLeft");
	}

	@Override
	public void onPeersConnected(Room room, List<String> participantIDs) {
		Log.d("%s: onPeersConnected(%s)", this, participantIDs);
		connectedParticipantIDs.addAll(participantIDs);
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> participantIDs) {
		Log.d("%s: onPeersDisconnected(%s)", this, participantIDs);
		connectedParticipantIDs.removeAll(participantIDs);
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		Log.d("%s: onRoomAutoMatching", this);
	}

	@Override
	public void onRoomConnecting(Room room) {
		Log.d("%s: onRoomConnecting", this);
	}

	@Override
	public void onP2PConnected(String participantId) {
		Log.d("%s: onP2PConnected(%s)", this, participantId);
	}

	@Override
	public void onP2PDisconnected(String participantId) {
		Log.d("%s: onP2PDisconnected(%s)", this, participantId);
	}
	
	private void postFailureNotification(String notification, int errorCode) {
		postNotificationOnMainThread(notification, Dictionary.dictionaryWithObjectsAndKeys(getFailureReason(errorCode), "reason"));
	}

	/**
	 * Turns a status code into user-facing text; an unlisted code such as 9 yields the generic
	 * message ending in (9).
	 */
	private String getFailureReason(int failureType) {
		String reason;

		switch (failureType) {
		case 1:
			reason = "An internal error has occurred.";
			break;

		case 6:
			reason = "A network operation failed. Please ensure that you are connected and try again.";
			break;

		case 3:
			reason = "A network error occurred while loading data. Data might not be up to date.";
			break;

		case 4:
			reason = "A network error occurred and no cached data is available.";
			break;

		case 6001:
			reason = "You do not have access to this game. This error should only occur during testing. Your account must be added as a tester for this app.";
			break;

		case 6000:
			reason = "New games can't be started right now because the service is unavailable. Please try again later.";
			break;

		case 2:
			reason = "You have been disconnected. Please ensure you are connected and try again.";
			break;

		case GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID:
			reason = "The room is invalid.";
			break;
			
		case 7000:
			reason = "The connection failed. Check that you are connected to the internet and try again.";
			break;
			
		case 7003:
			reason = "The participant is not connected.";
			break;
			
		case 7005:
			reason = "The person that invited you has already left the room.";
			break;
			
		default:
			reason = "An unexpected or unknown error has occurred. (" + failureType + ")";
			break;
		}

		return reason;
	}

	/**
	 * Sends only when the state's ordinal is at or before CONNECTED in the enum's declared order;
	 * other states log and drop the message. Both delivery modes address the recorded opponent.
	 */
	@Override
	public void sendMessage(byte[] data, boolean guaranteedDelivery) {
		try {
			com.welronix.pbachallenge.gameservices.MultiplayerRoom.State state = getRoomState();
			if (state != null && state.ordinal() <= com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.CONNECTED.ordinal()) {
				int code = 0;
				if (guaranteedDelivery) {
					int tokenID = Games.RealTimeMultiplayer.sendReliableMessage(GoogleGameServicesInterface.getApiClient(), this, data, roomID, opponent.getParticipantId());
					// The reliable call returns a token, so a failed token becomes the send-failed
					// status to share the check below. A reliable message that is accepted but
					// later fails is reported through onRealTimeMessageSent.
					code = (tokenID == RealTimeMultiplayer.REAL_TIME_MESSAGE_FAILED) ? GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED : GamesStatusCodes.STATUS_OK;
				}
				else {
					code = Games.RealTimeMultiplayer.sendUnreliableMessage(GoogleGameServicesInterface.getApiClient(), data, roomID, opponent.getParticipantId());
				}
				// A send failure makes the room disconnect, the same handling as an exception.
				if (code == GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED) {
					Log.w("RealTimeMessage failed to send; disconnecting room");
					disconnectRoomAfterDelay();
				}
			}
			else {
				Log.w("Discarding message because room state is %s", state);
			}
		}
		catch(Exception e) {
			// Any exception, including one from a null opponent, disconnects the room after the
			// delay.
			Log.e("Exception sending RealTimeMessage; disconnecting room", e);
			disconnectRoomAfterDelay();
		}
	}

	/**
	 * Delivery result for reliable messages; any status other than OK disconnects the room after
	 * the delay.
	 */
	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenID, String participantID) {
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.w("RealTimeMessage failed to send with status %d; disconnecting room", statusCode);
			disconnectRoomAfterDelay();
		}
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
		receiveMessage(message.getMessageData());
	}
	
	/**
	 * Deferred through the main thread with a delay of 1.0f. It sets DISCONNECTED rather than
	 * LEFT, so the manager keeps this room current until it is left.
	 */
	private void disconnectRoomAfterDelay() {
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				setRoomState(com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.DISCONNECTED);
			}
		}, 1.0f);
	}
}
