// Stand-in for Google Play services (games snapshots): the metadata a commit changes; what is left
// unset keeps its saved value.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Builder gathers description, played time and cover image into a fixed change; unset fields stay
 * null, and fromMetadata skips unknown played time.
 */
public class SnapshotMetadataChange
{
	public static class Builder
	{
		private String description;
		private Long playedTimeMillis;
		private Bitmap coverImage;

		public Builder fromMetadata(SnapshotMetadata metadata)
		{
			description = metadata.getDescription();
			if (metadata.getPlayedTime() != SnapshotMetadata.PLAYED_TIME_UNKNOWN)
				playedTimeMillis = metadata.getPlayedTime();
			return this;
		}

		public Builder setDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis)
		{
			this.playedTimeMillis = playedTimeMillis;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage)
		{
			this.coverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(description, playedTimeMillis, coverImage);
		}
	}

	final String description;
	final Long playedTimeMillis;
	final Bitmap coverImage;

	private SnapshotMetadataChange(String description, Long playedTimeMillis, Bitmap coverImage)
	{
		this.description = description;
		this.playedTimeMillis = playedTimeMillis;
		this.coverImage = coverImage;
	}
}
