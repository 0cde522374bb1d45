// Stand-in for Google Play services (games snapshots): an open snapshot, and the version of the
// saved one it was opened from.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	private final SnapshotMetadata metadata;
	private final SnapshotContents contents;
	/**
	 * Saved version at open; 0 for an unsaved snapshot.
	 */
	final long version;

	Snapshot(SnapshotMetadata metadata, SnapshotContents contents, long version)
	{
		this.metadata = metadata;
		this.contents = contents;
		this.version = version;
	}

	public SnapshotMetadata getMetadata()
	{
		return metadata;
	}

	public SnapshotContents getSnapshotContents()
	{
		return contents;
	}
}
