/*
 * Supplies a texture whose image is a scaled copy of a source image, held as a native provider
 * handle. load() first tries a cached .stex file whose name comes from the source name and scale.
 * If that fails, it decodes the source as CTX, JPEG or bitmap, has native code scale it and writes
 * the result back to the cache. After either path, the dimensions and format are read from the
 * handle, and a destruction reference frees the handle if the object is collected; unload() frees
 * it at once. The static clearCachedImages methods delete cached .stex files chosen by name root
 * and scale text.
 */
package com.welronix.ui.gl;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.welronix.system.NativeResource;
import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.Store.StoreLocationType;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.CompressedTextureReader;
import com.welronix.ui.CompressedTextureReader.Format;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.util.HashSet;

public class ScaledImageDataProvider implements PLSavable, TextureDataProvider {
	private String fileName;
	private boolean loaded;
	/**
	 * Native provider handle; 0 means nothing is loaded, and copyTexture throws in that state.
	 */
	private long provider;
	private NativeObjectDestructionReference destructionReference;
	private float textureScale;
	private int textureWidth;
	private int textureHeight;
	private int imageWidth;
	private int imageHeight;
	private Format format;
	
	private static final int STEX_HEADER_LENGTH = 12;
	
	/**
	 * Shared by every destruction reference this class creates, so a handle still alive when its
	 * owner is collected is freed through nativeDestroy.
	 */
	private static NativeObjectDestroyer DESTROYER_OF_SCALED_PROVIDERS = new NativeObjectDestroyer() {
		
		@Override
		public void destroy(long nativeObject) {
			nativeDestroy(nativeObject);
		}
	};
	
	public static ScaledImageDataProvider createWithName(String name, float scale) {
		// The name goes through AutomaticTextureDataProvider.automaticName first; a null or empty
		// result yields null instead of a provider.
		name = AutomaticTextureDataProvider.automaticName(name);
		if(name == null || name.length() == 0) return null;
		return new ScaledImageDataProvider(name, scale);
	}
	
	public static boolean checkScaledDataExists(String name, float scale) {
		// A scale of exactly 1.0 reports true without touching the store; any other scale checks
		// for the file that cachedImageName builds.
		return (scale == 1.0f) || Store.dataExists(cachedImageName(name, scale), StoreLocationType.CACHE);
	}
	
	private ScaledImageDataProvider(String fileName, float textureScale) {
		this.fileName = fileName;
		this.textureScale = textureScale;
		loaded = false;
	}
	
	private ScaledImageDataProvider(PLStateLoader state) {
		
	}
	
	/**
	 * Only the name and scale are restored; loaded stays false until load() builds or reads the
	 * provider.
	 */
	public void initWithStateLoader(PLStateLoader state) {
		fileName = state.getString("filename");
		textureScale = state.getFloat("scale");
	}
		
	public void saveState(PLStateSaver state) {
		state.putString("filename", fileName);
		state.putFloat("scale", textureScale);
	}
	
	/**
	 * Synchronized so two callers cannot both build a provider; if both the cache and the source
	 * fail, loaded stays false and a later call tries again.
	 */
	public synchronized void load() {
		if(!loaded) {
			boolean success = loadScaledTextureFromCache();
			if(!success)
				success = createScaledTexture();
			if(!success)
				Log.tagW("ScaledImageDataProvider", "Could not retrieve scaled image %s", fileName);
			loaded = success;
		}
	}
	
	public void unload() {
		if(provider != 0) {
			// The reference is invalidated and provider zeroed along with the native destroy, so a
			// later copyTexture throws instead of using a freed handle.
			destructionReference.invalidate();
			ScaledImageDataProvider.nativeDestroy(provider);
			provider = 0;
		}
		loaded = false;
	}
	
	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public boolean isOpaque() {
		// format is assigned only after a successful load, so calling this earlier switches on
		// null and throws NullPointerException; only L8, RGB565 and RGB888 count as opaque.
		switch(format) {
		case L8:
		case RGB565:
		case RGB888:
			return true;
		default:
			return false;
		}
	}

	public int setupTexture() {
		// It should already be set up; do stuff in copyTexture instead.
		return 0;
	}
	
	public void copyTexture(int maxSize) {
		if(provider == 0) {
			throw new IllegalStateException("You must not call copyTexture on a ScaledImageDataProvider that is not loaded!");
		}
		copyTexture(provider, maxSize);
	}
	
	public boolean adjustTransform(float[] matrix) {
		return false;
	}
	
	
	private boolean loadScaledTextureFromCache() {
		String scaledImageName = cachedImageName(fileName, textureScale);
		boolean scaleSuccessful = false;
		if(Store.dataExists(scaledImageName, StoreLocationType.CACHE)) {
			// Native code reads the cache file by absolute path; a zero handle makes this return
			// false so load() falls back to building from the source.
			provider = createProviderFromCache(Store.getFile(scaledImageName, StoreLocationType.CACHE).getAbsolutePath());
			if(provider != 0) {
				destructionReference = new NativeObjectDestructionReference(this, provider, DESTROYER_OF_SCALED_PROVIDERS);
				imageWidth = getImageWidth(provider);
				imageHeight = getImageHeight(provider);
				textureWidth = getTextureWidth(provider);
				textureHeight = getTextureHeight(provider);
				// The native format number is used as an index into Format.values(), so the enum
				// order must match the native numbering.
				format = Format.values()[getFormat(provider)];
			}
			if(provider != 0) {
				scaleSuccessful = true;
			}
		}
		return scaleSuccessful;
	}
		
	private boolean createScaledTexture() {

		int inputImageWidth = 0;
		int inputImageHeight = 0;
		Bitmap inputBitmap = null;
		CompressedTextureReader ctr = null;
		long inputJpeg = 0;
		try {
			// The extension test ignores case, so "Photo.JPG" takes the JPEG path; any name that
			// is neither CTX nor JPEG is loaded as a bitmap.
			String lowerName = fileName.toLowerCase();
			if(lowerName.endsWith(".ctx")) {
				ctr = new CompressedTextureReader(fileName);
				inputImageWidth = ctr.getImageWidth();
				inputImageHeight = ctr.getImageHeight();
			} else if(lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
				inputJpeg = openJPEG(new NativeResource(fileName));
				// Throwing here still runs the finally block, but inputJpeg is 0, so nothing is
				// destroyed twice.
				if(inputJpeg == 0) throw new RuntimeException("Couldn't load jpeg");
				inputImageWidth = getJPEGWidth(inputJpeg);
				inputImageHeight = getJPEGHeight(inputJpeg);
			} else {
				inputBitmap = ResourceLoader.getInstance().loadBitmapNamed(fileName);
				inputImageWidth = inputBitmap.getWidth();
				inputImageHeight = inputBitmap.getHeight();
				// getConfig() is null for pixel formats outside the public configs; the ARGB_8888
				// copy gives the native scaler a known layout.
				if(inputBitmap.getConfig() == null) {
					inputBitmap = inputBitmap.copy(Config.ARGB_8888, false);
				}
			}
			if(inputImageWidth == 0 || inputImageHeight == 0) {
				Log.tagW("ScaledImageDataProvider", "Image to be scaled has a dimension of 0. (perhaps it failed to load?)");
				return false;
			}
			// Rounds to the nearest pixel: a width of 101 at scale 0.5 gives 50.5 + 0.5 = 51.0, so
			// 51 is used.
			imageWidth = (int) (inputImageWidth*textureScale + 0.5f);
			imageHeight = (int) (inputImageHeight*textureScale + 0.5f);
			
			// Tiny results are clamped: a width of 1 at scale 0.3 gives (int) 0.8 = 0, which
			// becomes 1.
			if(imageWidth == 0)
				imageWidth = 1;
			if (imageHeight == 0)
				imageHeight = 1;
			if(inputBitmap != null) {
				provider = createProviderFromBitmap(inputBitmap, imageWidth, imageHeight);
			} else if(ctr != null) {
				provider = createProviderFromCTX(ctr.getNativeObject(), imageWidth, imageHeight);
				ctr.getNativeObject();
			} else {
				provider = createProviderFromJPEG(inputJpeg, imageWidth, imageHeight);
				// The JPEG handle is freed as soon as the provider exists and is zeroed so the
				// finally block does not free it again.
				destroyJPEG(inputJpeg);
				inputJpeg = 0;
			}
			if(inputBitmap != null) {
				inputBitmap.recycle();
			}
			// The destruction reference is created only for a nonzero handle, so a failed build
			// leaves nothing registered.
			if(provider == 0) {
				return false;
			}
			textureWidth = getTextureWidth(provider);
			textureHeight = getTextureHeight(provider);
			format = Format.values()[getFormat(provider)];
			destructionReference = new NativeObjectDestructionReference(this, provider, DESTROYER_OF_SCALED_PROVIDERS);
			String cachedImageName = cachedImageName(fileName, textureScale);
			// The write result is ignored; if writing fails, the next load simply rebuilds from
			// the source.
			writeImageToCacheDirectory(provider, Store.getFile(cachedImageName, StoreLocationType.CACHE).getAbsolutePath());
		} finally {
			if(inputJpeg != 0) {
				destroyJPEG(inputJpeg);
			}
		}
		return true;
	}
	
	
	/**
	 * Example: "images/bg.png" at scale 0.5 becomes "images_bg-0.50.stex". A name without a dot
	 * keeps its whole text as the root, and the scale uses the default locale's number format.
	 */
	private static String cachedImageName(String fileName, float imageScale) {
		int idx = fileName.lastIndexOf('.');
		if(idx == -1)
			idx = fileName.length();
		String fileNameRoot = fileName.substring(0, idx).replace('/', '_').replace(':', '_');
		return String.format("%s-%.2f.stex", fileNameRoot, imageScale);
	}
	
	/**
	 * With null scaleFactors every .stex file is deleted. Otherwise, files whose scale text is not
	 * listed are deleted, and files with a listed scale are deleted only if their name root, in
	 * the cache form with the extension dropped and slashes replaced, is in imageNames.
	 */
	public static void clearCachedImages(String imageNames[], final float scaleFactors[]) {
		final String[] scaleFactorValues;
		final HashSet<String> imagesToDeleteSet;
		if(scaleFactors != null) {
			scaleFactorValues = new String[scaleFactors.length];
		} else {
			scaleFactorValues = null;
		}
		if(scaleFactors == null) {
			clearCachedImages(null);
		} else {
			//need to use the scale factor in the same format as cached images use them
			for(int i = 0; i < scaleFactors.length; i++) {
				scaleFactorValues[i] = String.format("%.2f", scaleFactors[i]);
			}
			if(imageNames == null) {
				imagesToDeleteSet = null;
			} else {
				imagesToDeleteSet = new HashSet<String>(imageNames.length);
			}
			if(imageNames != null) {
				for(String fileName : imageNames) {
					imagesToDeleteSet.add(fileName);
				}
			}
			clearCachedImages(new CachedImageFilter() {
				public boolean deleteCacheFile(String fileName, String scaleFactor) {
					if(CollectionUtilities.arrayContainsObjectEqualTo(scaleFactorValues, scaleFactor)) {
						if(imagesToDeleteSet != null && imagesToDeleteSet.contains(fileName)) {
							return true;
						}
						//don't delete this image.
						return false;
					}
					//if it isn't an active scale factor, remove the cached image regardless
					return true;
				}
			});
		}
	}
		
	/**
	 * A null filter deletes every .stex file. Names are compacted in place: each name is written
	 * at slot numToRemove, and only a name marked for deletion advances the counter, so slots
	 * 0..numToRemove-1 hold exactly the files to delete.
	 */
	public static void clearCachedImages(CachedImageFilter cachedImageFilter){
		String[] fileNames = Store.getFiles(null, StoreLocationType.CACHE);
		int numToRemove = 0;
		for(String fileName : fileNames) {
			// collect the files to delete at the front of the array
			fileNames[numToRemove] = fileName;
			if(fileName.endsWith(".stex")) {
				if(cachedImageFilter == null) {
					numToRemove++;
				} else {
					int scaleFactorIndex = fileName.lastIndexOf('-');
					// A dash at index -1 (missing) or 0 (no root) counts as invalid, and such
					// files are deleted. For "bg-0.50.stex" (length 12) the dash sits at 2, the
					// scale text is "0.50" and the root is "bg".
					if(scaleFactorIndex < 1 || scaleFactorIndex >= fileName.length() - 5) {
						//not valid filename
						numToRemove++;
					} else {
						String scaleFactor = fileName.substring(scaleFactorIndex + 1, fileName.length() - ".stex".length());
						if(cachedImageFilter.deleteCacheFile(fileName.substring(0, scaleFactorIndex), scaleFactor)){
							numToRemove++;
						}
					}
				}
			}
		}
		for(int i = 0; i < numToRemove; i++) {
			// The result of delete() is ignored; files that fail to delete stay behind.
			Store.getFile(fileNames[i], StoreLocationType.CACHE).delete();
		}
	}
	
	/**
	 * Returns a decode handle, with 0 on failure; it must be released with destroyJPEG.
	 */
	private native long openJPEG(NativeResource nativeResource);
	private native int getJPEGWidth(long inputJpeg);
	private native int getJPEGHeight(long inputJpeg);
	private native void destroyJPEG(long inputJpeg);
	
	private native int getTextureWidth(long provider);
	private native int getTextureHeight(long provider);
	private native int getImageWidth(long provider);
	private native int getImageHeight(long provider);
	private native void copyTexture(long provider, int maxSize);
	private native int getFormat(long provider);
	
	private native long createProviderFromBitmap(Bitmap b, int width, int height);
	private native long createProviderFromCTX(long inputCTX, int width, int height);
	private native long createProviderFromJPEG(long inputJpeg, int width, int height);
	private native long createProviderFromCache(String fileName);
	private native boolean writeImageToCacheDirectory(long providerPtr, String imagePath);
		
	private static native void nativeDestroy(long provider);
	
	
	/**
	 * Receives the root name and scale text exactly as they appear in the cache file name, e.g.
	 * "bg" and "0.50".
	 */
	public static interface CachedImageFilter {
		/**
		 * @return True if this cached image should be removed.
		 */
		public boolean deleteCacheFile(String imageName, String scaleFactor);
	}
}
