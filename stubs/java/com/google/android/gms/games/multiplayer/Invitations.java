// Stand-in for Google Play services (games multiplayer). Other players' invitations come through
// the game server, which is not reached: an invitation reaches this device only when one is handed
// to it (deliver, as the host program does for another player), and is then pending until the
// player joins or declines its room. Loads answer the pending ones; the registered listener is
// told of each new one through the main Looper, as by the real service.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

public class Invitations
{
	public interface LoadInvitationsResult extends Result
	{
		InvitationBuffer getInvitations();
	}

	private final List<Invitation> pending = new ArrayList<Invitation>();
	private OnInvitationReceivedListener listener;
	private int invitationsDelivered;

	public Invitations()
	{
	}

	public PendingResult<LoadInvitationsResult> loadInvitations(GoogleApiClient client)
	{
		Games.requireConnected(client);
		final List<Invitation> loaded;
		synchronized (pending)
		{
			loaded = new ArrayList<Invitation>(pending);
		}
		return new PendingResult<LoadInvitationsResult>(new LoadInvitationsResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK, null);
			}

			@Override
			public InvitationBuffer getInvitations()
			{
				return new InvitationBuffer(loaded);
			}
		});
	}

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener)
	{
		Games.requireConnected(client);
		// This stub keeps one listener that cannot be removed; the real service also offers
		// unregisterInvitationListener.
		this.listener = listener;
	}

	/**
	 * No activity answers this intent here: the invitation inbox belongs to the services app.
	 */
	public Intent getInvitationInboxIntent(GoogleApiClient client)
	{
		Games.requireConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
	}

	/**
	 * An invitation from the named player to a room of theirs reaches this device; false if no
	 * listener was registered (nobody signed in), as then the service has no one to tell.
	 */
	public boolean deliver(String inviterName)
	{
		final OnInvitationReceivedListener to = listener;
		if (to == null)
			return false;
		final Invitation invitation;
		synchronized (pending)
		{
			invitationsDelivered++;
			String inviterId = "player_" + inviterName.replaceAll("\\W", "_");
			invitation = new RoomInvitation("invitation_" + invitationsDelivered, new Participant("p_inviter_" + invitationsDelivered, new Player(inviterId, inviterName)), System.currentTimeMillis());
			pending.add(invitation);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				to.onInvitationReceived(invitation);
			}
		});
		return true;
	}

	/**
	 * Removes the pending invitation as its room is joined or declined; null if there is none with
	 * that id.
	 */
	public Invitation take(String invitationId)
	{
		synchronized (pending)
		{
			for (Invitation invitation : pending)
			{
				if (invitation.getInvitationId().equals(invitationId))
				{
					pending.remove(invitation);
					return invitation;
				}
			}
		}
		return null;
	}
}
