// Stand-in for Google Play services (games multiplayer): an invitation to another player's
// real-time room, as Invitations delivers it.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;

class RoomInvitation implements Invitation
{
	private static final int INVITATION_TYPE_REAL_TIME = 1;

	private final String invitationId;
	private final Participant inviter;
	private final long creationTimestamp;

	RoomInvitation(String invitationId, Participant inviter, long creationTimestamp)
	{
		this.invitationId = invitationId;
		this.inviter = inviter;
		this.creationTimestamp = creationTimestamp;
	}

	@Override
	public String getInvitationId()
	{
		return invitationId;
	}

	@Override
	public int getInvitationType()
	{
		return INVITATION_TYPE_REAL_TIME;
	}

	@Override
	public Participant getInviter()
	{
		return inviter;
	}

	@Override
	public long getCreationTimestamp()
	{
		return creationTimestamp;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Only the invitation id goes into the parcel here; the library's invitation writes all of
		// its fields.
		dest.writeString(invitationId);
	}
}
