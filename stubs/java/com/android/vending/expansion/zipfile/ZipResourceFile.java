// Stand-in for the APK expansion zip library: reads entries out of the expansion zip files, the
// later file (the patch) overriding the earlier (the main file).
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
	/**
	 * Where a stored (uncompressed) entry's bytes sit in its zip file.
	 */
	private static class StoredEntry
	{
		final File file;
		final long offset;
		final long length;

		StoredEntry(File file, long offset, long length)
		{
			this.file = file;
			this.offset = offset;
			this.length = length;
		}
	}

	private final HashMap<String, ZipFile> zipForEntry = new HashMap<String, ZipFile>();
	private final HashMap<String, StoredEntry> storedEntries = new HashMap<String, StoredEntry>();

	ZipResourceFile(List<File> files) throws IOException
	{
		for (File file : files)
		{
			// Each zip is opened here and kept open; the library opens a ZipFile lazily, on the
			// first read of a compressed entry.
			ZipFile zip = new ZipFile(file);
			java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				String name = entries.nextElement().getName();
				zipForEntry.put(name, zip);
				storedEntries.remove(name);
			}
			readStoredEntries(file);
		}
	}

	/**
	 * Null when no file holds the entry.
	 */
	public InputStream getInputStream(String assetPath) throws IOException
	{
		ZipFile zip = zipForEntry.get(assetPath);
		if (zip == null)
			return null;
		// Stored entries are read through ZipFile too; the library reads them through their
		// AssetFileDescriptor.
		return zip.getInputStream(zip.getEntry(assetPath));
	}

	/**
	 * Only an entry stored without compression can be read through a descriptor; for any other
	 * this is null.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
	{
		StoredEntry entry = storedEntries.get(assetPath);
		if (entry == null)
			return null;
		try
		{
			ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(descriptor, entry.offset, entry.length);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Walks the zip's central directory for the stored entries and finds where each one's bytes
	 * begin, past its local header.
	 */
	private void readStoredEntries(File file) throws IOException
	{
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try
		{
			long end = findEndOfCentralDirectory(in);
			if (end < 0)
				return;
			in.seek(end + 10);
			int count = readShort(in);
			in.seek(end + 16);
			long position = readInt(in);
			for (int i = 0; i < count; i++)
			{
				in.seek(position);
				if (readInt(in) != 0x02014b50L)
					return;
				in.seek(position + 10);
				int method = readShort(in);
				in.seek(position + 20);
				long compressedSize = readInt(in);
				in.seek(position + 28);
				int nameLength = readShort(in);
				int extraLength = readShort(in);
				int commentLength = readShort(in);
				in.seek(position + 42);
				long localHeader = readInt(in);
				byte[] nameBytes = new byte[nameLength];
				in.seek(position + 46);
				in.readFully(nameBytes);
				String name = new String(nameBytes, StandardCharsets.UTF_8);
				if (method == ZipEntry.STORED)
				{
					in.seek(localHeader + 26);
					int localNameLength = readShort(in);
					int localExtraLength = readShort(in);
					storedEntries.put(name, new StoredEntry(file, localHeader + 30 + localNameLength + localExtraLength, compressedSize));
				}
				position += 46 + nameLength + extraLength + commentLength;
			}
		}
		finally
		{
			in.close();
		}
	}

	private static long findEndOfCentralDirectory(RandomAccessFile in) throws IOException
	{
		long length = in.length();
		long stop = Math.max(0, length - 22 - 0xFFFF);
		for (long position = length - 22; position >= stop; position--)
		{
			in.seek(position);
			if (readInt(in) == 0x06054b50L)
				return position;
		}
		return -1;
	}

	private static int readShort(RandomAccessFile in) throws IOException
	{
		int low = in.read();
		int high = in.read();
		return low | (high << 8);
	}

	private static long readInt(RandomAccessFile in) throws IOException
	{
		long low = readShort(in);
		long high = readShort(in);
		return low | (high << 16);
	}
}
