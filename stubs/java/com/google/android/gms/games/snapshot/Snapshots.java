// Stand-in for Google Play services (games snapshots): cloud saves are kept as files in the app's
// files folder (files/snapshots/<name>.data, its metadata and version in <name>.meta and the cover
// image in <name>.png). Each commit makes a new version. A commit of a snapshot opened from an
// older version than the saved one (another device saved since this one opened it) is kept beside
// it (<name>.conflict.*), and the next open reports the conflict with both versions, as the game
// reads them: getSnapshot this device's, getConflictingSnapshot the saved one; resolving it saves
// the chosen version over both.
package com.google.android.gms.games.snapshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

public class Snapshots
{
	public interface OpenSnapshotResult extends Result
	{
		Snapshot getSnapshot();

		Snapshot getConflictingSnapshot();

		String getConflictId();

		SnapshotContents getResolutionSnapshotContents();
	}

	public interface CommitSnapshotResult extends Result
	{
	}

	public interface DeleteSnapshotResult extends Result
	{
	}

	/**
	 * Status for a file that could not be read or written.
	 */
	private static final int STATUS_INTERNAL_ERROR = 1;
	private static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	private static final String CONFLICT = ".conflict";

	public Snapshots()
	{
	}

	/**
	 * A missing snapshot is made empty when createIfNotFound is set, and is reported as not found
	 * otherwise.
	 */
	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound)
	{
		Games.requireConnected(client);
		File dataFile = file(client, fileName, ".data");
		if (!dataFile.exists())
		{
			if (!createIfNotFound)
				return openResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
			// The new snapshot exists only in memory, at version 0. No file is written until
			// commitAndClose, so another open before then gives another empty one. The library
			// creates the snapshot on open.
			return openResult(GamesStatusCodes.STATUS_OK, new Snapshot(new SnapshotMetadata(fileName, null, SnapshotMetadata.PLAYED_TIME_UNKNOWN, null), new SnapshotContents(new byte[0]), 0), null, null);
		}
		try
		{
			Snapshot saved = read(client, fileName, "");
			if (file(client, fileName, CONFLICT + ".data").exists())
				return openResult(STATUS_SNAPSHOT_CONFLICT, read(client, fileName, CONFLICT), saved, fileName);
			return openResult(GamesStatusCodes.STATUS_OK, saved, null, null);
		}
		catch (IOException e)
		{
			return openResult(STATUS_INTERNAL_ERROR, null, null, null);
		}
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange)
	{
		Games.requireConnected(client);
		String snapshotId = snapshot.getMetadata().getSnapshotId();
		int statusCode;
		try
		{
			long saved = savedVersion(client, snapshotId);
			// Example: the snapshot was opened at version 2 and 2 is still saved, so the commit
			// writes <name>.data as version 3. Had another commit saved 3 in the meantime, the
			// bytes would go to <name>.conflict.* instead, overwriting any earlier kept conflict,
			// and the next open would report the conflict.
			statusCode = write(client, snapshotId + (saved == snapshot.version ? "" : CONFLICT), snapshot.getSnapshotContents(), metadataChange, saved + 1);
		}
		catch (IOException e)
		{
			statusCode = STATUS_INTERNAL_ERROR;
		}
		final int commitStatus = statusCode;
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(commitStatus, null);
			}
		});
	}

	/**
	 * Nothing was written since the open, so there is nothing to drop.
	 */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
		Games.requireConnected(client);
	}

	public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata)
	{
		Games.requireConnected(client);
		for (String suffix : new String[] { ".data", ".meta", ".png", CONFLICT + ".data", CONFLICT + ".meta", CONFLICT + ".png" })
			file(client, metadata.getSnapshotId(), suffix).delete();
		return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK, null);
			}
		});
	}

	/**
	 * Keeps the chosen version as the save and opens it again.
	 */
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		return resolveConflict(client, conflictId, snapshot.getMetadata().getSnapshotId(), new SnapshotMetadataChange.Builder().fromMetadata(snapshot.getMetadata()).build(), snapshot.getSnapshotContents());
	}

	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContents snapshotContents)
	{
		Games.requireConnected(client);
		int statusCode;
		try
		{
			// conflictId is never checked here, so any id resolves the named snapshot, while the
			// library matches it against the pending conflict.
			statusCode = write(client, snapshotId, snapshotContents, metadataChange, savedVersion(client, snapshotId) + 1);
		}
		catch (IOException e)
		{
			statusCode = STATUS_INTERNAL_ERROR;
		}
		if (statusCode != GamesStatusCodes.STATUS_OK)
			return openResult(statusCode, null, null, null);
		// The conflict files are removed only after a successful write, so a failed resolution
		// leaves the conflict for the next open to report.
		for (String suffix : new String[] { ".data", ".meta", ".png" })
			file(client, snapshotId, CONFLICT + suffix).delete();
		return open(client, snapshotId, false);
	}

	/**
	 * No activity answers this intent here: the saved games screen belongs to the services app.
	 */
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots)
	{
		Games.requireConnected(client);
		// title, allowAddButton, allowDelete and maxSnapshots are ignored here, while the
		// library's intent carries them to the saved games screen.
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT");
	}

	private static File file(GoogleApiClient client, String snapshotId, String suffix)
	{
		File folder = new File(client.getContext().getFilesDir(), "snapshots");
		folder.mkdirs();
		return new File(folder, snapshotId + suffix);
	}

	private static Properties readProperties(File metaFile) throws IOException
	{
		Properties properties = new Properties();
		if (metaFile.exists())
		{
			InputStream in = new FileInputStream(metaFile);
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
		}
		return properties;
	}

	/**
	 * The saved version of the snapshot (0 if there is none).
	 */
	private static long savedVersion(GoogleApiClient client, String snapshotId) throws IOException
	{
		return Long.parseLong(readProperties(file(client, snapshotId, ".meta")).getProperty("version", "0"));
	}

	/**
	 * The saved snapshot (kind "") or the conflicting commit kept beside it (kind CONFLICT), as
	 * opened from the saved version.
	 */
	private static Snapshot read(GoogleApiClient client, String snapshotId, String kind) throws IOException
	{
		byte[] data = Files.readAllBytes(file(client, snapshotId + kind, ".data").toPath());
		Properties properties = readProperties(file(client, snapshotId + kind, ".meta"));
		File cover = file(client, snapshotId + kind, ".png");
		SnapshotMetadata metadata = new SnapshotMetadata(snapshotId, properties.getProperty("description"),
				Long.parseLong(properties.getProperty("playedTime", String.valueOf(SnapshotMetadata.PLAYED_TIME_UNKNOWN))),
				cover.exists() ? Uri.fromFile(cover) : null);
		return new Snapshot(metadata, new SnapshotContents(data), savedVersion(client, snapshotId));
	}

	/**
	 * Metadata the change leaves unset keeps its saved value.
	 */
	private static int write(GoogleApiClient client, String snapshotId, SnapshotContents contents, SnapshotMetadataChange change, long version)
	{
		try
		{
			Files.write(file(client, snapshotId, ".data").toPath(), contents.readFully());
			File metaFile = file(client, snapshotId, ".meta");
			Properties properties = readProperties(metaFile);
			if (change.description != null)
				properties.setProperty("description", change.description);
			if (change.playedTimeMillis != null)
				properties.setProperty("playedTime", String.valueOf(change.playedTimeMillis));
			properties.setProperty("version", String.valueOf(version));
			OutputStream out = new FileOutputStream(metaFile);
			try
			{
				properties.store(out, null);
			}
			finally
			{
				out.close();
			}
			if (change.coverImage != null)
			{
				OutputStream coverOut = new FileOutputStream(file(client, snapshotId, ".png"));
				try
				{
					change.coverImage.compress(Bitmap.CompressFormat.PNG, 100, coverOut);
				}
				finally
				{
					coverOut.close();
				}
			}
			return GamesStatusCodes.STATUS_OK;
		}
		catch (IOException e)
		{
			return STATUS_INTERNAL_ERROR;
		}
	}

	private static PendingResult<OpenSnapshotResult> openResult(final int statusCode, final Snapshot snapshot, final Snapshot conflictingSnapshot, final String conflictId)
	{
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(statusCode, null);
			}

			@Override
			public Snapshot getSnapshot()
			{
				return snapshot;
			}

			@Override
			public Snapshot getConflictingSnapshot()
			{
				return conflictingSnapshot;
			}

			@Override
			public String getConflictId()
			{
				return conflictId;
			}

			@Override
			public SnapshotContents getResolutionSnapshotContents()
			{
				return conflictId == null ? null : new SnapshotContents(new byte[0]);
			}
		});
	}
}
