/*
 * Writes 150 bytes into a 100-byte ring in two sessions, reopening the file between them, and
 * checks that the reader returns exactly the last 100 bytes in order.
 */
package com.welronix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log file's ring: once past its size, a reader gets the newest bytes, oldest first. */
public class CircularFileStreamTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readerGetsTheLastBytesInOrderAfterTheWriterWraps() throws Exception
	{
		File file = folder.newFile("log");
		byte[] data = new byte[150];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		CircularFileOutputStream out = new CircularFileOutputStream(file, 100);
		out.write(data, 0, 60);
		out.close();
		out = new CircularFileOutputStream(file, 100);
		// The second writer continues from the 60 bytes already in the file. 60 + 90 = 150 passes
		// the size of 100, so bytes 0 to 49 are overwritten.
		out.write(data, 60, 90);
		out.close();

		CircularFileInputStream in = new CircularFileInputStream(file);
		byte[] read = new byte[in.size()];
		assertEquals(100, in.read(read));
		// -1 after the 100 bytes: size() counts only what the ring holds.
		assertEquals(-1, in.read());
		in.close();
		// Bytes 50 to 149, oldest first.
		assertArrayEquals(Arrays.copyOfRange(data, 50, 150), read);
	}
}
