package com.welronix.system;

import com.welronix.system.saving.Store;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * A filesystem wrapper class that provides API for remote file packages.
 * 
 * The class iterates over files to ensure that the package URL exists at that
 * location, and stores associations between URLs and owner ID's to ensure that
 * packages can be removed from disk when no one is using them.
 */
public class RemotePackageManager {
	/**
	 * The document subdir where we're look for stored remote files
	 */
	private static final String documentSubdir = "remotePackages";

	/**
	 * The file extension for package metadata files
	 */
	private static final String metadataFileExtension = ".plist";

	/**
	 * Common dictionary key used by this class
	 */
	private static final String ownersDictionaryKey = "owners";

	/**
	 * The store location where the remote packages are kept
	 */
	private static final Store.StoreLocationType defaultLocation = Store.StoreLocationType.APPLICATION;

	// The shared manager
	private static RemotePackageManager sharedManager = null;

	// The root directory where we're caching remote files. It's
	// APPLICATION/documentSubdir
	private String documentRoot;

	private Map<String, String> packageNameToURLMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	// We need to keep track of the packages, where they are in the process of
	// getting moved onto disk, etc...
	// This should never be null.
	private Dictionary packageStateDictionary = new Dictionary();

	/**
	 * Enumerated constant for package state
	 */
	private enum RemotePackageFileState {
		RemotePackageFileStateMissing, RemotePackageFileStateIncoming, RemotePackageFileStatePresent
	}

	/**
	 * Holds information about download status from a remote package file
	 */
	public static class IncomingRemotePackageInfo {
		/**
		 * No need for a public constructor, instance is initially created in
		 * RemotePackageManager
		 * 
		 */
		private IncomingRemotePackageInfo(RemotePackageFileInfo info) {
			this.info = info;
		}

		/**
		 * Enumerated constant denoting package status
		 */
		public enum State {
			DOWNLOADING, PROCESSING, COMPLETE
		}

		// The state of the incoming file.
		private State state;

		/**
		 * Returns the current state of the incoming file
		 * 
		 * @return The current state of the incoming file
		 */
		public State getState() {
			return this.state;
		}

		/**
		 * Returns the total size of this downloading package, or -1 if no
		 * download status is available for the package.
		 * 
		 * @return The total package size, or -1 if it is unknown
		 */
		public int getPackageSize() {
			RemoteResource.IncomingFileInfo fileInfo = this.getIncomingFile();
			return fileInfo != null ? fileInfo.getTotalSize() : -1;
		}

		/**
		 * Returns the number of bytes downloaded so far
		 * 
		 * @return The number of bytes downloaded so far
		 */
		public int getDownloadedSize() {
			RemoteResource.IncomingFileInfo fileInfo = this.getIncomingFile();
			return fileInfo != null ? fileInfo.getDownloadedSize() : 0;

		}

		/**
		 * Remote file info
		 */
		private RemoteResource.IncomingFileInfo remoteResourceInfo;

		// our file info
		private RemotePackageFileInfo info;

		/**
		 * The remote resource file info so we know package size/download
		 * progress
		 * 
		 * @return The package file info of the resource we're downloading
		 */
		private RemoteResource.IncomingFileInfo getIncomingFile() {
			if (this.remoteResourceInfo == null) {
				this.remoteResourceInfo = RemoteResource
						.getDownloadStatus(info.packageURL);
			}
			return this.remoteResourceInfo;
		}
	}

	/**
	 * Metadata object for remote packages. Basically this lets us keep track of
	 * state so we don't download multiple times, etc...
	 */
	private class RemotePackageFileInfo {
		// Lock for this package
		private Object lock = new Object();

		// Owner cache
		private Dictionary metadata;

		/**
		 * Returns the metadata dictionary for this package from disk if it
		 * exists, or a new instance if it doesn't yet exist.
		 * 
		 * @return The metadata dictionary for this package
		 */
		public Dictionary getMetadata() {
			// Loads lazily and writes immediately, so the metadata file exists on disk once
			// metadata has been requested, even for a new empty dictionary.
			if (this.metadata == null) {
				Dictionary cached = null;
				File metadataFile = new File(metadataFilePathForPackage(packageURL));
				if (metadataFile.exists()) {
					cached = Dictionary.getDictionaryWithContentsOfFile(metadataFile);
				}

				if (cached == null) {
					cached = new Dictionary();
					cached.putList(ownersDictionaryKey, new ArrayList<String>());
					
				}

				this.metadata = cached;
				// writeMetadataToFile calls getMetadata, which is safe here only because
				// this.metadata was assigned just before. Moving that assignment below this call
				// would recurse without end.
				this.writeMetadataToFile();
			}

			return this.metadata;
		}

		/**
		 * Adds the given owner to the metadata
		 * 
		 * @param owner
		 */
		public void addOwner(String owner) {
			Dictionary metadata = this.getMetadata();
			List<String> ownersList = metadata.getList(ownersDictionaryKey,
					new ArrayList<String>());
			// Duplicate owners are ignored. A null owner is never stored, but it still causes the
			// metadata file to be written.
			if (!ownersList.contains(owner)) {
				if(owner != null)
					ownersList.add(owner);
				metadata.putList(ownersDictionaryKey, ownersList);
				this.writeMetadataToFile();
			}
		}

		/**
		 * Removes the given owner from this file in the case where they have already owned it.
		 * 
		 * @param owner
		 * @return
		 */
		public boolean removeOwner(String owner) {
			boolean result = false;
			if (owner != null) {
				Dictionary metadata = this.getMetadata();
				List<String> ownersList = metadata.getList(ownersDictionaryKey,
						new ArrayList<String>());
				// An empty owner list also counts as a successful removal. It leads to
				// cleanupPackage, so a package whose last owner leaves is deleted from disk rather
				// than kept with no owners.
				if (ownersList.size() <= 0 || ownersList.contains(owner)) {
					// Only remove from the list if the item exists there
					ownersList.remove(owner);
					if (ownersList.size() > 0) {
						this.writeMetadataToFile();
					} else {
						// cleanupPackage deletes the metadata file, but the cached metadata
						// dictionary stays on this info object. The next getMetadata will not
						// reread or rewrite the file.
						cleanupPackage(this);
					}
					result = true;
				}
			}
			return result;
		}

		/**
		 * Writes the metadata instance to the filesystem
		 */
		private void writeMetadataToFile() {
			Dictionary dict = this.getMetadata();
			File metadataFile = new File(metadataFilePathForPackage(packageURL));
			if (dict == null) {
				// Just get rid of the metadata file.
				metadataFile.delete();
			} else {
				ByteArrayOutputStream byteStream = null;
				FileOutputStream outStream = null;
				try {
					byteStream = new ByteArrayOutputStream();
					// Serializes into memory first, so the file is opened for writing only after
					// serialization succeeded.
					PropertyListWriter.writeObjectToStream(dict, byteStream);
					outStream = new FileOutputStream(metadataFile);
					byte[] byteStreamData = byteStream.toByteArray();
					outStream.write(byteStreamData);

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (byteStream != null) {
						try {
							byteStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// The package URL this info belongs to.
		public String packageURL;

		// The state
		public RemotePackageFileState state = RemotePackageFileState.RemotePackageFileStateMissing;

		/**
		 * The remote resource info. We will hold on to this in case there are
		 * any external API calls asking for status updates.
		 */
		public IncomingRemotePackageInfo incomingPackageInfo;

		/**
		 * We may need to handle release calls asynchronously. Do so by keeping
		 * track of the ones we need to release here. This should only contain
		 * something if the object is asynchronously downloading. If the file is
		 * fully downloaded, you can just release it.
		 */
		public ArrayList<String> releaseOwnerQueue = new ArrayList<String>();

		/**
		 * Owners to add once the download has finished
		 */
		public ArrayList<String> addOwnerQueue = new ArrayList<String>();

	}

	// Singleton constructor
	static {
		// Do any sweeping for tarballs lost on cancellations
		for(String currentFile : RemoteResource.getCachedFiles()) {
			if(currentFile.toLowerCase().endsWith(".tar") || currentFile.toLowerCase().endsWith(".tar.gz")) {
				// We've detected a leftover tarball/gzip. Clean up after end.
				RemoteResource.deleteCachedRemoteResource(currentFile);
			}
		}
		if (RemotePackageManager.sharedManager == null) {
			RemotePackageManager.sharedManager = new RemotePackageManager();
		}
	}

	private RemotePackageManager() {
		/*
		 * Iterate over packages to find their states
		 * There should be a metadata file for each folder and vice versa
		 * Any metadata file or package folder without a corresponding file should be deleted from this list
		 */
		ArrayList<String> orphanedItems = new ArrayList<String>();
		String storeDir = this.getStorageDirectory();
		File f = new File(storeDir);
		
		// f.list() returns null if the directory cannot be listed; getStorageDirectory creates it
		// beforehand.
		String[] fileArray = f.list();
		for (String filename : fileArray) {
			// Pairs each "<folder>.plist" with its "<folder>" directory in either listing order.
			// Whichever name is seen first is added, and its partner removes it, so only unpaired
			// names remain afterwards.
			if(filename.endsWith(metadataFileExtension)) {
				String nominalFilename = filename.substring(0, filename.length() -metadataFileExtension.length());
				if(orphanedItems.contains(nominalFilename)) {
					orphanedItems.remove(nominalFilename);
				}
				else {
					orphanedItems.add(filename);
				}
				String absoluteURL = RemotePackageManager.URLFromFolderName(filename.substring(0, filename.length() - metadataFileExtension.length()));
				RemotePackageFileInfo packageInfo = this
						.remotePackageStateInfoForURL(absoluteURL);
				File file = new File(this.filePathForPackage(absoluteURL));
				if (file.exists()) {
					// We have recovered metadata, and the folder exists. It should be good to go
					packageInfo.state = RemotePackageFileState.RemotePackageFileStatePresent;
					this.packageNameToURLMap.put(this.getShortPackageName(absoluteURL), absoluteURL);
				}
			}
			else {
				// Either orphaned metadata or package folder if this list is populated after the previous loop
				String expectedFilename = filename + metadataFileExtension;
				if(orphanedItems.contains(expectedFilename)) {
					orphanedItems.remove(expectedFilename);
				}
				else {
					orphanedItems.add(filename);
				}
			}
		}
		
		// Process the orphaned list here. Get rid of files that are orphaned.
		for(String filename : orphanedItems) {
			if(filename.endsWith(metadataFileExtension)) {
				// Metadata for a package doesn't exist. Prepare to wipe. Will also wipe package folder.
				RemotePackageFileInfo info = this.remotePackageStateInfoForURL(RemotePackageManager.URLFromFolderName(filename.substring(0, filename.length() - metadataFileExtension.length())));
				// Orphaned metadata has no folder, so cleanupPackage deletes the plist and any
				// leftover cache for that URL.
				this.cleanupPackage(info); // This will also wipe the package data
			}
			else {
				// There exists a folder without a metadata file for it. We should wipe the folder
				File f2 = new File(this.getStorageDirectory() + File.separator + filename);
				deleteFolder(f2);
			}
		}
	}

	public static RemotePackageManager getSharedManager() {
		return RemotePackageManager.sharedManager;
	}

	/**
	 * Returns a fully qualified url or null if the package name cannot be
	 * matched to a valid URL package on disk
	 * 
	 * @param url
	 *            The URL potentially containing a package partial
	 * @return The fully qualified URL, or null if the package could not be
	 *         matched to a valid package
	 */
	private String updatePackageURL(String url) {
		String result = url;
		if (url.startsWith("package://")) {
			String urlPartial = null;
			int packageIndex = url.indexOf(".tar.gz");
			if (packageIndex == -1) {
				result = null;
			} else {
				// There's a package identifier contained in the URL. Parse it
				// out. Add 7 to include the .tar.gz extension
				urlPartial = url.substring(10, packageIndex + 7);
				String fullURL = this.packageNameToURLMap.get(urlPartial);
				if (fullURL == null) {
					result = null;
				} else {
					result = fullURL + url.substring(packageIndex + 7);
				}
			}
		}
		return result;
	}

	/**
	 * Determines whether a given URL denotes a remote package in one of the
	 * recognized formats
	 * 
	 * @param url
	 *            The URL in question
	 * @return True if the file type is a remote package, false otherwise
	 */
	public boolean isRemotePackage(String url) {
		return url.toLowerCase().contains(".tar.gz");
	}

	/**
	 * Returns a URL to the packaged resource if it exists on disk.
	 * 
	 * @param url
	 *            The absolute URL to the remote resource
	 * @return The File object representing the remote file. Null if the file
	 *         does not exist at this time.
	 */
	public File localFileForRemotePackageResource(String url) {
		File file = null;

		url = this.updatePackageURL(url); // Handle the package:// exception in
											// the case where the url is bad

		if (url != null) {
			String fileName = this.resourceNameFromURL(url); // Gets the resource
																// from the URL
			if (fileName != null) {
				String directory = this.packageNameFromURL(url); // Strips the
																	// resource,
																	// leaving
																	// the
																	// package
																	// name
																	// (i.e.
																	// everything
																	// up to the
																	// trailing
																	// colon)

				if (this.packageExists(directory)) {
					// We should have a file! Check it out
					String filePath = this.pathForFile(fileName, directory);
					File testFile = new File(filePath);

					// Satisfying this condition will get us our file
					if (testFile.exists()) {
						file = testFile;
					}
				}
			}
		}
		return file;
	}

	/**
	 * Returns just the package name from the URL, that is, the URL stripped
	 * of its trailing resource.
	 * 
	 * @param url
	 *            The URL to the resource
	 * @return The package name from that URL
	 */
	public String packageNameFromURL(String url) {
		String result = url;

		int index = this.findLastColonOfAtLeastTwo(url);
		if (index != -1) {
			result = url.substring(0, index);
		}

		return result;
	}

	/**
	 * Gets the resource portion of the URL.
	 * 
	 * @param url
	 *            The absolute URL that should contain the resource name and the
	 *            package name
	 * @return The file path from the URL
	 */
	public String resourceNameFromURL(String url) {
		String result = null;

		int index = this.findLastColonOfAtLeastTwo(url);
		if (index != -1) {
			// Resource exists. Return the result
			result = url.substring(index + 1);
		}

		return result;
	}

	/**
	 * Returns the name of the package given the package URL. For example,
	 * returns OliverTwist.tar.gz if the package was at
	 * http://packages.example/OliverTwist.tar.gz
	 * 
	 * @param absoluteURL
	 *            The package URL
	 * @return The short package name
	 */
	private String getShortPackageName(String absoluteURL) {
		int index = absoluteURL.lastIndexOf("/");
		return absoluteURL.substring(index + 1);
	}

	/**
	 * Finds the last colon of a substring. Returns -1 if the string does not
	 * have at least two colons
	 * 
	 * @param absoluteURL
	 *            The URL to the resource
	 * @return The last colon associated with the file path
	 */
	private int findLastColonOfAtLeastTwo(String absoluteURL) {
		int result = absoluteURL.lastIndexOf(":");
		if (result == -1 || absoluteURL.indexOf(":") == result) {
			result = -1;
		}

		return result;
	}

	/**
	 * Returns the info object for the package download
	 * 
	 * @param packageURL
	 *            The package URL we're looking for
	 * @return The incoming package info object from the remote resource
	 */
	public IncomingRemotePackageInfo getDownloadStatus(String packageURL) {
		// Recover the object from our remote packages dictionary. If it isn't
		// there yet, this will automatically create it.
		RemotePackageFileInfo fileInfo = this
				.remotePackageStateInfoForURL(packageURL);

		// Null unless a download has started for this URL in this process, and reset to null after
		// a failed download.
		return fileInfo.incomingPackageInfo;
	}

	/**
	 * Convenience method for determining if a remote file exists
	 * 
	 * @param packageURL
	 *            The URL to the remote package
	 * @return True if the file exists, false if the file does not
	 */
	public boolean packageExists(String packageURL) {
		return this.packageExists(packageURL, null);
	}

	/**
	 * Determines if the given package exists. Note: using
	 * packagesOwnedBy method, if a package remains on disk with no owner, it
	 * will never show up as a package owned by anybody.
	 * 
	 * @param packageURL
	 *            The URL to the package in question
	 * @param ownerID
	 *            The name of the owner
	 * @return True if the package exists, false otherwise
	 */
	public boolean packageExists(String packageURL, String ownerID) {
		boolean result = false;
		List<String> ownedPackages = this.packagesOwnedBy(ownerID);
		if (ownedPackages.contains(packageURL)) {
			result = true;
		}
		return result;
	}

	/**
	 * Retains a package on the disk so it can be used. Will fail if the package
	 * is not on disk, or is in an inconsistent state.
	 * 
	 * @param packageURL
	 *            The URL to the package
	 * @param ownerID
	 *            The name of the owner requesting the retain
	 * @return True if the file was successfully retained, false if something
	 *         went wrong
	 */
	public boolean retainPackage(String packageURL, String ownerID) {
		boolean result = false;

		RemotePackageFileInfo info = this
				.remotePackageStateInfoForURL(packageURL);
		synchronized (info.lock) {
			// Retaining only records an owner for a package already on disk. It never starts a
			// download.
			if (info.state != RemotePackageFileState.RemotePackageFileStatePresent) {
				result = false; // No retaining something that doesn't exist
			} else {
				info.addOwner(ownerID);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Loads a packaged app onto the local filesystem if it does not already
	 * exist
	 * 
	 * @param packageURL
	 *            The URL to the package the user wants to load
	 * @param ownerID
	 *            The ownerID who is requesting this package. Useful for
	 *            dereferencing once it's safe to free up memory
	 * @return Generally, returns true if the call suceeded, false if it fails.
	 *         In most operations (that is, performing loadPackage is reduced to
	 *         a no-op if the file exists) NOTE: Performing a loadPackage where
	 *         the packageState was in the inconsistent
	 *         RemotePackageFileStateIncoming state will result in true being
	 *         returned if the incoming file succeeded, or false if the incoming
	 *         file failed. Checking the file status can be performed by calling
	 *         packagesOwnedBy()
	 */
	public boolean loadPackage(String packageURL, String ownerID) {
		boolean result = false;
		boolean needsDownload = false;
		RemotePackageFileInfo info = this
				.remotePackageStateInfoForURL(packageURL);
		synchronized (info.lock) {
			switch (info.state) {
			case RemotePackageFileStateIncoming:
				if (ownerID != null) {
					if (info.releaseOwnerQueue.contains(ownerID)) {
						// Revoke the release.
						info.releaseOwnerQueue.remove(ownerID);
					}

					if (!info.addOwnerQueue.contains(ownerID)) {
						// Add the owner if it doesn't already exist
						info.addOwnerQueue.add(ownerID);
					}
				}

				// Wait until the other download has finished
				while (info.state == RemotePackageFileState.RemotePackageFileStateIncoming) {
					// We should own the lock at the moment
					try {
						info.lock.wait(); // Releases the lock while waiting
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Check the result. Should expect a Present here
				if (info.state == RemotePackageFileState.RemotePackageFileStatePresent) {
					result = true;
				}
				break;
			case RemotePackageFileStateMissing:
				// Moving to Incoming while holding the lock makes this caller the only one that
				// downloads. Later callers see Incoming and wait or queue instead.
				result = true; // Return value may change after stuff has
								// downloaded
				info.state = RemotePackageFileState.RemotePackageFileStateIncoming;
				needsDownload = true;

				// Don't forget to add the owner queue
				if (ownerID != null) {
					info.addOwnerQueue.add(ownerID);
				}
				break;
			case RemotePackageFileStatePresent:
				result = true;
				info.addOwner(ownerID); // Add the actual owner
				break;
			}
			if (needsDownload) {
				info.incomingPackageInfo = new IncomingRemotePackageInfo(info);
			}
		}

		if (needsDownload) {
			// packageExists with a null owner is true for any Present package. The state was just
			// set to Incoming, so the download normally runs.
			if (!this.packageExists(packageURL)) {
				// This blocks until the download has completed. Package should
				// only be unzipped once the download is complete.
				needsDownload = this.downloadPackage(info);

				// If the download fails, the file should revert back to a
				// missing state
				synchronized (info.lock) {
					result = needsDownload;
					if (!needsDownload) {
						info.incomingPackageInfo = null;
						this.cleanupPackage(info);
						info.state = RemotePackageFileState.RemotePackageFileStateMissing;
						info.lock.notifyAll();
						return result;
					}
				}

				// Insert it into the map. If we can't find it in there, we have
				// a problem, as we might not be able to respond properly
				this.packageNameToURLMap.put(this
						.getShortPackageName(packageURL), packageURL);
			}

			// Delete the downloaded archives from the remote cache
			this.deleteCacheForPackage(packageURL);

			// Apply the owner changes queued up during the download
			synchronized (info.lock) {
				// With a non-null caller, its own queued entry may have been removed by a
				// releasePackage during the download. An empty add queue then means nobody wants
				// the package, so it is deleted again.
				if (ownerID != null) {
					if (info.addOwnerQueue.size() == 0) {
						// No one has pointed at the package in the meantime,
						// which means we will need to
						// get rid of it
						this.cleanupPackage(info);
						info.state = RemotePackageFileState.RemotePackageFileStateMissing;
					} else {
						// Package succeeded, register the queued owners
						for (String s : info.addOwnerQueue) {
							info.addOwner(s);
						}
						info.state = RemotePackageFileState.RemotePackageFileStatePresent;
					}
				} else {
					// With a null caller, the package is discarded only if releases arrived and no
					// adds remain. Otherwise a null owner is recorded so the package still counts
					// as present.
					if (info.addOwnerQueue.size() == 0
							&& info.releaseOwnerQueue.size() > 0) {
						// We had release calls before the package was
						// downloaded. We need to clean up after ourselves
						this.cleanupPackage(info);
						info.state = RemotePackageFileState.RemotePackageFileStateMissing;
					} else {
						if (info.addOwnerQueue.size() > 0) {
							for (String s : info.addOwnerQueue) {
								info.addOwner(s);
							}
						} else {
							// Register the null owner
							info.addOwner(null);
						}
						info.state = RemotePackageFileState.RemotePackageFileStatePresent;
					}
				}

				// Clean up after ourselves
				info.addOwnerQueue.clear();
				info.releaseOwnerQueue.clear();

				// Wake up any threads waiting on this package
				info.lock.notifyAll();
			}
		}
		return result;
	}

	/**
	 * Releases an owner's hold on a remote package.
	 * 
	 * @param packageURL The URL to the protected package.
	 * @param ownerID The onwer ID that's trying to release the URL
	 * @return True if we're OK to release it, false if the ownerID is not registered on packageURL
	 */
	public boolean releasePackage(String packageURL, String ownerID) {		
		boolean result = false;
		RemotePackageFileInfo info = this
				.remotePackageStateInfoForURL(packageURL);
		synchronized (info.lock) {
			switch (info.state) {
			case RemotePackageFileStateIncoming:
				// Not yet downloaded. Queue up a release request
				if (ownerID != null) {
					// While downloading, a release first cancels a pending add by the same owner,
					// and is otherwise queued. loadPackage reads both queues once the download
					// finishes.
					if (info.addOwnerQueue.contains(ownerID)) {
						// Revoke the add to the owner queue
						info.addOwnerQueue.remove(ownerID);
					} else if (!info.releaseOwnerQueue.contains(ownerID)) {
						// If the add owner queue was populated, we should just
						// remove it there. Otherwise, queue up a release call
						// for when it does download
						info.releaseOwnerQueue.add(ownerID);
					}
				}
				result = true;
				break;
			case RemotePackageFileStateMissing:
				// Package has already been removed from disk. Just kick out
				result = true;
				break;
			case RemotePackageFileStatePresent:
				if(ownerID != null)
					result = info.removeOwner(ownerID);
				else {
					// This is a nil owner... per se.
					if(ownersForPackageInternal(packageURL).size() == 0)
						this.cleanupPackage(info);
					result = true;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the path to a file, given the name of a file and a package URL.
	 * 
	 * @param fileName
	 *            The name of the file, relative to the root directory.
	 * @param packageURL
	 *            The package URL without the resource file
	 * @return The absolute path to the file
	 */
	public String pathForFile(String fileName, String packageURL) {
		String result = null;
		String tmp = this.updatePackageURL(packageURL); // Rectify any package://
													// URLs
		if (tmp != null) {
			packageURL = tmp;
		}

		result = this.getStorageDirectory()
				+ File.separator + this.folderNameFromURL(packageURL)
				+ File.separator + fileName;

		return result;
	}

	/**
	 * A private method to clean up the text files in the event there is an
	 * error parsing the package or something fails. It will remove metadata
	 * files and delete the folder, then will reset the state of the object
	 * 
	 * @param info
	 *            The info that should be updated if the cleanup goes down
	 */
	private void cleanupPackage(RemotePackageFileInfo info) {
		String packageURL = info.packageURL;

		// Delete the metadata file
		String metadataPath = this.metadataFilePathForPackage(packageURL);
		File file = new File(metadataPath);
		file.delete();

		String filePath = this.filePathForPackage(packageURL);
		// Cached scaled images whose keys start with the URL, with ':' and '/' replaced by '_',
		// belong to this package and are cleared with it.
		final String deletePrefix = packageURL.replace(':', '_').replace('/',
				'_');
		ScaledImageDataProvider
				.clearCachedImages(new ScaledImageDataProvider.CachedImageFilter() {
					public boolean deleteCacheFile(String key, String fileName) {
						return key.startsWith(deletePrefix);
					}
				});

		// The folder goes after the metadata file. The constructor would delete a folder left
		// without metadata on the next start.
		deleteFolder(new File(filePath));

		// Delete the cached package archives as well
		this.deleteCacheForPackage(packageURL);

		info.state = RemotePackageFileState.RemotePackageFileStateMissing;
	}
	
	/**
	 * A recursive method that deletes the contents of the folder and the folder itself
	 * @param directory The directory to iterate over and delete
	 */
	private void deleteFolder(File directory) {
		if(directory != null) {
			File[] items = directory.listFiles();
			if (items != null) {
				for (File item : items) {
					if (item.isDirectory()) {
						this.deleteFolder(item);
					} else {
						item.delete();
					}
				}
			}
			directory.delete();
		}
	}

	/**
	 * Deletes the remote .tar and .tar.gz from the filesystem
	 * 
	 * @param packageURL
	 *            The URL to the package in question
	 */
	private void deleteCacheForPackage(String packageURL) {
		RemoteResource.deleteCachedRemoteResource(packageURL);
		// Also removes the intermediate .tar that unGzip writes next to the .tar.gz in the cache.
		RemoteResource
				.deleteCachedRemoteResource(packageURL.replace(".gz", ""));
	}

	/**
	 * The list of owners for a given package
	 * 
	 * @param packageURL
	 *            The URL to the package
	 * @return A list of owners for that package
	 */
	public List<String> ownersForPackage(String packageURL) {
		List<String> ownersList = null;
		RemotePackageFileInfo info = this
				.remotePackageStateInfoForURL(packageURL);
		synchronized (info.lock) {
			ownersList = new ArrayList<String>(info.getMetadata().getList(
					ownersDictionaryKey, Collections.<String> emptyList()));
		}
		return ownersList;
	}
	
	private List<String> ownersForPackageInternal(String packageURL) {
		Dictionary metadata = this.remotePackageStateInfoForURL(packageURL)
		.getMetadata();
		return metadata.getList(ownersDictionaryKey,
				Collections.<String> emptyList());
	}

	/**
	 * Returns the list of packages associated with that owner
	 * 
	 * @param ownerID
	 *            The ownerID in question
	 * @return A list of packages OWNED BY the owner.
	 */
	public List<String> packagesOwnedBy(String ownerID) {
		List<String> result = new ArrayList<String>();

		// Takes the dictionary lock and then each info lock, in that order. Code holding an info
		// lock that calls packageExists, as localFileForRemotePackageResource is called from, must
		// not also be locking in the opposite order.
		synchronized (this.packageStateDictionary) {
			for (String key : this.packageStateDictionary.keySet()) {
				RemotePackageFileInfo info = (RemotePackageFileInfo) this.packageStateDictionary
						.getObject(key);
				synchronized (info.lock) {
					if (info.state == RemotePackageFileState.RemotePackageFileStatePresent) {
						boolean addOwner = false;
						// A null owner matches every present package, whatever owners are
						// recorded.
						if (ownerID == null)
							addOwner = true;
						else {
							Dictionary metadata = info.getMetadata();
							if (metadata != null) {
								addOwner = metadata.getList(
										ownersDictionaryKey,
										Collections.<String> emptyList())
										.contains(ownerID);
							}
						}
						if (addOwner) {
							result.add(info.packageURL);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Downloads a given package
	 * 
	 * @param packageInfo
	 *            The info for the remote package
	 * @return True if the package was downloaded and unpacked
	 */
	private boolean downloadPackage(RemotePackageFileInfo packageInfo) {
		boolean result = false;
		try {
			IncomingRemotePackageInfo info = packageInfo.incomingPackageInfo;

			// Now download the package
			info.state = IncomingRemotePackageInfo.State.DOWNLOADING;
			// Blocks until the remote file is available locally, and returns null on failure,
			// which makes the load fail.
			File packageFile = RemoteResource.getLocalFileForRemoteResource(
					packageInfo.packageURL, true);

			if (packageFile != null) {
				// Next: we have to unzip the package. Update our state again
				info.state = IncomingRemotePackageInfo.State.PROCESSING;

				// Get the ungzipped path in the cache file
				String packagePath = packageFile.getAbsolutePath();
				String fileName = packageFile.getName();
				// Keeps the cache directory of the downloaded archive, with its trailing
				// separator, so the .tar is written next to it.
				String outputPath = packagePath.substring(0, packagePath.length()
						- fileName.length());

				File untaredFile = unGzip(packageFile, new File(outputPath));

				// Now we untar it. Start by recovering the created directory.
				File dirPath = new File(this.filePathForPackage(packageInfo.packageURL));
				dirPath.mkdirs();

				unTar(untaredFile, dirPath);

				// At this point, we should consider ourselves successful
				info.state = IncomingRemotePackageInfo.State.COMPLETE;

				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 
	 * @param inputFile
	 *            The file to untar
	 * @param outputDir
	 *            The dir to send the input file to
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ArchiveException
	 */
	private List<File> unTar(final File inputFile, final File outputDir)
			throws FileNotFoundException, IOException, ArchiveException {
		Log.i("Untaring %s to dir %s.", inputFile.getAbsolutePath(),
				outputDir.getAbsolutePath());

		final List<File> untaredFiles = new LinkedList<File>();
		final InputStream is = new FileInputStream(inputFile);
		final TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory()
				.createArchiveInputStream("tar", is);
		final String outputRoot = outputDir.getCanonicalPath();
		TarArchiveEntry entry = null;
		while ((entry = (TarArchiveEntry) debInputStream.getNextEntry()) != null) {
			final File outputFile = new File(outputDir, entry.getName());
			// Reject entries that would be written outside the output directory
			final String outputPath = outputFile.getCanonicalPath();
			// Compares canonical paths so entries using ".." or absolute names cannot resolve
			// outside outputDir. The separator check keeps a sibling such as "<root>x" from
			// passing as a prefix match.
			if (!outputPath.equals(outputRoot)
					&& !outputPath.startsWith(outputRoot + File.separator)) {
				debInputStream.close();
				throw new IOException(String.format(
						"Entry %s is outside of the output directory.", entry.getName()));
			}
			if (entry.isDirectory()) {
				Log.i(
						"Attempting to write output directory %s.",
						outputFile.getAbsolutePath());
				if (!outputFile.exists()) {
					Log.i("Attempting to create output directory %s.",
							outputFile.getAbsolutePath());
					if (!outputFile.mkdirs()) {
						throw new IllegalStateException(String.format(
								"Couldn't create directory %s.", outputFile
										.getAbsolutePath()));
					}
				}
			} else {
				Log.i("Creating output file %s.", outputFile.getAbsolutePath());
				final OutputStream outputFileStream = new FileOutputStream(
						outputFile);
				IOUtils.copy(debInputStream, outputFileStream);
				outputFileStream.close();
			}
			// Directories are recorded as well as files. The returned list is not used by
			// downloadPackage.
			untaredFiles.add(outputFile);
		}
		debInputStream.close();

		return untaredFiles;
	}

	/**
	 * Ungzips the given file into the output directory.
	 * 
	 * @param inputFile
	 *            The file that you want to unzip
	 * @param outputDir
	 *            The location that you want to drop the unzipped file
	 * @return The file that the ungzipped data was put into.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private File unGzip(final File inputFile, final File outputDir)
			throws FileNotFoundException, IOException {
		Log.i("Ungzipping %s to dir %s.", inputFile.getAbsolutePath(),
				outputDir.getAbsolutePath());

		// Get rid of the .gz suffix
		File outputFile = new File(outputDir, inputFile.getName().replaceAll(
				".gz", ""));

		GZIPInputStream in = new GZIPInputStream(new FileInputStream(inputFile));
		FileOutputStream out = new FileOutputStream(outputFile);

		IOUtils.copy(in, out);

		in.close();
		out.close();

		return outputFile;
	}

	/**
	 * Fetches the info for a remote package
	 * 
	 * @param packageURL
	 *            The remote package URL
	 * @return The info object describing the local file state
	 */
	private RemotePackageFileInfo remotePackageStateInfoForURL(
			String packageURL) {
		// Pull up the file info
		synchronized (this.packageStateDictionary) {
			// Creation happens under the dictionary lock, so each URL gets exactly one info object
			// and one lock shared by all callers.
			RemotePackageFileInfo fileInfo = (RemotePackageFileInfo) this.packageStateDictionary
					.get(packageURL);
			if (fileInfo == null) {
				fileInfo = new RemotePackageFileInfo();
				fileInfo.packageURL = packageURL;
				this.packageStateDictionary.put(packageURL, fileInfo);
			}

			return fileInfo;
		}
	}

	/**
	 * Returns the path to the metadata plist file on the filesystem.
	 * @param packageURL The URL of the package in question.
	 * @return The file path of the metadata pplist.
	 */
	private String metadataFilePathForPackage(String packageURL) {
		return this.filePathForPackage(packageURL) + metadataFileExtension;
	}
	
	/**
	 * Maps the package URL to the location of the folder on disk
	 * 
	 * @param packageURL
	 *            The package URL
	 * @return The path folder associated with the package.
	 */
	private String filePathForPackage(String packageURL) {
		String result = this.getStorageDirectory();

		// The subdirectory is the packageURL escaped into a valid folder name
		String subDirectory = this.folderNameFromURL(packageURL);

		result += File.separator + subDirectory;
		return result;
	}

	/**
	 * Returns a foldername from a package URL. URL is only used so we can map
	 * all characters to valid folder names. We assume that the URL contains
	 * slashes and colons. This will allow us to properly map slashes and colons
	 * in directory names
	 * 
	 * @param packageURL
	 *            The package URL as a valid folder
	 * @return The package URL as a valid directory name.
	 */
	private String folderNameFromURL(String packageURL) {
		return packageURL.replace("_", "__").replace("/", "_0").replace(":",
				"_1");
	}

	/**
	 * Returns a URL from a folder name
	 * 
	 * @param fileName
	 *            The filename
	 * @return The string URL
	 */
	private static String URLFromFolderName(String fileName) {
		StringBuilder resultBuilder = new StringBuilder();
		int len = fileName.length();
		for (int i = 0; i < len;) {
			int index = fileName.indexOf('_', i);
			if (index < 0) {
				resultBuilder.append(fileName, i, fileName.length());
				i = fileName.length();
				continue;
			}
			resultBuilder.append(fileName, i, index);
			// Every '_' starts a two-character escape. A name ending in a lone '_' makes
			// charAt(index + 1) throw StringIndexOutOfBoundsException, so only names produced by
			// folderNameFromURL are expected here.
			switch (fileName.charAt(index + 1)) {
			case '_':
				resultBuilder.append('_');
				break;
			case '0':
				resultBuilder.append('/');
				break;
			case '1':
				resultBuilder.append(':');
				break;
			default:
				Log
						.w(
								"Unrecognized escape in cache file name: %s. Ignoring.",
								fileName.substring(index, index + 2));
			}
			// Skips both characters of the escape, including an unrecognized one, which is dropped
			// from the result after the warning.
			i = index + 2;
		}

		return resultBuilder.toString();
	}

	/**
	 * Returns the root cache directory for remote packages
	 * 
	 * @return The path to the storage directory
	 */
	private String getStorageDirectory() {
		// Resolved once and cached, and the directory is created on first use.
		if (this.documentRoot == null) {
			File dir = Store.getFile(documentSubdir, defaultLocation);
			dir.mkdirs();
			this.documentRoot = dir.getAbsolutePath();
		}
		return this.documentRoot;
	}
}
