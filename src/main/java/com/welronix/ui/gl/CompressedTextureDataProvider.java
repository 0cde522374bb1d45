/*
 * Reads a texture file through CompressedTextureReader and uploads it to GL through native
 * methods. load() opens the reader, derives the GL format and type from the file's pixel format,
 * and, for uncompressed data that needs repacking or power-of-two padding, builds a native buffer
 * of prepared pixels. copyTexture() then hands the reader's native object, that buffer and the
 * derived values to nativeCopyTexture. The prepared buffer is freed by unload(), or by
 * DESTROYER_OF_PREPARED_DATA once the provider is collected. Only the file name goes through the
 * property-list save and restore.
 */
package com.welronix.ui.gl;

import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.CompressedTextureReader;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class CompressedTextureDataProvider implements PLSavable, TextureDataProvider {

	/**
	 * GL format codes for PVRTC data; load() stores one of them in glType, and isOpaque() treats
	 * the two RGB ones as opaque.
	 */
	private static final int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG = 0x8C00;
	private static final int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG = 0x8C01;
	private static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG = 0x8C02;
	private static final int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG = 0x8C03;

	/**
	 * Non-null between load() and unload(); load() does nothing while it is set.
	 */
	private CompressedTextureReader readFile;
	private String fileName;
	private int glFormat, glType;
	private int imageWidth, imageHeight, textureWidth,  textureHeight;
	/**
	 * Set to 1 when the file data is uploaded unchanged, and passed on to nativeCopyTexture.
	 */
	private int unpackAlignment;
	private int mipMapLevels;
	/**
	 * True for PVRTC data, whose glFormat stays 0 because the format switch assigns none for it.
	 */
	boolean compressed;
	
	private NativeObjectDestructionReference currentDestructionReference;
	private long preparedNativeData;
	
	/**
	 * Frees the prepared buffer when its destruction reference fires; a 0 handle is skipped.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_PREPARED_DATA = new NativeObjectDestroyer() {
		
		@Override
		public void destroy(long nativeData) {
			if (nativeData != 0) {
				deleteNativeData(nativeData);
			}
		}
	};
	
	protected CompressedTextureDataProvider() { }
	
	/**
	 * Returns a new instance of {@link CompressedTextureDataProvider} that loads the specified file.
	 */
	public static CompressedTextureDataProvider createWithName(String fileName){
		CompressedTextureDataProvider provider = new CompressedTextureDataProvider();
		provider.fileName = fileName;
		return provider;
	}
	
	
	/**
	 * Leaves fileName unset; initWithStateLoader() reads it from the "filename" key.
	 */
	protected CompressedTextureDataProvider(PLStateLoader loader) {
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) {
		fileName = loader.getString("filename");
	}

	@Override
	public void saveState(PLStateSaver saver) {
		saver.putString("filename", fileName);
	}
	
	/**
	 * @return a buffer that contains the raw contents of the file to be loaded
	 */
	public Buffer loadBuffer(){
		// Returning null makes load() read from fileName; subclasses can return the file contents
		// from memory instead.
		return null;
	}
	
	/**
	 * Called after the buffer returned by {@link #loadBuffer()} is no longer needed.
	 */
	public void unloadBuffer(){
	}

	@Override
	public synchronized void load() {
		if( readFile == null ){
			Buffer buffer = loadBuffer();
			if( buffer != null ){
				readFile = new CompressedTextureReader(buffer);
			} else {
				readFile = new CompressedTextureReader(fileName);
			}
			
			imageWidth = readFile.getImageWidth();
			imageHeight = readFile.getImageHeight();
			textureWidth = readFile.getTextureWidth();
			textureHeight = readFile.getTextureHeight();
			
			CompressedTextureReader.Format format = readFile.getFormat();
			
			switch( format ){
			case RGBA8888:
			case RGB888:
			case LA88:
			case L8:
			case A8:
				glType = GL10.GL_UNSIGNED_BYTE;
				break;
			case RGB565:
				glType = GL10.GL_UNSIGNED_SHORT_5_6_5;
				break;
			case RGBA5551:
				glType = GL10.GL_UNSIGNED_SHORT_5_5_5_1;
				break;
			case RGBA4444:
				glType = GL10.GL_UNSIGNED_SHORT_4_4_4_4;
				break;
			case PVRTCRGB:
				// Any bit count other than 4 selects the 2-bpp variant.
				glType = readFile.getBitsPerPixel() == 4 ? GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG : GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG;
				break;
			case PVRTCRGBA:
				glType = readFile.getBitsPerPixel() == 4 ? GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG : GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG;
				break;
			}
			
			switch (format) {
			case RGBA8888:
			case RGBA5551:
			case RGBA4444:
				glFormat = GL10.GL_RGBA;
				break;
			case RGB888:
			case RGB565:
				glFormat = GL10.GL_RGB;
				break;
			case LA88:
				glFormat = GL10.GL_LUMINANCE_ALPHA;
				break;
			case L8:
				glFormat = GL10.GL_LUMINANCE;
				break;
			case A8:
				glFormat = GL10.GL_ALPHA;
				break;
			case PVRTCRGB: // fall through
			case PVRTCRGBA:
				compressed = true;
				break;
			}
			
			
			// textures must be padded to powers of two if NPOT textures are not supported
			boolean needsTweaking = !Texture2D.getNonPowerOfTwoTexturesSupported();
			
			// native compressed textures and 8bpp grayscale/alpha textures that need no padding are uploaded as they are
			if( !compressed && ((format != CompressedTextureReader.Format.L8 && format != CompressedTextureReader.Format.A8)
					|| readFile.getBitsPerPixel() != 8
					|| (needsTweaking && (!MathUtilities.isPowerOfTwo(imageWidth) || !MathUtilities.isPowerOfTwo(imageHeight)))) ){
				
				// Reached for every uncompressed format except 8-bit L8 or A8 whose sizes need no
				// padding; an 8-bit L8 image of 100x50 without NPOT support is prepared, one of
				// 64x64 is not.
				int bpp = format.getPaletteEntrySize();
				
				int pixelDataSize;
				// Each row is rounded up to a multiple of 4 bytes: with bpp 3 and width 5
				// unpadded, stride 15 becomes 16 and 3 rows need 48 bytes; padded, width 8 gives
				// 24 and height 4 gives 96.
				if( needsTweaking ){
					int stride = bpp * MathUtilities.nextPowerOfTwo(imageWidth);

					if( stride % 4 != 0 ){
						stride = stride + (4 - stride % 4);
					}
					pixelDataSize = stride * MathUtilities.nextPowerOfTwo(imageHeight);
				} else {
					int stride = bpp * imageWidth;
					
					if( stride % 4 != 0 ){
						stride = stride + (4 - stride % 4);
					}
					pixelDataSize = stride * imageHeight;
				}
				preparedNativeData = prepareNativeData(readFile.getNativeObject(), pixelDataSize, needsTweaking);
				// Ties the native buffer to this object's lifetime so it is freed even if unload()
				// is never called.
				currentDestructionReference = new NativeObjectDestructionReference(this, preparedNativeData, DESTROYER_OF_PREPARED_DATA);
				
				// The sizes read from the file are overwritten to match the layout just prepared.
				if( needsTweaking ){
					textureWidth = MathUtilities.nextPowerOfTwo(imageWidth);
					textureHeight = MathUtilities.nextPowerOfTwo(imageHeight);
				} else {
					textureWidth = imageWidth;
					textureHeight = imageHeight;
				}
			} else {
				// Unpadded bytes from the file are uploaded directly, so rows may not be 4-byte
				// aligned.
				unpackAlignment = 1;
			}
		}
	}
	

	@Override
	public void unload() {
		if( preparedNativeData != 0 ){
			deleteNativeData(preparedNativeData);
			preparedNativeData = 0;
			// Invalidated after the manual delete so the destroyer does not free the same handle
			// again.
			currentDestructionReference.invalidate();
		}
		// Clearing the reader lets the next load() rebuild all state.
		readFile = null;
		unloadBuffer();
	}

	@Override
	public int getImageHeight() {
		return imageHeight;
	}

	@Override
	public int getImageWidth() {
		return imageWidth;
	}

	@Override
	public int getTextureHeight() {
		return textureHeight;
	}

	@Override
	public int getTextureWidth() {
		return textureWidth;
	}

	@Override
	public void copyTexture(int target) {
		// load() must have run since the last unload(), because readFile is dereferenced here and
		// a null reader throws.
		nativeCopyTexture(readFile.getNativeObject(), preparedNativeData, compressed, target, textureWidth, textureHeight, unpackAlignment, glFormat, glType);
	}

	@Override
	public boolean isOpaque() {
		if( (glFormat == GL10.GL_RGB) || (glFormat == GL10.GL_LUMINANCE) || (glType == GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG) || (glType == GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG) ){
			return true;
		}
		return false;
	}

	@Override
	public int setupTexture() {
		// not needed
		return 0;
	}
	
	@Override
	public boolean adjustTransform(float[] matrix) {
		// not needed
		return false;
	}
	
	private native static void deleteNativeData(long nativeData);
	
	private native static void nativeCopyTexture(long nativeData, long preparedNativeData, boolean compressed, int target, int textureWidth, int textureHeight, int unpackAlignment, int glFormat, int glType);
	
	private native static long prepareNativeData(long nativeData, int pixelDataSize, boolean needsTweaking);

}
