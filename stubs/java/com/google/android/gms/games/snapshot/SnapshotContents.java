// Stand-in for Google Play services (games snapshots): the bytes of an open snapshot, held in
// memory until the snapshot is committed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents
{
	private byte[] data;

	public SnapshotContents(byte[] data)
	{
		this.data = data;
	}

	public byte[] readFully() throws IOException
	{
		return data.clone();
	}

	public boolean writeBytes(byte[] content)
	{
		data = content.clone();
		return true;
	}
}
