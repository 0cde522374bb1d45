package com.welronix.util;

import com.welronix.system.StringFetcher;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A library for pulling elements out of a PList. It provides static methods that take a generic object (from the PList)
 * and convert it to the requested type, using a default if the suppled object can't be converted.
 *
 */
public class PropertyListFetcher {
	// We use this internally, having a single instance speeds things up because we don't have to create tons of
	// objects that have to be cleaned up by the GC
	private static final Dictionary readerDictionary = new Dictionary();
	
	// We don't want any instances of this created
	private PropertyListFetcher() {
	}

	public static boolean convertToBoolean(Object o, boolean defaultValue) {
		if (o != null) {
			String s = o.toString().trim();
			if (s.length() != 0) { // we assume a blank string as "no value"
				char startingChar = Character.toLowerCase(s.charAt(0));
				// Only the first character decides the result. For example, "yes", "true" and "10"
				// are true, while "no", "false" and "0" are false. Anything else, including "-1",
				// keeps the default.
				if (startingChar >= '1' && startingChar <= '9' || startingChar == 'y' || startingChar == 't') {
					defaultValue = true;
				} else if (startingChar == '0' || startingChar == 'f' || startingChar == 'n') {
					defaultValue = false;
				}
			}
		}
		return defaultValue;
	}

	public static int convertToInt(Object o, int defaultValue) {
		if (o instanceof Number) {
			defaultValue = ((Number) o).intValue();
		} else if (o instanceof Boolean) {
			defaultValue = ((Boolean) o).booleanValue() ? 1 : 0;
		} else if (o instanceof Date) {
			// The epoch millisecond value is truncated to 32 bits, so present-day dates do not fit
			// an int.
			defaultValue = (int) ((Date) o).getTime(); // would I ever do this?
		} else if (o != null) {
			// This covers Strings and byte[] or any custom objects (which it will get by calling toString(), but could
			// be complete rubbish)
			String s = o.toString();
			try {
				defaultValue = Integer.parseInt(s.trim());
			} catch (NumberFormatException ex) {
				// We'll ignore this and use the default
			}
		}
		return defaultValue;
	}

	public static long convertToLong(Object o, long defaultValue) {
		if (o instanceof Number) {
			defaultValue = ((Number) o).longValue();
		} else if (o instanceof Boolean) {
			defaultValue = ((Boolean) o).booleanValue() ? 1 : 0;
		} else if (o instanceof Date) {
			defaultValue = ((Date) o).getTime();
		} else if (o != null) {
			String s = o.toString();
			try {
				defaultValue = Long.parseLong(s.trim());
			} catch (NumberFormatException ex) {
				// We'll ignore this and use the default
			}
		}
		return defaultValue;
	}

	public static float convertToFloat(Object o, float defaultValue) {
		if (o instanceof Number) {
			defaultValue = ((Number) o).floatValue();
		} else if (o instanceof Boolean) {
			defaultValue = ((Boolean) o).booleanValue() ? 1 : 0;
		} else if (o instanceof Date) {
			defaultValue = ((Date) o).getTime(); // would I ever do this?
		} else if (o != null) {
			// This covers Strings and byte[] or any custom objects (which it will get by calling toString(), but could
			// be complete rubbish)
			String s = o.toString();
			try {
				defaultValue = Float.parseFloat(s.trim());
			} catch (NumberFormatException ex) {
				// We'll ignore this and use the default
			}
		}
		return defaultValue;
	}

	public static double convertToDouble(Object o, double defaultValue) {
		if (o instanceof Number) {
			defaultValue = ((Number) o).doubleValue();
		} else if (o instanceof Boolean) {
			defaultValue = ((Boolean) o).booleanValue() ? 1 : 0;
		} else if (o instanceof Date) {
			defaultValue = ((Date) o).getTime(); // would I ever do this?
		} else if (o != null) {
			// This covers Strings and byte[] or any custom objects (which it will get by calling toString(), but could
			// be complete rubbish)
			String s = o.toString();
			try {
				defaultValue = Double.parseDouble(s.trim());
			} catch (NumberFormatException ex) {
				// We'll ignore this and use the default
			}
		}
		return defaultValue;
	}

	public static String convertToString(Object o, String defaultValue) {
		// For strings, we only want a non-empty value
		if (o instanceof String && ((String) o).length() == 0) {
			o = null;
		}
		return o != null ? o.toString() : defaultValue;
	}

	public static String convertToLocalizedString(Object o) {
		return convertToLocalizedString(o, null);
	}

	/**
	 * Falls back in this order: the full locale key, then the bare language, then "en", then
	 * defaultValue. A non-String, non-dictionary o gives defaultValue.
	 */
	public static String convertToLocalizedString(Object o, String defaultValue) {
		String result;
		if (o instanceof String) {
			result = (String) o;
		} else {
			if (isDictionary(o)) {
				Dictionary dictionary = getDictionary(o);
				// Try to find the right string. Go for an exact match if possible, otherwise use the base language string.
				// If we just have "en", use that.
				String fullLanguage = StringFetcher.getFullLanguage();
				if (fullLanguage != null) {
					result = dictionary.getString(fullLanguage);
					if (result != null) {
						return result;
					}
				}
				String language = StringFetcher.getLanguage();
				if (language != null) {
					result = dictionary.getString(language);
					if (result != null) {
						return result;
					}
				}
				result = dictionary.getString("en");
				if (result != null) {
					return result;
				}
			}
			result = defaultValue;
		}
		return result;
	}

	public static <T> List<T> convertToList(Object o, List<T> defaultValue) {
		if (o != null) {
			try {
				if (o instanceof List) {
					List list = (List) o;
					// An empty list counts as missing. A non-List value is wrapped as a
					// one-element list.
					if (list.size() != 0) {
						defaultValue = list;
					}
				} else {
					defaultValue = (List<T>) Collections.singletonList(o);
				}
			} catch (ClassCastException ex) {
				// We'll silently ignore this error and return the default
			}
		}
		return defaultValue;
	}

	public static Date convertToDate(Object o, Date defaultValue) {
		if (o != null) {
			if (o instanceof Date) {
				defaultValue = (Date) o;
			} else {
				// Long.MIN_VALUE marks a value that could not be converted, so that exact
				// timestamp cannot be read.
				long datetime = convertToLong(o, Long.MIN_VALUE);
				if (datetime != Long.MIN_VALUE) {
					defaultValue = new Date(datetime);
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the data within this Object, if we can understand it. We currently understand byte[] and String. For any
	 * other type of object, we return null.
	 * 
	 * @param o
	 *            the object that we think could contain data
	 * @return a byte[] containing the data in the object
	 */
	public static byte[] convertToData(Object o, byte[] defaultValue) {
		if (o != null) {
			if (o instanceof byte[]) {
				defaultValue = (byte[]) o;
			} else if (o instanceof String) {
				// Uses the platform default charset.
				defaultValue = ((String) o).getBytes();
			} else {
				// An unsupported type gives null rather than defaultValue.
				defaultValue = null;
			}
		}
		return defaultValue;
	}

	/**
	 * Converts a set of numbers to an RGBA color, trying to do any reasonable conversion on the data.
	 * 
	 * @param o
	 *            the object to fetch data from
	 * @param defaultValue
	 *            the color to use if we can't find values in o
	 * @return an RGBA color created from the conversion
	 */
	public static RGBAColor convertToColor(Object o, RGBAColor defaultValue) {
		if (o != null) {
			if (isDictionary(o)) {
				Dictionary dictionary = getDictionary(o);
				if (dictionary.containsKey("h")) {
					float h = dictionary.getFloat("h");
					float s = dictionary.getFloat("s");
					float v = dictionary.getFloat("v");
					float a = dictionary.getFloat("a");
					// In HSV form only alpha is rescaled from 0-255. h, s and v are passed through
					// unchanged.
					if (a > 1.0f) {
						a /= 255;
					}
					defaultValue = RGBAColor.createRGBAColorFromHSV(h, s, v, a);
				} else {
					float r = dictionary.getFloat("r");
					float g = dictionary.getFloat("g");
					float b = dictionary.getFloat("b");
					float a = dictionary.getFloat("a");
					// A single component above 1 switches all four to the 0-255 scale. For
					// example, r=255, g=0.5 gives g of about 0.002.
					if (r > 1.0f || g > 1.0f || b > 1.0f || a > 1.0f) {
						r /= 255;
						g /= 255;
						b /= 255;
						a /= 255;
					}
					defaultValue = new RGBAColor(r, g, b, a);
				}
			} else if (o instanceof String) {
				float[] values = new float[4];
				int numberOfValues = parseNumbersFromString((String) o, values);
				if (numberOfValues >= 3) {
					if (numberOfValues < 4) {
						// For three values, 0-255 scaling is chosen from RGB alone, and alpha
						// comes from the default color's alpha, or is opaque when there is no
						// default.
						if (values[0] > 1.0F || values[1] > 1.0F || values[2] > 1.0F) {
							values[0] /= 255.0F;
							values[1] /= 255.0F;
							values[2] /= 255.0F;
						}
						if (defaultValue != null) {
							values[3] = defaultValue.a;
						} else {
							values[3] = 1.0F;
						}
					} else {
						// If any of the four values is over 1, assume that all of them are in the 0-255 range.
						if (values[0] > 1.0F || values[1] > 1.0F || values[2] > 1.0F || values[3] > 1.0F) {
							values[0] /= 255.0F;
							values[1] /= 255.0F;
							values[2] /= 255.0F;
							values[3] /= 255.0F;
						}
					}
					defaultValue = new RGBAColor(values[0], values[1], values[2], values[3]);
				}
			} else {
				// This is of the form AARRGGBB. Also, if a value ever comes back as negative, this will be screwed up
				// anyway, so it can be used as an error code.
				long rrggbb = convertToLong(o, -1);
				if (rrggbb != -1) {
					defaultValue = new RGBAColor((int) rrggbb);
				}
			}
		}
		return defaultValue;
	}

	public static RGBAColor convertToColor(Object o, float r, float g, float b, float a) {
		// A null default makes any conversion failure show as null, so the component fallback is
		// built only in that case.
		RGBAColor result = convertToColor(o, null);
		return result == null ? new RGBAColor(r, g, b, a) : result;
	}

	public static Image convertToImage(Object o, Image defaultValue) {
		String str = convertToString(o, null);
		return str != null ? Image.getImage(str) : defaultValue;
	}

	/**
	 * Converts a set of numbers to a Rect, trying to do any reasonable conversion on the data.
	 * 
	 * @param o
	 *            the object to fetch data from
	 * @param defaultValue
	 *            the Rect to use if we can't find values in o
	 * @return a Rect created from the conversion
	 */
	public static Rect convertToRect(Object o, Rect defaultValue) {
		// A dictionary with missing keys still produces a Rect from whatever getFloat returns for
		// those keys. It never falls back to defaultValue.
		if (isDictionary(o)) {
			Dictionary dictionary = getDictionary(o);
			float x = dictionary.getFloat("x");
			float y = dictionary.getFloat("y");
			float w = dictionary.getFloat("w");
			float h = dictionary.getFloat("h");
			defaultValue = new Rect(x, y, w, h);
		} else if (o instanceof String) {
			float[] values = new float[4];
			int numberOfValues = parseNumbersFromString((String) o, values);
			if (numberOfValues >= 4) {
				float x = values[0];
				float y = values[1];
				float width = values[2];
				float height = values[3];
				defaultValue = new Rect(x, y, width, height);
			}
		} else if (o instanceof byte[]) {
			float[] values = fromBytes((byte[]) o);
			if (values.length == 4) {
				defaultValue = new Rect(values[0], values[1], values[2], values[3]);
			}
		}
		return defaultValue;
	}

	public static Rect convertToRect(Object o, float x, float y, float width, float height) {
		Rect result = convertToRect(o, null);
		return result == null ? new Rect(x, y, width, height) : result;
	}

	/**
	 * Converts a set of numbers to a Size, trying to do any reasonable conversion on the data.
	 * 
	 * @param o
	 *            the object to fetch data from
	 * @param defaultValue
	 *            the Size to use if we can't find values in o
	 * @return a Size created from the conversion
	 */
	public static Size convertToSize(Object o, Size defaultValue) {
		if (isDictionary(o)) {
			Dictionary dictionary = getDictionary(o);
			float w = dictionary.getFloat("w");
			float h = dictionary.getFloat("h");
			defaultValue = new Size(w, h);
		} else if (o instanceof String) {
			float[] values = new float[2];
			int numberOfValues = parseNumbersFromString((String) o, values);
			if (numberOfValues >= 2) {
				float w = values[0];
				float h = values[1];
				defaultValue = new Size(w, h);
			}
		} else if (o instanceof byte[]) {
			float[] values = fromBytes((byte[]) o);
			if (values.length == 2) {
				defaultValue = new Size(values[0], values[1]);
			}
		}
		return defaultValue;
	}

	public static Size convertToSize(Object o, float width, float height) {
		Size result = convertToSize(o, null);
		return result == null ? new Size(width, height) : result;
	}

	/**
	 * Converts a set of numbers to a Point, trying to do any reasonable conversion on the data.
	 * 
	 * @param o
	 *            the object to fetch data from
	 * @param defaultValue
	 *            the Point to use if we can't find values in o
	 * @return a Point created from the conversion
	 */
	public static Point convertToPoint(Object o, Point defaultValue) {
		if (isDictionary(o)) {
			Dictionary dictionary = getDictionary(o);
			float x = dictionary.getFloat("x");
			float y = dictionary.getFloat("y");
			defaultValue = new Point(x, y);
		} else if (o instanceof String) {
			float[] values = new float[2];
			int numberOfValues = parseNumbersFromString((String) o, values);
			if (numberOfValues >= 2) {
				float x = values[0];
				float y = values[1];
				defaultValue = new Point(x, y);
			}
		} else if (o instanceof byte[]) {
			float[] values = fromBytes((byte[]) o);
			if (values.length == 2) {
				defaultValue = new Point(values[0], values[1]);
			}
		}
		return defaultValue;
	}

	public static Point convertToPoint(Object o, float x, float y) {
		Point result = convertToPoint(o, null);
		return result == null ? new Point(x, y) : result;
	}

	/**
	 * Converts a set of numbers to a Point3D, trying to do any reasonable conversion on the data.
	 * 
	 * @param o
	 *            the object to fetch data from
	 * @param defaultValue
	 *            the Point3D to use if we can't find values in o
	 * @return a Point3D created from the conversion
	 */
	public static Point3D convertToPoint3D(Object o, Point3D defaultValue) {
		if (isDictionary(o)) {
			Dictionary dictionary = getDictionary(o);
			float x = dictionary.getFloat("x");
			float y = dictionary.getFloat("y");
			float z = dictionary.getFloat("z");
			defaultValue = new Point3D(x, y, z);
		} else if (o instanceof String) {
			float[] values = new float[3];
			int numberOfValues = parseNumbersFromString((String) o, values);
			if (numberOfValues >= 3) {
				float x = values[0];
				float y = values[1];
				float z = values[2];
				defaultValue = new Point3D(x, y, z);
			}
		} else if (o instanceof byte[]) {
			float[] values = fromBytes((byte[]) o);
			if (values.length == 3) {
				defaultValue = new Point3D(values[0], values[1], values[2]);
			}
		}
		return defaultValue;
	}

	public static Point3D convertToPoint3D(Object o, float x, float y, float z) {
		Point3D result = convertToPoint3D(o, null);
		return result == null ? new Point3D(x, y, z) : result;
	}

	/**
	 * Converts a set of numbers to an Insets, trying to do any reasonable conversion on the data.
	 * 
	 * @param o
	 *            the object to fetch data from
	 * @param defaultValue
	 *            the Insets to use if we can't find values in o
	 * @return a Insets created from the conversion
	 */
	public static Insets convertToInsets(Object o, Insets defaultValue) {
		if (isDictionary(o)) {
			Dictionary dictionary = getDictionary(o);
			float left = dictionary.getFloat("left");
			float right = dictionary.getFloat("right");
			float top = dictionary.getFloat("top");
			float bottom = dictionary.getFloat("bottom");
			// The constructor takes top, left, bottom, right, which is not the order the keys are
			// read in.
			defaultValue = new Insets(top, left, bottom, right);
		} else if (o instanceof String) {
			float[] values = new float[4];
			int numberOfValues = parseNumbersFromString((String) o, values);
			if (numberOfValues >= 1) {
				float top = values[0];
				float left = values[1];
				float bottom = values[2];
				float right = values[3];
				// Values can be non-starters and we'll use the previous value. For a single value, we use that for all
				// of them, for two values, we'll have top/bottom use the first, and left/right use the second. For
				// three values we'll have left/right use the second value and bottom uses the third. And so on.
				if (numberOfValues == 1) {
					left = top;
				}
				if (numberOfValues < 3) {
					bottom = top;
				}
				if (numberOfValues < 4) {
					right = left;
				}
				defaultValue = new Insets(top, left, bottom, right);
			}
		} else if (o instanceof byte[]) {
			float[] values = fromBytes((byte[]) o);
			if (values.length == 4) {
				// The byte form is already in top, left, bottom, right order, matching
				// PropertyListSetter.convertInsets.
				defaultValue = new Insets(values[0], values[1], values[2], values[3]);
			}
		} else if (!Float.isNaN(convertToFloat(o, Float.NaN))) {
			// This is a single number, so we'll make an Insets that will be properly inset on all sides
			float val = convertToFloat(o, 0.0F);
			defaultValue = new Insets(val, val, val, val);
		}
		return defaultValue;
	}

	/**
	 * Converts a set of numbers to an Insets, trying to do any reasonable conversion on the data.
	 * 
	 * @param o
	 *            the object to fetch data from
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 * @return a Insets created from the conversion
	 */
	public static Insets convertToInsets(Object o, float top, float left, float bottom, float right) {
		Insets result = convertToInsets(o, null);
		return result == null ? new Insets(top, left, bottom, right) : result;
	}

	/**
	 * Converts an object into an alignment (from {@link AnchorAlignment}).
	 * 
	 * @param o
	 *            the object the may contain an alignment representation
	 * @param defaultAlignment
	 *            the aligment to use if we cannot determine the alignment from the passed in object
	 */
	public static AnchorAlignment convertToAlignment(Object o, AnchorAlignment defaultAlignment) {
		if (o instanceof String) {
			AnchorAlignment alignment = AnchorAlignment.getAlignment((String) o);
			if (alignment != null) {
				defaultAlignment = alignment;
			}
		} else {
			int value = convertToInt(o, -1);
			if (value != -1) {
				AnchorAlignment alignment = AnchorAlignment.getAlignment(value);
				if (alignment != null) {
					defaultAlignment = alignment;
				}
			}
		}
		return defaultAlignment;
	}

	/**
	 * Creates a draw mode from the passed in object, using {@link ImageView.DrawMode#CROP} as the default.
	 * 
	 * @param o
	 *            the object which could have a draw mode. This could take the form of a String being the name of the
	 *            DrawMode enum or an int corresponding to the ordinal value of the draw mode.
	 * @return the draw mode defined by the given object
	 */
	public static ImageView.DrawMode convertToDrawMode(Object o) {
		return convertToDrawMode(o, ImageView.DrawMode.CROP);
	}

	/**
	 * Creates a draw mode form the passed in object.
	 * 
	 * @param o
	 *            the object which could have a draw mode. This could take the form of a String being the name of the
	 *            DrawMode enum or an int corresponding to the ordinal value of the draw mode.
	 * @param defaultDrawMode
	 *            the draw mode to use if one cannot be determined from the data in o
	 * @return the draw mode defined by the given object
	 */
	public static ImageView.DrawMode convertToDrawMode(Object o, ImageView.DrawMode defaultDrawMode) {
		if (o instanceof String) {
			try {
				// valueOf is case-sensitive and needs the exact enum constant name. Unknown names
				// keep the default.
				defaultDrawMode = ImageView.DrawMode.valueOf(o.toString());
			} catch (Exception e) {
			}
		} else {
			int value = convertToInt(o, -1);
			if (value != -1) {
				try {
					// An out-of-range ordinal throws ArrayIndexOutOfBoundsException. That is
					// swallowed, so the default is kept.
					defaultDrawMode = ImageView.DrawMode.values()[value];
				} catch (Exception e) {
				}
			}
		}
		return defaultDrawMode;
	}

	/**
	 * Reads a font out of the passed in object. The object may be a string which can be parsed by
	 * {@link com.welronix.ui.Font#getFont(String)}, or it may be a dictionary with "face" and "size" keys.
	 * 
	 * @param object
	 *            the String or Dictionary crearted from the passed in value
	 * @param defaultFont
	 *            the font to fulfill the font with if something inf our input data is bad
	 * @return the created (or default) Font
	 */
	public static Font convertToFont(Object object, Font defaultFont) {
		if (object != null) {
			if (object instanceof String) {
				// A String replaces the default even when Font.getFont returns null. Only the
				// dictionary path keeps the default on failure.
				defaultFont = Font.getFont((String) object);
			} else if (isDictionary(object)) {
				Dictionary dict = getDictionary(object);
				Font tmpFont = Font.getFont(dict.getString("face"), dict.getInt("size"));
				if (tmpFont != null) {
					defaultFont = tmpFont;
				}
			}
		}
		return defaultFont;
	}

	/**
	 * Converts the passed in object to a Dictionary. A Dictionary is returned as is, a Map is wrapped in a new
	 * Dictionary.
	 * 
	 * @param object
	 *            the Dictionary or Map to create this Dictionary from
	 * @param defaultDictionary
	 *            the Dictionary to return if we cannot use object to create the Dictionary
	 * @return the Dictionary generated from the passed in object or the default Dictionary
	 */
	public static Dictionary convertToDictionary(Object object, Dictionary defaultDictionary) {
		return object instanceof Dictionary ? (Dictionary) object : (object instanceof Map ? new Dictionary(
				(Map) object) : defaultDictionary);
	}

	private static boolean isDictionary(Object o) {
		return (o instanceof Map || o instanceof Dictionary);
	}

	/**
	 * Returns null for anything isDictionary rejects, so callers check isDictionary first.
	 */
	private static Dictionary getDictionary(Object o) {
		Dictionary dict = null;
		if (o instanceof Dictionary) {
			dict = (Dictionary) o;
		} else if (o instanceof Map) {
			// We store it internally and reuse it to avoid allocating a new object
			readerDictionary.setStorage((Map) o);
			dict = readerDictionary;
		}
		return dict;
	}

	private static final boolean isNumeric(char c) {
		return (c >= '0' && c <= '9') || c == '.' || c == '-';
	}

	private static float[] fromBytes(byte[] b) {
		float[] data = new float[0];
		// A length that is not a multiple of 4 yields an empty array, so callers' length checks
		// fail and they keep their default.
		if (b.length % 4 == 0) {// has to be a whole number of 4-byte floats
			int currentIndex = 0;
			data = new float[b.length / 4];
			for (int i = 0, n = b.length; i < n; i += 4) {
				// Reassembles each float from four bytes, most significant byte first, matching
				// PropertyListSetter.toBytes. For example, 3F 80 00 00 gives 1.0f.
				int bits = (b[i + 0] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF) << 0;
				data[currentIndex++] = Float.intBitsToFloat(bits);
			}
		}
		return data;
	}

	/**
	 * Fills values with up to values.length numbers scanned out of str, skipping any non-numeric
	 * text between them. Returns how many were found when the string runs out first. For example,
	 * "10, 20" with a 4-slot array returns 2.
	 */
	private static int parseNumbersFromString(String str, float[] values) {
		int startIndex;
		int endIndex;
		int position = 0;
		int length = str.length();
		for (int i = 0; i < values.length; i++) {
			// fast forward until we find a character that represents a number, which will be our starting index if
			// found
			startIndex = -1;
			while (position < length) {
				if (isNumeric(str.charAt(position))) {
					startIndex = position;
					position++;
					break;
				}
				position++;
			}
			if (startIndex == -1) {
				// no valid character found
				return i;
			}
			// now find our end index by searching for where we no longer have a number character
			endIndex = length;
			while (position < length) {
				if (!isNumeric(str.charAt(position))) {
					endIndex = position;
					// The first non-numeric character is used up as the separator. For example,
					// "1,2" splits into "1" and "2".
					position++;
					break;
				}
				position++;
			}
			try {
				values[i] = Float.parseFloat(str.substring(startIndex, endIndex));
			} catch (NumberFormatException nfe) {
				// failed to parse the float, so lets try again with the same spot
				i--;
			}
		}
		// Reaching this point means every slot was filled. The fixed 4 is only correct for 4-slot
		// arrays. With 2- or 3-slot arrays the callers still pass their ">=" checks, because 4 is
		// at least 2 or 3.
		return 4;
	}
}
