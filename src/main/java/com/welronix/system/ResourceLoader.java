/*
 * Opens resources by name and returns streams, choosing the source from the name. Names containing
 * a scheme separator go to the remote package manager or the remote cache. Other names are looked
 * up in a name map, built once from the layout metadata, that records whether each file is in the
 * APK assets or in the expansion zip. A variant suffix, when one is set, is tried before the plain
 * name. Every stream passes through decompressStream, which unwraps gzip data after checking its
 * first two bytes, and setContext must run before any asset or expansion load.
 */
package com.welronix.system;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.MergedMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * ResourceLoader loads resources from the APK assets, the expansion files or remote sources, and returns
 * an InputStream. Streams that are gzip-compressed are de-compressed transparently.
 */
public class ResourceLoader {
	/**
	 * The variant is stored on this instance, while the name maps and the expansion zip are
	 * static.
	 */
	private static ResourceLoader sharedLoader = new ResourceLoader();
	/**
	 * Built by MergedMap from the asset and expansion maps, and used for lookups that ignore
	 * location.
	 */
	private static Map<String, String> universalResourceMap;
	private static Map<String, String> universalAssetMap;
	private static Map<String, String> universalOBBMap;
	/**
	 * Holds a leading '$' added by setVariantName, or null when no variant is set.
	 */
	private String variant;
	/**
	 * Opened on demand by loadExpansionFile. It stays null if opening fails or no resource is
	 * mapped there, and opening is tried again on the next call.
	 */
	private static ZipResourceFile obbFile;
	private static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	
	static {
		// This tells Android not to try and do anything crazy to its graphics when loading images. 
		// It avoids resizing images for different DPIs and just uses them as they come.
		bitmapOptions.inScaled = false;
	}
	
	private ResourceLoader(){
	}
	
	/**
	 * This is the only instance created by the system.
	 */
	public static ResourceLoader getInstance() {
		return sharedLoader;
	}
	
	/**
	 * Create the universalAssetMap and universalResourceMap maps, indicating which file names have
	 * which resource names.
	 */
	private synchronized static void loadNameMap(){
		if (universalAssetMap == null){
			List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
			universalAssetMap = new HashMap<String, String>();
			universalOBBMap = new HashMap<String, String>();
			maps.add(universalAssetMap);
			maps.add(universalOBBMap);
			universalResourceMap = new MergedMap<String, String>(maps);
			
			Dictionary universalMap = Layout.getUniversalMetadataMap();
			Dictionary universalNameMap = Layout.getUniversalFileMap();
			
			for (String resourceName : universalNameMap.keySet()) {
				Dictionary objectData = universalMap.getDictionary(resourceName, false);
				String fileName = universalNameMap.getString(resourceName);
				if (objectData == null) {
					universalAssetMap.put(resourceName, fileName);
				} else {
					String location = objectData.getString("location", "assets");
					if ("assets".equals(location)) {
						universalAssetMap.put(resourceName, fileName);
					} else if ("expansion".equals(location)  || "patch".equals(location)) {
						universalOBBMap.put(resourceName, fileName);
					} else {
						Asserts.CSAssert(false, "Invalid location for resource %s (%s)", resourceName, location);
					}
				}
			}
		}
	}
	
	/**
	 * Reads universalOBBMap, which loadNameMap fills, so it opens the zip only when some resource
	 * is mapped there. resourceName is used only in the error log.
	 */
	private static void loadExpansionFile(String resourceName){
		synchronized(ResourceLoader.class){
			if (obbFile == null && universalOBBMap.size()>0){
				try {
					// The version numbers here come from the "obb" dictionary of the build.
					Dictionary obbData = Layout.getBuild().getDictionary("obb",true);
					obbFile = APKExpansionSupport.getAPKExpansionZipFile(getContext(), obbData.getInt("main"), obbData.getInt("patch"));
				} catch (IOException e) {
					Log.tagE("ResourceLoader", "Unable to load APK Expansion zip file while trying to load resource %s", e, resourceName);
				}
			}
		}
	}
	
	/**
	 * Each name is in at most one of the two maps, chosen by its metadata location.
	 */
	public boolean isAsset(String resourceName){
		loadNameMap();
		return universalAssetMap.containsKey(resourceName);
	}
	
	public boolean isExpansionResource(String resourceName){
		loadNameMap();
		return universalOBBMap.containsKey(resourceName);
	}
	
	/**
	 * Get the file name for the specified resource.
	 * If variant is not nil, the variant will be appended to the name and checked.
	 * If no variant version is found, the base name is used instead.
	 */
	public String fileNameForResourceNamed(String resourceName){
		loadNameMap();
		if (resourceName == null){
			return null;
		}
		// For "Fireball.png" with the variant "$hd", "Fireball$hd.png" is tried first.
		if (variant != null){
			String variantName = getVariantResourceName(resourceName);

			String variantResult = universalResourceMap.get(variantName);
			if (variantResult!=null){
				return cleanName(variantResult);
			}
		}
		return cleanName(universalResourceMap.get(resourceName));
	}
	
	/**
	 * Inserts the variant before the last dot, or appends it when there is no dot: "a.b.png"
	 * becomes "a.b$hd.png" and "readme" becomes "readme$hd".
	 */
	private String getVariantResourceName(String resourceName) {
		int lastDot = resourceName.lastIndexOf('.');
		if (lastDot==-1){
			return resourceName+variant;
		}
		return resourceName.substring(0, lastDot)+variant+
				resourceName.substring(lastDot, resourceName.length());
	}
	
	public void setVariantName( String newVar ){
		if (newVar == null){
			variant = null;
		} else {
			variant = "$"+newVar;
		}
	}
	
	public boolean isRemoteResource(String resourceName) {
		// Any scheme separator marks a name as remote.
		return resourceName.indexOf("://") != -1;
	}
	
	public boolean resourceExists(String resourceName) {
		// First, handle remote package files
		if (RemotePackageManager.getSharedManager().isRemotePackage(resourceName)) {
			// A package URL that names a resource inside the package checks for that file; a bare
			// package URL checks for the package itself.
			if (RemotePackageManager.getSharedManager().resourceNameFromURL(resourceName) != null) {
				return RemotePackageManager.getSharedManager().localFileForRemotePackageResource(resourceName) != null;
			} else {
				return RemotePackageManager.getSharedManager().packageExists(resourceName, null);
			}
		} else if (isRemoteResource(resourceName)) {
			return RemoteResource.remoteResourceIsCached(resourceName);
		} else {
			return localResourceExists(resourceName);
		}
	}
	
	public boolean localResourceExists(String resourceName) {
		loadNameMap();
		// && binds tighter than ||, so the variant name is tried only when the plain name is
		// missing and a variant is set.
		return universalResourceMap.containsKey(resourceName) ||
				variant != null && universalResourceMap.containsKey(getVariantResourceName(resourceName));
	}
	
	/**
	 * Load the specified resource, returning null if it doesn't exist. Searches first for a variant matching 
	 * the currently selected variant. If none found, looks using the standard name.
	 * @param resourceName - the name of the resource, like Fireball.png
	 */
	public InputStream loadResourceNamed(String resourceName){
		// Nothing is downloaded here: only a file already cached locally is opened, and null is
		// returned otherwise.
		if (isRemoteResource(resourceName)) {
			File file;
			if (RemotePackageManager.getSharedManager().isRemotePackage(resourceName)) {
				file = RemotePackageManager.getSharedManager().localFileForRemotePackageResource(resourceName);
			} else {
				file = RemoteResource.getLocalFileForRemoteResource(resourceName);
			}
			if (file != null) {
				return loadFile(file);
			}
		} else {
			String fileName = fileNameForResourceNamed(resourceName);
			if (fileName != null){
				String storedName = resourceName;
				// Repeats the choice made in fileNameForResourceNamed to learn which map holds the
				// chosen name, so that the matching source is opened.
				if (variant != null && universalResourceMap.get(getVariantResourceName(resourceName)) != null) {
					storedName = getVariantResourceName(resourceName);
				}
				if (isAsset(storedName)) {
					return loadLocalAsset(fileName);
				} else if (isExpansionResource(storedName)) {
					return loadLocalExpansionResource(fileName);
				}
			}
		}
		
		return null;
	}

	/**
	 * Load the specified asset file, returning null if it doesn't exist.
	 * @param fileName - the name of the asset, like Fireball.png
	 */
	public InputStream loadLocalAsset(String fileName){
		// Checked exceptions from decompression are rethrown unchecked. A missing asset gives
		// null, because openLocalAssetStream logs its IOException instead of throwing.
		try {
			return decompressStream(openLocalAssetStream(cleanName(fileName)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Load the specified expansion file resource.
	 * @param fileName - the name of the asset, like Fireball.png
	 */
	public InputStream loadLocalExpansionResource(String fileName){
		try {
			// Opens the expansion zip first if it is not open yet, through
			// openLocalExpansionResourceStream.
			return decompressStream(openLocalExpansionResourceStream(cleanName(fileName)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets the AssetFileDescriptor for a resource stored in an expansion file (rather than as an asset),
	 * or null if no expansion file is available.
	 */
	public AssetFileDescriptor getLocalExpansionFile(String fileName){
		// Returns null whenever the zip could not be opened, including when no resource is mapped
		// to it.
		loadExpansionFile(fileName);
		if (obbFile == null) {
			return null;
		}
		return obbFile.getAssetFileDescriptor(fileName);
	}
	
	/**
	 * Used for cache files from remote sources; a null file passes through as null.
	 */
	public InputStream loadFile(File file) {
		try {
			return  decompressStream(openFileStream(file));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Search the APK for a file with the given name. If there's no such file, returns null.
	 */
	private static InputStream openLocalAssetStream(String resourceName) {
		InputStream input = null;
		if (resourceName != null){
			AssetManager assets = getContext().getAssets();
			try{
				// An asset that cannot be opened is logged, and null is returned instead of an
				// exception.
				input = assets.open(resourceName);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return input;
	}
	
	private static InputStream openLocalExpansionResourceStream(String resourceName) {
		InputStream input = null;
		loadExpansionFile(resourceName);
		if (obbFile != null) {
			try{
				InputStream tempInput = obbFile.getInputStream(resourceName);
				// A null from getInputStream leaves input null, so the caller gets null.
				if (tempInput != null)
					input =  new BufferedInputStream(tempInput);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return input;
	}
	
	private static InputStream openFileStream(File file) {
		InputStream input = null;
		if (file != null) {
			try{
				input = new FileInputStream(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return input;
	}
	
	/**
	 * Reads the first two bytes and pushes them back, so the returned stream still starts at its
	 * first byte. The gzip magic bytes 0x1f 0x8b select a GZIPInputStream. Any other data,
	 * including a stream that yields fewer than two bytes in that read, is returned unwrapped, and
	 * an empty stream is returned unchanged.
	 */
	private static InputStream decompressStream(InputStream input) throws IOException {
		if (input == null){
			return null;
		}
		PushbackInputStream stream = new PushbackInputStream(input, 2);
		byte[] signature = new byte[2];
		int readLen = stream.read(signature);	// read the signature
		if (readLen > 0){
			stream.unread(signature, 0, readLen);	// push back the signature to the stream
			if (readLen == 2 && signature[0] == 31 && signature[1] == -117) {
				return new GZIPInputStream(stream);
			}
		}
		return stream;
	}
	
	/**
	 * Takes a string, and make sure the first character is not a '/'.
	 */
	private static final String cleanName(String resourceName) {
		// A null name passes through, so a lookup that found nothing stays null.
		if (resourceName == null) {
			return null;
		} else if (resourceName.startsWith("/")) {
			return resourceName.substring(1);
		} else {
			return resourceName;
		}
	}
	
	/**
	 * Loads a Bitmap from the named resource.
	 **/
	public Bitmap loadBitmapNamed(String name) {
		// The stream is closed here whether decoding succeeds or throws.
		InputStream input = loadResourceNamed(name);
		try {
			return loadBitmap(input);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads a Bitmap from a given input stream.
	 **/
	public Bitmap loadBitmap(InputStream input) {
		// The caller is responsible for closing input.
		return BitmapFactory.decodeStream(input, null, bitmapOptions);
	}
	
	// This sets the context that the resource loader should use to get the assets for the app. 
	// That means that the activity should do this *before* you start loading resources.
	public static void setContext(Context newContext) {
		context = newContext;
	}
	
	/**
	 * Holds whatever setContext last stored. It is null until then, and asset loads call methods
	 * on it.
	 */
	private static Context context;
	private static Context getContext() {
		return context;
	}
}
