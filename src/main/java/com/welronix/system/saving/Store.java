/*
 * Saves and loads named byte blobs as files in app-private storage or in the internal or external
 * cache, adding a suffix for each location type to every name. Callers use readData/writeData or
 * the open* streams, and every path first maps a name and location to a concrete File through
 * getStoreFilename and getFile. Writes go through StoreOutputStream: an atomic save writes to a
 * name+"_temp" file, then on close fsyncs it and renames it over the target, either on the calling
 * thread or on a background thread via Director. The shared atomicWriteFiles set records targets
 * whose rename is pending, and reads, deletes, renames and existence checks wait on it so they
 * never see a half-finished save. setContext must be called before any storage method, since every
 * directory comes from the stored Context.
 */
package com.welronix.system.saving;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Random;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.HashSet;

/**
 * Store API for saving and loading game data to files on the device. Writing
 * and reading from files can be handled via <code>writeData()</code> and
 * <code>readData()</code>, respectively. Multiple objects can be saved or
 * retrieved using the method <code>getFiles()</code> to find the names 
 * of all stored objects. 
 * 
 */
public class Store {
	
	/**
	 * Selects the directory and the file suffix; CACHE and CACHE_INTERNAL share one suffix, so
	 * they give the same file name and differ only in directory.
	 */
	public enum StoreLocationType {
		/** Stored where the user can manage it. */
		DOCUMENTS,
		/** Stored private to the application. */
		APPLICATION,
		/** Saved to a persistent cache accessible with Context.getExternalCacheDir() */
		CACHE,
		/** Saved to a persistent cache accessible with Context.getCacheDir() */
		CACHE_INTERNAL
	};

	/**
	 * Set by setContext; every path lookup dereferences it.
	 */
	private static Context context;
	/**
	 * Result of the last external cache probe; checkedExternalCacheAvailable makes
	 * getExternalCacheAvailable run the probe only once, unless checkExternalCacheAvailable is
	 * called again.
	 */
	private static boolean externalCacheAvailable;
	private static boolean checkedExternalCacheAvailable;

	/**
	 * Suffixes appended to every store name; getFiles strips them again, and deleteAll uses them
	 * to tell APPLICATION files from DOCUMENTS files in the shared files directory.
	 */
	private static final String APPLICATION_EXTENSION = "_private.csd";
	private static final String DOCUMENTS_EXTENSION = "_.csd";
	private static final String CACHE_EXTENSION = "_DATA.csd";

	/**
	 * Location used by the overloads that take no location type.
	 */
	private static StoreLocationType defaultStoreLocation = StoreLocationType.APPLICATION;

	private static String TAG = "Data Storage";

	/**
	 * When true, readData mangles each successfully read buffer through corrupt() and logs the
	 * resulting bytes.
	 */
	static boolean corruptData;

	static{
		// Runs at class load; only when a context is already present is the flag taken from
		// whether the build name Layout reports for "full" equals "corruptdata".
		if(getContext() != null)
		{
			corruptData = Layout.getBuildName("full").equals("corruptdata");
		}
		else
		{
			corruptData = false;
		}
	}
	
	public static StoreLocationType getDefaultStoreLocation() {
		return defaultStoreLocation;
	}

	public static void setDefaultStoreLocation(StoreLocationType defaultStoreLocation) {
		Store.defaultStoreLocation = defaultStoreLocation;
	}
	
	/**
	 * Maps a store name to its on-disk file name, e.g. "save" under APPLICATION becomes
	 * "save_private.csd"; any type not listed, including APPLICATION, gets the default suffix.
	 */
	private static String getStoreFilename(String name, StoreLocationType locationType) {
		switch(locationType) {
			case DOCUMENTS:
				return name+DOCUMENTS_EXTENSION;
			case CACHE:
			case CACHE_INTERNAL:
				return name+CACHE_EXTENSION;
			default:
				return name+APPLICATION_EXTENSION;
		}
	}
	
	/**
	 * Resolves a store name to its File. For CACHE with an external cache present, the copy with
	 * the newer modification time wins and the older copy is deleted; File.lastModified returns 0
	 * for a missing file, so a missing copy is never deleted. Ties, including both copies missing,
	 * pick the external path, which is where StoreOutputStream writes CACHE data when the external
	 * cache is usable.
	 */
	public static File getFile(String fileName, StoreLocationType type) {
		fileName = getStoreFilename(fileName, type);
		File file;
		switch(type) {
			case CACHE:
				File externalCacheDir = getExternalCacheAvailable() ? getContext().getExternalCacheDir() : null;
				file = new File(getContext().getCacheDir(), fileName);
				// Check our external cache location (if we have one) for a more recent version of this file
				if(externalCacheDir != null) {
					File externalFile = new File(externalCacheDir, fileName);
					long internalLastModified = file.lastModified();
					long externalLastModified = externalFile.lastModified();
					// Example: internal modified at 2000 and external at 1000 keeps the internal
					// file and deletes the external one; internal at 0 (missing) and external at
					// 1000 returns the external file.
					if(internalLastModified > externalLastModified) {
						if(externalLastModified > 0) {
							externalFile.delete();
						}
					} else {
						if(internalLastModified > 0) {
							file.delete();
						}
						file = externalFile;
					}
				}
				break;
			case CACHE_INTERNAL:
				file = new File(getContext().getCacheDir(), fileName);
				break;
			default:
				// DOCUMENTS and APPLICATION both live in the app files directory; only the suffix
				// keeps them apart.
				file = getContext().getFileStreamPath(fileName);
		}
		return file;
	}

	/**
	 * Full overwrites are always atomic: not appending, temp file first, then rename.
	 */
	private static StoreOutputStream openFileForWriting(String filename, StoreLocationType locationType, boolean finishAtomicSaveOnCurrentThread) throws IOException {
		return new StoreOutputStream(filename, locationType, false, true, finishAtomicSaveOnCurrentThread);
	}

	/**
	 * Appends may be atomic or not; an atomic append always finishes its rename on a background
	 * thread.
	 */
	private static StoreOutputStream openFileForAppending(String filename, StoreLocationType locationType, boolean atomic) throws IOException {
		return new StoreOutputStream(filename, locationType, true, atomic, false);
	}
	
	private static InputStream openFileForReading(String filename, StoreLocationType locationType) throws FileNotFoundException {
		// Waits out any pending atomic rename of this name so the reader sees the completed file.
		waitForPreviousAtomicOperationsToFinish(filename, locationType);
		String storeFilename = getStoreFilename(filename, locationType);
		InputStream in;
		switch(locationType) {
			case CACHE:
				// getFile appends the extension itself
				in = new FileInputStream(getFile(filename, locationType));
				break;
			case CACHE_INTERNAL:
				in = new FileInputStream(new File(getContext().getCacheDir(), storeFilename));
				break;
			default:
				in = getContext().openFileInput(storeFilename);
		}
		return in;
	}
	
	/**
	 * Returns true when at least one file was removed; for CACHE both the internal and the
	 * external copy are tried, and either one succeeding counts.
	 */
	private static boolean deleteFile(String filename, StoreLocationType locationType) {
		boolean deleted = false;
		waitForPreviousAtomicOperationsToFinish(filename, locationType);
		filename = getStoreFilename(filename, locationType);
		switch(locationType) {
		case CACHE:
			deleted = new File(getContext().getCacheDir(), filename).delete();
			deleted |= new File(getContext().getExternalCacheDir(), filename).delete();
			break;
		case CACHE_INTERNAL:
			deleted = new File(getContext().getCacheDir(), filename).delete();
			break;
		default:
			deleted = getContext().deleteFile(filename);
		}
		return deleted;
	}
	
	public static byte[] readData(String filename) {
		return readData(filename, defaultStoreLocation);
	}

	/**
	 * The stream variants return null instead of throwing when the file cannot be opened; the
	 * caller owns the returned stream and must close it.
	 */
	public static InputStream openDataForReading(String filename, StoreLocationType locationType) {
		InputStream in = null;
		try {
			in = openFileForReading(filename,locationType);
		} catch (IOException e) {
			in = null;
		}
		return in;
	}

	/**
	 * Returns an atomic stream whose rename runs on a background thread after close, so the new
	 * content becomes visible only once that finishes; reads through this class wait for it.
	 */
	public static StoreOutputStream openDataForWriting(String filename, StoreLocationType locationType) {
		StoreOutputStream out = null;
		try {
			out = openFileForWriting(filename,locationType, false);
		} catch (IOException e) {
			out = null;
		}
		return out;
	}

	public static StoreOutputStream openDataForAppending(String filename, StoreLocationType locationType, boolean atomic) {
		StoreOutputStream out = null;
		try {
			out = openFileForAppending(filename,locationType,atomic);
		} catch (IOException e) {
			out = null;
		}
		return out;
	}

	/**
	 * Read the contents of a stored object/file.
	 * 
	 * @param filename
	 *            an String with the name of the file
	 * @param locationType 
	 * @return a byte[] containing the object data
	 */
	public static byte[] readData(String filename, StoreLocationType locationType) {
		// Reads the whole file into memory in 4096-byte chunks; any exception, including a missing
		// file, yields null rather than an empty array.
		byte[] bytes;
		try {
				InputStream in = openFileForReading(filename,locationType);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
				// read all the file data
				byte[] bytes2 = new byte[4096];
				while (true) {
					int n = in.read(bytes2);
					if (-1 == n) {
						break;
					}
					buffer.write(bytes2, 0, n);
				}
				in.close();
		
				bytes = buffer.toByteArray();
				buffer.close();
		} catch (Exception e) {
			// return null if we encounter an error
			bytes = null;
		}

		// Only real data is mangled; a null result from a failed read is passed back untouched.
		if(corruptData && bytes != null) {
			Log.tagD(TAG, "Corrupting data for store: %s", filename);
			bytes = corrupt(bytes);
			// Logs the corrupted buffer as a Java array literal, e.g. {1, 2} becomes "new byte[]
			// {(byte)1, (byte)2};".
			StringBuffer byteString = new StringBuffer("Corrupted " + filename + " = new byte[] {");
			for(int i = 0; i < bytes.length; i++) {
				byteString.append("(byte)");
				byteString.append(bytes[i]);
				if(i + 1 < bytes.length)
					byteString.append(", ");
			}
			byteString.append("};");
			Log.tagD(TAG, "%s", byteString.toString());
		}
		return bytes;
	}
	
	/**
	 * Stores requested data for a given string identifier.
	 * 
	 * @param data
	 *            an byte[] containing the data
	 * @param extension
	 *            the name of the stored data
	 * @return a boolean of whether the operation was successful
	 */
	public static boolean writeData(byte[] data, String extension) {
		return writeData(data, extension, defaultStoreLocation);
	}
	
	/**
	 * Delegates with the atomic rename finishing on a background thread.
	 */
	public static boolean writeData(byte[] data, String extension, StoreLocationType locationType) {
		return writeData(data, extension, locationType, false);
	}

	/**
	 * Store requested data for a given string identifier.
	 * 
	 * @param data
	 *            an byte[] containing the data
	 * @param extension
	 *            the name of the stored data
	 * @return a boolean of whether the operation was successful
	 */
	public static boolean writeData(byte[] data, String extension, StoreLocationType locationType,
									  boolean finishAtomicSaveOnCurrentThread) {
		// A null data array deletes the stored file and still reports success, whether or not a
		// file existed.
		boolean success = true;
		
		// if our data is null, we will delete the stored file
		if (data == null) {
			deleteFile(extension,locationType);
		} else {
			StoreOutputStream out = null;
			try {
				// If writing fails after the stream opened, abort() closes it and deletes the temp
				// file, so the previously stored file keeps its content and no rename is queued.
				out = openFileForWriting(extension,locationType, finishAtomicSaveOnCurrentThread);
				out.write(data);
				out.close();
			} catch (Exception e) {
				if(out != null) {
					out.abort();
				}
				Log.tagE(TAG, "error saving data", e);
				success = false;
			}
		}
		return success;
	}

	/**
	 * Moves a stored file between names or locations only when the source exists and the
	 * destination does not, and returns false otherwise; File.renameTo can also fail, e.g. across
	 * the internal and external cache volumes.
	 */
	public static boolean rename(String from, StoreLocationType fromType, String to, StoreLocationType toType) {
		waitForPreviousAtomicOperationsToFinish(from, fromType);
		waitForPreviousAtomicOperationsToFinish(to, toType);
		File newFile = getFile(to, toType);
		File oldFile = getFile(from, fromType);
		if(oldFile != null && oldFile.exists() && newFile != null && !newFile.exists()) {
			return oldFile.renameTo(newFile);
		}
		return false;
	}

	/**
	 * Check for the existence of stored data with a given string identifier
	 * 
	 * @param filename
	 *            an String with the name of the file
	 * @return a boolean telling whether the object exists or not
	 */
	public static boolean dataExists(String fileName) {
		return dataExists(fileName, defaultStoreLocation);
	}

	/**
	 * Check for the existence of stored data with a given string identifier
	 * 
	 * @param filename
	 *            an String with the name of the file
	 * @return a boolean telling whether the object exists or not
	 */
	public static boolean dataExists(String filename, StoreLocationType locationType) {
		// The check runs after pending atomic renames finish, so a write that was just closed
		// counts as existing.
		waitForPreviousAtomicOperationsToFinish(filename, locationType);
		return getFile(filename, locationType).exists();
	}
	
	/**
	 * Get the names of the stored files in a location.
	 * 
	 * @param extension
	 *            a subdirectory to list, or null/empty for the base directory
	 * @return the array of file names
	 */
	public static String[] getFiles(String extension, StoreLocationType locationType) {
		// A non-empty argument is treated as a subdirectory name inside the location's directory.
		boolean filterExtension = extension != null && extension.length() > 0;
		String[] files;
		
		switch(locationType) {
		case DOCUMENTS:
		{
			if(filterExtension) {
				File test = getContext().getFileStreamPath(extension);
				files = getFiles(test, DOCUMENTS_EXTENSION);
			} else {
				// The parent of the path for any name is the files directory itself.
				File path = getContext().getFileStreamPath("dummy").getParentFile();
				files = getFiles(path, DOCUMENTS_EXTENSION);
			}
			break;
		}
		case APPLICATION:
		{
			if(filterExtension) {
				File test = getContext().getFileStreamPath(extension);
				files = getFiles(test, APPLICATION_EXTENSION);
			} else {
				File path = getContext().getFileStreamPath("dummy").getParentFile();
				files = getFiles(path, APPLICATION_EXTENSION);
			}
			break;
		}
		case CACHE:
		{
			// TODO: Figure out a sensible way to get all cache files, consistent with getFile behavior
			if(filterExtension) {
				File internal = new File(getContext().getCacheDir(), extension);
				File external = new File(getContext().getExternalCacheDir(), extension);

				String[] internalFiles = getFiles(internal, CACHE_EXTENSION);
				String[] externalFiles = getFiles(external, CACHE_EXTENSION);
				// Concatenates both listings, so a name stored in both caches appears twice.
				files = mergeFileLists(internalFiles, externalFiles);
			} else {
				File internal = getContext().getCacheDir();
				File external = getContext().getExternalCacheDir();

				String[] internalFiles = getFiles(internal, CACHE_EXTENSION);
				String[] externalFiles = getFiles(external, CACHE_EXTENSION);
				files = mergeFileLists(internalFiles, externalFiles);
			}
			break;
		}
		case CACHE_INTERNAL:
		{
			if(filterExtension) {
				File internal = new File(getContext().getCacheDir(), extension);
				files = getFiles(internal, CACHE_EXTENSION);
			} else {
				File internal = getContext().getCacheDir();
				files = getFiles(internal, CACHE_EXTENSION);
			}
			break;
		}
		default:
		{
			files = new String[0];
			break;
		}
		}
		return files;
	}
	
	/**
	 * Filter used by deleteRecursive; a null checker means delete everything.
	 */
	private static interface FileChecker {
		boolean check(File f);
	};
	
	/**
	 * Lists the names ending in the suffix and strips it, e.g. "level1_DATA.csd" with suffix
	 * "_DATA.csd" becomes "level1"; a null directory, or one that cannot be listed, gives an empty
	 * array.
	 */
	private static String[] getFiles(File basedir, final String requiredExtension) {
		if(basedir == null)
			return new String[0];
		
		String[] files = basedir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String file) {
				return file.endsWith(requiredExtension);
			}
		});
		
		if(files == null) {
			return new String[0];
		} else {
			// trim files
			for(int i = 0; i < files.length; i++) {
				files[i] = files[i].substring(0, files[i].length()-requiredExtension.length());
			}
		}
		
		return files;
	}
	
	/**
	 * Plain concatenation with no de-duplication; the names from the first array come first.
	 */
	private static String[] mergeFileLists(String[] first, String[] second) {
		String[] merged = new String[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}
	
	/**
	 * Probes on the first call only and returns the cached answer after that.
	 */
	public static boolean getExternalCacheAvailable() {
		if(!checkedExternalCacheAvailable) {
			checkExternalCacheAvailable();
		}
		return externalCacheAvailable;
	}
	
	/**
	 * Attempt to determine if our application's external cache directory is available and writeable.
	 * Available results are returned by {@link #getExternalCacheAvailable()}
	 */
	public static boolean checkExternalCacheAvailable() {
		FileOutputStream out = null;
		FileInputStream in = null;
		boolean failed = false;
		
		// Re-probes on every call and refreshes the cached flags that getExternalCacheAvailable
		// reads.
		File externalCache = getContext().getExternalCacheDir();
		// A directory that is missing or lacks read or write permission is rejected without
		// touching the disk.
		if(externalCache == null || !externalCache.isDirectory() || !externalCache.canRead() || !externalCache.canWrite()) {
			externalCacheAvailable = false;
			Log.tagD(TAG, "External cache is not available");
		} else {
			// Try reading/writing a file
			Random random = new Random();
			// Writes one random byte to a randomly named file under a probe subdirectory and reads
			// it back; the cache counts as usable only when the same byte comes back.
			File dummyFile = new File(externalCache, "CSCheckExternalCacheFiles/"+random.nextLong());
			dummyFile.getParentFile().mkdirs();
			
			// Write
			byte outgoingData = (byte) random.nextInt(256);
			try {
				out = new FileOutputStream(dummyFile);
				out.write(outgoingData);
				out.close();
				out = null;
			} catch (IOException e) {
				Log.tagW(TAG, "Caught exception checking for external cache directory: %s", e);
				failed = true;
			}
			
			// Read
			if(!failed) {
				try {
					in = new FileInputStream(dummyFile);
					byte incomingData = (byte) in.read();
					failed = incomingData != outgoingData;
					in.close();
					in = null;
				} catch (IOException e) {
					Log.tagW(TAG, "Caught exception checking for external cache directory: %s", e);
					failed = true;
				}
			}

			// Streams are set to null after a successful close, so these only close streams left
			// open by an exception.
			if(out != null) {
				try {
					out.close();
				} catch(IOException e) { }
			}
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) { }
			}
			// The probe file is removed whatever the outcome; its subdirectory is left in place.
			dummyFile.delete();
			
			if(failed) {
				Log.tagW(TAG, "Failed to validate external cache directory");
			}
			externalCacheAvailable = !failed;
		}

		checkedExternalCacheAvailable = true;
		return externalCacheAvailable;
	}

	/**
	 * Applies one of three random mutations: delete 1-4 consecutive bytes, insert 1-4 random
	 * bytes, or overwrite 1-4 consecutive bytes. Deletion and overwrite cap the count at length-1,
	 * so at least one byte stays as it was. Null or empty input is returned unchanged.
	 */
	private static byte[] corrupt(byte[] bytes) {
		if(bytes != null && bytes.length != 0) {
			int corruption = Random.sharedRandom.nextInt(3);
			int startIndex = 0;
			int numElements = 0;

			byte[] byteBuffer;
			switch(corruption) {
			case 0:
				//char deletion
				//Never delete every byte
				numElements = bytes.length - 1;
				int maxBytesDeletion = Math.min(numElements, 4);
				//Pick a delete amount between 1 and max bytes deletion
				numElements = Random.sharedRandom.nextInt(maxBytesDeletion) + 1;
				// Example: length 10 gives a cap of 4; with 3 bytes deleted the start falls in
				// 0..6, and start 5 keeps bytes 0-4 and 8-9, giving 7 bytes.
				startIndex = Random.sharedRandom.nextInt(bytes.length - numElements);
				Log.tagD(TAG, "Deleted %d bytes in range (%d-%d)", numElements, startIndex, startIndex + numElements);

				//Create an array that is smaller than the input bytes
				byteBuffer = new byte[bytes.length - numElements];
				System.arraycopy(bytes, 0, byteBuffer, 0, startIndex);
				System.arraycopy(bytes, startIndex + numElements, byteBuffer, startIndex, byteBuffer.length - startIndex);
				bytes = byteBuffer;
				break;
			case 1:
				//char insertion
				numElements = Random.sharedRandom.nextInt(4) + 1; //Randomly insert between 1 and 4 bytes
				//Insert at any random byte in the array
				startIndex = Random.sharedRandom.nextInt(bytes.length);
				//Create an array that is bigger than the input array
				byteBuffer = new byte[bytes.length + numElements];
				//Copy all artifacts up to the insertion point of the new byte array
				System.arraycopy(bytes, 0, byteBuffer, 0, startIndex);
				Log.tagD(TAG, "Inserted %d bytes before byte %d", numElements, startIndex);
				// Example: length 5 with 2 bytes inserted at index 3 gives bytes 0-2, two random
				// bytes, then bytes 3-4, for 7 bytes in all.
				for(int i = 0; i < numElements; i++) {
					byteBuffer[startIndex + i] = (byte)Random.sharedRandom.nextInt(256);
				}
				//Insert the artifacts after the new bytes inside the new byte array
				System.arraycopy(bytes, startIndex, byteBuffer, startIndex + numElements, bytes.length - startIndex);
				bytes = byteBuffer;
				break;
			case 2:
				//char changed
				//Never change every byte
				numElements = bytes.length - 1;
				int maxBytesChanged = Math.min(numElements, 4);
				//Pick a change amount between 1 and max bytes changed
				numElements = Random.sharedRandom.nextInt(maxBytesChanged) + 1;
				startIndex = Random.sharedRandom.nextInt(bytes.length - numElements);
				Log.tagD(TAG, "Corrupted %d bytes in range (%d-%d)", numElements, startIndex, startIndex + numElements);
				for(int i = 0; i < numElements; i++) {
					// Overwrites in place, so the array passed in is itself modified and returned.
					bytes[startIndex + i] = (byte) Random.sharedRandom.nextInt(256);
				}
				break;
			default:
				break;
			}
		}
		return bytes;
	}
	
	/**
	 * Delete all stored data for the given StoreLocationTypes
	 * @param types
	 */
	public static void deleteAll(EnumSet<StoreLocationType> types) {
		// Clearing CACHE also clears the internal cache, since CACHE files may live in either
		// directory.
		if(types.contains(StoreLocationType.CACHE) || types.contains(StoreLocationType.CACHE_INTERNAL))
		{
			// With no checker, deleteRecursive removes every file and subdirectory, and then the
			// cache directory itself.
			deleteRecursive(getContext().getCacheDir(), null);
		}
		
		if(types.contains(StoreLocationType.CACHE))
		{
			File externalCache = getContext().getExternalCacheDir();
			if(externalCache != null)
				deleteRecursive(externalCache, null);
		}
		
		boolean eraseApplicationData = types.contains(StoreLocationType.APPLICATION);
		boolean eraseUserData = types.contains(StoreLocationType.DOCUMENTS);
		
		File filesDir = getContext().getFilesDir();
		// APPLICATION and DOCUMENTS share the files directory, so everything is removed only when
		// both are requested; otherwise the suffix filter picks out one kind.
		if(eraseApplicationData) {
			if(eraseUserData) {
				deleteRecursive(filesDir, null);
			} else {
				deleteRecursive(filesDir, new ExtensionFileChecker(APPLICATION_EXTENSION));
			}
		} else if(eraseUserData) {
			deleteRecursive(filesDir, new ExtensionFileChecker(DOCUMENTS_EXTENSION));
		}
	}
	
	/**
	 * Depth-first: children are handled before their directory, since File.delete only removes
	 * empty directories. With a checker, a directory is deleted only if its own name passes the
	 * check and it ended up empty.
	 */
	private static void deleteRecursive(File f, FileChecker checker) {
		for(File child : f.listFiles()) {
			if(child.isDirectory()) {
				deleteRecursive(child, checker);
			} else {
				if(checker == null || checker.check(child))
					child.delete();
			}
		}
		if(checker == null || checker.check(f))
			f.delete();
	}

	// ---------------- private methods -------------------
	
	private static class ExtensionFileChecker implements FileChecker {
		/**
		 * Suffix matched against the file name only, not the full path.
		 */
		String extension;
		
		public ExtensionFileChecker(String extension) {
			this.extension = extension;
		}
		
		@Override
		public boolean check(File f) {
			return f.getName().endsWith(extension);
		}
	}
	
	// ------------------ initialization --------------------
	
	/**
	 * Sets the context for the Store API.
	 * 
	 * @param context
	 *            context for the Store API
	 */
	public static void setContext(final Context context) {
		// Must run before any storage call; all directories come from this context.
		Store.context = context;
	}
	
	private static Context getContext() {
		return context;
	}
	
	// ------------------ upgrading 1.2 data --------------------
	
	public static byte[] upgradeFromPreviousFramework(String extension) {
		// Migrates the legacy file named extension+"_DATA.dat": the legacy file is deleted from
		// the files directory and its key-1 block is rewritten with writeData to the default
		// location. The block is returned even when the rewrite or the delete fails; null means
		// there was nothing to migrate.
		String oldName = extension + "_DATA.dat";
		byte[] plainData = loadOldFileInformation(oldName);

		if (plainData != null) {
			boolean deleteSucceeded = getContext().deleteFile(oldName);
			if (writeData(plainData, extension) && deleteSucceeded) {
				// upgrade to 2.0 succeeded
				Log.tagD(TAG, "Finished upgrading 1.2 saved data to 2.0 saved data.");
			} else {
				// upgrade failed
				Log.tagD(TAG, "Error while upgrading 1.2 saved data to 2.0 saved data.");
			}
		}

		return plainData;
	}

	/**
	 * Parses the legacy layout of big-endian ints: an item count, a block size that is read but
	 * not otherwise used, then for each item a key, a size and that many bytes. Only the last
	 * block with key 1 is kept. A -1 header field, or a block read that hits end of file, returns
	 * null; a caught exception returns whatever was gathered so far.
	 */
	private static byte[] loadOldFileInformation(String oldName) {
		byte[] stateInfo = null;
		FileInputStream fis = null;
		try {
			fis = getContext().openFileInput(oldName);
			byte[] loadArray = new byte[4];
			int bytesRead = 0;
			if (fis.available() > 0) {
				bytesRead = fis.read(loadArray);
				int numItems = readInt(loadArray);
				if (numItems == -1)
					return null;
				bytesRead = fis.read(loadArray);
				int blocksize = readInt(loadArray);
				if (blocksize == -1)
					return null;
				for (int i = 0; i < numItems; i++) {
					byte[] block;
					bytesRead = fis.read(loadArray);
					int key = readInt(loadArray);
					if (key == -1)
						return null;
					bytesRead = fis.read(loadArray);
					int size = readInt(loadArray);
					if (size == -1)
						return null;
					block = new byte[size];
					bytesRead = fis.read(block);

					if (key == 1) {
						stateInfo = block;
					}

					if (bytesRead == -1)
						return null;
				}
			}

			fis.close();
			fis = null;
			Log.tagD(TAG, "Found and loaded some old data to upgrade");

		} catch (Exception e) {

		}
		if (fis != null) {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return stateInfo;
	}

	/**
	 * Decodes four bytes big-endian, e.g. {0,0,1,2} gives 258; the & 0xff stops negative bytes
	 * from sign-extending.
	 */
	private static int readInt(byte[] array) {
		return ((array[0] & 0xff) << 24) | ((array[1] & 0xff) << 16) | ((array[2] & 0xff) << 8) | ((array[3] & 0xff) << 0);
	}

	/**
	 * Blocks while this name's final File is in atomicWriteFiles, that is, between an atomic
	 * close() and its rename; an interrupt is swallowed and the wait resumes. Entries are matched
	 * by File.equals, so the same name and location must resolve to the same path.
	 */
	private static void waitForPreviousAtomicOperationsToFinish(String name, StoreLocationType locationType) {
		File file = getFile(name, locationType);
		synchronized(atomicWriteFiles) {
			while(atomicWriteFiles.contains(file)) {
				try {
					atomicWriteFiles.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Copies the full contents and overwrites the target; returns false on any IO error, and both
	 * streams are closed in every case.
	 */
	private static boolean copyFile(File from, File to) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean success = true;
		try {
			fis = new FileInputStream(from);
			fos = new FileOutputStream(to);
			
			byte[] buffer = new byte[16380*4];
			int count;
			boolean eof = false;
			while(!eof) {
				count = fis.read(buffer);
				if(count < 0)
					eof = true;
				if(!eof)
					fos.write(buffer, 0, count);
			}
		} catch (IOException e) {
			success = false;
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException e) { }
			}
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException e) { }
			}
		}
		return success;
	}
	
	/**
	 * Final-target Files whose atomic rename is pending; also the monitor that waiters block on
	 * and finishAtomicWrite notifies.
	 */
	private static HashSet<File> atomicWriteFiles = new HashSet<File>();
	public static class StoreOutputStream extends OutputStream {
		@SuppressLint("WorldReadableFiles")
		public StoreOutputStream(String storeName, StoreLocationType locationType, boolean append, boolean atomic, boolean finishAtomicSaveOnCurrentThread) throws IOException {
			// An atomic stream first waits for any pending rename of the same name, then writes to
			// storeName+"_temp" with the location's suffix.
			open = true;
			this.append = append;
			this.atomic = atomic;
			this.storeType = locationType;
			this.storeName = storeName;
			String filename;
			this.finishAtomicWriteOnCurrentThread = finishAtomicSaveOnCurrentThread;
			if(this.atomic) {
				waitForPreviousAtomicOperationsToFinish(storeName, locationType);
				tempName = storeName + "_temp";
				filename = getStoreFilename(tempName, locationType);
			} else {
				filename = getStoreFilename(storeName, locationType);
			}
			// An atomic append starts the temp file as a copy of the current file, so appended
			// bytes land after the existing content; with no current file, any stale temp file is
			// removed so the append starts empty.
			if(this.append && this.atomic) {
				File storeFile = getFile(storeName, this.storeType);
				File tempFile = getFile(tempName, this.storeType);
				if(storeFile.exists()) {
					if(!copyFile(storeFile, tempFile)) {
						throw new IOException("Atomic append: couldn't copy file");
					}
				} else {
					if(tempFile.exists() && !tempFile.delete()) {
						throw new IOException("Atomic append: couldn't delete old temp file");
					}
				}
			}
			// CACHE writes go to the external cache when the probe found it usable, otherwise to
			// the internal cache, matching where getFile looks.
			switch(locationType) {
			case CACHE:
				File externalCacheDir = getExternalCacheAvailable() ? getContext().getExternalCacheDir() : null;
				if(externalCacheDir != null) {
					wrappedStream = new FileOutputStream(new File(externalCacheDir, filename), this.append);
					break;
				}
				// fall through
			case CACHE_INTERNAL:
				wrappedStream = new FileOutputStream(new File(getContext().getCacheDir(), filename), this.append);
				break;
			case DOCUMENTS:
				// Append mode adds MODE_APPEND; otherwise the file is truncated.
				wrappedStream = getContext().openFileOutput(filename, Context.MODE_PRIVATE | (this.append ? Context.MODE_APPEND : 0));
				break;
			default:
				wrappedStream = getContext().openFileOutput(filename, Context.MODE_PRIVATE | (this.append ? Context.MODE_APPEND : 0));
			}
		}

		@Override
		public void write(int oneByte) throws IOException {
			wrappedStream.write(oneByte);
		}


		@Override
		public void write(byte[] buffer) throws IOException {
			wrappedStream.write(buffer);
		}


		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			wrappedStream.write(buffer, offset, length);
		}


		@Override
		public void flush() throws IOException {
			wrappedStream.flush();
		}


		@Override
		public void close() throws IOException {
			// Closing twice is a no-op.
			if(open) {
				open = false;
				wrappedStream.close();
				// The target is registered as pending before the rename starts, so readers
				// arriving in between wait instead of reading the old file.
				if(atomic) {
					synchronized(atomicWriteFiles) {
						atomicWriteFiles.add(getFile(storeName, storeType));
					}
					if(finishAtomicWriteOnCurrentThread) {
						finishAtomicWrite();
					} else {
						// The rename then finishes asynchronously, and close() returns before the
						// new content is in place.
						Director.runOnBackgroundThread(new Runnable() {
							public void run() {
								finishAtomicWrite();
							}
						});
					}
				}
			}
		}
		
		/**
		 * Syncs the temp file to disk through the native fsync, then renames it over the target; a
		 * failed sync or a missing native library only logs, and the rename still happens. The
		 * target is released and waiters are woken even if the rename fails, so they do not block
		 * forever.
		 */
		private void finishAtomicWrite() {
		    File tempFile = getFile(tempName, storeType); 
		    try {
		        if (!fsync(tempFile.getAbsolutePath())) {
		            Log.tagW(TAG,
		                "Couldn't sync file at %s for atomic save. Proceeding with rename anyway...", tempFile);
		        }

		    } catch (UnsatisfiedLinkError e) {
		        Log.tagW(TAG, "Unsatisfied Link Error while trying to sync file at %s for atomic save. "
		            + "Proceeding with rename anyway...", tempFile);
		    }
			
			File destination = getFile(storeName, storeType);
			if(!tempFile.renameTo(destination)) {
				Log.tagW(TAG, "Couldn't rename temp file! (%s -> %s)", tempName, storeName);
			}
			synchronized(atomicWriteFiles) {
				atomicWriteFiles.remove(destination);
				atomicWriteFiles.notifyAll();
			}
		}
		
		/**
		 * Discards an atomic write by deleting its temp file without renaming, so the target keeps
		 * its old content; after close() it does nothing.
		 */
		public void abort() {
			if(open) {
				open = false;
				try {
					wrappedStream.close();
				} catch (IOException e) {
				}
				if(atomic) {
					File tempFile = getFile(tempName, storeType);
					tempFile.delete();
				} else {
					Log.tagW(TAG, "abort() called on nonatomic StoreOutputStream. This has no effect.");
				}
			}
		}

		/**
		 * storeName is the caller's name without a suffix; tempName is storeName+"_temp" and is
		 * set only for atomic streams.
		 */
		private String storeName, tempName;
		private boolean open;
		private boolean append, atomic;
		private FileOutputStream wrappedStream;
		private StoreLocationType storeType;
		private boolean finishAtomicWriteOnCurrentThread;
	}

	/**
	 * Native sync of the file at path; the caller treats false as a failed sync, and calling it
	 * when the native library is not loaded throws UnsatisfiedLinkError.
	 */
	private static native boolean fsync(String path);
}
