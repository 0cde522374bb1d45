/*
 * Keeps the list of pending multiplayer invitations in step with Google Play Games and announces
 * each change as a notification. Games-interface notifications add or remove entries, accepting
 * one invite declines all the other pending ones and clears the list, and signing out also clears
 * it. Each add schedules a delayed check that reloads invitations from the server through
 * onResult, drops entries the server no longer has, adds new ones, and reschedules itself while
 * any remain. The list is guarded by locking on the list itself, and the scheduling flags by
 * locking on this.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.pbachallenge.gameservices.MultiplayerManager;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.List;

public class InviteManager extends com.welronix.pbachallenge.gameservices.InviteManager implements ResultCallback<Invitations.LoadInvitationsResult> {
	/**
	 * Delay passed to Director.runOnMainThread when the next validity check is scheduled.
	 */
	private static final float CHECK_INVITATIONS_DELAY = 60;

	/**
	 * Known invitations, at most one per inviter, because addInvitation keeps only the newest
	 * invite from each inviter. Every change locks on this list.
	 */
	private IterableList<InvitationInfo> pendingInvitations = new IterableList<InvitationInfo>(InvitationInfo.class);

	/**
	 * Set when an invitation is accepted. addInvitation ignores an invite with this ID, so a late
	 * notification or server reload cannot add it back.
	 */
	private String lastAcceptedInviteID;

	/**
	 * True while checkInvitationsValidNow is starting a load, so an overlapping call returns
	 * early.
	 */
	private boolean checkingInvitationsValid;

	/**
	 * Handle returned by Director.runOnMainThread for the pending delayed check, used to cancel
	 * it. It is null when no check is pending.
	 */
	private Object checkInvitationsRunReceipt;
	/**
	 * Set from scheduling until checkInvitationsValidNow runs, so many adds in a row schedule only
	 * one delayed check.
	 */
	private boolean checkInvitationsValidScheduled;
	private final Runnable checkInvitationsRunnable = new Runnable() {
		public void run() {
			// The receipt is cleared first, so checkInvitationsValidNow does not try to cancel the
			// task that is already running.
			checkInvitationsRunReceipt = null;
			checkInvitationsValidNow();
		}
	};

	/**
	 * Observers are registered by method name, so these strings must match the private handlers
	 * below, which the compiler otherwise sees as unused.
	 */
	public InviteManager(){
		NotificationCenter.getDefaultCenter().addObserver(this, "inviteReceived", 
				"CSGoogleGameServicesMultiplayerInviteReceived", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "inviteRemoved", 
				"CSGoogleGameServicesMultiplayerInviteRemoved", null);

		NotificationCenter.getDefaultCenter().addObserver(this, "inviteAccepted", "PBAMultiplayerInvitationAccepted", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "inviteDeclined", "PBAMultiplayerInvitationDeclined", null);

		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
	}

	private InvitationInfo createInvitationInfo(Invitation invite){
		String inviteID = invite.getInvitationId();
		String inviterID = getInviterID(invite);
		RemoteParticipant inviter = new RemoteParticipant(invite.getInviter(), false);

		long creationTimestamp = invite.getCreationTimestamp();
		return new InvitationInfo(inviteID, inviterID, creationTimestamp, inviter);
	}

	@SuppressWarnings("unused")
	private void inviteReceived(Notification note){
		final Invitation invite = (Invitation) note.getUserInfo().get("invite");
		Director.runOnMainThread(new Runnable() {
			public void run() {
				addInvitation(invite);
				scheduleInvitationCheck();
			}
		});
	}


	@SuppressWarnings("unused")
	private void inviteAccepted(Notification note){
		// The accepted invite's ID arrives under the "roomID" key.
		String acceptedInviteId = (String) note.getUserInfo().get("roomID");
		lastAcceptedInviteID = acceptedInviteId;
		//decline everything else.
		synchronized (pendingInvitations) {
			List<InvitationInfo> oldInvitations = pendingInvitations;
			for(InvitationInfo invite : oldInvitations){
				String identifier = invite.inviteID;
				if(!identifier.equals(acceptedInviteId)){
					MultiplayerManager.getMultiplayerManager().declineInvitation(identifier);
				}
			}
			pendingInvitations.clear();
			noteClearedInvites();
		}
	}
	private void noteClearedInvites(){
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerCleared", this);
	}


	@SuppressWarnings("unused")
	private void inviteDeclined(Notification note){
		removeInvitation((String) note.getUserInfo().get("roomID"));
	}

	@SuppressWarnings("unused")
	private void inviteRemoved(Notification note){
		removeInvitation((String) note.getUserInfo().get("roomID"));
	}




	@SuppressWarnings("unused")
	private void authenticationChanged(Notification note){
		// On sign-in, the check runs at once and cancels any delayed one. On sign-out, the pending
		// check is cancelled and the list is emptied.
		if(GoogleGameServicesInterface.getInstance().getSignedIn()){
			checkInvitationsValidNow();
		}else{
			if(checkInvitationsRunReceipt != null){
				Director.cancelRunOnMainThread(checkInvitationsRunReceipt);
				checkInvitationsRunReceipt = null;
			}
			synchronized (pendingInvitations) {
				pendingInvitations.clear();
			}
			noteClearedInvites();
		}
	}


	private static String getInviterID(Invitation invite){
		Participant inviterParticipant = invite.getInviter();
		Player inviter =  inviterParticipant.getPlayer();
		// When the inviter has no Player object, the participant ID is used so that inviters can
		// still be matched against each other.
		return inviter != null ? inviter.getPlayerId() : inviterParticipant.getParticipantId();
	}

	private void addInvitation(Invitation invite){
		if(!invite.getInvitationId().equals(lastAcceptedInviteID)){
			String inviterID = getInviterID(invite);
			InvitationInfo foundInvite;
			synchronized (pendingInvitations) {
				// For the same inviter, a strictly newer invite replaces the old one and an older
				// or equal one is dropped. Example: with an old timestamp of 100, a new timestamp
				// of 200 removes the old entry and adds the new one, while a new timestamp of 100
				// is ignored. removeInvitation takes the same lock again, which Java monitors
				// allow.
				for(InvitationInfo oldInvite : pendingInvitations){
					if(oldInvite.inviterID.equals(inviterID)){
						if(oldInvite.creationTimestamp < invite.getCreationTimestamp()){
							//we were issued an updated invitation from the same user, so generally use that.
							removeInvitation(oldInvite.inviteID);
						}else{
							return;
						}
						// The loop stops right after the removal, so it never keeps iterating over
						// the list it just changed.
						break;
					}
				}
				foundInvite = createInvitationInfo(invite);
				pendingInvitations.add(foundInvite);
			}
			// Posted after the lock is released. Every successful add also asks for a validity
			// check.
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerAdded", this, 
					Dictionary.dictionaryWithObjectsAndKeys(foundInvite, "inviteInfo"));
			scheduleInvitationCheck();
		}
	}
	private void removeInvitation(String inviteID){
		synchronized (pendingInvitations) {
			// Removes only the first entry whose ID matches. An unknown ID changes nothing and
			// posts nothing.
			for(int i = 0, count = pendingInvitations.size(); i < count; i++){
				if(pendingInvitations.get(i).inviteID.equals(inviteID)){
					InvitationInfo removed = pendingInvitations.remove(i);
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerRemoved", this, 
							Dictionary.dictionaryWithObjectsAndKeys(removed, "inviteInfo"));

					break;
				}
			}
		}
	}

	private void scheduleInvitationCheck(){
		synchronized (this) {
			if(checkInvitationsValidScheduled){
				return;
			}
			checkInvitationsValidScheduled = true;
		}
		// The receipt is stored outside the lock, after the flag has been claimed.
		checkInvitationsRunReceipt = Director.runOnMainThread(checkInvitationsRunnable, CHECK_INVITATIONS_DELAY);
	}

	private void checkInvitationsValidNow(){
		// Cancels any pending delayed check, so a direct call such as the one on sign-in is not
		// followed by a second, redundant check.
		synchronized (this) {
			if(checkInvitationsRunReceipt != null){
				Director.cancelRunOnMainThread(checkInvitationsRunReceipt);
				checkInvitationsRunReceipt = null;
			}
			checkInvitationsValidScheduled = false;
			if(checkingInvitationsValid){
				return;
			}
			checkingInvitationsValid = true;
		}
		// The load result arrives later through onResult. A RuntimeException from the API call is
		// caught, so the busy flag below is still reset.
		if(GoogleGameServicesInterface.getInstance().getSignedIn()){
			try{
				PendingResult<Invitations.LoadInvitationsResult> result = Games.Invitations.loadInvitations(GoogleGameServicesInterface.getApiClient());
				result.setResultCallback(this);
			}catch (RuntimeException e) {

			}
		}
		checkingInvitationsValid = false;
	}

	public void onResult(Invitations.LoadInvitationsResult result) {
		onInvitationsLoaded(result.getStatus().getStatusCode(), result.getInvitations());
	}
	private void onInvitationsLoaded(int statusCode, InvitationBuffer invites){
		if(statusCode == GamesStatusCodes.STATUS_OK){
			// freezeAndClose copies the invitations out of the buffer and closes it, so the list
			// stays usable on the main thread after this callback returns.
			final List<Invitation> loadedInvites = DataBufferUtils.freezeAndClose(invites);
			Director.runOnMainThread(new Runnable() {
				public void run() {
					synchronized (pendingInvitations) {
						// First pass: drop local entries whose IDs are missing from the loaded
						// set. removeInvitation changes the list during this pass, so the loop
						// walks the enumerator from safeEnumerate rather than the list itself, and
						// finishIteration ends it.
						IterableList.FastIterator<InvitationInfo> iter = pendingInvitations.safeEnumerate();
						for(InvitationInfo displayedInvite : iter.get()){
							String invitationID = displayedInvite.inviteID;

							boolean stillExists = false;
							for(Invitation currentInvite : loadedInvites){
								if(currentInvite.getInvitationId().equals(invitationID)){
									stillExists = true;
									break;
								}
							}
							if(!stillExists){
								removeInvitation(invitationID);
							}
						}
						iter.finishIteration();
						// Second pass: add loaded invites that are not yet local, still subject to
						// the per-inviter and last-accepted rules in addInvitation. Example: with
						// A and B local and B and C on the server, A is removed and C is added.
						for(Invitation currentInvite : loadedInvites){
							boolean alreadyExists = false;
							String invitationID = currentInvite.getInvitationId();
							for(InvitationInfo displayedInvite : pendingInvitations){
								if(displayedInvite.inviteID.equals(invitationID)){
									alreadyExists = true;
									break;
								}
							}
							if(!alreadyExists){
								addInvitation(currentInvite);
							}
						}
					}
					checkingInvitationsValid = false;


					// Polling continues only while invitations remain, and it starts again when
					// the next invite is received.
					if(pendingInvitations.size() > 0){
						scheduleInvitationCheck();
					}
				}
			});
		}else{
			// On a failed load, the buffer is closed and the list is left as it was, with a retry
			// scheduled if any entries remain.
			invites.close();
			if(pendingInvitations.size() > 0){
				scheduleInvitationCheck();
			}
		}

	}

	/**
	 * Linear search by invitation ID. Returns null when no entry matches.
	 */
	public InvitationInfo getInfoForInvite(String inviteID) {
		for(InvitationInfo foundInvite : pendingInvitations){
			if(foundInvite.inviteID.equals(inviteID)){
				return foundInvite;
			}
		}
		return null;
	}

	public boolean invitationsAvailable() {
		return pendingInvitations.size() > 0;
	}

	public InvitationInfo[] getPendingInvitations() {
		// Returns a new array snapshot, so callers cannot change the internal list through it.
		return pendingInvitations.toArray(new InvitationInfo[pendingInvitations.size()]);
	}

}
