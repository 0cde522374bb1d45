/*
 * Loads property-list data from a URL or a file into a PropertyList or Dictionary, and writes a
 * Dictionary or a byte range back to a file. The file readers share read(), which stores the byte
 * count in a one-element array that the PropertyList constructor then uses. Every read failure
 * returns null instead of throwing. Writes can go to a temp file that is renamed over the target,
 * so the target is only replaced by a fully written file.
 */
package com.welronix.sauron;

import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtils {

	public static Dictionary createDictionaryWithContentsOfURL(URL url) {
		// A one-element array used as an out parameter: streamToByteArray stores the count of
		// valid bytes in length[0].
		int[] length = new int[1];
		try {
			InputStream inputStream = url.openStream();
			// available() gives the bytes readable without blocking, not the total length of the
			// resource.
			byte[] data = IOUtils.streamToByteArray(inputStream, length, inputStream.available());
			if (data != null) {
				PropertyList list = new PropertyList(data, length[0],false);
				Object rootObject = list.getRootObject();
				// A root of any other type, such as an array, falls through to null.
				if (rootObject instanceof Dictionary) {
					return (Dictionary) rootObject;
				}
			}
		} catch (IOException e) {
			// Couldn't read the file from the URL for some reason
		}
		return null;
	}

	public static Dictionary createDictionaryWithContentsOfFile(File file) {
		PropertyList list = createPropertyListWithContentsOfFile(file);
		if (list != null && list.getRootObject() instanceof Dictionary) {
			return (Dictionary) list.getRootObject();
		}
		return null;
	}

	public static PropertyList createPropertyListWithContentsOfFile(File file) {
		int[] length = new int[1];
		byte[] data = read(file, length);
		if (data != null) {
			try {
				return new PropertyList(data, length[0],false);
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	static byte[] read(File file, int[] length) {
		try {
			// file.length() is narrowed to int for the size argument; a missing file throws
			// FileNotFoundException before it matters.
			return IOUtils.streamToByteArray(new FileInputStream(file), length, (int) file.length());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return null;
	}

	public static boolean write(Dictionary dict, File file, boolean safe) {
		File tempFile = null;
		OutputStream outputStream = null;
		OutputStream bufferedStream = null;
		try {
			if (safe) {
				File folder = file.getParentFile();
				// With a null parent folder, createTempFile uses the default temp directory.
				tempFile = File.createTempFile("temp", ".tmp", folder);
				outputStream = new FileOutputStream(tempFile);
			} else {
				outputStream = new FileOutputStream(file);
			}
			bufferedStream = new BufferedOutputStream(outputStream);
			PropertyListWriter.writeObjectToStream(dict, bufferedStream);
			// Closing flushes the buffer before the rename, so the renamed file holds the whole
			// list.
			bufferedStream.close();
			// tempFile stays null when safe is false, so a direct write skips the rename.
			if (tempFile != null && !tempFile.renameTo(file)) {
				// A failed rename removes the temp file and returns false.
				tempFile.delete();
				return false;
			}
			return true;
		} catch (IOException e) {
			if (bufferedStream != null) {
				try {
					bufferedStream.close();
				} catch (IOException e1) {
					// Just ignore these
				}
			}
			if (tempFile != null) {
				tempFile.delete();
			}
			e.printStackTrace();
		}
		return false;
	}

	static boolean write(File file, byte[] data, int start, int len) {
		try {
			File folder = file.getParentFile();
			File tempFile = File.createTempFile("temp", ".tmp", folder);
			FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
			fileOutputStream.write(data, start, len);
			fileOutputStream.close();
			if (tempFile.renameTo(file)) {
				return true;
			}
			Log.tagW("FileUtils", "Error renaming file");
			tempFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
