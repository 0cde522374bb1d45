/*
 * Abstract view of one other player in a multiplayer room, giving their IDs, display name, image
 * and whether they were invited or automatched; PBARoom wraps the room's opponent in a
 * RemotePlayer.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.ui.Image;

public abstract class RemoteParticipant {
	public static final String PARTICIPANT_IMAGE_CHANGED_NOTIFICATION = "RemoteParticipantImageChanged";

	/**
	 * Returns whether this participant was automatically matched.
	 */
	public abstract boolean getAutomatched();

	public abstract String getParticipantID();
	public abstract String getPlayerID();
	
	public abstract String getDisplayName();
	
	public abstract Image getImage();
	public abstract boolean getInvited();
}
