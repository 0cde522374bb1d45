/*
 * Holds one shared invite backend and defines the notification names and payload it uses.
 * Observers read the InvitationInfo from a notification's user info under INVITATION_INFO_KEY.
 * getInviteManager returns null until setInviteManager is called.
 */
package com.welronix.pbachallenge.gameservices;

public abstract class InviteManager {
	private static InviteManager sharedManager;
	
	public static void setInviteManager(InviteManager manager) {
		sharedManager = manager;
	}
	
	public static InviteManager getInviteManager() {
		return sharedManager;
	}
	
	public static final String INVITATION_ADDED_NOTIFICATION = "PBAInviteManagerAdded";
	public static final String INVITATION_REMOVED_NOTIFICATION = "PBAInviteManagerRemoved";
	public static final String INVITATIONS_CLEARED_NOTIFICATION = "PBAInviteManagerCleared";
	public static final String INVITATION_INFO_KEY = "inviteInfo";
	
	public abstract boolean invitationsAvailable();
	public abstract InvitationInfo[] getPendingInvitations();
	public abstract InvitationInfo getInfoForInvite(String inviteID);
	
	/**
	 * Immutable record of one invitation. Views match it by reference, and participant is used to
	 * build the inviter's player name and picture.
	 */
	public static class InvitationInfo {
		public final String inviteID;
		public final String inviterID;
		public final long creationTimestamp;
		public final RemoteParticipant participant;
		
		public InvitationInfo(String inviteID, String inviterID, long creationTimestamp, RemoteParticipant participant) {
			this.inviteID = inviteID;
			this.inviterID = inviterID;
			this.creationTimestamp = creationTimestamp;
			this.participant = participant;
		}
	}
}
