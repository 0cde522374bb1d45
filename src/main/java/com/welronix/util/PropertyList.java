/*
 * Parses a binary property list held in memory into Java objects (strings, numbers, dates, byte
 * arrays, lists and maps) reachable from getRootObject. Each constructor gets the bytes into an
 * array and calls init, which checks the header, reads the trailer and offset table, then loads
 * the root through loadObject. loadObject recurses into arrays and dictionaries and caches each
 * object by index in loadedObjects, all reads going through one shared offset cursor. With
 * deferred loading, dictionary values are stored as placeholders parsed on first get, so data,
 * offset table and cache stay alive; otherwise they are released once the root is built.
 */
package com.welronix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** <p>A wrapper class for plists (in binary format).</p>
 */
public class PropertyList{
    // Milliseconds between January 1, 1970 and January 1, 2001 00:00:00 GMT
    private static final long DATE_OFFSET = 978307200000L;
	
	/**
	 * Set to null after init unless loading is deferred, because only deferred placeholders read
	 * it later.
	 */
	private byte[] data;
	
    /**
     * Shared read cursor into data; every read helper advances it and loadObject moves it to each
     * object's start, so a run of bytes must be fully read before another object is loaded.
     */
    private int offset;
	
	private Object root;

	private int referenceSize;
	private long[] offsetTable;
	
	/**
	 * Cache of parsed objects by index; a null slot means not yet loaded, and a DeferredLoadObject
	 * means loading was postponed.
	 */
	private Object[] loadedObjects;
	
	public PropertyList(InputStream is) throws IOException{
	    this(is, false);
	}
	
    public PropertyList(InputStream is, boolean laziness) throws IOException{
        this(is, laziness, false);
    }

    /** Reads the whole input stream into a byte array and parses it with init(). */
	public PropertyList(InputStream is, boolean laziness, boolean rawMaps) throws IOException{
	    // Reads until read returns -1, starting with a 16 KiB buffer and doubling it whenever it
	    // is full, so a 20000-byte stream ends in a 32768-byte buffer of which only total bytes
	    // are parsed.
	    deferObjectLoading = laziness;
        useRawMaps = rawMaps;
        
        int bufferSize = 1024 * 16;
        byte buffer[] = new byte[bufferSize];
        
        int total=0, result;
        do {
            // Double the buffer size whenever it is full
            if (buffer.length == total) {
                byte old[] = buffer;
                buffer = new byte[old.length * 2];
                System.arraycopy(old, 0, buffer, 0, total);
            }
            result = is.read(buffer, total, buffer.length-total);
            if (result >= 0) {
                total += result;
            }
            
        } while (result >= 0);
        
        is.close();
        init(buffer, total);
	}
	
	/**
	 * Reads exactly bodyLength bytes, stopping early only at end of stream, and rejects a shorter
	 * stream; raw maps stay off with this constructor.
	 */
	public PropertyList(InputStream is, long bodyLength, boolean laziness) throws IOException{
        deferObjectLoading = laziness;

        byte buffer[] = new byte[(int) bodyLength];
        
        int total=0, result;
        do {
            result = is.read(buffer, total, buffer.length-total);
            if (result >= 0) {
                total += result;
            }
        } while (result >= 0 && total < bodyLength);
        
        is.close();
        if (bodyLength != total) { throw new IOException("InputStream ended sooner than expected!"); }
        init(buffer, bodyLength);
    }
	
	public PropertyList(byte[] someData) throws IOException{
	    init(someData, someData.length);
	}
	
	public PropertyList(byte[] someData, long bodyLength, boolean laziness) throws IOException{
	    deferObjectLoading = laziness;
	    init(someData, bodyLength);
	}
	
	/** Parses the binary property list contained in the first bodyLength bytes of the given data. */
	private void init(byte[] someData, long bodyLength) throws IOException {
        try {
            this.data = someData;
            
    		if(data[0] != 'b' || data[1] != 'p' || data[2] != 'l' || data[3] != 'i' || data[4] != 's' || data[5] != 't' || data[6] != '0' || data[7] != '0') {
    			throw new IOException("Unsupported file format.");
    		}
    		// The trailer fields occupy the last 26 bytes of the body: with bodyLength 100 the
    		// cursor starts at 74, reading the offset entry size, the reference size and then
    		// three 8-byte big-endian values.
    		offset = (int)(8 + bodyLength - 26 - 8);
    		byte offsetEntrySize = data[offset];
    		offset++;
    		this.referenceSize = data[offset];
    		offset++;
    		long numObjects = readLong(8);
    		if (numObjects > Integer.MAX_VALUE) { throw new IOException("Property lists with more than 2 billion objects are not supported."); }
    		// Used below as an object index, not a byte position, when loading the root.
    		long rootOffset = readLong(8);
    		this.offset = (int)readLong(8);
    		// Ensures numObjects entries of offsetEntrySize bytes fit between the table start and
    		// the end of data.
    		checkAvailable(numObjects, offsetEntrySize);
    		
    		this.offsetTable = readOffsetTable(offsetEntrySize, (int)numObjects);
    		
    		this.loadedObjects = new Object[(int)numObjects];
    		this.root = loadObject((int)rootOffset, true);
    		
    		// Without deferred loading every object is already parsed, so the buffers are dropped
    		// and only root stays reachable.
    		if (!deferObjectLoading) {
    		    data = null;
    		    offsetTable = null;
    		    loadedObjects = null;
    		}
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (Throwable t) {
            // Turns any other failure, such as an index past the end of data or an unsupported
            // read width, into an IOException.
            throw new IOException("Unexpected exception while reading property list. File is most likely corrupt.");
        }
    }
	
	public Object getRootObject() {
		return root;
	}

	private boolean deferObjectLoading;
	private boolean useRawMaps;
	
	/**
	 * Loads the object at the given index. If the object at that index has already been loaded, it is retrieved from
	 * there. Otherwise it is read from its offset in the data, unless deferred loading is enabled and 'recurse' is
	 * false, in which case a placeholder is stored and the object is loaded when it is first needed.
	 * @param index The index in the loadedObjects table to load from.
	 * @param recurse If true, the object is loaded immediately, realizing a deferred placeholder if there is one.
	 * @return The loaded object.
	 * @throws IOException If there was a problem while loading.
	 */
	private Object loadObject(int index, boolean recurse) throws IOException {
		// This check also covers reference numbers read from arrays and dictionaries.
		if (index < 0 || index >= loadedObjects.length) {
			throw new IOException("Property list object reference out of range: " + index);
		}
		if(loadedObjects[index] == null) {
			// Haven't loaded this object before. Load it now. (Unless recursion == false)
			if (deferObjectLoading && !recurse) {
			    // Only dictionary values are requested with recurse false, so only they become
			    // placeholders.
			    loadedObjects[index] = new DeferredLoadObject(index);
			    return loadedObjects[index];
			}
			
			long objectOffset = offsetTable[index];
			if (objectOffset < 0 || objectOffset >= data.length) {
				throw new IOException("Property list object offset out of range.");
			}
			this.offset = (int)objectOffset;
			byte marker = data[offset];
			offset++;
			
			// The high nibble of the marker selects the type and the low nibble holds a size or
			// count.
			switch(marker & 0xf0) {
			case 0:
				// Singleton
				switch(marker) {
				case 0:
					loadedObjects[index] = Null.NULL;
					break;
				case (byte)0x8:
					loadedObjects[index] = Boolean.FALSE;
					break;
				case (byte)0x9:
					loadedObjects[index] = Boolean.TRUE;
					break;
				// Nothing is stored, so this slot stays null and null is returned; unknown
				// singleton markers behave the same.
				case (byte)0xf:
					// Fill markers, for alignment
					break;
				default:
					Log.tagW("Property List", "Unknown marker code in plist: %d. Ignoring", (int)marker);
				}
				break;
			case 0x10:
				// Integer
				int length = intPow(2, marker & 0xf);
				// The low nibble is a power-of-two byte count, so marker 0x13 means 8 bytes;
				// values that fit an int become Integer, others Long.
				if(length > 8) {
					Log.tagW("Property List", "Integers of size %d are not supported. Treating as 0.", length);
					loadedObjects[index] = new Integer(0);
					break;
				}
				long i = readLong(length);
				if(i > Integer.MAX_VALUE || i < Integer.MIN_VALUE) {
					loadedObjects[index] = new Long(i);
				} else {
					loadedObjects[index] = new Integer((int)i);
				}
				break;
			case 0x20:
				// Real
				length = intPow(2, marker & 0xf);
				// Marker 0x22 gives 4 bytes read as float bits and 0x23 gives 8 bytes read as
				// double bits.
				switch(length) {
				case 4:
					int bits = readInt();
					loadedObjects[index] = new Float(Float.intBitsToFloat(bits));
					break;
				case 8:
					long bits2 = readLong(8);
					loadedObjects[index] = new Double(Double.longBitsToDouble(bits2));
					break;
				default:
					Log.tagW("Property List", "Reals of length %d are not supported. Treating as 0.0f", length);
					loadedObjects[index] = new Float(0);
				}
				break;
			case 0x30:
				// Date
				if(marker != (byte)0x33) {
					Log.tagW("Property List", "Unsupported date length %d. Treating as if January 1, 2001 00:00:00 GMT", marker & 0xf);
					loadedObjects[index] = new Date(DATE_OFFSET);
					break;
				}
				// For example a stored 1.5 becomes 1500 ms and then 1500 + DATE_OFFSET; the cast
				// drops any fraction of a millisecond.
				double d = Double.longBitsToDouble(readLong(8));
				d *= 1000;
				long timeIntervalSince1970 = (long)d;
				timeIntervalSince1970 += DATE_OFFSET;
				loadedObjects[index] = new Date(timeIntervalSince1970);
				// The stored value is seconds since January 1, 2001; it is converted to milliseconds since 1970.
				break;
			case 0x40:
				// Data
				length = marker & 0xf;
				if(length == 15) {
					// Long form
					length = (int)readVariableLengthLong();
				}
				checkAvailable(length, 1);
				byte[] resultData = new byte[length];
				System.arraycopy(data, offset, resultData, 0, length);
				offset += length;
				loadedObjects[index] = resultData;
				break;
			case 0x50:
				// String
				length = marker & 0xf;
				if(length == 15) {
					// Long form
					length = (int)readVariableLengthLong();
				}
				checkAvailable(length, 1);
				loadedObjects[index] = new String(data, offset, length, "US-ASCII");
				offset += length;
				break;
			case 0x60:
				// Unicode String
				length = marker & 0xf;
				if(length == 15) {
					// Long form
					length = (int)readVariableLengthLong();
				}
				checkAvailable(length, 2);
				// The count is in UTF-16 code units of two bytes each, so a count of 3 consumes 6
				// bytes.
				loadedObjects[index] = new String(data, offset, 2 * length, "UTF-16BE");
				offset += 2 * length;
				break;
			case 0x80:
				// UID
				Log.tagW("Property List", "UID in file - UIDs are not supported. Treating as 0");
				loadedObjects[index] = new Integer(0);
				break;
			// Both markers are loaded as a List.
			case 0xa0:
			case 0xc0:
				// Array
				length = marker & 0xf;
				if(length == 15) {
					// Long form
					length = (int)readVariableLengthLong();
				}
				checkAvailable(length, referenceSize);
				// All reference numbers are read before any element is loaded, because loadObject
				// moves the shared cursor.
				int[] elements = new int[length];
				for(int i2 = 0; i2 < length; i2++) {
					elements[i2] = (int)readLong(referenceSize);
				}
				int resultLength = length;
				List list = new ArrayList(resultLength);
				// The list is cached before its elements load, so an element referring back to
				// this index gets the same list instead of recursing again.
				loadedObjects[index] = list;
				for(int i2 = 0; i2 < resultLength; i2++) {
					// Arrays are never deferred, as they can be iterated through.
					list.add(loadObject(elements[i2], true));
				}
				break;
			case 0xd0:
				// Dictionary
				length = marker & 0xf;
				if(length == 15) {
					// Long form
					length = (int)readVariableLengthLong();
				}
				checkAvailable(length, 2 * referenceSize);
				int[] keys = new int[length];
				for(int i2 = 0; i2 < length; i2++) {
					keys[i2] = (int)readLong(referenceSize);
				}
				int[] values = new int[length];
				for(int i2 = 0; i2 < length; i2++) {
					values[i2] = (int)readLong(referenceSize);
				}
				resultLength = length;
				Map<String, Object> map;
				if (deferObjectLoading) {
				    map = new DeferredLoadHashMap(resultLength);
				} else {
				    map = new HashMap<String, Object>(resultLength);
				}
				// Unless raw maps were requested, the map is wrapped in a Dictionary and that
				// wrapper is what gets cached and returned.
				if (!useRawMaps) {
				    loadedObjects[index] = new Dictionary(map);
				} else {
				    loadedObjects[index] = map;
				}
				
				for(int i2 = 0; i2 < resultLength; i2++) {
				    // Load the keys first so that we can not defer the keys, yet defer the values.
				    loadObject(keys[i2], true);
				}

				for(int i2 = 0; i2 < resultLength; i2++) {
				    // Values may be deferred.
                    loadObject(values[i2], false);
                }
				
				// Pairs are put only after every key and value slot is filled; entries whose key
				// did not load as a String are dropped.
				for(int i2 = 0; i2 < resultLength; i2++) {
					Object key = loadedObjects[keys[i2]];
					if(key instanceof String) {
						map.put((String) key, loadedObjects[values[i2]]);
					}
				}
				break;
			default:
				// Unknown types also leave the slot null.
				Log.tagW("Property List", "Unsupported marker byte: %d. Ignoring.", (int)marker);
			}
		} else {
		    // A cached placeholder is realized when a caller needs the object itself, such as an
		    // array element or dictionary key; realize stores the real object back in this slot,
		    // so the return below yields it.
		    if (recurse) {
		        // Recursively, any needed objects that may have belonged to deferred dicitonaries need to be realized.
		        Object existingObject = loadedObjects[index];
		        if (existingObject instanceof DeferredLoadObject) {
		            DeferredLoadObject lazy = (DeferredLoadObject) existingObject;

		            lazy.realize();
		        } 
		    }
		}
		return loadedObjects[index];
	}

	private void checkAvailable(long count, int unitSize) throws IOException {
		// Compares by division rather than multiplying count by unitSize, so large counts cannot
		// overflow; with 10 bytes left and unitSize 2, at most 5 units pass.
		if (count < 0 || count > (long)(data.length - offset) / Math.max(unitSize, 1)) {
			throw new IOException("Property list object extends past the end of the data.");
		}
	}

	/**
	 * Exponentiation by squaring: intPow(2,3) takes result to 2, squares a to 4, then takes result
	 * to 8.
	 */
	private int intPow(int a, int b) {
		int result = 1;
		while(b != 0) {
			if((b % 2) == 0) {
				a = a * a;
				b /= 2;
			} else {
				result = result * a;
				b--;
			}
		}
		return result;
	}
	
	private long[] readOffsetTable(byte entrySize, int count) throws IOException{
		long[] result = new long[count];
		for(int i = 0; i < count; i++) {
			result[i] = readLong(entrySize);
		}
		return result;
	}
	
	/**
	 * Reads length bytes as an unsigned big-endian number and advances the cursor; with length 8
	 * the top bit can make the long negative.
	 */
	private long readLong(int length) throws IOException{
		long integer;
		switch(length) {
		case 1:
			integer = data[offset] & 0xff;
			break;
		case 2:
			integer = ((long)(data[offset] & 0xff)) << 8 | (data[offset+1] & 0xff);
			break;
		case 3:
			integer = ((long)(data[offset] & 0xff)) << 16 | ((long)(data[offset+1] & 0xff)) << 8 | (data[offset+2] & 0xff);
			break;
		case 4:
			integer = ((long)(data[offset] & 0xff)) << 24 | (data[offset+1] & 0xff) << 16 | (data[offset+2] & 0xff) << 8 | (data[offset+3] & 0xff);
			break;
		case 5:
			integer = ((long)(data[offset] & 0xff)) << 32 | ((long)(data[offset+1] & 0xff)) << 24 | (data[offset+2] & 0xff) << 16 | (data[offset+3] & 0xff) << 8 | (data[offset+4] & 0xff);
			break;
		case 6:
			integer = ((long)(data[offset] & 0xff)) << 40 | ((long)(data[offset+1] & 0xff)) << 32 | ((long)(data[offset+2] & 0xff)) << 24 | (data[offset+3] & 0xff) << 16 | (data[offset+4] & 0xff) << 8 | (data[offset+5] & 0xff);
			break;
		case 7:
			integer = ((long)(data[offset] & 0xff)) << 48 | ((long)(data[offset+1] & 0xff)) << 40 | ((long)(data[offset+2] & 0xff)) << 32 | ((long)(data[offset+3] & 0xff)) << 24 | (data[offset+4] & 0xff) << 16 | (data[offset+5] & 0xff) << 8 | (data[offset+6] & 0xff);
			break;
		case 8:
			integer = ((long)(data[offset] & 0xff)) << 56 | ((long)(data[offset+1] & 0xff)) << 48 | ((long)(data[offset+2] & 0xff)) << 40 | ((long)(data[offset+3] & 0xff)) << 32 | ((long)(data[offset+4] & 0xff)) << 24 | (data[offset+5] & 0xff) << 16 | (data[offset+6] & 0xff) << 8 | (data[offset+7] & 0xff);
			break;
		default:
			throw new IllegalArgumentException("readInteger: Unsupported length: " + length);
		}
		offset += length;
		return integer;
	}
	
	/**
	 * Big-endian four bytes, used only for float bit patterns.
	 */
	private int readInt() throws IOException {
		int value = (data[offset] & 0xff) << 24 | (data[offset+1] & 0xff) << 16 | (data[offset+2] & 0xff) << 8 | (data[offset+3] & 0xff);
		offset += 4;
		return value;
	}
	
	/**
	 * Reads the integer object after a long-form marker; if the next marker is not an integer or
	 * is wider than 8 bytes it logs and returns 0, and the marker byte is still consumed.
	 */
	private long readVariableLengthLong() throws IOException {
		long length = 0;
		byte marker = data[offset];
		offset++;
		if((marker & 0xf0) != 0x10) {
			Log.tagW("Property List", "Got an int that's not an int - assuming it's 0");
		} else {
			int size = intPow(2, marker & 0xf);
			if(size > 8) {
				Log.tagW("Property List", "Integer of size " + size + " are not supported. Treating as 0.");
			} else {
				length = readLong(size);
			}
		}
		return length;
	}
	
	/**
	 * Placeholder for an object whose parsing was postponed; it remembers only the object index.
	 */
	private class DeferredLoadObject {
	    private int id;
	    private Object actualObject = null;
	    
	    public DeferredLoadObject(int id) {
	        this.id = id;
	    }
	    
	    public Object realize() {
	        // Locks the enclosing parser because loadObject moves the shared cursor and writes the
	        // cache.
	        synchronized(PropertyList.this) {
                if (actualObject == null) {
                    try {
                        // Clear the placeholder so that loadObject reads the actual object from the data.
                        loadedObjects[id] = null;
                        actualObject = loadObject(id, true);
                    } catch(IOException e) {
                        // On failure actualObject stays null, so null is returned and a later call
                        // tries again.
                        Log.tagE("Property List", "Caught an ioexception while realizing deferred load object %d", e, id);
                        e.printStackTrace();
                    }
                }
            }
	        return actualObject;
	    }
	}
	
	/**
	 * Only get realizes placeholders; other views of the map still hold DeferredLoadObject values
	 * until each key is fetched with get.
	 */
	private static class DeferredLoadHashMap extends HashMap<String, Object> {
	    public DeferredLoadHashMap(int size) {
	        super(size);
	    }
	    
	    @Override
	    public Object get(Object key) {
            // Realize a deferred value on first access and store the result in its place.
	        Object obj = super.get(key);
            if (obj instanceof DeferredLoadObject) {
                DeferredLoadObject lazy = (DeferredLoadObject) obj;
                obj = lazy.realize();
                // Replaces the placeholder so later gets skip realize.
                put((String) key, obj);
	        }
            return obj;
	    }
	}
}
