// Stand-in for Google Play services (games multiplayer). No other player can reach this device,
// so there are never invitations: loads answer an empty list and listeners are never called.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.Collections;

public class Invitations
{
	public interface LoadInvitationsResult extends Result
	{
		InvitationBuffer getInvitations();
	}

	public Invitations()
	{
	}

	public PendingResult<LoadInvitationsResult> loadInvitations(GoogleApiClient client)
	{
		Games.requireConnected(client);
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
				return new InvitationBuffer(Collections.<Invitation>emptyList());
			}
		});
	}

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener)
	{
		Games.requireConnected(client);
	}

	/**
	 * No activity answers this intent here: the invitation inbox belongs to the services app.
	 */
	public Intent getInvitationInboxIntent(GoogleApiClient client)
	{
		Games.requireConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
	}
}
