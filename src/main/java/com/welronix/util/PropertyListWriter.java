package com.welronix.util;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes objects to a stream in binary property list format. Use either the
 * static <code>writeObjectToStream</code> method to write an object (such as a
 * <code>Dictionary</code>) out to a stream, or:
 * <ol>
 * <li>Create a <code>PropertyListWriter</code> for the object to write. This is
 * usually a <code>Dictionary</code>, but <code>List</code>s,
 * <code>Map</code>s, <code>Integer</code>s, <code>Long</code>s,
 * <code>Float</code>s, <code>Double</code>s, <code>java.util.Date</code>s,
 * byte arrays, <code>Boolean</code>s and <code>String</code>s are allowed.
 * <li>Write the property list object to a stream using the
 * <code>writeToStream</code> method.
 * </ol>
 */
public class PropertyListWriter {

	/**
	 * Subtracted from Java epoch milliseconds before dividing by 1000, so a Date is stored as
	 * seconds relative to this offset rather than to 1970.
	 */
	private static final long DATE_OFFSET = 978307200000L;
	private static final Null NULL = Null.NULL;
	private int objectCount;
	private Object[] objects;
	/**
	 * Maps each scalar value to its index in objects, so equal scalars are written once and shared
	 * by every reference. Collections are never put here.
	 */
	private Map<Object, Integer> globalObjectTable;
	private long[] offsetTable;
	private long currentOffset;
	private byte[] buffer = new byte[8];
	/**
	 * Index of the next collection expected by writeReference. Starts at 1 because index 0 is the
	 * root object.
	 */
	private int writtenCount = 1;
	private int referenceSize;

	/**
	 * Create a new <code>PropertyListWriter</code>, set up to write an
	 * object to a plist stream.
	 */
	public PropertyListWriter(Object object) {
		// Offsets count from the start of the stream, and the first object follows the 8-byte
		// header.
		this.currentOffset = 8;
		globalObjectTable = new HashMap<Object, Integer>();
		objects = new Object[8];
		
		// The root is appended first so it always gets index 0. The loop then walks objects
		// breadth-first, and objectCount grows as it goes, so every nested collection is also
		// visited.
		appendObject(object);
		for (int i = 0; i < objectCount; i++) {
			collectObjects(objects[i]);
		}
	}

	/**
	 * Writes plist contents to the specified stream. The object can be a
	 * <code>Dictionary</code>, <code>List</code>, <code>Map</code>,
	 * <code>Integer</code>, <code>Long</code>, <code>Float</code>,
	 * <code>Double</code>, <code>String</code>, <code>Boolean</code>,
	 * byte array, or <code>java.util.Date</code>.
	 * 
	 * @param object
	 *            The object to write to the stream.
	 * @param stream
	 *            The <code>OutputStream</code> to write the plist contents
	 *            to.
	 * @exception IOException
	 *                Thrown if there is an error writing to the stream.
	 */
	public static void writeObjectToStream(Object object, OutputStream stream)
			throws IOException {
		new PropertyListWriter(object).writeToStream(stream);
	}

	/**
	 * Doubles the array when it is full. Dictionaries are stored as their backing storage so that
	 * later identity checks in writeReference match.
	 */
	private void appendObject(Object object) {
		if (objects.length == objectCount) {
			Object[] newObjects = new Object[objectCount * 2];
			System.arraycopy(objects, 0, newObjects, 0, objectCount);
			objects = newObjects;
		}

		if (object instanceof Dictionary)
			object = canonicalize(object);
		objects[objectCount] = object;
		objectCount++;
	}

	private void appendObjectIfNecessary(Object object) {
		// For storing objects that have object references to them (i.e.,
		// collections), don't store them in the global table - they aren't
		// stored that way.
		if (object instanceof Map || object instanceof List
				|| object instanceof Dictionary) {
			appendObject(object);
		} else {
			// Integral values are canonicalized so that, for example, Long 5 and Integer 5 share a
			// single table entry.
			if (object instanceof Long || object instanceof Integer
					|| object instanceof Short || object instanceof Byte)
				object = canonicalize(object);
			else if (object instanceof Float || object instanceof Double
					|| object instanceof Date || object instanceof byte[]
					|| object instanceof String || object instanceof Boolean)
				;
			else if (object == null || object instanceof Null)
				object = NULL;
			else
				throw new IllegalArgumentException("Object " + object
						+ " cannot be stored in a plist.");

			// Only the first occurrence of a value is appended. Later occurrences reuse its index.
			if (globalObjectTable.get(object) == null) {
				globalObjectTable.put(object, objectCount);
				appendObject(object);
			}
		}
	}

	private Object canonicalize(Object object) {
		if (object instanceof Dictionary) {
			return ((Dictionary) object).getStorage();
		} else if (object instanceof Long || object instanceof Integer
				|| object instanceof Short || object instanceof Byte) {
			// A Long, Short or Byte that fits in 32 bits becomes an Integer. Larger Longs stay
			// Long. Integers pass through unchanged.
			if (object instanceof Integer)
				return object;
			else {
				long value;
				if (object instanceof Long)
					value = ((Long) object).longValue();
				else if (object instanceof Short)
					value = ((Short) object).shortValue();
				else
					value = ((Byte) object).byteValue();
				if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
					return new Integer((int) value);
			}
		} else if (object == null) {
			return NULL;
		}
		return object;
	}

	/**
	 * Keys are appended before values. writeObject emits references in the same order, and
	 * writeReference depends on both orders matching.
	 */
	private void collectObjects(Object object) {
		if (object instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) object;
			for (Object key : map.keySet()) {
				appendObjectIfNecessary(key);
			}
			for (Object key : map.keySet()) {
				appendObjectIfNecessary(map.get(key));
			}
		} else if (object instanceof List) {
			for (Object o : (List) object) {
				appendObjectIfNecessary(o);
			}
		}
	}

	/**
	 * Writes the plist to the specified <code>OutputStream</code>.
	 * 
	 * @param stream
	 *            The stream to write the plist contents to.
	 * @exception IOException
	 *                Thrown if there is an error writing to the stream.
	 */
	public void writeToStream(OutputStream stream) throws IOException {
		buffer[0] = 'b';
		buffer[1] = 'p';
		buffer[2] = 'l';
		buffer[3] = 'i';
		buffer[4] = 's';
		buffer[5] = 't';
		buffer[6] = '0';
		buffer[7] = '0';
		stream.write(buffer, 0, 8);
		offsetTable = new long[objectCount];

		// Reference width is the byte count of the largest index, objectCount - 1. For example,
		// 300 objects give 2 bytes. An empty table is impossible because the root is always
		// present.
		referenceSize = getBytesNeededForInt(objectCount - 1);
		for (int i = 0; i < objectCount; i++)
			writeObject(stream, i);
		// The last object has the largest offset, so its width is enough for every entry in the
		// offset table.
		int offsetIntSize = getBytesNeededForInt(offsetTable[objectCount - 1]);

		for (int i = 0; i < objectCount; i++) {
			writeLong(stream, offsetTable[i], offsetIntSize);
		}
		// The trailer starts with 6 pad bytes, then the offset width and the reference width, then
		// the object count, the root index (0) and the offset-table start.
		buffer[0] = 0;
		buffer[1] = 0;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 0;
		buffer[5] = 0;
		buffer[6] = (byte) offsetIntSize;
		buffer[7] = (byte) referenceSize;
		stream.write(buffer, 0, 8);
		writeLong(stream, objectCount, 8);
		writeLong(stream, 0, 8);
		// At this point currentOffset is where the offset table began, since it is not advanced
		// while the table is written.
		writeLong(stream, currentOffset, 8);
	}

	/**
	 * Always returns at least 1, even for 0. A negative value gives 8 because of the unsigned
	 * shift.
	 */
	private int getBytesNeededForInt(long size) {
		int numBytes = 0;
		long temp = size;
		do {
			temp >>>= 8;
			numBytes++;
		} while (temp != 0);
		return numBytes;
	}

	/**
	 * Returns the index of the lowest set bit. For powers of two this is log2, for example 4 gives
	 * 2.
	 */
	private static int log2(int size) {
		for (int i = 0; i < 31; i++) {
			if (((size >> i) & 1) != 0)
				return i;
		}
		return Integer.MIN_VALUE;
	}

	private void writeVariableLengthLong(OutputStream stream, long value)
			throws IOException {
		// Integer sizes are rounded up to 1, 2, 4 or 8 bytes. The marker byte 0x1n stores n =
		// log2(size), for example 0x12 for 4 bytes.
		int size = MathUtilities.nextPowerOfTwo(getBytesNeededForInt(value));
		stream.write(log2(size) & 0xf | 0x10);
		writeLong(stream, value, size);

		currentOffset += size + 1;
	}

	private void writeObject(OutputStream stream, int objectNum)
			throws IOException {
		offsetTable[objectNum] = currentOffset;
		Object object = objects[objectNum];

		// NULL is compared by identity, so it must be the single shared marker set in
		// appendObjectIfNecessary.
		if (object == NULL) {
			stream.write(0);
			currentOffset++;
		} else if (object.equals(Boolean.FALSE)) {
			stream.write(8);
			currentOffset++;
		} else if (object.equals(Boolean.TRUE)) {
			stream.write(9);
			currentOffset++;
		} else if (object instanceof Integer || object instanceof Long) {
			long value;
			if (object instanceof Integer)
				value = ((Integer) object).longValue();
			else
				value = ((Long) object).longValue();
			writeVariableLengthLong(stream, value);
		} else if (object instanceof Float) {
			stream.write(34);
			int intValue = Float.floatToIntBits(((Float) object).floatValue());
			writeInt(stream, intValue);

			currentOffset += 5;
		} else if (object instanceof Double) {
			stream.write(35);
			long value = Double.doubleToLongBits(((Double) object)
					.doubleValue());
			writeLong(stream, value, 8);
			currentOffset += 9;
		} else if (object instanceof Date) {
			stream.write(51);
			// Seconds are written as a double. For example, getTime() equal to DATE_OFFSET encodes
			// 0.0.
			long dateLong = Double.doubleToLongBits(
					(((Date) object).getTime() - DATE_OFFSET) / 1000.0);
			writeLong(stream, dateLong, 8);
			currentOffset += 9;
		} else if (object instanceof byte[]) {
			byte[] data = (byte[]) object;
			int size = data.length;
			// Counts of 15 or more do not fit in the low nibble. The nibble is set to 15 and the
			// real count follows as an integer object.
			if (size > 15)
				size = 15;
			stream.write(0x40 | size);
			currentOffset++;
			if (size == 15)
				writeVariableLengthLong(stream, data.length);
			stream.write(data);
			currentOffset += data.length;
		} else if (object instanceof String) {
			String string = (String) object;
			// A round trip through ASCII detects non-ASCII text. Such strings are written as
			// UTF-16BE, with the count given in 16-bit units.
			byte[] asciiData = string.getBytes("US-ASCII");
			String altString = new String(asciiData, "US-ASCII");
			if (string.equals(altString)) {
				int stringLength = asciiData.length;
				if (stringLength > 15)
					stringLength = 15;
				stream.write(0x50 | stringLength);
				currentOffset++;
				if (stringLength == 15)
					writeVariableLengthLong(stream, asciiData.length);
				stream.write(asciiData);
				currentOffset += asciiData.length;
			} else {
				byte[] utf16Data = string.getBytes("UTF-16BE");
				int stringLength = utf16Data.length / 2;
				if (stringLength > 15)
					stringLength = 15;
				stream.write(0x60 | stringLength);
				currentOffset++;
				if (stringLength == 15)
					writeVariableLengthLong(stream, utf16Data.length / 2);
				stream.write(utf16Data);
				currentOffset += utf16Data.length;
			}
		} else if (object instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) object;
			int size = list.size();
			if (size > 15)
				size = 15;
			stream.write(0xA0 | size);
			currentOffset++;
			if (size == 15)
				writeVariableLengthLong(stream, list.size());
			// Each element costs referenceSize bytes, and writeReference adds that to
			// currentOffset.
			for (Object o : list) {
				writeReference(stream, o);
			}
		} else if (object instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) object;
			int size = map.size();
			if (size > 15)
				size = 15;
			stream.write(0xd0 | size);
			currentOffset++;
			if (size == 15)
				writeVariableLengthLong(stream, map.size());
			for (Object key : map.keySet()) {
				writeReference(stream, key);
			}
			for (Object key : map.keySet()) {
				writeReference(stream, map.get(key));
			}
		} else
			throw new RuntimeException("Bad object in table.");
	}

	private void writeReference(OutputStream stream, Object object)
			throws IOException {
		// Counts this reference's bytes before writing them.
		currentOffset += referenceSize;

		if (object instanceof Dictionary)
			object = canonicalize(object);
		// Collections are never shared, so their references must follow the order in which the
		// constructor appended them. writtenCount walks that order, and a mismatch throws.
		if (object instanceof Map || object instanceof List) {
			if (objects[writtenCount] != object)
				throw new RuntimeException(
						"This code is broken - reference index doesn't actually reference expected object");
			writeLong(stream, writtenCount, referenceSize);
			writtenCount++;
		} else {
			object = canonicalize(object);
			int referenceValue = globalObjectTable.get(object).intValue();
			if (!objects[referenceValue].equals(object))
				throw new RuntimeException(
						"This code is broken - reference index doesn't actually reference expected object");
			writeLong(stream, referenceValue, referenceSize);

			// Moves writtenCount past any scalar that was appended before the next collection, so
			// the two index sequences stay aligned.
			if (referenceValue >= writtenCount) {
				writtenCount = referenceValue + 1;
			}
		}
	}

	private void writeLong(OutputStream stream, long value, int numBytes)
			throws IOException {
		// Deliberate fall-through fills only the low numBytes bytes of the buffer, then writes
		// them big-endian. Any count other than 1 to 8 throws.
		switch (numBytes) {
		default:
			throw new IllegalArgumentException("invalid number of bytes ("
					+ numBytes + ") in long.");
		case 8:
			buffer[0] = (byte) (value >>> 56);
		case 7:
			buffer[1] = (byte) (value >>> 48);
		case 6:
			buffer[2] = (byte) (value >>> 40);
		case 5:
			buffer[3] = (byte) (value >>> 32);
		case 4:
			buffer[4] = (byte) (value >>> 24);
		case 3:
			buffer[5] = (byte) (value >>> 16);
		case 2:
			buffer[6] = (byte) (value >>> 8);
		case 1:
			buffer[7] = (byte) (value & 0xff);
		}
		stream.write(buffer, 8 - numBytes, numBytes);
	}

	private void writeInt(OutputStream stream, int value) throws IOException {
		buffer[0] = (byte) (value >>> 24);
		buffer[1] = (byte) (value >>> 16);
		buffer[2] = (byte) (value >>> 8);
		buffer[3] = (byte) (value & 0xff);
		stream.write(buffer, 0, 4);
	}

	/**
	 * Writes an object out as a full XML property list, using Apple&apos;s
	 * XML DTD.
	 * 
	 * @param object
	 *            The object to convert to an XML property list.
	 * @return The XML property list.
	 */
	public static String getXMLPropertyList(Object object) {
		StringBuffer buffer = new StringBuffer();
		buffer
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n");
		buffer.append(getXMLFragment(object));
		buffer.append("</plist>");
		return buffer.toString();
	}

	/**
	 * Writes an object out as a fragment of XML for use within a property list,
	 * not as a complete property list DTD.
	 * 
	 * @param object
	 *            The object to convert to an XML fragment. This can be a
	 *            <code>Boolean</code>, <code>Integer</code>,
	 *            <code>Long</code>, <code>Float</code>,
	 *            <code>Double</code>, <code>String</code>, array of
	 *            bytes, a <code>List</code> of objects, a <code>Map</code>
	 *            with <code>String</code> keys and object values, or a
	 *            <code>Dictionary</code>.
	 * @return The XML fragment.
	 */
	public static String getXMLFragment(Object object) {
		if (Boolean.class.isInstance(object)) {
			// Compares by identity, so a Boolean built with new Boolean(true) is written as false.
			return object == Boolean.TRUE ? "<true />" : "<false />";
		} else {
			StringBuffer buffer = new StringBuffer();
			if (Integer.class.isInstance(object)) {
				int i = ((Integer) object).intValue();
				buffer.append("<integer>");
				buffer.append(i);
				buffer.append("</integer>");
			} else if (Long.class.isInstance(object)) {
				long l = ((Long) object).longValue();
				buffer.append("<integer>");
				buffer.append(l);
				buffer.append("</integer>");
			} else if (Float.class.isInstance(object)) {
				float f = ((Float) object).floatValue();
				buffer.append("<real>");
				buffer.append(f);
				buffer.append("</real>");
			} else if (Double.class.isInstance(object)) {
				double d = ((Double) object).doubleValue();
				buffer.append("<real>");
				buffer.append(d);
				buffer.append("</real>");
			} else if (String.class.isInstance(object)) {
				String s = (String) object;
				buffer.append("<string>");
				// The ampersand is escaped first so the entities added afterwards are not escaped
				// twice.
				s = s.replace("&", "&amp;");
				s = s.replace("<", "&lt;");
				s = s.replace(">", "&gt;");
				buffer.append(s);
				buffer.append("</string>");
			} else if (byte[].class.isInstance(object)) {
				byte[] data = (byte[]) object;
				buffer.append("<data>");
				buffer.append(Base64.encodeToString(data, Base64.NO_WRAP));
				buffer.append("</data>");
			} else if (List.class.isInstance(object)) {
				List<?> list = (List<?>) object;
				buffer.append("<array>\n");
				for (Object o : list) {
					buffer.append(getXMLFragment(o));
					buffer.append("\n");
				}
				buffer.append("</array>");
			} else if (Map.class.isInstance(object)) {
				buffer.append("<dict>\n");
				Map<?, ?> map = (Map<?, ?>) object;
				for (Object key : map.keySet()) {
					buffer.append("<key>");
					// Keys are escaped the same way as string values.
					buffer.append(String.valueOf(key).replace("&", "&amp;")
							.replace("<", "&lt;").replace(">", "&gt;"));
					buffer.append("</key>\n");
					buffer.append(getXMLFragment(map.get(key)));
					buffer.append("\n");
				}
				buffer.append("</dict>");
			} else if (Dictionary.class.isInstance(object)) {
				Dictionary dictionary = (Dictionary) object;
				buffer.append(getXMLFragment(dictionary.getStorage()));
			}
			return buffer.toString();
		}
	}
}
