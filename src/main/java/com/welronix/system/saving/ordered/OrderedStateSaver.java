package com.welronix.system.saving.ordered;

import com.welronix.util.ExtendedDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * StateSaver class. Used to write out state information.
 */
public class OrderedStateSaver {
	private ByteArrayOutputStream data;
	private int dataVersion;

	private ExtendedDataOutputStream writer;

	/**
	 * capacityGuess only sizes the initial buffer, which still grows as needed.
	 */
	public OrderedStateSaver(int dataVersion, int capacityGuess) {
		this.dataVersion = dataVersion;
		// The version is written as an int, so it takes exactly 4 bytes.
		data = new ByteArrayOutputStream(capacityGuess + 4); // add 4 for version.
		writer = new ExtendedDataOutputStream(data);
		// The version must be the first field, because OrderedStateLoader reads it in its
		// constructor.
		write(dataVersion);
	}

	/**
	 * get the data that has been saved.
	 * @return
	 */
	public byte[] getData() {
		try {
			// Flushing first makes sure buffered writes are included in the returned bytes.
			writer.flush();
		} catch (IOException e) {
		}
		return data.toByteArray();
	}

	public int getLength() {
		try {
			writer.flush();
		} catch (IOException e) {
		}
		return data.size();
	}
	
	public void reset() {
		data.reset();
		// reset clears the version too, so it is written again to keep the header the loader
		// expects.
		write(dataVersion);
	}

	/**
	 * write a boolean to the output stream.
	 * @param value
	 */
	public void write(boolean value) {
		writeByte(value ? 1 : 0);
	}

	/**
	 * write a signed byte to the output stream (throws out high order bits)
	 * @param value
	 */
	public void writeByte(int value) {
		// Write failures here and in most other write methods are swallowed, so nothing tells the
		// caller the output is short.
		try {
			writer.writeByte(value);
		} catch (IOException e) {
		}
	}

	/**
	 * write a signed byte to the output stream.
	 * @param value
	 */
	public void write(byte value) {
		try {
			writer.writeByte(value);
		} catch (IOException e) {
		}
	}

	/**
	 * write a char to the output stream.
	 * @param character
	 */
	public void write(char character) {
		try {
			writer.writeChar(character);
		} catch (IOException e) {
		}
	}

	/**
	 * write an int to the output stream.
	 * @param value
	 */
	public void write(int value) {
		try {
			writer.writeInt(value);
		} catch (IOException e) {
		}
	}

	/**
	 * write a long to the output stream.
	 * @param value
	 */
	public void write(long value) {
		try {
			writer.writeLong(value);
		} catch (IOException e) {
		}
	}

	/**
	 * write an object to the output stream.
	 * @see OrderedSavable
	 * @param object
	 */
	public void write(OrderedSavable object) {
		// The presence flag comes first so the loader can call readObjectNotNull before reading
		// the object's fields.
		write(object != null);
		if (object != null) {
			object.saveState(this);
		}
	}

	/**
	 * write a string to the output stream.
	 * @param value
	 */
	public void write(String value) {
		try {
			// writeUTF stores a 2-byte length, so strings longer than 65535 encoded bytes fail and
			// are reported to the caller as an IllegalArgumentException.
			writer.writeUTF(value);
		} catch (IOException e) {
			throw new IllegalArgumentException("String could not be written", e);
		}
	}

	/**
	 * get the internal writer stream.
	 * @return
	 */
	public ExtendedDataOutputStream getStream() {
		return writer;
	}

	/**
	 * write a byte array to the output stream (nulls are handled automatically)
	 * 
	 * @param bytes
	 */
	public void write(byte[] bytes) {
		try {
			if (bytes == null) {
				// -1 marks null; an empty array writes length 0, so the loader can tell the two
				// apart.
				writer.writeInt(-1);
			} else {
				writer.writeInt(bytes.length);
				writer.write(bytes);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * write an array of bytes to the output stream.
	 * @param buffer
	 * @param start
	 * @param length
	 */
	public void write(byte[] buffer, int start, int length) {
		try {
			// No length prefix is written, so the reader must already know how many bytes to read.
			writer.write(buffer, start, length);
		} catch (IOException e) {
		}
	}
}
