/*
 * Loads a named sprite atlas, which is a binary index of named rectangles into one image, and
 * builds its texture plus pixel and texture-coordinate data for each sprite. Loaded atlases are
 * shared through a weak cache keyed by atlas name. getAtlasNamed reads a scale from layout
 * metadata. At scale 1, initWithFile reads the resource directly. Otherwise it tries a prescaled
 * copy in the cache store, and if that fails, createScaledAtlas reads the resource, scales the
 * coordinates and writes them back as a new cached copy. All parsing goes through loadFromFile and
 * readString, which share one static byte buffer under the class lock.
 */
package com.welronix.ui;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.Store.StoreLocationType;
import com.welronix.system.saving.Store.StoreOutputStream;
import com.welronix.ui.gl.BitmapTextureDataProvider.Format;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;
import com.welronix.util.Log;
import com.welronix.util.WeakValueHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TextureAtlas{
	/**
	 * Weak values let an atlas drop out once nothing else holds it. The key is only the atlas
	 * name, so a later request with another pixel format gets the atlas built with the first one.
	 */
	protected static WeakValueHashMap<String, TextureAtlas> cache = new WeakValueHashMap<String, TextureAtlas>();

	protected Map<String, SubtextureInfo> textures;
	protected Texture2D texture;
	private String atlasName;
	private String imageName;

	/**
	 * Pixel rectangle of one sprite, plus the same rectangle divided by the texture size, which
	 * gives texture coordinates in the 0..1 range.
	 */
	public static class SubtextureInfo{
		public final int x, y, width, height;
		public final float texMinX, texMinY, texMaxX, texMaxY;

		public SubtextureInfo(int x, int y, int width, int height, float texMinX, float texMinY, float texMaxX, float texMaxY){
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.texMinX = texMinX;
			this.texMinY = texMinY;
			this.texMaxX = texMaxX;
			this.texMaxY = texMaxY;
		}
	}

	protected TextureAtlas(){
	}

	private boolean initWithFile(String name, Format pixelFormat, float forScale){
		boolean result = false;

		atlasName = name;

		boolean loaded = false;
		String cachedName = cachedAtlasName(atlasName, forScale);
		if(Store.dataExists(cachedName, StoreLocationType.CACHE)){
			InputStream in = Store.openDataForReading(cachedName, StoreLocationType.CACHE);
			if(in != null){
				// The scale is negated here so that loadFromFile still scales the image by its
				// absolute value but keeps the coordinates as stored, because the cached file
				// already holds scaled ones.
				loaded = loadFromFile(in, atlasName, pixelFormat, 0 - forScale);
				try{
					in.close();
				}catch(IOException ex){
				}
			}
		}
		// Any failure with the cached copy, including a missing or unreadable entry, falls back to
		// rebuilding from the original resource.
		if(!loaded){
			loaded = createScaledAtlas(name, pixelFormat, forScale);
		}
		if(loaded)
			result = true;
		else
			Log.tagW("CSTextureAtlas", "Could not load scaled atlas: %s", name);
		return result;
	}
	
	/**
	 * Drops the last extension and appends the scale with two decimals, so "menu.atlas" at 0.5
	 * becomes "menu-0.50.atlas"; a name without a dot keeps its whole text.
	 */
	private String cachedAtlasName(String name, float forScale){
		int dot = name.lastIndexOf('.');
		return String.format("%s-%.2f.atlas", name.substring(0, dot == -1 ? name.length() : dot), forScale);
	}

	/**
	 * Unscaled path: reads the atlas resource as it is and never touches the cache store.
	 */
	private boolean initWithFile(String name, Format pixelFormat){
		boolean result = false;

		atlasName = name;

		InputStream in = ResourceLoader.getInstance().loadResourceNamed(name);
		if(in == null){
			Log.tagW("TextureAtlas", "%s not found", name);
		}else{
			boolean loaded = loadFromFile(in, atlasName, pixelFormat, 1.0f);
			try{
				in.close();
			}catch(IOException ex){
			}
			if(loaded)
				result = true;
		}

		return result;
	}

	/**
	 * Shared scratch space for the magic check and for string bytes. readString grows it on demand
	 * and relies on the magic check having created it first; both use it under the class lock.
	 */
	private static byte[] buffer = null;

	/**
	 * Parses this layout: the bytes A T L S, an int version that must be 1, a length-prefixed
	 * UTF-8 image name, an int sprite count, then for each sprite a name and four ints (x, y,
	 * width, height). A scaleTexture of 1 loads the image at native size. Any other value loads it
	 * scaled by its absolute value, and only a positive value also rescales the stored
	 * coordinates. Returns false on bad magic, a wrong version, a zero-size image or any read
	 * error, leaving fields partly set.
	 */
	private boolean loadFromFile(InputStream in, String fileName, Format pixelFormat, float scaleTexture){
		DataInputStream inData = new DataInputStream(in);

		try{
			// Check for magic string
			synchronized(TextureAtlas.class){
				if(buffer == null)
					buffer = new byte[4];

				inData.readFully(buffer, 0, 4);
				if(buffer[0] != 'A' || buffer[1] != 'T' || buffer[2] != 'L' || buffer[3] != 'S'){
					Log.tagW("TextureAtlas", "%s is not an atlas file", fileName);
					return false;
				}
			}

			int fileVersion = inData.readInt(); // Read version number
			if(fileVersion != 1){
				Log.tagW("TextureAtlas", "Unsupported archive version: %d", fileVersion);
				return false;
			}

			imageName = readString(inData);
			TextureDataProvider texData = null;
			float textureScale;
			if(scaleTexture != 1.0f){
				texData = ScaledImageDataProvider.createWithName(imageName, Math.abs(scaleTexture));
				textureScale = scaleTexture < 0f ? 1.0f : scaleTexture;
			}else{
				texData = Texture2D.textureProviderForFilename(imageName, pixelFormat);
				textureScale = 1.0f;
			}

			// A missing image falls back to the invalid texture; the size check below then decides
			// whether the load counts as failed.
			if(texData != null)
				texture = Texture2D.createTextureWithProvider(texData, imageName);
			else
				texture = Texture2D.getInvalidTexture();
			float w = texture.getWidth();
			float h = texture.getHeight();
			if(w == 0 || h == 0){
				Log.tagW("TextureAtlas", "Could not load texture: %s", imageName);
				return false;
			}

			int textureCount = inData.readInt();
			textures = new HashMap<String, SubtextureInfo>(textureCount);
			for(int i = 0; i < textureCount; i++){
				String name = readString(inData);
				int x = inData.readInt();
				int y = inData.readInt();
				int width = inData.readInt();
				int height = inData.readInt();
				// Example at scale 0.5: x 33 becomes 17 because Math.round rounds halves up. At
				// scale 0.4, a width of 1 rounds to 0 and is raised to 1, so no sprite collapses.
				if(textureScale != 1.0f){
					x = Math.round(x * textureScale);
					y = Math.round(y * textureScale);
					width = Math.max(1, Math.round(width * textureScale));
					height = Math.max(1, Math.round(height * textureScale));					
				}
				// Coordinates are divided by the loaded texture size, and the vertical range runs
				// from y - height up to y. For x 64, y 128 and a 32 by 32 sprite in a 256 by 256
				// texture, s runs from 0.25 to 0.375 and t runs from 0.375 to 0.5.
				SubtextureInfo spriteInfo = new SubtextureInfo(x, y, width, height, x / w, (y - height) / h, (x + width) / w, y / h);
				textures.put(name, spriteInfo);
			}
		}catch(IOException ex){
			Log.tagE("TextureAtlas", "Unexpected exception reading atlas file", ex);
			return false;
		}

		return true;
	}

	/**
	 * Builds the scaled atlas from the original resource, then writes the already scaled
	 * rectangles to the cache in the same format, so the next load can use them with a negated
	 * scale. The result depends only on the load: a failed or impossible cache write is logged and
	 * still returns true.
	 */
	private boolean createScaledAtlas(String name, Format pixelFormat, float forScale) {
		boolean result = false;
		InputStream in = ResourceLoader.getInstance().loadResourceNamed(name);
		if(in == null){
			Log.tagW("TextureAtlas", "%s not found", name);
		}else{
			boolean loaded = loadFromFile(in, name, pixelFormat, forScale);
			try{
				in.close();
			}catch(IOException ex){
			}
			if(loaded){
				if(texture.getWidth() == 0 || texture.getHeight() == 0){
					Log.tagW("TextureAtlas", "Could not load texture: %s", imageName);
				}else{
					int textureCount = textures.size();
					StoreOutputStream scaledFileStream = Store.openDataForWriting(cachedAtlasName(name, forScale), StoreLocationType.CACHE);
					if(scaledFileStream != null){
						DataOutputStream outData = new DataOutputStream(scaledFileStream);
						try{
							outData.write(new byte[]{ 'A', 'T', 'L', 'S' });
							outData.writeInt(1); // Version
							// Write image name
							writeString(outData, imageName);
							// Write number of textures
							outData.writeInt(textureCount);
	
							// Entries follow the map's iteration order, which does no harm because
							// each entry carries its own name.
							for(String baseName : textures.keySet()){
								writeString(outData, baseName);
								SubtextureInfo spriteInfo = textures.get(baseName);
								outData.writeInt(spriteInfo.x);
								outData.writeInt(spriteInfo.y);
								outData.writeInt(spriteInfo.width);
								outData.writeInt(spriteInfo.height);
							}
							outData.close();
						}catch(IOException ex){
							Log.tagE("TextureAtlas", "An error occurred while trying to save the scaled atlas \"%s\" to the cache", ex, atlasName);
						}
					}else
					Log.tagW("TextureAtlas", "Could not save scaled atlas to cache: %s", atlasName);
					result = true;
				}
			}
		}
		return result;
	}

	private void writeString(DataOutputStream outStream, String name) throws IOException {
		// Length is the UTF-8 byte count, as readString expects
		byte[] bytes = name.getBytes("UTF-8");
		outStream.writeInt(bytes.length);
		outStream.write(bytes);
	}

	public static TextureAtlas getAtlasNamed(String name){
		return getAtlasNamed(name, Format.TRANSPARENT);
	}
	
	/**
	 * Wraps one Image as an atlas that is never cached and answers every sprite name with that
	 * image's rectangle.
	 */
	public static TextureAtlas getAtlasForImage(Image image){
		return new SingleImageTextureAtlas(image);
	}

	private static class SingleImageTextureAtlas extends TextureAtlas{
		private final SubtextureInfo info;

		public SingleImageTextureAtlas(Image image){
			if(image != null)
				this.texture = image.getTexture();
			// Without an image or texture, the invalid texture is used with its full size and the
			// whole 0..1 coordinate range.
			if(this.texture == null){
				this.texture = Texture2D.getInvalidTexture();
				this.info = new SubtextureInfo(0, 0, texture.getWidth(), texture.getHeight(), 0.0f, 0.0f, 1.0f, 1.0f);
			}else{
				this.info = new SubtextureInfo(image.getX(), image.getY(), image.getWidth(), image.getHeight(), image.getLeft(), image.getTop(), 
						image.getRight(), image.getBottom());
			}
		}

		@Override
		public SubtextureInfo getInfoForSprite(String name){
			return info;
		}
	}

	/**
	 * A failed load returns null and is not cached, so the next call tries again. The scale
	 * defaults to Layout.DEFAULT_IMAGE_SCALE when the metadata has none.
	 */
	public static TextureAtlas getAtlasNamed(String name, Format pixelFormat){
		TextureAtlas atlas = cache.get(name);

		if(atlas == null){
			float scale = Layout.getUniversalMetadataMap().getDictionary(name, true).getFloat("scale", Layout.DEFAULT_IMAGE_SCALE);
			atlas = new TextureAtlas();
			boolean success;
			if(scale != 1.0f)
				success = atlas.initWithFile(name, pixelFormat, scale);
			else
				success = atlas.initWithFile(name, pixelFormat);
			if(success)
				cache.put(name, atlas);
			else
				atlas = null;
		}

		return atlas;
	}

	/**
	 * Reads an int byte length and then that many UTF-8 bytes, matching what writeString produces.
	 */
	private static String readString(DataInputStream fin) throws IOException{
		synchronized(TextureAtlas.class){
			int length = fin.readInt();
			if(buffer.length < length){
				buffer = new byte[length];
			}
			fin.readFully(buffer, 0, length);
			return new String(buffer, 0, length, "UTF-8");
		}
	}

	public Texture2D getTexture(){
		return texture;
	}
	
	public SubtextureInfo getInfoForSprite(String name){
		return textures.get(name);
	}
	
	public String getAtlasName(){
		return atlasName;
	}
}
