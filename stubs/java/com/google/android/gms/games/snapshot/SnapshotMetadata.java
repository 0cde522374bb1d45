// Stand-in for Google Play services (games snapshots): what is known about a saved snapshot.
package com.google.android.gms.games.snapshot;

import android.net.Uri;

/**
 * Holds four values; the Play Games interface also gives title, owner and last-modified time.
 */
public class SnapshotMetadata
{
	public static final long PLAYED_TIME_UNKNOWN = -1;

	private final String snapshotId;
	private final String description;
	private final long playedTime;
	private final Uri coverImageUri;

	public SnapshotMetadata(String snapshotId, String description, long playedTime, Uri coverImageUri)
	{
		this.snapshotId = snapshotId;
		this.description = description;
		this.playedTime = playedTime;
		this.coverImageUri = coverImageUri;
	}

	public String getSnapshotId()
	{
		return snapshotId;
	}

	public String getDescription()
	{
		return description;
	}

	public long getPlayedTime()
	{
		return playedTime;
	}

	public Uri getCoverImageUri()
	{
		return coverImageUri;
	}
}
