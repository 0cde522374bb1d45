/*
 * Holds one shared multiplayer backend, along with the notification names and keys used for
 * invitations and player selection. Rooms are created, joined and accepted through the backend.
 * joinRoom is protected and is called by MultiplayerRoom.join after it marks the room as waiting
 * to join.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.userdata.SaveGame;

import java.util.ArrayList;

public abstract class MultiplayerManager {
	private static MultiplayerManager sharedManager; 
    public static final String MULTIPLAYER_INVITATION_ACCEPTED_NOTIFICATION = "PBAMultiplayerInvitationAccepted";
    public static final String MULTIPLAYER_INVITATION_DECLINED_NOTIFICATION = "PBAMultiplayerInvitationDeclined";
    public static final String PLAYER_SELECT_CANCELED_NOTIFICATION = "PBAMultiplayerPlayerSelectCanceled";
    public static final String PLAYER_SELECT_FINISHED_NOTIFICATION = "PBAMultiplayerPlayerSelectFinished";
    public static final String ROOM_INVITE_ID_KEY = "roomID";
    public static final String ROOM_KEY = "room";
    
    public static MultiplayerManager getMultiplayerManager() {
    	return sharedManager;
    }
    
    public static void setMultiplayerManager(MultiplayerManager manager) {
    	sharedManager = manager;
    }

    /**
     * Forwards to the installed backend with no null check, so a manager must be set first. The
     * backend's boolean is returned unchanged.
     */
    public static boolean sendMessage(byte[] data, boolean reliable) {
        return sharedManager.sendMessageImp(data, reliable);
    }
    
    public abstract void showInvitationInboxUI();
    public abstract void showSelectPlayersUI();

    public abstract MultiplayerRoom createRoom(String invitedPlayerID);

    public abstract MultiplayerRoom createRoom(ArrayList<String> invitedPlayerIDs, int minPlayers, int maxPlayers);

    public abstract void declineInvitation(String inviteID);

    public abstract PBARoom acceptInvitation(SaveGame saveGame, String inviteID);
    
    protected abstract void joinRoom(MultiplayerRoom room);
    
    public abstract boolean isInRoom();

    public abstract MultiplayerRoom getCurrentRoom();    
    
    protected abstract boolean sendMessageImp(byte[] data, boolean reliable);
    
}
