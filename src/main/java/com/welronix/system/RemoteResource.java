/*
 * Keeps a local cache of resources fetched over the network, storing one file per resource name in
 * a cache directory, with names escaped so that slashes and colons are safe in a file name. A
 * shared map from resource name to a per-name state record (unknown, missing, incoming, present)
 * coordinates threads. A lookup locks the map briefly to find or create the record, then locks the
 * record itself. A caller that forces a network load either starts the download or waits on the
 * record until the downloading thread publishes the result with notifyAll. Names with the
 * app-remote scheme are rewritten to a server URL built from an app name.
 */
package com.welronix.system;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class RemoteResource {
	private static final String CACHE_FILE_NAME_PREFIX = "remoteresources/";
	private static final String REMOTE_RESOURCE_DIRECTORY_NAME = "remoteresources";

	private static final String APP_REMOTE_PREFIX = "remote://";

	/**
	 * Base for app-remote names. It is null until setAppName runs, and fetchRemoteResource fills
	 * it from the package name on first use if it is still null.
	 */
	private static String REMOTE_PREFIX;
	private static final String DEFAULT_REMOTE_RESOURCE_SERVER = "http://mobile.resources.example/";

    public static void setAppName(String appName) {
		REMOTE_PREFIX = DEFAULT_REMOTE_RESOURCE_SERVER+appName+"/"+REMOTE_RESOURCE_DIRECTORY_NAME;
    }
	
	public static class IncomingFileInfo {
		/**
		 * Stays -1 when the connection reports no content length, because it is copied from
		 * getContentLength.
		 */
		private int totalSize = -1;
		/**
		 * Bytes written so far, increased by the downloading thread after each read.
		 */
		private int downloaded;
		
		/**
		 * 
		 * @return Size of content or -1 if unknown
		 */
		public int getTotalSize() {
			return totalSize;
		}
		
		public int getDownloadedSize() {
			return downloaded;
		}
	}
	
	public static boolean remoteResourceIsCached(String resourceName) {
		// Passing false means this only consults the state record and the cache file, and never
		// downloads.
		return getLocalFileForRemoteResource(resourceName, false) != null;
	}
	
	public static void deleteCachedRemoteResource(String resourceName) {
		File f = getCacheFile(resourceName);
		// Only the file is removed and the state record is kept. A PRESENT record notices the
		// missing file on its next lookup and falls back to loading.
		f.delete();
	}
	
	/**
	 * Reverses the escaping done by getCacheFile on each stored name, copying the plain text
	 * between underscores and decoding each two-character escape; for example "a_0b__c_1d" becomes
	 * "a/b_c:d".
	 */
	public static String[] getCachedFiles() {
		String[] names = Store.getFiles(REMOTE_RESOURCE_DIRECTORY_NAME, Store.StoreLocationType.CACHE);
		for (int q = 0; q < names.length; q++) {
			String name = names[q];
			StringBuilder rebuilt = new StringBuilder();
			int i = 0;
			int length = name.length();
			while (i < length) {
				int underscoreIndex = name.indexOf('_', i);
				if (underscoreIndex < 0) {
					rebuilt.append(name, i, name.length());
					i = name.length();
				} else {
					/*
					 * Resource names are escaped as follows:
					 * All occurrences of _ are replaced with __
					 * / is replaced with _0
					 * : is replaced with _1
					 */
					rebuilt.append(name, i, underscoreIndex);
					switch (name.charAt(underscoreIndex+1)) {
					case '_':
						rebuilt.append('_');
						break;
					case '0':
						rebuilt.append('/');
						break;
					case '1':
						rebuilt.append(':');
						break;
					// An unknown escape adds nothing to the output, so both of its characters are
					// dropped.
					default:
						Log.w("Unrecognized escape in cache file name: %s. Ignoring.", name.substring(underscoreIndex, underscoreIndex+2));
						break;
					}
					// Every escape is two characters long, so the scan resumes just past it.
					i = underscoreIndex+2;
				}
			}
			names[q] = rebuilt.toString();
		}
		return names;
	}
	
	// Returns the progress of a download that is in progress, or null if there is none.
	public static IncomingFileInfo getDownloadStatus(String resourceName) {
		FileInfo fileInfo;
		// Null means there is no record for the name, or that no download is under way for it.
		synchronized (cacheFileState) {
			fileInfo = cacheFileState.get(resourceName);
			return fileInfo == null ? null : fileInfo.incomingFileInfo;
		}
	}
	
	// Returns null unless the resource already exists in local cache. This call never downloads
	// the file and does not block.
	public static File getLocalFileForRemoteResource(String resourceName) {
		return getLocalFileForRemoteResource(resourceName, false);
	}
	
	/**
	 * With forceNetwork false, this reports a cached file and checks the disk when the state is
	 * unknown or missing. With true, it downloads the file, unless another thread is already
	 * downloading it; in that case it waits for that thread to finish.
	 */
	public static File getLocalFileForRemoteResource(String resourceName, boolean forceNetwork) {
		
		boolean needsLoad = false;
		
		FileInfo fileInfo;
		
		// Records are created once and never removed, so every caller for a name locks the same
		// object.
		synchronized (cacheFileState) {
			fileInfo = cacheFileState.get(resourceName);
			if (fileInfo == null) {
				fileInfo = new FileInfo();
				cacheFileState.put(resourceName, fileInfo);
			}
		}
		
		// State decisions are made under the record lock. The download itself runs after the lock
		// is released, so other callers are not held up by I/O.
		synchronized (fileInfo) {
			
			// Only a forced caller that finds a download in progress repeats the loop. It waits,
			// and repeats while the state stays INCOMING; once the state changes it leaves the
			// loop, and the final check returns the file or null.
			do {
				switch (fileInfo.state) {
				case MISSING:
				case UNKNOWN:
					needsLoad = true;
					// Setting INCOMING here makes this thread the only downloader, so later forced
					// callers wait instead of fetching again.
					if (forceNetwork) {
						fileInfo.state = FileState.INCOMING;
					}
					break;
				case INCOMING:
					if (forceNetwork) {
						try {
							// wait releases the record lock until fetchRemoteResource or
							// checkCachedFile calls notifyAll.
							fileInfo.wait();
						} catch (InterruptedException e) {
							// ignore
						}
					}
					break;
				case PRESENT:
					// A PRESENT record can outlive its file, for example after
					// deleteCachedRemoteResource, so the file's existence is checked before it is
					// returned.
					if (fileInfo.file.exists()) {
						return fileInfo.file;
					} else {
						fileInfo.file = null;
					}
					
					needsLoad = true;
					if (forceNetwork) {
						fileInfo.state = FileState.INCOMING;
					} else {
						fileInfo.state = FileState.MISSING;
					}
					break;
				default:
					break;
				}
				
			} while (fileInfo.state == FileState.INCOMING && !needsLoad && forceNetwork);
			
			if (needsLoad && forceNetwork) {
				// A fresh progress object is set before the download starts, so getDownloadStatus
				// reports it at once.
				fileInfo.incomingFileInfo = new IncomingFileInfo();
			}
		}
		
		if (needsLoad) {
			if (forceNetwork) {
				fetchRemoteResource(fileInfo, resourceName);
			} else {
				checkCachedFile(fileInfo, resourceName, false);
			}
		}
		
		synchronized (fileInfo) {
			// The state is read under the lock because another thread may have changed it since
			// the earlier block.
			return fileInfo.state == FileState.PRESENT ? fileInfo.file : null;
		}
	}

	/**
	 * Marks an existing cache file as PRESENT and wakes waiting threads. Without forceSet it
	 * leaves an INCOMING record alone, so a file that is still being written is never reported;
	 * the downloader passes true because it owns the INCOMING state.
	 */
	private static boolean checkCachedFile(FileInfo fileInfo, String resourceName, boolean forceSet) {
		File file = getCacheFile(resourceName);
		if (file.exists()) {
			synchronized (fileInfo) {
				if (forceSet || fileInfo.state != FileState.INCOMING) {
					fileInfo.file = file;
					fileInfo.state = FileState.PRESENT;
					fileInfo.notifyAll();
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the length of variableName when it occurs at index i of s, and 0 otherwise;
	 * regionMatches is false when the region runs past the end of s.
	 */
	private static int matchesVariable(String s, int i, String variableName) {
		int variableLen = variableName.length();
		if (s.regionMatches(i, variableName, 0, variableLen)) {
			return variableLen;
		} else {
			return 0;
		}
	}
	
	/**
	 * Expands $build, $screenWidth, $screenHeight and $$ in an app-remote path. The builder is
	 * created only at the first '$', so a name without one is returned as is. With a nominal width
	 * of 480.5, "img_$screenWidth.png" becomes "img_480.png". An unknown name after '$' drops only
	 * the '$'.
	 */
	private static String doVariableSubstitutions(String remoteName) {
		StringBuilder sb = null;
		
		int i = 0;
		int len = remoteName.length();
		while (i < len) {
			int prevIndex = i;
			i = remoteName.indexOf('$', i);
			if (i < 0) {
				if (sb != null) {
					sb.append(remoteName, prevIndex, remoteName.length());
				}
				break;
			}
			if (sb == null) {
				sb = new StringBuilder();
			}
			sb.append(remoteName, prevIndex, i);
			
			int matchLen;
			if ((matchLen = matchesVariable(remoteName, i+1, "build")) != 0) {
				sb.append(Layout.getBuildName("androidmarket"));
			} else if ((matchLen = matchesVariable(remoteName, i+1, "screenWidth")) != 0) {
				sb.append((int) Director.nominalScreenSize.width);
			} else if ((matchLen = matchesVariable(remoteName, i+1, "screenHeight")) != 0) {
				sb.append((int) Director.nominalScreenSize.height);
			} else if ((matchLen = matchesVariable(remoteName, i+1, "$")) != 0) {
				sb.append('$');
			}
			
			// Skip the '$' and the variable name that followed it.
			i = i + 1 + matchLen;
		}
		
		if (sb != null) {
			remoteName = sb.toString();
		}
		return remoteName;
	}
	
	/**
	 * Resolves the name to a URL, streams the response body into the cache file and updates the
	 * progress counters. In every case it ends by setting PRESENT or MISSING and calling
	 * notifyAll, so waiting threads always wake.
	 */
	private static void fetchRemoteResource(FileInfo fileInfo, String resourceName) {
		
		// A file already on disk is reused without a network request.
		if (checkCachedFile(fileInfo, resourceName,  true)) {
			return;
		}
		
		InputStream in = null;
		FileOutputStream out = null;
		File cacheFile = null;
		URL url = null;
		URLConnection connection = null;
		boolean downloadSucceeded = false;
		try {
			cacheFile = getCacheFile(resourceName);
			
			if (resourceName.startsWith(APP_REMOTE_PREFIX)) {
				if (REMOTE_PREFIX == null) {
					String remotePrefix = ConcreteApplication.getConcreteApplication().getPackage();
					int lastDot = remotePrefix.lastIndexOf('.');
					// Keeps the last segment of the package name, so "com.example.game" gives
					// "game"; a name with no dot, or one ending in a dot, is used whole.
					if (lastDot >= 0 && lastDot < remotePrefix.length()-1) {
						remotePrefix = remotePrefix.substring(lastDot+1);
					}
					
					RemoteResource.setAppName(remotePrefix);
				}
				resourceName = REMOTE_PREFIX+"/"+doVariableSubstitutions(resourceName.substring(APP_REMOTE_PREFIX.length()));
			}
			
			if (resourceName.startsWith("http:") || resourceName.startsWith("https:")) {
				// Server parameters from the app instance are added only to http and https URLs;
				// other schemes are parsed as given.
				if (AppInstanceInfo.getCurrentAppInstanceInfo() != null) {
					// Append the app instance parameters to the URL.
					HashMap<String, String> params = new HashMap<String, String>();
					AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(true, false, params);
					
					url = HTTPUtils.createURLByAppendingParameters(params, resourceName);
				} else {
					url = new URL(resourceName);
				}
				
			} else {
				try {
					url = new URL(resourceName);
				} catch (MalformedURLException e) {
					Log.tagE("RemoteResource", "Invalid URL.", e);
					synchronized (fileInfo) {
						fileInfo.state = FileState.MISSING;
						fileInfo.notifyAll();
					}
					return;
				}
			}
			
			Log.tagD("RemoteResource", "Downloading resource from %s", url);
			connection = url.openConnection();
			connection.connect();
	
			in = connection.getInputStream();
			
			IncomingFileInfo incomingFileInfo = fileInfo.incomingFileInfo;
			// The counters are reset for this attempt before any bytes are copied.
			incomingFileInfo.totalSize = connection.getContentLength();
			incomingFileInfo.downloaded = 0;
			
			// Creates the cache subdirectory on the first download.
			cacheFile.getParentFile().mkdirs();
			out = new FileOutputStream(cacheFile);

			byte[] data = new byte[65520];
			
			boolean downloadComplete = false;
			while (downloadComplete == false) {
				// read returns -1 only at the end of the stream, so that ends the loop.
				int readCount = in.read(data);
				if (readCount >= 0) {
					incomingFileInfo.downloaded += readCount;
					out.write(data, 0, readCount);
				} else {
					downloadComplete = true;
				}
			}
			
			downloadSucceeded = true;
		} catch (IOException ioe) {
			Log.tagE("RemoteResource", "Error loading resource %s", ioe, resourceName);
			Store.checkExternalCacheAvailable();
		} finally {
			// Runs on every outcome: close the streams, then publish the result to waiting threads.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					
				}
			}

			if (downloadSucceeded) {
				synchronized (fileInfo) {
					fileInfo.state = FileState.PRESENT;
					fileInfo.incomingFileInfo = null;
					fileInfo.file = cacheFile;
					fileInfo.notifyAll();
				}
			} else {
				if (cacheFile != null) {
					// A failed or partial download leaves no file behind, so checkCachedFile
					// cannot later take it for a complete one.
					cacheFile.delete();
				}
				synchronized (fileInfo) {
					fileInfo.state = FileState.MISSING;
					fileInfo.incomingFileInfo = null;
					fileInfo.notifyAll();
				}
			}
		}

	}
	
	private static File getCacheFile(String resourceName) {
		// '_' is escaped first so that the "_0" and "_1" written for '/' and ':' are not doubled;
		// "a/b_c:d" becomes "remoteresources/a_0b__c_1d", which getCachedFiles reverses.
		resourceName = CACHE_FILE_NAME_PREFIX+resourceName.replace("_", "__").replace("/", "_0").replace(":", "_1");
		return Store.getFile(resourceName, Store.StoreLocationType.CACHE);
	}
	
	/**
	 * UNKNOWN means the disk has not been checked yet. MISSING means a check or a download found
	 * nothing. INCOMING means one thread is downloading. PRESENT means file holds the cached copy.
	 */
	private static enum FileState {
		UNKNOWN, MISSING, INCOMING, PRESENT
	}
	
	/**
	 * Serves both as the per-name data and as the monitor for wait and notifyAll; state and file
	 * are changed under its own lock.
	 */
	private static class FileInfo {
		FileState state = FileState.UNKNOWN;
		File file;
		IncomingFileInfo incomingFileInfo;
	}
	
	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private static final HashMap<String, FileInfo> cacheFileState = new HashMap<String, FileInfo>();
}
