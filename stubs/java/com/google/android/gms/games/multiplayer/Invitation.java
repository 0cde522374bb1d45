// Stand-in for Google Play services (games multiplayer): an invitation to a room. Invitations come
// from other players through the game server; here only those handed to Invitations.deliver.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable
{
	String getInvitationId();

	int getInvitationType();

	Participant getInviter();

	long getCreationTimestamp();
}
