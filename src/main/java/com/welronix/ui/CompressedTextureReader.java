/*
 * Parses a ctx texture into its header fields and a view of its pixel bytes, and later makes a
 * native object from them on request. Both constructors end in read, which checks the magic, reads
 * six big-endian ints and slices off the rest as data. getImageDataInternalFormat copies those
 * bytes, and getNativeObject passes the same buffer to native code. The native object is destroyed
 * through DESTROYER after this reader is collected.
 */
package com.welronix.ui;

import com.welronix.system.ResourceLoader;
import com.welronix.util.IOUtils;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a <code>.ctx</code> texture file. The layout, all integers big-endian:
 * <pre>
 * bytes 0-3    magic "CTEX"
 * int          format: the ordinal of {@link Format} (0 RGBA8888, 1 RGB888, 2 RGB565, 3 RGBA5551,
 *              4 RGBA4444, 5 LA88, 6 L8, 7 A8, 8 PVRTCRGB, 9 PVRTCRGBA)
 * int          bits per pixel (the format's entry size times 8; 2 or 4 for PVRTC)
 * int          image width, int image height (the part of the texture that holds the picture)
 * int          texture width, int texture height
 * the rest     pixel data of the whole texture, rows from the top, tightly packed
 * </pre>
 * The native object, made on first request, holds the header values and the pixel data for the
 * native texture code.
 */
public class CompressedTextureReader {
	/**
	 * 4 magic bytes plus six 4-byte ints gives 4 + 6 * 4 = 28, and shorter input is rejected
	 * before anything is read.
	 */
	private static final int HEADER_LENGTH = 28;

	/**
	 * The ordinal is the format code in the file and in native code, so the order is fixed.
	 */
	public static enum Format {
		RGBA8888(4), RGB888(3), RGB565(2), RGBA5551(2), RGBA4444(2), LA88(2), L8(1), A8(1),
		// Compressed blocks have no per-pixel entry.
		PVRTCRGB(0), PVRTCRGBA(0);

		/**
		 * 0 for the PVRTC formats, whose size comes from the header's bits per pixel instead.
		 */
		private final int paletteEntrySize;

		private Format(int paletteEntrySize) {
			this.paletteEntrySize = paletteEntrySize;
		}

		/**
		 * Bytes per pixel of the uncompressed formats.
		 */
		public int getPaletteEntrySize() {
			return paletteEntrySize;
		}
	}

	/**
	 * Made in a static context, so it holds no reference to a reader and does not keep one from
	 * being collected.
	 */
	private static final NativeObjectDestroyer DESTROYER = new NativeObjectDestroyer() {
		@Override
		public void destroy(long nativeObject) {
			nativeDestroy(nativeObject);
		}
	};

	private Format format;
	private int bitsPerPixel;
	private int imageWidth, imageHeight, textureWidth, textureHeight;
	private ByteBuffer data;
	/**
	 * 0 until getNativeObject first makes it.
	 */
	private long nativeObject;

	/**
	 * Reads the named resource through the {@link ResourceLoader}.
	 */
	public CompressedTextureReader(String fileName) {
		InputStream in = ResourceLoader.getInstance().loadResourceNamed(fileName);
		if (in == null)
			throw new RuntimeException("Resource not found: " + fileName);
		try {
			byte[] bytes = IOUtils.streamToByteArray(in);
			// A direct buffer, the same kind the Buffer constructor expects; flip sets the limit
			// to the file length and the position to 0.
			ByteBuffer file = ByteBuffer.allocateDirect(bytes.length);
			file.put(bytes).flip();
			read(file);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't read " + fileName, e);
		} finally {
			try {
				// Closed whether or not reading succeeded, and a failure to close is ignored.
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the whole file held in buffer, a direct ByteBuffer.
	 */
	public CompressedTextureReader(Buffer buffer) {
		// The cast throws ClassCastException for a buffer that is not a ByteBuffer, and reading
		// starts at the buffer's current position.
		read((ByteBuffer) buffer);
	}

	private void read(ByteBuffer file) {
		// A duplicate reads the header without moving the caller's position or changing its byte
		// order.
		ByteBuffer in = file.duplicate().order(ByteOrder.BIG_ENDIAN);
		if (in.remaining() < HEADER_LENGTH || in.get() != 'C' || in.get() != 'T' || in.get() != 'E' || in.get() != 'X')
			throw new RuntimeException("Not a ctx texture");
		// The format code indexes Format in declaration order, so 2 is RGB565; a negative code or
		// one of 10 or more throws ArrayIndexOutOfBoundsException.
		format = Format.values()[in.getInt()];
		bitsPerPixel = in.getInt();
		imageWidth = in.getInt();
		imageHeight = in.getInt();
		textureWidth = in.getInt();
		textureHeight = in.getInt();
		// The slice shares content with the file buffer, covers everything after the 28-byte
		// header up to its limit, and is direct when the file buffer is.
		data = in.slice();
	}

	public Format getFormat() {
		return format;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	/**
	 * A copy of the pixel data as stored in the file.
	 */
	public byte[] getImageDataInternalFormat() {
		byte[] bytes = new byte[data.remaining()];
		// Copied through a duplicate so the shared data buffer's position stays put for native
		// code and later copies.
		data.duplicate().get(bytes);
		return bytes;
	}

	/**
	 * Made once and freed when this reader is collected; the data buffer stays referenced by this
	 * reader for as long.
	 */
	public synchronized long getNativeObject() {
		// The method lock and the check against 0 make concurrent callers share one native object.
		if (nativeObject == 0) {
			nativeObject = nativeCreate(data, format.ordinal(), bitsPerPixel, imageWidth, imageHeight, textureWidth, textureHeight);
			new NativeObjectDestructionReference(this, nativeObject, DESTROYER);
		}
		return nativeObject;
	}

	private static native long nativeCreate(ByteBuffer data, int format, int bitsPerPixel, int imageWidth, int imageHeight, int textureWidth, int textureHeight);

	private static native void nativeDestroy(long nativeObject);
}
