/*
 * Wraps a multiplayer room from the shared MultiplayerManager, made either by accepting an
 * invitation or by inviting and automatching players, and ties it to one remote opponent. Both
 * constructors copy the save game's fees and payouts and subscribe to the room's
 * participant-change notification. On each notification, a RemotePlayer is created once an
 * opponent exists; once the room is past joining, order and player-info messages are sent and
 * incoming room messages are routed to that player.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;

public class PBARoom implements MultiplayerRoom.MultiplayerRoomMessageListener {
	public static final String OPPONENT_CHANGED_NOTIFICATION = "PBARoomOpponentChanged";

	

	private MultiplayerRoom room;
	
	public final SaveGame saveGame;
	
	RemotePlayer remotePlayer;
	
	/**
	 * Copied from the save game's multiplayer settings; they change only when updateFeesAndPayouts
	 * runs, so the getters return the values taken then.
	 */
	int entryFee;
	int winPayout;
	int losePayout;

	private int gamesCompleted;
	
	public PBARoom(SaveGame saveGame, String invitationIDToAccept) {
		this.saveGame = saveGame;
		
		
		room = MultiplayerManager.getMultiplayerManager().createRoom(invitationIDToAccept);
				
		finishInit();
	}

	public PBARoom(SaveGame saveGame, ArrayList<String> invitedPlayerIDs, int minimumAutomatchPlayers, int maximumAutomatchPlayers) {
		this.saveGame = saveGame;
		
		room = MultiplayerManager.getMultiplayerManager().createRoom(invitedPlayerIDs, minimumAutomatchPlayers, maximumAutomatchPlayers);
				
		finishInit();
	}
	private void finishInit() {
		updateFeesAndPayouts();
		NotificationCenter.getDefaultCenter().addObserver(this, "participantsConfigured", "PBARoomParticipantsChanged", room);
	}
	
	/**
	 * Called only through the name string registered in finishInit, so the two must be renamed
	 * together.
	 */
	private void participantsConfigured(Notification note) {
		setupRoomAfterConnection();
	}

	private void setupRoomAfterConnection() {
		RemoteParticipant opponent = room.getOpponent();
				
		// The RemotePlayer is built at most once; later participant changes keep the first
		// opponent and post no further opponent-changed notification.
		if (remotePlayer == null) {
			if (opponent != null) {
				remotePlayer = new RemotePlayer(saveGame, opponent);
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(OPPONENT_CHANGED_NOTIFICATION, this);
			}
		}
		
		// Don't send messages until the room is ready
		if (remotePlayer != null && room.getRoomState().ordinal() > MultiplayerRoom.State.JOINING.ordinal()) {
			RemotePlayer.sendDeterminePlayerOrderMessage();
			Director.runOnMainThread(new Runnable() {
				public void run() {
					RemotePlayer.sendPlayerInfoMessage(saveGame, remotePlayer);
				}
			});
			// The listener is set only here, after remotePlayer exists, so receiveMessage always
			// has a player to forward to.
			room.setMessageListener(this);
		} else {
			Log.d("Can't send messages yet - remotePlayer = " + remotePlayer + " and room.getRoomState() = " + room.getRoomState());
		}
	}
	
	public void updateFeesAndPayouts() {
		entryFee = saveGame.multiplayer.getEntryFee();
		winPayout = saveGame.multiplayer.getWinPayout();
		losePayout = saveGame.multiplayer.getLosePayout();
	}
	
	public int getOriginalEntryFee() {
		return entryFee;
	}
	
	public int getOriginalWinPayout() {
		return winPayout;
	}
	
	public int getOriginalLosePayout() {
		return losePayout;
	}
	
	public RemotePlayer getRemotePlayer() {
		return remotePlayer;
	}
	
	public static boolean pausingActivityWillLeaveMultiplayerRoom(SaveGame saveGame) {
		Game g = saveGame.gameStates.getCurrentGame();
		boolean gameIsOver = false;
		
		// With && binding tighter than ||, there are three cases. An online game still in progress
		// gives true. An online game that is over sets gameIsOver and gives false. With no game or
		// an offline one, gameIsOver stays false and the result is whether the current room is
		// still connected.
		return g != null && g.isOnlineMultiplayer() && !(gameIsOver = g.isGameOver()) || !gameIsOver && isMPRoomAndStillConnected();

	}

	private static boolean isMPRoomAndStillConnected() {
		return MultiplayerManager.getMultiplayerManager() != null && MultiplayerManager.getMultiplayerManager().getCurrentRoom() != null
				&& MultiplayerManager.getMultiplayerManager().getCurrentRoom().getRoomState() == MultiplayerRoom.State.CONNECTED;
	}
	
	public void receiveMessage(byte[] msgData) {
		remotePlayer.receiveMessage(msgData);
	}
	
	public static boolean confirmLeaveGame(String descriptionOfActionInGerundForm) {
		if (descriptionOfActionInGerundForm == null) {
			descriptionOfActionInGerundForm = "";
		}
		// Adds a leading space so the phrase reads naturally: "quitting" becomes "...if you leave
		// quitting.", while null or empty gives "...if you leave.".
		if ((descriptionOfActionInGerundForm.length() > 0) && (descriptionOfActionInGerundForm.charAt(0) != ' ')) {
			descriptionOfActionInGerundForm = " " + descriptionOfActionInGerundForm;
		}
		DialogView.DialogResult leaveGameDialog=AnimationDialog.showDialog(null, "Leaving game", 
				"You will be disconnected from this multiplayer match if you leave"+
				descriptionOfActionInGerundForm+".", "Leave game now?", "Leave", "Cancel");
		// True only when the Leave button, the OK result, was chosen.
		return leaveGameDialog==DialogView.DialogResult.OK;
	}

	public int getGamesCompleted() {
		return gamesCompleted;
	}
	
	public void incrementGamesCompleted() {
		gamesCompleted++;
	}

	public void sendMessage(byte[] data, boolean reliable) {
		room.sendMessage(data, reliable);
	}
	
	public MultiplayerRoom getRoom() {
		return room;
	}
}
