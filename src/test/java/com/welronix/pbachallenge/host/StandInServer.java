/*
 * Starts the python3 server script on a fixed local port as a child process and returns once it
 * accepts connections. Its output is appended to one log file, which tests read back through
 * log(). start and stop are synchronized on the class and share the one process field, so this JVM
 * starts at most one child at a time.
 */
package com.welronix.pbachallenge.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs the stand-in for the game's servers (stubs/server/server.py, python3) on this machine while
 * the program is hosted: analytics session control, the marketing server, the online tournament's
 * entries, files, the game-data backup and crash reports. Its output (one line per request,
 * "entry: ..." per tournament entry, "gameData: stored N bytes under KEY" per backup, "report: ..."
 * per report) goes to target/stand-in-server.log.
 */
public class StandInServer
{
	public static final int PORT = 18642;
	public static final File LOG = new File("target/stand-in-server.log");

	/**
	 * Null when this JVM has not started a server or has stopped it.
	 */
	private static Process process;

	/**
	 * Starts the stand-in and waits until it answers. While another run's stand-in holds the port
	 * (a test class of another checkout on this machine) it waits for that one to end, at most three
	 * minutes, so that what the program sends reaches this checkout's; after that it uses the other.
	 */
	public static synchronized void start() throws IOException, InterruptedException
	{
		if (process != null && process.isAlive())
			return;
		LOG.getParentFile().mkdirs();
		// Retries every half second, the sleep being the loop's update step. If another server
		// keeps answering for the full 180 s, the loop ends without starting one, and the program
		// talks to that one.
		for (long end = System.currentTimeMillis() + 180000; System.currentTimeMillis() < end; Thread.sleep(500))
		{
			if (answers())
				continue;
			// It ends with its input, which this JVM holds open: a run that dies leaves no server behind.
			process = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(PORT), "--until-input-ends").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
			// Checks up to 100 times, 50 ms apart (about five seconds), for the new process to
			// accept a connection.
			for (int i = 0; i < 100 && process.isAlive() && !answers(); i++)
				Thread.sleep(50);
			if (process.isAlive() && answers())
				return;
			// another run took the port meanwhile
			stop();
		}
	}

	/** Stops the stand-in this run started. */
	public static synchronized void stop()
	{
		if (process != null)
		{
			// After destroy the field is cleared, so a later start launches a new process.
			process.destroy();
			process = null;
		}
	}

	/** What the stand-in logged so far. */
	public static String log() throws IOException
	{
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static boolean answers()
	{
		try (Socket socket = new Socket())
		{
			// A 200 ms connect timeout keeps each check short, and any connection failure counts
			// as not answering.
			socket.connect(new InetSocketAddress("localhost", PORT), 200);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
