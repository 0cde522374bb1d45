/*
 * Converts values into objects that can be stored in a property list. Colors become one packed
 * int, fonts a dictionary with "face" and "size" keys, and images their name. Points, sizes, rects
 * and insets become byte arrays of 4-byte floats through toBytes, which the fetcher's fromBytes
 * reads back.
 */
package com.welronix.util;

import com.welronix.ui.Font;
import com.welronix.ui.Image;

import java.util.List;

public class PropertyListSetter {

	public static Object convertColor(float r, float g, float b, float a) {
		// Each channel is scaled from 0-1 to 0-255 and packed as AARRGGBB, so r=1, g=0, b=0, a=1
		// gives 0xFFFF0000.
		return ((int) (255 * a)) << 24 | ((int) (255 * r)) << 16 | ((int) (255 * g)) << 8 | ((int) (255 * b));
	}

	public static Object convertFont(Font font) {
		Dictionary fd = null;
		if (font != null) {
			fd = new Dictionary();
			fd.put("face", font.getFace());
			fd.put("size", Float.valueOf(font.getSize()));
		}
		return fd;
	}

	public static Object convertImage(Image image) {
		return image != null ? image.getImageName() : null;
	}

	/**
	 * The top, left, bottom, right order matches the order convertToInsets reads from a byte
	 * array.
	 */
	public static Object convertInsets(float top, float left, float bottom, float right) {
		return toBytes(top, left, bottom, right);
	}

	public static Object convertList(List<?> list) {
		throw new UnsupportedOperationException();
	}

	public static Object convertPoint(float x, float y) {
		return toBytes(x, y);
	}

	public static Object convertPoint3D(float x, float y, float z) {
		return toBytes(x, y, z);
	}

	public static Object convertRect(float x, float y, float w, float h) {
		return toBytes(x, y, w, h);
	}

	public static Object convertSize(float w, float h) {
		return toBytes(w, h);
	}

	private static byte[] toBytes(float... floatVal) {
		byte bytes[] = new byte[floatVal.length * 4];
		int currentIndex = 0;
		for (float val : floatVal) {
			// Each float is written most significant byte first, four bytes apiece, so two floats
			// give eight bytes.
			int bits = Float.floatToIntBits(val);
			bytes[currentIndex + 0] = (byte) ((bits >> 24) & 0xFF);
			bytes[currentIndex + 1] = (byte) ((bits >> 16) & 0xFF);
			bytes[currentIndex + 2] = (byte) ((bits >> 8) & 0xFF);
			bytes[currentIndex + 3] = (byte) ((bits >> 0) & 0xFF);
			currentIndex += 4;
		}
		return bytes;
	}

}
