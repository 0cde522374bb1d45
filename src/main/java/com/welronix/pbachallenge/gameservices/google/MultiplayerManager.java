/*
 * Google Play Games implementation of the multiplayer manager. It launches the opponent picker and
 * the invitation inbox as activities, then turns their results into rooms or notifications on the
 * main thread. It keeps a single current room in currentRoom. joinRoom starts a room at once, or
 * puts it in the FIFO waitingRooms queue behind the current room. When the current room posts
 * LEFT, roomStateChanged releases the connection lock and starts the next queued room. Both fields
 * are guarded by a lock on the queue itself.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.app.Activity;
import android.content.Intent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class MultiplayerManager extends com.welronix.pbachallenge.gameservices.MultiplayerManager {

	/**
	 * Set only in beginJoiningRoom and cleared in roomStateChanged once that room is LEFT, so
	 * isInRoom and sendMessageImp treat any non-null value as an active room.
	 */
	private com.welronix.pbachallenge.gameservices.MultiplayerRoom currentRoom;
	/**
	 * Rooms requested while another room was current, joined in arrival order; the deque also
	 * serves as the lock for joins and hand-overs.
	 */
	private ArrayDeque<com.welronix.pbachallenge.gameservices.MultiplayerRoom> waitingRooms;

	public MultiplayerManager() {
		waitingRooms = new ArrayDeque<com.welronix.pbachallenge.gameservices.MultiplayerRoom>();
		
		ConcreteApplication.getConcreteApplication().runOnActivityResult(new ActivityResultListener() {

			@Override
			public void receivedActivityResult(int requestCode, int resultCode,
					Intent data) {
				onActivityResult(requestCode, resultCode, data);
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

			@Override
			public void run() {
				if (isInRoom()) {
					Analytics.logEvent("Multiplayer Left App During Game");
				}
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {

			@Override
			public void run() {
				if (isInRoom()) {
					Analytics.logEvent("Multiplayer Returned to App During Game");
				}
			}
		});

	}

	private void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10000 is the request code used by showSelectPlayersUI and 10001 the one used by
		// showInvitationInboxUI; results with any other code are ignored.
		if (requestCode == 10000) {
			if (resultCode != Activity.RESULT_OK) {
				postNotificationOnMainThread("PBAMultiplayerPlayerSelectCanceled");
			} else {
				// The invitee list is null if the result carries no players extra, and missing
				// auto-match extras default to 0.
				final ArrayList<String> invitees = data
						.getStringArrayListExtra("players");
				final int minAutoMatchPlayers = data.getIntExtra(
						"min_automatch_players", 0);
				final int maxAutoMatchPlayers = data.getIntExtra(
						"max_automatch_players", 0);

				// Leaving is only requested here; currentRoom stays set until roomStateChanged
				// sees the LEFT state.
				com.welronix.pbachallenge.gameservices.MultiplayerRoom previousRoom = getCurrentRoom();
				if (previousRoom != null) {
					previousRoom.leave();
				}

				// The room is built on the main thread; with no current save game nothing is
				// posted, so listeners waiting for a finished selection hear nothing.
				Director.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						SaveGame saveGame = SaveManager
								.getCurrentSaveGameOrNull();
						if (saveGame != null) {
							PBARoom room = new PBARoom(saveGame, invitees,
									minAutoMatchPlayers, maxAutoMatchPlayers);
							NotificationCenter.getDefaultCenter()
									.postNotification(
											"PBAMultiplayerPlayerSelectFinished",
											this,
											Dictionary
													.dictionaryWithObjectsAndKeys(
															room, "room"));
						}
					}
				}, false);
			}
		} else if (requestCode == 10001) {
			// A non-OK inbox result is dropped without a notification, unlike the picker's
			// canceled case above. An accepted invitation reaches the application only when a save
			// game is loaded.
			if (resultCode == Activity.RESULT_OK) {
				final Invitation invitationAccepted = data
						.getParcelableExtra("invitation");
				if (invitationAccepted != null) {
					Director.runOnMainThread(new Runnable() {

						@Override
						public void run() {
							SaveGame saveGame = SaveManager
									.getCurrentSaveGameOrNull();
							if (saveGame != null) {
								MainApplication.getMainApplication()
										.acceptMultiplayerGameInvite(saveGame,
												invitationAccepted.getInvitationId(), false, false);
							}
						}
					});
				}
			}
		}
	}

	private void postNotificationOnMainThread(String name) {
		postNotificationOnMainThread(name, null);
	}

	private void postNotificationOnMainThread(String name,
			Map<String, ?> userInfo) {
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
				name, this, userInfo);
	}

	@Override
	public void showSelectPlayersUI() {
		// The picker asks for exactly one opponent (minimum and maximum both 1); its result
		// arrives in onActivityResult under request code 10000.
		Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(
				GoogleGameServicesInterface.getApiClient(), 1, 1);
		ConcreteApplication.getConcreteApplication().startActivityForResult(
				intent, 10000);
	}

	@Override
	public void showInvitationInboxUI() {
		Intent intent = Games.Invitations.getInvitationInboxIntent(
				GoogleGameServicesInterface.getApiClient());
		ConcreteApplication.getConcreteApplication().startActivityForResult(
				intent, 10001);
	}

	/**
	 * With no current room the join starts at once. Otherwise the new room waits in the queue
	 * while the current one is told to leave, and roomStateChanged starts it after LEFT arrives.
	 */
	@Override
	protected void joinRoom(com.welronix.pbachallenge.gameservices.MultiplayerRoom room) {
		synchronized(waitingRooms) {
			if (currentRoom == null) {
				beginJoiningRoom(room);
			}
			else {
				waitingRooms.add(room);
				currentRoom.leave();
			}
		}
	}

	/**
	 * Callers hold the waitingRooms lock. The connection lock taken here is released only in
	 * roomStateChanged when this room reaches LEFT, and the cast requires a room made by this
	 * class's createRoom methods.
	 */
	private void beginJoiningRoom(com.welronix.pbachallenge.gameservices.MultiplayerRoom room) {
		ServicesManager.getInstance().lockConnection("Multiplayer");
		currentRoom = room;

		NotificationCenter.getDefaultCenter().addObserver(this,
				"roomStateChanged", "PBARoomStateChanged", room);

		((MultiplayerRoom) room).startJoin();
	}

	/**
	 * Called for each state change the current room posts, but acts only on LEFT from that same
	 * room. It releases the lock, stops observing, clears currentRoom and starts the first queued
	 * room that has not already left.
	 */
	private void roomStateChanged(Notification note) {
		if (currentRoom.getRoomState() == com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT) {
			if (currentRoom == note.getObject()) {
				ServicesManager.getInstance().unlockConnection("Multiplayer");
				NotificationCenter.getDefaultCenter().removeObserver(this, "PBARoomStateChanged", currentRoom);
				synchronized(waitingRooms) {
					currentRoom = null;
					// Rooms already LEFT are dropped; e.g. a queue of [A (LEFT), B
					// (WAITING_TO_JOIN), C] discards A, begins B and stops, leaving C queued.
					while(!waitingRooms.isEmpty()) {
						com.welronix.pbachallenge.gameservices.MultiplayerRoom nextRoom = waitingRooms.remove();
						if (nextRoom.getRoomState() != com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT) {
							beginJoiningRoom(nextRoom);
							break;
						}
					}
					// With no room started, the save game is no longer held open for multiplayer.
					if (currentRoom == null) {
						SaveManager.getInstance().setLockedOpenForMultiplayer(false);
					}
				}
			}
		}
	}

	@Override
	public PBARoom acceptInvitation(SaveGame saveGame, String inviteID) {
		com.welronix.pbachallenge.gameservices.MultiplayerRoom previousRoom = getCurrentRoom();
		if (previousRoom != null) {
			previousRoom.leave();
		}
		PBARoom room = new PBARoom(saveGame, inviteID);
		NotificationCenter.getDefaultCenter().postNotification(
				"PBAMultiplayerInvitationAccepted",
				null,
				Dictionary.dictionaryWithObjectsAndKeys(inviteID, "roomID",
						room, "room"));
		return room;
	}

	@Override
	public void declineInvitation(String invitationId) {
		NotificationCenter.getDefaultCenter().postNotification(
				"PBAMultiplayerInvitationDeclined", null,
				Collections.singletonMap("roomID", invitationId));
		Games.RealTimeMultiplayer.declineInvitation(
				GoogleGameServicesInterface.getApiClient(), invitationId);
	}

	@Override
	public boolean isInRoom() {
		return currentRoom != null;
	}

	@Override
	public com.welronix.pbachallenge.gameservices.MultiplayerRoom getCurrentRoom() {
		return currentRoom;
	}

	@Override
	public boolean sendMessageImp(byte[] data, boolean guaranteedDelivery) {
		boolean sent = false;
		com.welronix.pbachallenge.gameservices.MultiplayerRoom r = getCurrentRoom();
		if (r != null) {
			r.sendMessage(data, guaranteedDelivery);
			sent = true;
		}
		return sent;
	}

	@Override
	public com.welronix.pbachallenge.gameservices.MultiplayerRoom createRoom(String invitationIDToAccept) {
		return new MultiplayerRoom(invitationIDToAccept);
	}

	@Override
	public com.welronix.pbachallenge.gameservices.MultiplayerRoom createRoom(ArrayList<String> invitees,
			int minAutoMatchPlayers, int maxAutoMatchPlayers) {
		return new MultiplayerRoom(invitees, minAutoMatchPlayers, maxAutoMatchPlayers);
	}
}
