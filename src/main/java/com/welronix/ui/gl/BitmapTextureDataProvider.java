package com.welronix.ui.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A {@link TextureDataProvider} based on Android's {@link Bitmap} class.
 */
public abstract class BitmapTextureDataProvider implements TextureDataProvider {
	/** The available formats for texture data. */
	public static enum Format {
		/** This format indicates that the image should either be {@link #OPAQUE} or {@link #TRANSPARENT}, depending
		 * on whether {@link Bitmap#hasAlpha()} returns false or true (respectively). A null bitmap is treated as
		 * transparent.
		 */
		AUTO {
			@Override
			public int getGLFormat(Bitmap bitmap) {
				// Any bitmap with alpha, or none at all, takes TRANSPARENT's current values, which
				// setDefaultFormats may have changed.
				return (bitmap == null || bitmap.hasAlpha()) ? TRANSPARENT.glFormat : OPAQUE.glFormat;
			}
			
			@Override
			public int getGLType(Bitmap bitmap) {
				return (bitmap == null || bitmap.hasAlpha()) ? TRANSPARENT.glType : OPAQUE.glType;
			}
		},
		
		/** The OPAQUE format is for textures that have no alpha, and has a compromise of speed and quality. The 
		 * format defaults to GL_RGB, GL_UNSIGNED_SHORT_5_6_5, but its internal format can be changed using 
		 * {@link #setDefaultFormats(Format, Format)}. */
		OPAQUE(GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5),
		/** The TRANSPARENT format is for textures that have an alpha channel, and has a compromise of speed and 
		 * quality. The format defaults to GL_RGBA, GL_UNSIGNED_SHORT_4_4_4_4, but its internal format can be changed 
		 * using {@link #setDefaultFormats(Format, Format)}. */
		TRANSPARENT(GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4),
		
		/** This format will guarantee that the RGBA4444 GL format is used.  */
		RGBA4444(GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4),
		/** This format will guarantee that the RGBA5551 GL format is used.  */
		RGBA5551(GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_5_5_5_1),
		/** This format will guarantee that the RGB565 GL format is used.  */
		RGB565(GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5),
		/** This format will guarantee that the RGBA8888 GL format is used.  */
		RGBA8888(GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE),
		/** This format will guarantee that the RGB888 GL format is used. */
		RGB888(GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE),
		
		/** The A8 texture format. Textures with this format have no color information at all, only alpha. This is nice
		 * for things like text, because you can tint a single grayscale image to be any color. You can also use it for
		 * things like drop shadows, because once again you can tint the texture yourself. */
		A8(GL10.GL_ALPHA, GL10.GL_UNSIGNED_BYTE),
		/** The AL88 texture format. Textures with this format are grayscale images with alpha. Useful for things like
		 * text that can be tinted or alpha masks.
		 */
		AL88(GL10.GL_LUMINANCE_ALPHA, GL10.GL_UNSIGNED_BYTE),
		/** The L8 texture format. Textures with this format are simple grayscale images.
		 */
		L8(GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE);
		
		private int glFormat;
		private int glType;
		
		private Format() {
			// Used by AUTO, which decides its GL format and type per bitmap.
		}
		
		private Format(int glFormat, int glType) {
			this.glFormat = glFormat;
			this.glType = glType;
		}
		
		/**
		 * Gets the GL format this texture would be uploaded as, given {@code bitmap}.
		 * <p>
		 * The base implementation returns the GL format stored in this format.
		 * @param bitmap The bitmap to consult, may be null.
		 * @return The GL format this texture would be uploaded as.
		 */
		public int getGLFormat(Bitmap bitmap) {
			return glFormat;
		}
		
		/**
		 * Gets the GL type this texture would be uploaded as, given {@code bitmap}.
		 * <p>
		 * The base implementation returns the GL type stored in this format.
		 * @param bitmap The bitmap to consult, may be null.
		 * @return The GL type this texture would be uploaded as.
		 */
		public int getGLType(Bitmap bitmap) {
			return glType;
		}

		/**
		 * Sets the default format for {@code OPAQUE} and {@code TRANSPARENT} formats. 
		 * <p>
		 * Normally these use the RGB565 and RGBA4444 formats respectively. Depending on the game, different formats
		 * might be desired for the different types.
		 * @param opaqueFormat The format for opaque images. Its GL format must be GL_RGB or GL_LUMINANCE.
		 * @param transparentFormat The format for transparent images. Its GL format must be GL_RGBA, GL_ALPHA or
		 * GL_LUMINANCE_ALPHA.
		 * @throws IllegalArgumentException If {@code opaqueFormat} doesn't have an opaque format (see above for list
		 * of supported formats) or {@code transparentFormat} doesn't have a transparent format.
		 */
		public static void setDefaultFormats(Format opaqueFormat, Format transparentFormat) {
			// A format whose glFormat is 0 (AUTO) is rejected, as is any format of the wrong
			// opacity. Copying the values mutates the shared OPAQUE and TRANSPARENT constants for
			// every later user.
			if (opaqueFormat.glFormat == GL10.GL_RGBA || opaqueFormat.glFormat == GL10.GL_ALPHA 
					|| opaqueFormat.glFormat == GL10.GL_LUMINANCE_ALPHA || opaqueFormat.glFormat == 0) {
				throw new IllegalArgumentException("opaqueFormat is not opaque");
			}
			if (transparentFormat.glFormat == GL10.GL_RGB || transparentFormat.glFormat == GL10.GL_LUMINANCE 
					|| transparentFormat.glFormat == 0) {
				throw new IllegalArgumentException("transparentFormat is not transparent");
			}
			OPAQUE.glFormat = opaqueFormat.glFormat;
			OPAQUE.glType = opaqueFormat.glType;
			TRANSPARENT.glFormat = transparentFormat.glFormat;
			TRANSPARENT.glType = transparentFormat.glType;
		}
		
		/**
		 * Converts from a String to the corresponding Format instance. The following checks are made (case
		 * insensitive):
		 * <ul>
		 *  <li>{@code null} - {@link #AUTO}</li>
		 *  <li>"OPAQUE" - {@link #OPAQUE}</li>
		 *  <li>"RGBA5551" - {@link #RGBA5551}</li>
		 *  <li>"RGB565" - {@link #RGB565}</li>
		 *  <li>"RGBA4444" - {@link #RGBA4444}</li>
		 *  <li>"RGB888" - {@link #RGB888}</li>
		 *  <li>"RGBA8888" - {@link #RGBA8888}</li>
		 *  <li>"A8" - {@link #A8}</li>
		 *  <li>"AL88" - {@link #AL88}</li>
		 *  <li>"L8" - {@link #L8}</li>
		 *  <li>"TRANSPARENT" - {@link #TRANSPARENT}</li>
		 *  <li>"AUTO" - {@link #AUTO}</li>
		 *  <li>none of the above - {@link #AUTO}</li>
		 * </ul>
		 * @param format The string to convert (may be null).
		 * @return The corresponding format, or {@link #AUTO} if no match was found.
		 */
		public static Format getFormatFromString(String format) {
			Format f;
			if (format == null) {
				f = AUTO;
			} else {
				// After intern(), identity comparison against the string literals is valid.
				// toUpperCase uses the default locale.
				format = format.toUpperCase().intern();
				if (format == "OPAQUE") {
					f = OPAQUE;
				} else if (format == "RGBA5551") {
					f = RGBA5551;
				} else if (format == "RGB565") {
					f = RGB565;
				} else if (format == "RGBA4444") {
					f = RGBA4444;
				} else if (format == "A8") {
					f = A8;
				} else if (format == "AL88") {
					f = AL88;
				} else if (format == "L8") {
					f = L8;
				} else if (format == "TRANSPARENT") {
					f = TRANSPARENT;
				} else if (format == "AUTO") {
					f = AUTO;
				} else if (format == "RGB888") {
					f = RGB888;
				} else if (format == "RGBA8888") {
					f = RGBA8888;
				} else {
					Log.tagW("BitmapTextureDataProvider", "Unrecognized format string: \"%s\"", format);
					f = AUTO;
				}
			}
			return f;
		}
	}
	
	public static BitmapTextureDataProvider createWithName(String name, Format format) {
		return new BitmapFileTextureDataProvider(format, name);
	}
	
	public static BitmapTextureDataProvider createWithBitmap(final Bitmap bitmap, Format format) {
		return new BitmapTextureDataProvider(format) {
			@Override
			protected Bitmap loadBitmap() {
				return bitmap;
			}
		};
	}
	
	protected abstract Bitmap loadBitmap();
	protected void unloadBitmap(Bitmap bitmap) {}
	
	Format format;
	private int glFormat;
	private int glType;
	private int width, height;
	private Bitmap preparedBitmap;
	private byte[] data;
	
	/**
	 * Creates a new texture data provider with the given format.
	 * 
	 * @param format The desired format for this provider.
	 */
	public BitmapTextureDataProvider(Format format) {
		this.format = format;
	}
	
	public int getImageHeight() {
		return height;
	}

	public int getImageWidth() {
		return width;
	}
	
	public int getTextureHeight() {
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return height;
		} else {
			return MathUtilities.nextPowerOfTwo(height);
		}
	}

	public int getTextureWidth() {
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return width;
		} else {
			return MathUtilities.nextPowerOfTwo(width);
		}
	}
	
	public synchronized void load() {
		// load() is idempotent: it runs only once until unload() clears the data and the prepared
		// bitmap.
		if (data == null && preparedBitmap == null) {
			Bitmap bitmap = loadBitmap();
			glFormat = format.getGLFormat(bitmap);
			glType = format.getGLType(bitmap);
			// loadBitmap must not return null here. AUTO accepts null, but getWidth would throw.
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			// Formats Android can hold natively in a Bitmap are drawn into a prepared Bitmap and
			// uploaded with GLUtils. All other formats, and any bitmap one pixel wide, are packed
			// by hand into data.
			if ((glType == GL10.GL_UNSIGNED_SHORT_4_4_4_4 
					|| glType == GL10.GL_UNSIGNED_SHORT_5_6_5 
					|| (glType == GL10.GL_UNSIGNED_BYTE && (glFormat == GL10.GL_RGBA || glFormat == GL10.GL_ALPHA))) 
					&& width > 1) {
				Bitmap.Config scaledFormat;
				// Below API 19 the ARGB_4444 config is kept, so the bitmap can stay 16-bit. From
				// 19 on this falls through to the final branch and is uploaded as 8-bit RGBA.
				if (glType == GL10.GL_UNSIGNED_SHORT_4_4_4_4 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// Only below API level 19 is the bitmap kept as ARGB_4444
					scaledFormat = Bitmap.Config.ARGB_4444;
				} else if (glType == GL10.GL_UNSIGNED_SHORT_5_6_5) {
					scaledFormat = Bitmap.Config.RGB_565;
				} else if (glType == GL10.GL_UNSIGNED_BYTE && glFormat == GL10.GL_ALPHA) {
					scaledFormat = Bitmap.Config.ALPHA_8;
				} else {
					scaledFormat = Bitmap.Config.ARGB_8888;
					// Everything else is uploaded as 8-bit RGBA
					glType = GL10.GL_UNSIGNED_BYTE;
					glFormat = GL10.GL_RGBA;
				}
				// The source bitmap is reused only when no power-of-two padding is needed and its
				// config already matches. It is then not unloaded below, and unload() hands it
				// back through unloadBitmap instead of recycling it.
				if (Texture2D.getNonPowerOfTwoTexturesSupported() && bitmap.getConfig() == scaledFormat) {
					preparedBitmap = bitmap;
				} else {
					preparedBitmap = Bitmap.createBitmap(getTextureWidth(), getTextureHeight(), scaledFormat);
					// With no density the bitmap is not scaled, so the draw below lands pixel for
					// pixel at the origin.
					preparedBitmap.setDensity(Bitmap.DENSITY_NONE);
					Canvas canvas = new Canvas(preparedBitmap);
					if (glType != GL10.GL_UNSIGNED_SHORT_5_6_5) {
						// There's no need for the clear if we're using a format without alpha.
						canvas.drawARGB(0, 0, 0, 0);
					}
					canvas.drawBitmap(bitmap, 0, 0, null);
				}
			} else {
				data = createImageDataFromBitmap(bitmap, format);
			}
			// A bitmap kept as preparedBitmap must outlive this call. Any other bitmap has been
			// copied and can be released.
			if (preparedBitmap != bitmap) {
				unloadBitmap(bitmap);
			}
		}
	}
	
	public int setupTexture() {
		return 0;
	}
	
	public void copyTexture(int target) {
		if (data != null) {
			// data already includes any power-of-two padding, so the texture size matches the
			// packed array.
			// Rows in data are tightly packed, so they are uploaded with byte alignment and the
			// default is restored afterwards.
			GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			GLBridge.gl.glTexImage2D(target, 0, glFormat, getTextureWidth(), getTextureHeight(), 0, glFormat, 
					glType, ByteBuffer.allocateDirect(data.length).put(data).position(0));
			GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
		} else if (preparedBitmap != null) {
			// GL rows default to 4-byte alignment. Rows whose byte length is not a multiple of 4
			// need alignment 1 for the upload, and the default is restored afterwards for later
			// uploads. Example: a width of 3 at 2 bytes per pixel gives 6 bytes, which is padded.
			boolean paddingUsed = (preparedBitmap.getWidth() * getOutputBytesPerPixel(glFormat, glType)) % 4 != 0;
			if (paddingUsed) {
				GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			}
			android.opengl.GLUtils.texImage2D(target, 0, glFormat, preparedBitmap, glType, 0);
			if (paddingUsed) {
				// Restore the default alignment.
				GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
			}
		} else {
			throw new IllegalStateException("Don't call copyTexture() without first calling load!");
		}
	}
	
	public void unload() {
		data = null;
		if (preparedBitmap != null) {
			// Without NPOT support, preparedBitmap is always a copy owned here, so it is recycled
			// directly.
			if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
				unloadBitmap(preparedBitmap);
			} else {
				preparedBitmap.recycle();
			}
			preparedBitmap = null;
		}
	}
	
	public boolean isOpaque() {
		return (glFormat == GL10.GL_RGB || glFormat == GL10.GL_LUMINANCE);
	}
	
	public boolean adjustTransform(float[] transform) {
		return false;
	}
	
	private static class BitmapFileTextureDataProvider extends BitmapTextureDataProvider implements PLSavable {
		private static ResourceLoader resourceLoader = ResourceLoader.getInstance();
		
		private String imageName; 
		
		public BitmapFileTextureDataProvider(Format format, String imageName) {
			super(format);
			this.imageName = imageName;
		}
		
		BitmapFileTextureDataProvider(PLStateLoader loader) {
			super(Format.getFormatFromString(loader.getString("format")));
		}

		@Override
		public void initWithStateLoader(PLStateLoader loader) {
			imageName = loader.getString("filename");
		}

		@Override
		public void saveState(PLStateSaver saver) {
			saver.put("format", format.name());
			saver.put("filename", imageName);
		}

		@Override
		protected Bitmap loadBitmap() {
			Bitmap bitmap = resourceLoader.loadBitmapNamed(imageName);
			if (bitmap == null) {
				throw new RuntimeException("The specified image file ("+imageName+") does not exist or " +
											"could not be loaded.");
			}
			return bitmap;
		}

		@Override
		protected void unloadBitmap(Bitmap bitmap) {
			bitmap.recycle();
		}
		
	}
	
	private static int getOutputBytesPerPixel(int glFormat, int glType) {
		// The default of 2 covers every packed 16-bit type, and GL_LUMINANCE_ALPHA bytes also
		// gives 2.
		int bytes = 2;
		if (glType == GL10.GL_UNSIGNED_BYTE) {
			if (glFormat == GL10.GL_RGB) {
				bytes = 3;
			} else if (glFormat == GL10.GL_RGBA) {
				bytes = 4;
			} else if (glFormat != GL10.GL_LUMINANCE_ALPHA) {
				bytes = 1;
			}
		}
		return bytes;
	}
	
	private static byte[] createImageDataFromBitmap(Bitmap bitmap, Format format) {
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		int width, height;
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			width = imageWidth;
			height = imageHeight;
		} else {
			width = MathUtilities.nextPowerOfTwo(imageWidth);
			height = MathUtilities.nextPowerOfTwo(imageHeight);
		}
		byte[] data;
		int[] pixels = new int[imageWidth*imageHeight];
		
		bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		
		// AUTO is resolved here so that packIntToByte receives concrete GL values.
		if (format == Format.AUTO) {
			format = bitmap.hasAlpha() ? Format.TRANSPARENT : Format.OPAQUE;
		}
		
		data = packIntToByte(pixels, 
				format.getGLFormat(bitmap), 
				format.getGLType(bitmap),
				imageWidth,
				imageHeight,
				width,
				height);
		return data;
	}
	
	private static byte[] packIntToByte(int[] pixels, int format, int type, int imageWidth, int imageHeight, int width, int height) {
		// Pack pixels into bytes
		int bytesPerPixel = getOutputBytesPerPixel(format, type);
		// Every row of data is exactly width pixels long, matching the uploaded texture width,
		// and all row offsets below use this width.
		int pixel;
		int oldIndex;
		int newIndex = 0;
		// Padding bytes stay zero apart from the last-row and last-column copies made after
		// packing.
		byte[] data = new byte[width*height*bytesPerPixel];
		if (format == GL10.GL_ALPHA) {
			if (type == GL10.GL_UNSIGNED_BYTE) {
                for (int line = 0; line < imageHeight; line++) {
                    oldIndex = line * imageWidth;
                    newIndex = line * width;
                    for (int ii = oldIndex, i = 0, ni = newIndex; i < imageWidth; ii++, i++, ni++) {
                        pixel = pixels[ii];
                        data[ni] = (byte)(pixel >>> 24);
                    }			
                }
			} else {
				Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_ALPHA: %d", type);
				return null;
			}
		} else if (format == GL10.GL_RGB) {
			if (type == GL10.GL_UNSIGNED_SHORT_5_6_5) {
				// For 16 bit, we have to manually pack our data
				for (int line = 0; line < imageHeight; line++) {
	                oldIndex = line * imageWidth;
					newIndex = line * width * 2;
					for (int i = 0; i < imageWidth; i++) {
						// Packs RGB565 little-endian: the high byte (index +1) holds 5 bits of red
						// and the top 3 of green, the low byte the other 3 green bits and 5 of
						// blue. Example: opaque white 0xFFFFFFFF gives bytes 0xFF, 0xFF.
						data[newIndex  + 1 + 2*i] = (byte)(((pixels[oldIndex + i] >>> 16) & 0xf8) | ((pixels[oldIndex + i] >>> 13) & 0x07));
						data[newIndex + 2*i] = (byte)(((pixels[oldIndex + i] >>> 5) & 0xe0) | ((pixels[oldIndex + i] >>> 3) & 0x1f));
					}
				}
			} else if (type == GL10.GL_UNSIGNED_BYTE) {
	            for (int line = 0; line < imageHeight; line++) {
	                oldIndex = line * imageWidth;
	                newIndex = line * width * 3;
	                for (int i = 0; i < imageWidth; i++) {
	                    data[newIndex  + 0 + 3*i] = (byte)((pixels[oldIndex + i] >>> 16) & 0xff);
	                    data[newIndex  + 1 + 3*i] = (byte)((pixels[oldIndex + i] >>> 8) & 0xff);
	                    data[newIndex  + 2 + 3*i] = (byte)((pixels[oldIndex + i]) & 0xff);
	                }
                }
			} else {
				Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_RGB: %d", type);
				return null;
			}
		} else if (format == GL10.GL_RGBA) {
			if (type == GL10.GL_UNSIGNED_SHORT_4_4_4_4) {
				// For 16 bit, we have to manually pack our data
				for (int line = 0; line < imageHeight; line++) {
	                oldIndex = line * imageWidth;
					newIndex = line * width * 2;
					for (int i = 0; i < imageWidth; i++) {
						// Alpha is the top 4 bits plus one (1..16), so multiplying a 4-bit channel
						// by it and masking with 0xf0 premultiplies color by alpha in one step.
						// Example: alpha nibble 0x7 gives 8, and red nibble 0xF becomes 0xF*8 =
						// 0x78, masked to 0x70.
						int alpha = (pixels[oldIndex + i] >>> 28) + 1;
						// High byte holds premultiplied red in its top nibble and premultiplied
						// green, taken from bits 12-15 and shifted down, in its low nibble.
						data[newIndex  + 1 + 2*i] = (byte)(((pixels[oldIndex + i] >>> 20 & 0x0F) * alpha & 0xf0) | (pixels[oldIndex + i] & 0xf000) * alpha >>> 16);
						// Low byte holds premultiplied blue in its top nibble and the raw 4-bit
						// alpha in its low nibble.
						data[newIndex + 2*i] = (byte)((pixels[oldIndex + i] >>> 4 & 0x0F) * alpha & 0xf0 | pixels[oldIndex + i] >>> 28 & 0x0F);
					}
				}
			} else if (type == GL10.GL_UNSIGNED_SHORT_5_5_5_1) {
				// For 16 bit, we have to manually pack our data
				int alpha;
	            for (int line = 0; line < imageHeight; line++) {
	                oldIndex = line * imageWidth;
					newIndex = line * width * 2;
					for (int i = 0; i < imageWidth; i++) {                        
						// Gives -1 (all bits set) when the alpha top bit is 1 and 0 otherwise, so
						// ANDing with it zeroes every byte of a pixel with alpha below 128.
						alpha = -(pixels[oldIndex + i] >>> 31);
						data[newIndex  + 1 + 2*i] = (byte)((((pixels[oldIndex + i] >>> 16) & 0xf8) | ((pixels[oldIndex + i] >>> 13) & 0x07)) & alpha);
						// The constant 0x01 sets the single alpha bit; the mask drops it again for
						// transparent pixels.
						data[newIndex + 2*i] = (byte)(((pixels[oldIndex + i] >>> 5 & 0xc0) | (pixels[oldIndex + i] >>> 2 & 0x3e) | 0x01) & alpha);
					}
				}
			} else {
				Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_RGBA: %d", type);
				return null;
			}
		} else if (format == GL10.GL_LUMINANCE) {
			if (type == GL10.GL_UNSIGNED_BYTE) {
				int r, g, b;
	            for (int line = 0; line < imageHeight; line++) {
	                oldIndex = line * imageWidth;
					newIndex = line * width;
					for (int i = 0; i < imageWidth; i++) {
						r = (pixels[oldIndex + i] >>> 16) & 0xff;
		                g = (pixels[oldIndex + i] >>> 8) & 0xff;
		                b = (pixels[oldIndex + i]) & 0xff;
		                // Multiplying by 85 and shifting by 8 is close to dividing the sum by 3.
		                // Example: white gives (765+3)*85 >>> 8 = 255, and black gives 0.
		                data[newIndex + i] = (byte)(((r + g + b + 3) * 85) >>> 8);
					}
				}
			} else {
				Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_LUMINANCE: %d", type);
				return null;
			}
		} else if (format == GL10.GL_LUMINANCE_ALPHA) {
			if (type == GL10.GL_UNSIGNED_BYTE) {
				int a, r, g, b;
	            for (int line = 0; line < imageHeight; line++) {
	                oldIndex = line * imageWidth;
					newIndex = line * width * 2;
					for (int i = 0; i < imageWidth; i++) {
						a = pixels[oldIndex + i] >>> 24;
						r = (pixels[oldIndex + i] >>> 16) & 0xff;
						g = (pixels[oldIndex + i] >>> 8) & 0xff;
						b = (pixels[oldIndex + i]) & 0xff;
						// Same averaging, with (a + 1) >>> 8 folded in so the gray is
						// premultiplied by alpha. Example: white at a = 255 gives 768*85*256 >>>
						// 16 = 255.
						data[newIndex + 2*i] = (byte)(((r + g + b + 3) * 85 * (a + 1)) >>> 16);
						data[newIndex + 1 + 2*i] = (byte)a;
					}
				}
			} else {
				Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_LUMINANCE_ALPHA: %d", type);
				return null;
			}
		} else {
			Log.tagW("BitmapTextureDataProvider", "Unsupported format: %d", format);
			return null;
		}
		
		// If our height is larger than our image height, duplicate the last line into the extra space.
        int srcStart;
        int destStart;
        if (height > imageHeight) {
        	// Only one extra row is filled, the one right below the image, so linear filtering at
        	// the bottom edge samples image colors rather than zeros.
        	srcStart = (imageHeight - 1) * width * bytesPerPixel;
			destStart = width * imageHeight * bytesPerPixel;
			System.arraycopy(data, srcStart, data, destStart, imageWidth * bytesPerPixel);
        }
        
        // If our width is larger than our image width, duplicate the last column into the first extra column.
        if (width > imageWidth) {
        	// Includes the duplicated row when it exists, so the corner pixel is also filled.
        	int lines = height > imageHeight ? imageHeight + 1: imageHeight;
			for (int i = 0; i < lines; i++) {
				// Points at the first padding column; each byte is copied from the pixel just to
				// its left.
				srcStart = (width * i + imageWidth) * bytesPerPixel;
				for (int j = 0; j < bytesPerPixel; j++) {
					data[srcStart + j] = data[srcStart + j - bytesPerPixel];
				}
			}
        }
    	
    	return data;
	}
}
