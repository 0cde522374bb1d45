package com.welronix.sauron;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A disk cache for data downloaded from URLs. Items that haven't been accessed within the expiration interval are removed, unless they are required URLs or the targets of their redirects. A URL that
 * is added to the cache multiple times while it is being downloaded is only fetched from the network once.
 */
//TODO implement Cache-Control and Expire headers
public class URLCache
{
    private static final int MAX_REDIRECTS = 15;

	private static final String CACHE_FILE_NAME = "cache.plist";

	private IterableList<Delegate> delegates;

	private static final URLCache sharedCache = new URLCache();

	/**
	 * Gets the shared {@link URLCache} used by the application.
	 * 
	 * @return the shared {@link URLCache}
	 */
	public static URLCache getSharedCache()
	{
		return sharedCache;
	}

	private int expireInterval;

	// Maps cached URL strings to entries holding the url, file or redir, date and headers fields
	private Dictionary cacheEntries;
	private Dictionary inProgressDownloads;

	private Dictionary requiredURLs;
	private Dictionary manifest;

	private Random random;

	/**
	 * Creates a new cache.
	 */
	private URLCache()
	{
		delegates = new IterableList<Delegate>(Delegate.class);
		random = new Random();
		manifest = FileUtils.createDictionaryWithContentsOfFile(getCacheManifestFile());
		if (manifest == null)
		{
			manifest = new Dictionary();
		}
		else
		{
			try
			{
				// A manifest section of the wrong type throws ClassCastException. It is then
				// rebuilt empty below.
				cacheEntries = manifest.getDictionary("cacheEntries", false);
				requiredURLs = manifest.getDictionary("requiredURLs", false);
			}
			catch (ClassCastException e)
			{
				// We'll just treat this as not existing
			}
		}
		if (cacheEntries == null)
		{
			cacheEntries = new Dictionary();
			manifest.put("cacheEntries", cacheEntries);
		}
		if (requiredURLs == null)
		{
			requiredURLs = new Dictionary();
			manifest.put("requiredURLs", requiredURLs);
		}
		inProgressDownloads = new Dictionary();
		// Order matters. Orphan files are removed first, then entries whose file is gone are
		// dropped. The manifest file itself is protected by being added to the known names.
		deleteUnknownFiles();
		deleteMissingCacheEntries();

		// 31 * 24 * 3600 = 2,678,400 seconds.
		expireInterval = 31 * 24 * 3600; // 31 days

		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable()
		{
			public void run()
			{
				deleteExpiredItems();
				// The manifest is written only when something changed, just before the application
				// pauses, after expired items are purged.
				if (cacheDirty)
					saveCacheManifest();
			}
		});
	}

	private File getCacheFolder()
	{
		File cacheDir = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
		File cacheFolder = new File(cacheDir, "CSCache");
		cacheFolder.mkdirs();
		return cacheFolder;
	}

	private File getCacheManifestFile()
	{
		return new File(getCacheFolder(), CACHE_FILE_NAME);
	}

	private String getCachedURLStringFromURL(URL url)
	{
		String queryString = url.getQuery();
		int queryStringSignificant;
		if (queryString != null)
		{
			// Delegates are asked in the order they were added, and the first answer other than
			// DONT_CARE wins. The lock is on the shared instance's delegate list, the same list
			// that addDelegate and removeDelegate lock on.
			synchronized (sharedCache.delegates)
			{
				queryStringSignificant = Delegate.DONT_CARE;
				IterableList.FastIterator delegateEnum = sharedCache.delegates.safeEnumerate();
				for (Delegate delegate : (Delegate[]) delegateEnum.get())
				{
					queryStringSignificant = delegate.isQueryStringSignificantForURL(url);
					if (queryStringSignificant != Delegate.DONT_CARE)
						break;
				}
				delegateEnum.finishIteration();
			}
		}
		else
			queryStringSignificant = Delegate.DONT_CARE;
		return (queryStringSignificant == Delegate.YES) ? url.getProtocol() + "://" + url.getHost() + url.getPath() + "?" + queryString : url.getProtocol() + "://" + url.getHost() + url.getPath();

	}

	/**
	 * Deletes files in the cache folder that no cache entry references, such as files left behind when the app shut down while writing to the cache.
	 */
	private void deleteUnknownFiles()
	{
		File cacheFolder = getCacheFolder();
		File files[] = cacheFolder.listFiles();

		HashSet<String> knownFileNames = new HashSet<String>(cacheEntries.size() + 1);
		for (String url : cacheEntries.keySet())
		{
			String fileName = (String) ((Map<?, ?>) cacheEntries.get(url)).get("file");
			if (fileName != null)
				knownFileNames.add(fileName);
		}
		knownFileNames.add(CACHE_FILE_NAME);

		for (File file : files)
		{
			if (!knownFileNames.contains(file.getName()))
				file.delete();
		}
	}

	void deleteMissingCacheEntries()
	{
		File cacheFolder = getCacheFolder();
		List<Object> badEntries = null;
		for (String url : cacheEntries.keySet())
		{
			String fileName = (String) ((Map<?, ?>) cacheEntries.get(url)).get("file");
			if (fileName != null)
			{
				File file = new File(cacheFolder, fileName);
				if (!file.exists())
				{
					if (badEntries == null)
						badEntries = new ArrayList<Object>();
					badEntries.add(url);
				}
			}
		}
		if (badEntries != null)
		{
			for (Object o : badEntries)
			{
				cacheEntries.remove(o);
			}
			cacheDirty = true;
		}
	}

	/**
	 * Sets the number of seconds after which items that are not required and haven't been accessed expire. The default is 31 days.
	 * 
	 * @param expireInterval the expiration interval in seconds
	 */
	public void setExpireInterval(int expireInterval)
	{
		this.expireInterval = expireInterval;
	}

	/**
	 * Removes items from the cache that haven't been accessed within the expiration interval. Required URLs and the URLs they redirect to are never removed.
	 */
	public void deleteExpiredItems()
	{
		List<Object> expiredItems = null;
		List<Object> fileNamesToDelete = null;
		synchronized (this)
		{
			HashSet<String> allRequiredURLs = new HashSet<String>();
			Map<?, ?> info;

			for (String requiredURL : requiredURLs.keySet())
			{
				// Collect the required URL and every URL in its redirect chain
				String url = requiredURL;
				// Walk the redirect chain of each required URL so every hop is kept alive. The
				// loop stops when it reaches an entry with no redirect, a malformed redirect, or a
				// URL already collected, so a redirect cycle cannot loop forever.
				do
				{
					allRequiredURLs.add(url);
					info = (Map<?, ?>) cacheEntries.get(url);
					String redirect = null;
					if (info != null)
					{
						redirect = (String) info.get("redir");
					}
					if (redirect != null)
					{
						try
						{
							url = getCachedURLStringFromURL(new URL(redirect));
						}
						catch (MalformedURLException e)
						{
							url = null;
						}
					}
					else
						url = null;
				} while (url != null && !allRequiredURLs.contains(url));
			}

			// All the items in allRequiredURLs can't expire, so now we'll go through the cacheEntries
			// dictionary and expire it if the date is old enough.
			for (String url : cacheEntries.keySet())
			{
				if (!allRequiredURLs.contains(url))
				{
					info = (Map<?, ?>) cacheEntries.get(url);
					// Every entry is expected to carry a "date". getCacheInfo refreshes it on each
					// access, so this measures time since last access.
					Date date = (Date) info.get("date");
					// The multiplication is done in long. The default of 2,678,400 seconds is
					// 2,678,400,000 ms, which is larger than Integer.MAX_VALUE and would wrap
					// negative in int arithmetic.
					if ((System.currentTimeMillis() - date.getTime()) > expireInterval * 1000L)
					{
						if (expiredItems == null)
							expiredItems = new ArrayList<Object>();
						expiredItems.add(url);
						String file = (String) info.get("file");
						if (file != null)
						{
							if (fileNamesToDelete == null)
								fileNamesToDelete = new ArrayList<Object>();
							fileNamesToDelete.add(file);
						}
					}
				}
			}
			if (expiredItems != null)
			{
				for (Object o : expiredItems)
				{
					cacheEntries.remove(o);
				}
				cacheDirty = true;
			}
		}
		// Delete the files outside the synchronized block
		File cacheFolder = getCacheFolder();
		if (fileNamesToDelete != null)
		{
			for (Object o : fileNamesToDelete)
			{
				String file = (String) o;
				File f = new File(cacheFolder, file);
				boolean success = f.delete();
				if (!success)
				{
					System.out.println("Error deleting expired cache item: " + f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Adds the URL to the cache if an item for it isn't already in the cache. The data is downloaded on a background thread, and redirects are followed and cached as well. If there is already an
	 * item in the cache for the URL, nothing is downloaded.
	 * 
	 * @param url the URL to add. This parameter may be null.
	 */
	public void addURLToCache(URL url)
	{
		addURLToCache(url, null);
	}

	/**
	 * Equivalent to {@link #addURLToCache(URL)} except that the given Runnable is run once the URL is cached. If the URL is already cached, the Runnable is run before this method returns; otherwise it
	 * is run on the background thread after the download. It is also run immediately if too many redirects are found.
	 * 
	 * @param url the URL to add
	 * @param runWhenCached Runnable to run when the URL is cached
	 * 
	 * @see #addURLToCache(URL)
	 */
	public void addURLToCache(URL url, Runnable runWhenCached)
	{
		boolean success = addURLToCache(url, runWhenCached, 0, false);
		if (!success && runWhenCached != null)
		{
			runWhenCached.run();
		}
		return;
	}

	/**
	 * Adds the given URL to the cache if it was not cached.
	 * 
	 * @param url the URL to cache
	 * @param runWhenCached a Runnable object to run after the URL downloads. This is run on a background thread, or immediately if the URL is already cached.
	 * @param numRedirects the number of redirects we've been through. We permit a maximum of 15.
	 * @param headersOnly if true, only headers are retrieved. If false, the data from the URL is retrieved.
	 * @return true on success or false if the max number of redirects was exceeded when retrieving the URL.
	 */
	private boolean addURLToCache(URL url, final Runnable runWhenCached, int numRedirects, boolean headersOnly)
	{
		// A null URL counts as success, so the public overload does not run its Runnable for it.
		if (url == null)
			return true;
		if (numRedirects > MAX_REDIRECTS)
		{
			Log.w("Max redirects exceeded attempting to access URL: %s", url);
			return false;
		}

		// Get the URL as a string since we use that as an internal key
		final String urlString = getCachedURLStringFromURL(url);
		final URL theURL = url;

		// Figure out what action to take by bookkeeping in a synchronized block
		boolean alreadyCached;
		boolean pending;
		Map<?, ?> cacheData;
		Dictionary downloadDict = null;
		// One lock decides among three cases: already cached, already being downloaded (so only
		// the callback is attached), or new (so a download record is registered before any thread
		// starts). This is what keeps a URL to a single network fetch.
		synchronized (this)
		{
			cacheData = (Map<?, ?>) cacheEntries.get(urlString);
			alreadyCached = cacheData != null;
			pending = false;
			if (!alreadyCached)
			{
				// Check if we are already in the middle of downloading it.
				// If so, we don't need to start another thread for the download.
				// Otherwise, add it to the inProgressDownloads
				downloadDict = inProgressDownloads.getDictionary(urlString, false);
				if (downloadDict != null)
				{
					pending = true;
				}
			}
			if (!alreadyCached && !pending)
			{
				downloadDict = new Dictionary();
				if (runWhenCached != null)
				{
					ArrayList<Runnable> onCompleteList = new ArrayList<Runnable>();
					onCompleteList.add(runWhenCached);
					downloadDict.put("onComplete", onCompleteList);
				}
				inProgressDownloads.put(urlString, downloadDict);
			}
			else if (pending && runWhenCached != null)
			{
				// Add it to the existing one, if possible
				List<Object> onCompleteList = downloadDict.getList("onComplete");
				if (onCompleteList != null)
					onCompleteList.add(runWhenCached);
				else
				{
					onCompleteList = new ArrayList<Object>();
					onCompleteList.add(runWhenCached);
					downloadDict.put("onComplete", onCompleteList);
				}
			}
		}

		if (!alreadyCached && !pending)
		{
			// Neither in flight nor cached yet.
			// Add it to the cache on a background thread.
			Director.runOnBackgroundThread(new Runnable()
			{
				public void run()
				{
					Dictionary localDict;
					synchronized (URLCache.this)
					{
						// Re-read under the lock. If removeURLFromCache cancelled the record
						// before this thread ran, it is gone, and neither the download nor the
						// callbacks run.
						localDict = inProgressDownloads.getDictionary(urlString, false);
					}
					if (localDict != null)
					{
						// The download always starts its own redirect count at 0, whatever
						// numRedirects the caller had reached.
						doDownload(localDict, theURL, 0, headersOnly);
						List onCompleteList = localDict.getList("onComplete");
						if (onCompleteList != null)
						{
							for (Runnable eachRunnable : (List<Runnable>) onCompleteList)
							{
								eachRunnable.run();
							}
						}
					}
				}
			});
		}
		else if (alreadyCached)
		{
			// If there's a redirect for the URL we're cached,
			// try caching that URL and remove the current entry
			// on failure. Otherwise, call the runnable immediately
			// since the data we need is definitely cached.
			String redirect = (String) cacheData.get("redir");
			if (redirect != null)
			{
				URL redirectURL = null;
				try
				{
					redirectURL = new URL(redirect);
				}
				catch (MalformedURLException e)
				{
				}
				if (redirectURL != null)
				{
					// Follow the cached redirect with one more hop. A false result, meaning too
					// many hops, propagates back, and each entry along the chain removes itself.
					if (!addURLToCache(redirectURL, runWhenCached, numRedirects + 1, headersOnly))
					{
						synchronized (this)
						{
							cacheEntries.remove(urlString);
							cacheDirty = true;
							return false;
						}
					}
				}
				else
				{
					synchronized (this)
					{
						cacheEntries.remove(urlString);
						cacheDirty = true;
					}
					// The malformed redirect entry has just been removed, so this call finds the
					// URL uncached and starts a fresh download.
					addURLToCache(url, runWhenCached, numRedirects + 1, headersOnly);
				}
			}
			else if (runWhenCached != null)
			{
				runWhenCached.run();
			}
		}
		return true;
	}

	/**
	 * Actually downloads a URL to the cache folder, if a trip to the network is necessary.
	 * 
	 * @param downloadDict dictionary that holds information about the download in progress
	 * @param url the URL to download
	 * @param numRedirects the number of redirects already followed
	 * @param headersOnly if true, then only the headers for the URL are downloaded
	 */
	private void doDownload(Dictionary downloadDict, URL url, int numRedirects, boolean headersOnly)
	{
		String cachedURL = getCachedURLStringFromURL(url);
		InputStream urlStream = null;
		OutputStream outputStream = null;
		URLConnection conn;
		Map<String, String> headers;
		File cacheFile = null;

		try
		{
			try
			{
				if (numRedirects > MAX_REDIRECTS)
					throw new IOException("Max redirects exceeded");

				// Redirects are turned off both globally and on this connection. That way a 3xx
				// response's Location header is seen here, and each hop gets its own cache entry.
				HttpURLConnection.setFollowRedirects(false);
				conn = url.openConnection();
				if (conn instanceof HttpURLConnection)
					((HttpURLConnection) conn).setInstanceFollowRedirects(false);
				if (headersOnly && conn instanceof HttpURLConnection)
				{
					// Send a HTTP HEAD request and only get headers
					((HttpURLConnection) conn).setRequestMethod("HEAD");
				}
				conn.connect();

				// Get the headers
				headers = getAllHeaderFields(conn);
				// getAllHeaderFields lowercases names, so the lookup key must be lowercase.
				String redirectTo = headers.get("location");
				boolean redirect = redirectTo != null;
				if (redirect)
				{
					// If this is a redirect, record it in the cache and download the target,
					// unless the target is already cached or being downloaded.
					URL newURL = new URL(url, redirectTo);
					String redirectToString = newURL.toExternalForm();
					Map<String, Object> item = new Hashtable<String, Object>();
					item.put("redir", redirectToString);
					item.put("date", new Date());
					item.put("headers", headers);
					String redirURLCached = getCachedURLStringFromURL(newURL);
					// The redirect entry is stored and the in-progress record removed under one
					// lock. A waiter woken here therefore finds the entry, never neither.
					synchronized (this)
					{
						// Save information about the redirect
						cacheEntries.put(cachedURL, item);
						inProgressDownloads.remove(cachedURL);

						if (cacheEntries.get(redirURLCached) != null || inProgressDownloads.get(redirURLCached) != null)
						{
							// The target is already cached or being downloaded; wake up
							// threads waiting on this URL and stop here.
							notifyAll();
							return;
						}
						// The same download record moves to the target's key. Callbacks and
						// cancellation then follow the redirect, and the callbacks run once, after
						// the final hop.
						inProgressDownloads.put(redirURLCached, downloadDict);
					}
					doDownload(downloadDict, newURL, numRedirects + 1, headersOnly);
					return;
				}
				else
				{
					// Store the headers and URL on the download dict so they are
					// available while the download is in progress.
					synchronized (this)
					{
						downloadDict.put("headers", headers);
						downloadDict.put("url", url.toString());
					}
				}

				// A one-element array lets createCacheFile return the chosen name alongside the
				// File.
				String[] fileNameArray = new String[1];
				if (!headersOnly)
				{
					cacheFile = createCacheFile(fileNameArray);
					if (cacheFile == null)
					{
						System.out.println("Error creating cache file; canceling download of " + cachedURL);
						removeURLFromCache(url);
						return;
					}

					synchronized (this)
					{
						// Cancellation is checked before the file name is recorded. A cancelled
						// download deletes its own empty file here.
						if (PropertyListFetcher.convertToBoolean(downloadDict.get("canceled"), false) == true)
						{
							cacheFile.delete();
							return;
						}
						downloadDict.put("fileName", fileNameArray[0]);
						downloadDict.put("file", cacheFile);
					}

					urlStream = conn.getInputStream();
				}
				if (headersOnly)
				{
					outputStream = null;
					urlStream = null;
				}
				else if (urlStream != null)
				{
					outputStream = new FileOutputStream(cacheFile);
					byte[] buf = new byte[16384];
					int len;
					while ((len = urlStream.read(buf)) != -1)
					{
						outputStream.write(buf, 0, len);
						synchronized (this)
						{
							// Cancellation is polled after every 16 KB chunk. Breaking out still
							// falls through to the cancelled check below, which deletes the file.
							if (downloadDict.getBoolean("canceled") == true)
								break;
						}
					}
					outputStream.close();
					outputStream = null;
					urlStream.close();
					urlStream = null;
				}
				else
				{
					throw new IOException("Unable to open stream for reading.  Did the operation time out?");
				}

				Map<String, Object> item = new Hashtable<String, Object>();
				if (!headersOnly)
				{
					item.put("file", fileNameArray[0]);
				}
				item.put("url", url.toString());
				item.put("date", new Date());
				item.put("headers", headers);
				// Clearing the in-progress record and publishing the entry happen atomically.
				// notifyAll then wakes getCacheInfo callers waiting for this key.
				synchronized (this)
				{
					inProgressDownloads.remove(cachedURL);
					if (downloadDict.getBoolean("canceled") == true)
					{
						if (cacheFile != null)
						{
							cacheFile.delete();
						}
					}
					else
					{
						cacheEntries.put(cachedURL, item);
						cacheDirty = true;
					}
					notifyAll();
				}
			}
			catch (IllegalStateException e)
			{
				Log.e("IllegalStateException caught while caching URL. This probably means there was a connection failure and we're running 2.3.x, so we'll treat it as a connection failure.", e);
				// Treat this as a connection failure
				throw new IOException(e.getMessage());
			}
		}
		catch (IOException e)
		{
			if (e instanceof UnknownHostException)
			{
				Log.w("Unable to connect to URL \"%s\": %s", url, e.getMessage());
			}
			else
			{
				Log.e("Caching failed for URL \"%s\": ", e, url);
			}
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e1)
				{
					// Ignore close failures
				}
			}
			if (urlStream != null)
			{
				try
				{
					urlStream.close();
				}
				catch (IOException e1)
				{
				}
			}
			synchronized (this)
			{
				// The failure path must also clear the record and notify. Otherwise getCacheInfo
				// waiters would block on this key indefinitely.
				inProgressDownloads.remove(cachedURL);
				notifyAll();
			}
			// Delete any partially downloaded file
			String fileName = (String) downloadDict.get("fileName");
			if (fileName != null)
			{
				File cacheFolder = getCacheFolder();
				File file = new File(cacheFolder, fileName);
				file.delete();
			}
		}
	}

	/**
	 * Creates a new, empty cache file with a random, unused name.
	 * 
	 * @param fileName a string array whose first element will be overwritten with the new file name.
	 * @return the File object for the name, or null if the file could not be created
	 */
	private File createCacheFile(String[] fileName)
	{
		File f;
		boolean success;
		String name;
		File cacheFolder = getCacheFolder();
		do
		{
			// Names are "i" followed by the hex of a random long, at most 17 characters.
			// createNewFile fails on an existing name, so a collision just tries another name.
			name = "i" + Long.toHexString(random.nextLong());
			f = new File(cacheFolder, name);
			try
			{
				success = f.createNewFile();
			}
			catch (IOException e)
			{
				System.err.println("Error creating cache file: " + e);
				e.printStackTrace();
				return null;
			}

		} while (!success);
		fileName[0] = name;
		return f;
	}

	private Map<String, String> getAllHeaderFields(URLConnection conn)
	{
		Map<String, String> result = new Hashtable<String, String>();
		boolean finished = false;
		// Index 0 is usually the status line, with a null key but a value, so it is skipped
		// without ending the loop. The loop ends only when both key and value are null.
		for (int i = 0; !finished; i++)
		{
			String key = conn.getHeaderFieldKey(i);
			String val = conn.getHeaderField(i);
			if (key != null && val != null)
			{
				// Names are lowercased. When a header repeats, the last value read wins.
				result.put(key.toLowerCase(), val);
			}
			else
			{
				finished = (key == null && val == null);
			}
		}
		return result;
	}

	/**
	 * Removes an item from the cache, canceling its download if it is in progress.
	 * 
	 * @param url the URL of the item to remove
	 */
	public void removeURLFromCache(URL url)
	{
		String cachedURL = getCachedURLStringFromURL(url);

		String file = null;
		Dictionary item;
		// First, see if it is cached or in-flight
		synchronized (this)
		{
			// See if it is cached
			item = cacheEntries.getDictionary(cachedURL, false);
			if (item == null)
			{
				// Now try in-flight
				Dictionary downloadDict = inProgressDownloads.getDictionary(cachedURL, false);
				if (downloadDict != null)
				{
					inProgressDownloads.remove(cachedURL);

					// Mark it canceled so the download stops
					downloadDict.putBoolean("canceled", true);

					file = (String) downloadDict.get("fileName");

					// Wake up threads waiting on stuff to be downloaded
					notifyAll();
				}
			}
			else
			{
				cacheEntries.remove(cachedURL);
				cacheDirty = true;
			}
		}
		if (file == null && item != null)
		{
			// Use the file of the cached entry
			file = (String) item.get("file");
		}
		if (file != null)
		{
			File cacheFolder = getCacheFolder();
			File f = new File(cacheFolder, file);
			f.delete();
		}
	}

	private Dictionary getCacheInfo(URL url, String cacheKey, boolean urlRequired, boolean headerLookup)
	{
		if (urlRequired)
			addURLToCache(url, null, 0, headerLookup);

		Dictionary item = null;
		synchronized (this)
		{
			// Wait for any download in progress to finish
			while (urlRequired && inProgressDownloads.get(cacheKey) != null)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					return item;
				}
			}

			item = cacheEntries.getDictionary(cacheKey, false);
			if (item != null)
			{
				// Update the access date, since the item exists
				item.putDate("date", new Date());
				cacheDirty = true;
			}
		}
		return item;
	}

	/**
	 * Gets the cached data for the URL. If the data was not cached, then it will be added to the cache by downloading the URL.
	 * 
	 * @param url the URL to query for cached data
	 * @return the data for the URL, which may be null on failure
	 */
	public byte[] getCachedDataForURL(URL[] url)
	{
		return getCachedDataForURL(url, true);
	}

	/**
	 * Gets the cached data for the URL. If the data was not cached, then it will be added to the cache by downloading the URL.
	 * 
	 * @param url An array of URL objects. The first item in the array is the URL to query. On return, the array contains the URL that the data was actually retrieved from. This is straightforward if
	 *            the URL does not redirect, but when redirects are involved the resulting URL goes back into this parameter.
	 * @param downloadIfNotCached If a download should be started if the data is not cached already
	 * @return the data for the URL, which may be null on failure
	 */
	public byte[] getCachedDataForURL(URL[] url, boolean downloadIfNotCached)
	{
		URL file = getFileURLForCachedDataForURL(url, downloadIfNotCached);
		if (file != null)
			return HTTPUtils.readContentsOfURL(file);
		return null;
	}

	/**
	 * Gets the URL of the local file holding the cached data for a URL. The returned URL should be treated as read-only data. Redirects are followed, and the array receives the URL the data was
	 * actually retrieved from.
	 * 
	 * @param url an array whose first element is the URL to query; on return it holds the final URL after redirects
	 * @param downloadIfNotCached if a download should be started if the data is not cached already
	 * @return the URL of the cached file, or null on failure
	 */
	public URL getFileURLForCachedDataForURL(URL[] url, boolean downloadIfNotCached)
	{
		return getFileURLForCachedDataForURL(url, true, downloadIfNotCached, 0);
	}

	private URL getFileURLForCachedDataForURL(URL[] url, boolean lookupHeaderData, boolean downloadIfNotCached, int numRedirects)
	{
		if (url == null || url.length == 0)
			throw new IllegalArgumentException("cachedDataForURL: url must be non-null and have length of at least 1");
		// Here the limit is reached at 15 hops (>=), while addURLToCache allows numRedirects up to
		// 15 (>).
		if (numRedirects >= MAX_REDIRECTS)
		{
			System.out.println("cachedDataForURL: maximum redirects (" + numRedirects + ") exceeded (at " + url[0] + ")");
			return null;
		}

		URL result = null;

		String cachedURL = getCachedURLStringFromURL(url[0]);
		// The fourth argument is false here, so the body is fetched, not just a HEAD response.
		Dictionary item = getCacheInfo(url[0], cachedURL, downloadIfNotCached, false);

		String redir = null;
		if (item != null)
			redir = (String) item.get("redir");
		if (redir != null)
		{
			// Follow the redirect
			result = null;
			try
			{
				url[0] = new URL(redir);
				result = getFileURLForCachedDataForURL(url, lookupHeaderData, downloadIfNotCached, numRedirects + 1);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				result = null;
			}
			// Drop the redirect entry if following it failed
			if (result == null)
			{
				synchronized (this)
				{
					// Remove the entry only if it is still the one read. A newer entry stored
					// meanwhile by another thread is left alone.
					if (cacheEntries.get(cachedURL) == item)
					{
						cacheEntries.remove(cachedURL);
						cacheDirty = true;
					}
				}
			}
			return result;
		}
		else
		{
			String fileName = null;
			if (item != null)
				fileName = (String) item.get("file");
			if (fileName != null)
			{
				File cacheFolder = getCacheFolder();
				File file = new File(cacheFolder, fileName);
				if (file.exists())
				{
					try
					{
						result = file.toURI().toURL();
					}
					catch (MalformedURLException e)
					{
						result = null;
					}
				}
			}

			// No usable file was found: drop the entry and try once more.
			if ((item != null || downloadIfNotCached) && result == null && lookupHeaderData)
			{
				synchronized (this)
				{
					if (cacheEntries.get(cachedURL) == item)
					{
						cacheEntries.remove(cachedURL);
						cacheDirty = true;
					}
				}
				result = getFileURLForCachedDataForURL(url, false, downloadIfNotCached, numRedirects);
			}
		}
		return result;
	}

	/**
	 * Indicates if data exists in the local cache for a URL. This does not start a download if the data does not exist.
	 * 
	 * @param url the URL array to query. On return, the first element holds the URL the cached data was retrieved from, or null if nothing is cached for the URL.
	 * @return true if the data was cached, false if it wasn't. If there are redirects, the final URL's data must exist to return true.
	 */
	public boolean cachedDataExistsForURL(URL[] url)
	{
		if (url == null || url.length == 0)
			return false;

		int numRedirects = 0;
		String fileName = null;
		Map<?, ?> item = null;

		String cachedURL = getCachedURLStringFromURL(url[0]);
		synchronized (this)
		{
			while (numRedirects < MAX_REDIRECTS)
			{
				item = (Map<?, ?>) cacheEntries.get(cachedURL);
				if (item == null)
				{
					// No more cached items to check
					break;
				}
				else
				{
					fileName = (String) item.get("file");
					// If no file, then we have a redirect
					if (fileName == null)
					{
						String redirURLString = (String) item.get("redir");
						if (redirURLString != null)
						{
							try
							{
								URL redirURL = new URL(redirURLString);
								cachedURL = getCachedURLStringFromURL(redirURL);
							}
							catch (MalformedURLException e)
							{
								cachedURL = null;
							}
						}
						else
							cachedURL = null;
					}
					else
						// We found the file
						break;
				}

				numRedirects++;
			}

			// Too many redirects; this may be a redirect loop.
			if (numRedirects >= MAX_REDIRECTS)
			{
				return false;
			}

			// Return the final URL of the cached entry
			try
			{
				// The stored "url" is the address the data came from, which differs from the query
				// after redirects. url[0] becomes null when the chain ends without an entry.
				url[0] = (item != null) ? new URL((String) item.get("url")) : null;
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				return false;
			}

			// The data exists if the file was found
			return (fileName != null);
		}
	}

	/**
	 * Returns a cached redirect location of a {@link URL}.
	 * 
	 * @param url the {@link URL} to get the cached redirect for
	 * @param download if true, then the URL will be downloaded if it is not cached.
	 * @return the {@link URL} that the original {@link URL} redirects to, or null if there is no redirect or there was an error getting the redirect
	 * @see #getFileURLForCachedDataForURL(URL[], boolean)
	 */
	public URL getCachedRedirectForURL(URL url, boolean download)
	{
		URL redirect = null;
		String redirectString = getCachedMetaDataForURL(url, "redir", String.class, download);
		if (redirectString != null)
		{
			try
			{
				redirect = new URL(redirectString);
			}
			catch (MalformedURLException e)
			{
			}
		}
		return redirect;
	}

	/**
	 * Returns cached response headers for given URL. The headers are only available once the URL has been fetched; passing true for download fetches it if it is not cached.
	 * 
	 * @param url the {@link URL} to get the cached headers for
	 * @param download if true, then the URL will be downloaded if it is not cached.
	 * @return A map of the cached headers. May not have any keys present if the URL does not return any headers.
	 */
	public Map<String, String> getCachedHeadersForURL(URL url, boolean download)
	{
		Map<?, ?> cachedMap = getCachedMetaDataForURL(url, "headers", Map.class, download);
		return (Map<String, String>) cachedMap;
	}

	/**
	 * Gets meta data from cached data for a URL. The URL will be added to the cache to get this data if download is true.
	 * 
	 * @param url the URL to get the meta data for
	 * @param key the key to extract from the cache info
	 * @param type the Class for the type of the value to extract
	 * @param download if true, then the URL will be downloaded if it is not cached.
	 * @return the meta data for the URL, given the type of data. The value will be null if the URL is not cached and download is false, or if the URL does not have the given key or the value is the
	 *         wrong type.
	 */
	private <T> T getCachedMetaDataForURL(URL url, String key, Class<T> type, boolean download)
	{
		String cachedURLString = getCachedURLStringFromURL(url);
		// headersOnly is true, so a download started here sends HEAD, and the entry holds headers
		// but no file.
		Dictionary cacheInfo = getCacheInfo(url, cachedURLString, download, true);
		T meta = null;
		if (cacheInfo != null && type.isInstance(cacheInfo.get(key)))
		{
			meta = type.cast(cacheInfo.get(key));
		}
		return meta;
	}

	/**
	 * Adds a URL to the cache using the same method as in {@link #addURLToCache(URL)} and adds the URL to the list of required URLs, which are never removed by {@link #deleteExpiredItems()}.
	 * 
	 * @param url the URL to add to the cache
	 */
	public void addRequiredURLToCache(URL url)
	{
		addURLToCache(url);
		String cachedURLString = getCachedURLStringFromURL(url);
		synchronized (this)
		{
			// Keys are cache-key strings, so required status matches the same normalization as the
			// entries.
			requiredURLs.put(cachedURLString, cachedURLString);
			cacheDirty = true;
		}
	}

	/**
	 * Removes the URL from the list of required URLs that should be kept in the cache. This does not delete any items from the cache; the item may be removed by a later call to
	 * {@link #deleteExpiredItems()} once it has expired.
	 * 
	 * @param url the URL to remove from the list of required URLs
	 */
	public void removeRequiredURLFromCache(URL url)
	{
		String cachedURLString = getCachedURLStringFromURL(url);
		synchronized (this)
		{
			requiredURLs.remove(cachedURLString);
			cacheDirty = true;
		}
	}

	/**
	 * Clears the list of required URLs. Their cached items may then be removed by {@link #deleteExpiredItems()} once they have expired.
	 */
	public void clearRequiredURLs()
	{
		synchronized (this)
		{
			requiredURLs.clear();
		}
	}

	/**
	 * Adds a delegate that is consulted about query strings.
	 * 
	 * @param d the delegate to add
	 */
	public void addDelegate(Delegate d)
	{
		synchronized (delegates)
		{
			delegates.add(d);
		}
	}

	/**
	 * Removes a delegate.
	 * 
	 * @param d the delegate to remove
	 */
	public void removeDelegate(Delegate d)
	{
		synchronized (delegates)
		{
			delegates.remove(d);
		}
	}

	/**
	 * Holding the cache lock keeps the manifest from changing while it is written.
	 */
	private void saveCacheManifest()
	{
		synchronized (this)
		{
			FileUtils.write(manifest, getCacheManifestFile(), true);
		}
	}

	private boolean cacheDirty;

	/**
	 * The cache delegate allows a user to control whether query string parameters are significant in the caching process. By default, the query string is ignored. With a delegate, you can have the
	 * application use those parameters. What is or is not significant depends on how your server software handles the data that it is asked for.
	 */
	public interface Delegate
	{
		/**
		 * DONT_CARE is negative so it stays distinct from the YES and NO answers.
		 */
		public static final int NO = 0;
		public static final int YES = 1;
		public static final int DONT_CARE = -1;

		/**
		 * Returns whether the query string should be used to identify the URL. If the result is YES, URLs with different query strings are separate entries in the cache. If the result is NO, the
		 * query string is ignored. If the result is DONT_CARE, the next delegate decides; if no delegate decides, the query string is ignored.
		 * 
		 * @param url the URL to examine
		 * @return YES, NO, or DONT_CARE
		 */
		public int isQueryStringSignificantForURL(URL url);
	}

}
