/*
 * Builds the smallest .ctx image in a direct buffer and checks that the reader returns each header
 * field and the pixel bytes as written.
 */
package com.welronix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/** A .ctx file is a "CTEX" header (format, bits per pixel, image and texture sizes) followed by the pixels. */
public class CompressedTextureReaderTest
{
	@Test
	public void readsHeaderAndPixels()
	{
		byte[] pixels = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// 28 header bytes: the 4-byte magic plus six 4-byte ints.
		ByteBuffer file = ByteBuffer.allocateDirect(28 + pixels.length);
		file.put(new byte[] { 'C', 'T', 'E', 'X' });
		// The format is stored as the enum's ordinal. ByteBuffer writes ints big-endian by
		// default.
		file.putInt(CompressedTextureReader.Format.L8.ordinal()).putInt(8);
		// A 3x2 image in a 4x2 texture. The 8 pixel bytes fill the texture at one byte per L8
		// texel.
		file.putInt(3).putInt(2).putInt(4).putInt(2);
		// flip sets the limit at the end of the data and the position back to 0, so the reader
		// starts at the magic.
		file.put(pixels).flip();

		CompressedTextureReader reader = new CompressedTextureReader(file);

		assertEquals(CompressedTextureReader.Format.L8, reader.getFormat());
		assertEquals(8, reader.getBitsPerPixel());
		assertEquals(3, reader.getImageWidth());
		assertEquals(2, reader.getImageHeight());
		assertEquals(4, reader.getTextureWidth());
		assertEquals(2, reader.getTextureHeight());
		assertArrayEquals(pixels, reader.getImageDataInternalFormat());
	}
}
