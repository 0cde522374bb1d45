/*
 * Reads back, in sequence, data in the byte layout OrderedStateSaver writes, whose first int is a
 * data version. The constructor reads that version, so the first typed read starts at the first
 * saved field. Each typed read goes through one ExtendedDataInputStream over an in-memory
 * ByteArrayInputStream and wraps any IOException in StateSaverException.
 */
package com.welronix.system.saving.ordered;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.ExtendedDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * OrderedStateLoader is used to access data that was created with OrderedStateSaver.
 */
public class OrderedStateLoader {
	private ByteArrayInputStream data;

	private ExtendedDataInputStream reader;
	
	private int dataVersion;
	
	public OrderedStateLoader(byte[] data) throws StateSaverException {
		this.data = new ByteArrayInputStream(data);
		reader = new ExtendedDataInputStream(this.data);
		// Fails with StateSaverException if the four version bytes cannot be read.
		dataVersion = readInt();
	}

	public int getDataVersion() {
		return dataVersion;
	}
	
	public int getRemaining() {
		// Counts unread bytes left in the array; for example, a 20-byte array gives 16 right after
		// construction.
		return data.available();
	}

	public boolean readBoolean() throws StateSaverException {
		// Any byte other than 1 reads as false; for example, 2 gives false.
		return readByte() == 1;
	}

	public byte readByte() throws StateSaverException {
		try {
			return reader.readByte();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public char readChar() throws StateSaverException {
		try {
			return reader.readChar();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public int readInt() throws StateSaverException {
		try {
			return reader.readInt();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public long readLong() throws StateSaverException {
		try {
			return reader.readLong();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	/**
	 * reads an object from the input stream. returns false if the object is null. 
	 * 
	 * @return
	 */
	public boolean readObjectNotNull() {
		// A failed read is swallowed and also returns false, so it looks the same as a null
		// marker.
		try {
			return readBoolean();
		} catch (StateSaverException e) {
		}
		return false;
	}
	
	public String readString() throws StateSaverException {
		try {
			return reader.readUTF();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public ExtendedDataInputStream getStream() {
		// Shares one read position with the typed reads, so direct reads move where they continue.
		return reader;
	}

	/**
	 * returns null if byte array was null, otherwise returns a non-null byte array
	 * @return
	 * @throws StateSaverException
	 */
	public byte[] readByteArray() throws StateSaverException {
		try {
			int length = reader.readInt();
			byte[] ret;
			// A negative length marks null, matching the -1 the saver writes; a length of 0 gives
			// an empty non-null array.
			if (length < 0) {
				ret = null;
			} else {
				ret = new byte[length];
				reader.read(ret);
			}
			return ret;
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public int readBytes(byte[] buffer, int start, int length) throws StateSaverException {
		try {
			return reader.read(buffer, start, length);
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public void skip(int bytes) {
		try {
			// IO failures are ignored, so the caller gets no sign that the skip failed.
			reader.skipBytes(bytes);
		} catch (IOException e) {
		}
	}
}
