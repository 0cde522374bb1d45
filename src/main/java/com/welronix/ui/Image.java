/*
 * Resolves image names to Image objects, each a texture plus a pixel rectangle and matching 0–1
 * texture coordinates. Names declared as subimages in layout metadata become rectangles cut from
 * their parent image. Other names go through the registered ImageSources, including a default
 * texture loader and a placeholder source that always succeeds. Resolved images are kept in a
 * weak-value cache keyed by the name given through setImageName. initStatics must run before
 * getImage, since it builds the rectangle table, the cache and the source list.
 */
package com.welronix.ui;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.WeakOrderedCollection;
import com.welronix.util.WeakValueHashMap;

import java.util.HashMap;
import java.util.ListIterator;

public class Image {

	/**
	 * Maps each subimage name to its rectangle within a parent image; filled by loadFromLayout.
	 */
	private static final HashMap<String, ImageRect> imageRects = new HashMap<String, ImageRect>();
	/**
	 * Normalized texture coordinates; the private constructor sets them to cover the whole texture
	 * (0 to 1).
	 */
	private float left, right, top, bottom;
	private int w, h;
	/**
	 * Pixel origin within the texture, which getSubimage adds to so nested subimages stay in
	 * texture space.
	 */
	private int x, y;
	private String imageName;
	private static Dictionary bitmapMetadata;
	private static Image invalidImage;
	/**
	 * Weak values let unused images drop out of the cache without explicit removal.
	 */
	private static WeakValueHashMap<String, Image> cache;
	static private WeakOrderedCollection<ImageSource> imageSources;

	public static interface ImageSource {
		Image createImage(String key);
	}

	private static ImageSource invalidImageSource;
	private static ImageSource defaultImageSource;

	/**
	 * The invalid-image source is added before the default loader.
	 */
	public static void initStatics() {
		loadFromLayout();
		cache = new WeakValueHashMap<String, Image>();
		ConcreteApplication.getConcreteApplication().runOnMemoryWarning(new Runnable() {
			public void run() {
				flushCache();
			}
		});
		imageSources = new WeakOrderedCollection<ImageSource>();
		invalidImageSource = new InvalidImageSource();
		addImageSource(invalidImageSource);
		defaultImageSource = new DefaultImageSource();
		addImageSource(defaultImageSource);
	}

	private Image() {
		left = 0;
		right = 1;
		top = 0;
		bottom = 1;
	}

	private static void flushCache() {
		synchronized (Image.class) {
		}
	}

	/**
	 * Every common name whose metadata has a subimages dictionary contributes one entry per
	 * rectangle, and entries that are not rectangles are only logged. All files share one map, so
	 * a later put replaces an earlier subimage of the same name.
	 */
	private static void loadFromLayout() {
		synchronized (Image.class) {
			bitmapMetadata = Layout.getUniversalMetadataMap();
			Dictionary universalFileMap = Layout.getUniversalFileMap();
			for (String commonName : universalFileMap.keySet()) {
				Dictionary metaDictionary = bitmapMetadata.getDictionary(commonName);
				if (metaDictionary != null) {
					Dictionary subimages = metaDictionary.getDictionary("subimages");
					if (subimages != null) {
						for (String name : subimages.keySet()) {
							Rect rect = subimages.getRect(name);
							if (rect != null)
								imageRects.put(name, new ImageRect(commonName, (int) rect.x, (int) rect.y, (int) rect.width,
										(int) rect.height));
							else
								Log.tagW("Image", "Found stray key-value pair in subimage dictionary for %s: %s=%s",
										commonName, name, subimages.getObject(name));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null name and returns the cached image on a hit. A subimage name resolves
	 * its parent recursively, then cuts the rectangle from it. Any other name walks the sources
	 * with previous(), and the first non-null result wins. Because InvalidImageSource never
	 * returns null, no source is visited after it. The result is registered in the cache under the
	 * requested name.
	 */
	public static synchronized Image getImage(String imageName) {
		Image image = null;

		if (imageName == null)
			return null;

		ImageRect rect;
		synchronized (Image.class) {
			rect = imageRects.get(imageName);
			image = cache.get(imageName);
		}

		if (image == null) {
			if (rect == null) {
				synchronized (imageSources) {
					ListIterator<ImageSource> listIterator = imageSources.listIterator(true);
					ImageSource imageSource;
					while (listIterator.hasPrevious()) {
						imageSource = listIterator.previous();
						image = imageSource.createImage(imageName);
						if (image != null)
							break;
					}
				}
			} else {
				Image mainImage = getImage(rect.parentCommonName);
				if (mainImage != null)
					image = mainImage.getSubimage(rect.x, rect.y, rect.w, rect.h);
			}
			image.setImageName(imageName);
		}

		return image;
	}

	public static void setInvalidImage(Image image) {
		invalidImage = image;
	}

	public static Image getInvalidImage() {
		return invalidImage;
	}

	public static synchronized Image getCachedImage(String imageName) {
		return cache.get(imageName);
	}

	public static void addImageSource(ImageSource newSource) {
		synchronized (imageSources) {
			imageSources.add(newSource);
		}
	}

	public static void removeImageSource(ImageSource source) {
		synchronized (imageSources) {
			imageSources.remove(source);
		}
	}

	public Image(Texture2D tex) {
		this();

		this.tex = tex;
		this.w = tex.getWidth();
		this.h = tex.getHeight();
	}

	/**
	 * Example: a 256x128 texture with rect (64,32,64,32) gives left 0.25, right 0.5, top 0.25,
	 * bottom 0.5.
	 */
	public Image(Texture2D tex, int x, int y, int width, int height) {
		this.tex = tex;

		float texWidth, texHeight;
		texWidth = tex.getWidth();
		texHeight = tex.getHeight();

		this.left = x / texWidth;
		this.right = (x + width) / texWidth;
		this.top = y / texHeight;
		this.bottom = (y + height) / texHeight;
		w = width;
		h = height;
		this.x = x;
		this.y = y;
	}

	/**
	 * Offsets are relative to this image's origin: this at (64,32) with sub (8,8,16,16) covers
	 * texture pixels (72,40) to (88,56).
	 */
	public Image getSubimage(int x, int y, int width, int height) {
		Image sub = new Image(tex, this.x + x, this.y + y, width, height);
		sub.imageName = imageName;
		return sub;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	public Size getSize() {
		return new Size(w, h);
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getBottom() {
		return bottom;
	}

	public float getRight() {
		return right;
	}

	public Texture2D getTexture() {
		return tex;
	}

	public String getImageName() {
		return imageName;
	}

	/**
	 * Moves this image's cache entry from its old name to the new one; a null name only removes
	 * it.
	 */
	public synchronized void setImageName(String imageName) {
		if (this.imageName != null) {
			cache.remove(this.imageName);
		}
		this.imageName = imageName;
		if (this.imageName != null) {
			cache.put(imageName, this);
		}
	}

	@Override
	public String toString() {
		return (imageName + getSize());
	}
	
	/**
	 * cacheName joins the parent's file mapping and the rectangle: mapping m with rect (1,2,3,4)
	 * gives m/1/2/3/4, which toString shows.
	 */
	private static class ImageRect {
		public int x, y, w, h;

		public String parentCommonName;
		public String cacheName;

		public ImageRect(String parentCommonName, int x, int y, int w, int h) {
			this.parentCommonName = parentCommonName;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			Dictionary map = Layout.getUniversalFileMap();
			String mapping = map.getString(parentCommonName);
			this.cacheName = mapping + '/' + x + '/' + y + '/' + w + '/' + h;
		}

		public String toString() {
			return "ImageRect: " + cacheName;
		}
	}

	private Texture2D tex;

	private static class DefaultImageSource implements ImageSource {

		/**
		 * Reuses a texture already stored for the key. Otherwise a scale other than 1 in the
		 * metadata selects a scaled provider; at scale 1 the metadata's format string picks the
		 * bitmap format. With no provider it returns null, so the search moves on.
		 */
		public Image createImage(String imageName) {
			Image image = null;

			Texture2D texture = Texture2D.getTextureForKey(imageName);
			if (texture == null) {
				Dictionary metadataDictionary = bitmapMetadata.getDictionary(imageName, true);
				float scale = metadataDictionary
						.getFloat("scale", Layout.DEFAULT_IMAGE_SCALE);
				TextureDataProvider provider;
				if (scale != 1) {
					provider = ScaledImageDataProvider.createWithName(imageName, scale);
				} else {
					String formatString = metadataDictionary.getString("format", null);
					BitmapTextureDataProvider.Format format = BitmapTextureDataProvider.Format
							.getFormatFromString(formatString);
					provider = Texture2D.textureProviderForFilename(imageName, format);
				}
				if (provider != null) {
					texture = Texture2D.createTextureWithProvider(provider, imageName);
				}
			}

			if (texture != null) {
				image = new Image(texture);
			}

			return image;
		}
	}

	private static class InvalidImageSource implements ImageSource {

		public Image createImage(String imageName) {
			Log.tagW("Image", "No image found for image named %s", imageName);
			return new InvalidImage();
		}

	}

	/**
	 * A placeholder that takes its size and texture from invalidImage when one is set, and
	 * otherwise from Texture2D's invalid texture. Subimages of it are fresh placeholders that
	 * ignore the rectangle.
	 */
	static public class InvalidImage extends Image {
		public InvalidImage() {
			super();
		}

		public Image getSubimage(int x, int y, int width, int height) {
			return new InvalidImage();
		}

		public Texture2D getTexture() {
			if (invalidImage == null)
				return Texture2D.getInvalidTexture();
			else
				return invalidImage.tex;
		}

		public int getWidth() {
			return getTexture().getWidth();
		}

		public int getHeight() {
			return getTexture().getHeight();
		}

		public Size getSize() {
			return new Size(getWidth(), getHeight());
		}
	}

}
