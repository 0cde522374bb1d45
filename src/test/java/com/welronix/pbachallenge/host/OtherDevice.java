/*
 * Acts for other devices on the game services. invite hands a named invitation to the registered
 * listener, and save raises the stored version of an existing snapshot so that this device's copy
 * becomes out of date. Both return a note for the host's output.
 */
package com.welronix.pbachallenge.host;

import com.google.android.gms.games.Games;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * What other devices do through the game services (host inputs): {@code invite NAME} has the
 * player NAME invite this one to a room of theirs, which the services stand-in delivers to the
 * invitation listener the program registered; {@code othersave SNAPSHOT} has another device of
 * this player save the cloud snapshot as it had it, a version newer than the one this device
 * opened (the stand-in keeps snapshots in files/snapshots, their version in SNAPSHOT.meta).
 */
public final class OtherDevice
{
	private OtherDevice()
	{
	}

	/** Returns the host's note on the line. */
	public static String invite(String name)
	{
		// deliver reports false when the program has registered no invitation listener.
		return Games.Invitations.deliver(name) ? "(invitation from " + name + " delivered)" : "(no invitation listener registered)";
	}

	/** Returns the host's note on the line. */
	public static String save(HostedProgram program, String snapshot) throws IOException
	{
		File folder = new File(program.getActivity().getFilesDir(), "snapshots");
		// Only a snapshot already saved here can be saved again elsewhere. Its meta file is
		// expected alongside it, and if that file is missing, loading it fails with an
		// IOException.
		if (!new File(folder, snapshot + ".data").exists())
			return "(no snapshot " + snapshot + " saved)";
		File meta = new File(folder, snapshot + ".meta");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(meta))
		{
			properties.load(in);
		}
		// A missing version counts as 0, so the first outside save writes 1, and version 4 becomes
		// 5. Storing the loaded properties keeps any other keys the file held.
		long version = Long.parseLong(properties.getProperty("version", "0")) + 1;
		properties.setProperty("version", String.valueOf(version));
		try (OutputStream out = new FileOutputStream(meta))
		{
			properties.store(out, null);
		}
		return "(another device saved snapshot " + snapshot + ", version " + version + ")";
	}
}
