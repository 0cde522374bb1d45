/*
 * Wraps a String-keyed map and adds typed getters and setters. Reads convert stored values through
 * PropertyListFetcher and writes through PropertyListSetter, so colors, rects, sizes, points,
 * insets and fonts are kept in property-list form rather than as the objects themselves. Every
 * read goes through get, which turns the Null.NULL marker into null, so typed getters treat such
 * entries as missing and fall back to their default. Dictionaries can be loaded from a resource or
 * file as a property-list root, reached by dotted key paths, and layered into merged views over
 * several maps without copying them.
 */
package com.welronix.util;

import com.welronix.system.ResourceLoader;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class that wraps a java.util.Map, providing convenient accessors for
 * various types. This accesses and modifies the underlying map, so changes to
 * one will show up in the other.
 * 
 */
public class Dictionary implements java.util.Map<String, Object> {
    /**
     * Shared read-only instance used as a fallback when a caller asks for a dictionary that must
     * not be null. Its map is unmodifiable, so put, remove or clear on it throw
     * UnsupportedOperationException, and setStorage is overridden so it can't be swapped for a
     * writable map.
     */
    public static final Dictionary EMPTY_DICTIONARY = new Dictionary(Collections.unmodifiableMap(new HashMap<String, Object>())) {
        @Override
        public void setStorage(Map<String, Object> storage) {
            throw new UnsupportedOperationException("Cannot set the storage on the empty dictionary");
        }
    };
    /**
     * Backing map that every Map method and typed accessor delegates to. It may be a plain
     * HashMap, a caller's map passed to wrap, or a MergedMap view, and in the last two cases it is
     * shared rather than copied.
     */
    protected Map<String, Object> storage;

    /**
     * The copy is shallow: nested maps, lists and arrays are still shared with source, so changing
     * one of them shows up through both dictionaries.
     */
    public Dictionary(Dictionary source) {
        // We create a copy of the old dictionary's storage
        storage = new HashMap<String, Object>(source.getStorage());
    }

    protected Dictionary(Map<String, Object> storage) {
        this.storage = storage;
    }

    /**
     * Wraps source without copying it, so writes through either the dictionary or the map are seen
     * by both.
     */
    public static Dictionary wrap(Map<String, Object> source) {
        return new Dictionary(source);
    }

    public Dictionary() {
        storage = new HashMap<String, Object>();
    }

    public Dictionary(int capacity) {
        storage = new HashMap<String, Object>(capacity);
    }

    /**
     * Loads a named resource through ResourceLoader and parses it as a property list. Returns null
     * when the resource is missing, when it cannot be read (a warning is logged) or when its root
     * is not a Dictionary (also logged).
     */
    public static Dictionary getDictionaryNamed(String name) {
        Dictionary ret = null;
        try {
            InputStream in = ResourceLoader.getInstance().loadResourceNamed(name);
            PropertyList list = null;
            if (in != null)
                list = new PropertyList(in, false);
            if (list != null) {
                Object obj = list.getRootObject();
                if (obj instanceof Dictionary)
                    ret = (Dictionary) obj;
                else
                    Log.w("Resource %s does not contain a Dictionary as its root object", name);
            }
        } catch (IOException e) {
            Log.w("Could not find/load file: %s", name);
        }
        return ret;
    }

    /**
     * Works like getDictionaryNamed but for a file. Here an IOException is swallowed without
     * logging and yields null, as do a missing stream and a non-Dictionary root.
     */
    public static Dictionary getDictionaryWithContentsOfFile(File file) {
        Dictionary ret = null;
        try {
            InputStream in = ResourceLoader.getInstance().loadFile(file);
            PropertyList list = null;
            if (in != null)
                list = new PropertyList(in, false);
            if (list != null) {
                Object obj = list.getRootObject();
                if (obj instanceof Dictionary)
                    ret = (Dictionary) obj;
                else
                    Log.w("File %s does not contain a Dictionary as its root object", file.getName());
            }
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Returns the storage used by this dictionary.
     */
    public Map<String, Object> getStorage() {
        return storage;
    }

    /**
     * Sets the storage that this dictionary wraps. Be careful when doing this.
     */
    public void setStorage(Map<String, Object> storage) {
        this.storage = storage;
    }

    @Override
    public boolean containsKey(Object key) {
        return storage.containsKey(key);
    }

    @Override
    public int size() {
        return storage.size();
    }

    public Object remove(String key) {
        return storage.remove(key);
    }

    /**
     * Missing keys and Null.NULL entries give false; any other value is left to
     * PropertyListFetcher.convertToBoolean.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return PropertyListFetcher.convertToBoolean(get(key), defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        storage.put(key, Boolean.valueOf(value));
    }

    public byte getByte(String key) {
        return getByte(key, (byte) 0);
    }

    public byte getByte(String key, byte defaultValue) {
        // Converts through long and then narrows with a cast, so out-of-range values wrap instead
        // of failing: a stored 300 comes back as 44 (300 - 256).
        return (byte) PropertyListFetcher.convertToLong(get(key), defaultValue);
    }

    public void putByte(String key, byte value) {
        storage.put(key, Byte.valueOf(value));
    }

    public short getShort(String key) {
        return getShort(key, (short) 0);
    }

    public short getShort(String key, short defaultValue) {
        // Same narrowing as getByte: a stored 70000 comes back as 4464 (70000 - 65536).
        return (short) PropertyListFetcher.convertToLong(get(key), defaultValue);
    }

    public void putShort(String key, short value) {
        storage.put(key, Short.valueOf(value));
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return PropertyListFetcher.convertToInt(get(key), defaultValue);
    }

    public void putInt(String key, int value) {
        storage.put(key, Integer.valueOf(value));
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return PropertyListFetcher.convertToLong(get(key), defaultValue);
    }

    public void putLong(String key, long value) {
        // Values from Integer.MIN_VALUE up to Integer.MAX_VALUE - 1 are boxed as Integer, and all
        // others, Integer.MAX_VALUE itself included, as Long. getLong reads both forms back
        // through convertToLong.
        if (value >= Integer.MIN_VALUE && value < Integer.MAX_VALUE)
            storage.put(key, Integer.valueOf((int) value));
        else
            storage.put(key, Long.valueOf(value));
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        return PropertyListFetcher.convertToFloat(get(key), defaultValue);
    }

    public void putFloat(String key, float value) {
        storage.put(key, Float.valueOf(value));
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    public double getDouble(String key, double defaultValue) {
        return PropertyListFetcher.convertToDouble(get(key), defaultValue);
    }

    public void putDouble(String key, double value) {
        storage.put(key, Double.valueOf(value));
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return PropertyListFetcher.convertToString(get(key), defaultValue);
    }

    public void putString(String key, String value) {
        storage.put(key, value);
    }

    public <T> List<T> getList(String key) {
        return getList(key, null);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, List<T> defaultValue) {
        return PropertyListFetcher.convertToList(get(key), defaultValue);
    }

    public void putList(String key, List<?> list) {
        storage.put(key, list);
    }

    public Date getDate(String key) {
        return getDate(key, null);
    }

    public Date getDate(String key, Date defaultValue) {
        return PropertyListFetcher.convertToDate(get(key), defaultValue);
    }

    public void putDate(String key, Date date) {
        storage.put(key, date);
    }

    public byte[] getData(String key) {
        return getData(key, null);
    }

    public byte[] getData(String key, byte[] defaultValue) {
        return PropertyListFetcher.convertToData(get(key), defaultValue);
    }

    public void putData(String key, byte[] value) {
        storage.put(key, value);
    }

    public Object getObject(String key) {
        return getObject(key, null);
    }

    /**
     * Returns defaultValue both when the key is absent and when it maps to Null.NULL, since get
     * reports both as null.
     */
    public Object getObject(String key, Object defaultValue) {
        Object value = get(key);
        if (value == null)
            value = defaultValue;
        return value;
    }

    public void putObject(String key, Object object) {
        storage.put(key, object);
    }

    public RGBAColor getColor(String key) {
        return getColor(key, (RGBAColor) null);
    }

    public RGBAColor getColor(String key, RGBAColor defaultValue) {
        return PropertyListFetcher.convertToColor(get(key), defaultValue);
    }

    /**
     * This overload passes the float components to convertToColor as the fallback, so a default
     * color can be given without building an RGBAColor.
     */
    public RGBAColor getColor(String key, float red, float green, float blue, float alpha) {
        return PropertyListFetcher.convertToColor(get(key), red, green, blue, alpha);
    }

    public void putColor(String key, RGBAColor value) {
        // A null color is ignored rather than stored, so any existing value under key is kept. The
        // same holds for the put methods that take a Rect, Size, Point, Point3D, Insets,
        // alignment, draw mode or Dictionary.
        if (value != null)
            storage.put(key, PropertyListSetter.convertColor(value.r, value.g, value.b, value.a));
    }

    public void putColor(String key, float red, float green, float blue, float alpha) {
        storage.put(key, PropertyListSetter.convertColor(red, green, blue, alpha));
    }

    public Image getImage(String key) {
        return getImage(key, (Image) null);
    }

    public Image getImage(String key, Image defaultValue) {
        return PropertyListFetcher.convertToImage(get(key), defaultValue);
    }

    public void putImage(String key, Image image) {
        // Unlike putColor, there is no null check here or in putFont, so the argument is always
        // handed to PropertyListSetter and whatever it returns is stored.
        storage.put(key, PropertyListSetter.convertImage(image));
    }

    public Rect getRect(String key) {
        return getRect(key, (Rect) null);
    }

    public Rect getRect(String key, Rect defaultValue) {
        return PropertyListFetcher.convertToRect(get(key), defaultValue);
    }

    public Rect getRect(String key, float x, float y, float width, float height) {
        return PropertyListFetcher.convertToRect(get(key), x, y, width, height);
    }

    public void putRect(String key, Rect value) {
        if (value != null)
            storage.put(key, PropertyListSetter.convertRect(value.x, value.y, value.width, value.height));
    }

    public void putRect(String key, float x, float y, float width, float height) {
        storage.put(key, PropertyListSetter.convertRect(x, y, width, height));
    }

    public Size getSize(String key) {
        return getSize(key, (Size) null);
    }

    public Size getSize(String key, Size defaultValue) {
        return PropertyListFetcher.convertToSize(get(key), defaultValue);
    }

    public Size getSize(String key, float width, float height) {
        return PropertyListFetcher.convertToSize(get(key), width, height);
    }

    public void putSize(String key, Size value) {
        if (value != null)
            storage.put(key, PropertyListSetter.convertSize(value.width, value.height));
    }

    public void putSize(String key, float width, float height) {
        storage.put(key, PropertyListSetter.convertSize(width, height));
    }

    public Point getPoint(String key) {
        return getPoint(key, (Point) null);
    }

    public Point getPoint(String key, Point defaultValue) {
        return PropertyListFetcher.convertToPoint(get(key), defaultValue);
    }

    public Point getPoint(String key, float x, float y) {
        return PropertyListFetcher.convertToPoint(get(key), x, y);
    }

    public void putPoint(String key, Point value) {
        if (value != null)
            storage.put(key, PropertyListSetter.convertPoint(value.x, value.y));
    }

    public void putPoint(String key, float x, float y) {
        storage.put(key, PropertyListSetter.convertPoint(x, y));
    }

    public Point3D getPoint3D(String key) {
        return getPoint3D(key, (Point3D) null);
    }

    public Point3D getPoint3D(String key, Point3D defaultValue) {
        return PropertyListFetcher.convertToPoint3D(get(key), defaultValue);
    }

    public Point3D getPoint3D(String key, float x, float y, float z) {
        return PropertyListFetcher.convertToPoint3D(get(key), x, y, z);
    }

    public void putPoint3D(String key, Point3D value) {
        if (value != null)
            storage.put(key, PropertyListSetter.convertPoint3D(value.x, value.y, value.z));
    }

    public void putPoint3D(String key, float x, float y, float z) {
        storage.put(key, PropertyListSetter.convertPoint3D(x, y, z));
    }

    public Insets getInsets(String key) {
        return getInsets(key, (Insets) null);
    }

    public Insets getInsets(String key, Insets defaultValue) {
        return PropertyListFetcher.convertToInsets(get(key), defaultValue);
    }

    public Insets getInsets(String key, float top, float left, float bottom, float right) {
        return PropertyListFetcher.convertToInsets(get(key), top, left, bottom, right);
    }

    public void putInsets(String key, Insets value) {
        if (value != null)
            storage.put(key, PropertyListSetter.convertInsets(value.top, value.left, value.bottom, value.right));
    }

    public void putInsets(String key, float top, float left, float bottom, float right) {
        storage.put(key, PropertyListSetter.convertInsets(top, left, bottom, right));
    }

    public AnchorAlignment getAlignment(String key) {
        // Passes AnchorAlignment.NONE as the default rather than null.
        return getAlignment(key, AnchorAlignment.NONE);
    }

    public AnchorAlignment getAlignment(String key, AnchorAlignment defaultValue) {
        return PropertyListFetcher.convertToAlignment(get(key), defaultValue);
    }

    public void putAlignment(String key, AnchorAlignment value) {
        // Stores the alignment's anchor value, not the enum itself.
        if (value != null)
            storage.put(key, value.getAnchorValue());
    }

    public ImageView.DrawMode getDrawMode(String key) {
        return getDrawMode(key, ImageView.DrawMode.CROP);
    }

    public ImageView.DrawMode getDrawMode(String key, ImageView.DrawMode defaultValue) {
        return PropertyListFetcher.convertToDrawMode(get(key), defaultValue);
    }

    public void putDrawMode(String key, ImageView.DrawMode value) {
        // Stores the mode's toString name, not the enum itself.
        if (value != null)
            storage.put(key, value.toString());
    }

    public Font getFont(String key) {
        return getFont(key, (Font)null);
    }

    public Font getFont(String key, Font defaultValue) {
        return PropertyListFetcher.convertToFont(get(key), defaultValue);
    }

    public void putFont(String key, Font value) {
        storage.put(key, PropertyListSetter.convertFont(value));
    }

    public Dictionary getDictionary(String key) {
        // Defaults createIfMissing to true, so the shared EMPTY_DICTIONARY is offered as the
        // fallback instead of null.
        return getDictionary(key, true);
    }

    public Dictionary getDictionary(String key, boolean createIfMissing) {
        // EMPTY_DICTIONARY or null becomes the default for convertToDictionary. Since
        // EMPTY_DICTIONARY is read-only, writes to a dictionary obtained this way can throw
        // UnsupportedOperationException.
        return PropertyListFetcher.convertToDictionary(get(key), createIfMissing ? EMPTY_DICTIONARY : null);
    }

    public void putDictionary(String key, Dictionary value) {
        // Stores the nested dictionary's backing map, not the wrapper, so later changes made
        // through value are seen under key here.
        if (value != null)
            storage.put(key, value.getStorage());
    }

    public Dictionary getChildDictionary(String key, boolean create) {
        // Unlike getDictionary, the key is resolved as a dotted path through getValueForKeyPath,
        // so "a.b" finds dictionary b inside dictionary a.
        return PropertyListFetcher.convertToDictionary(getValueForKeyPath(key), create ? EMPTY_DICTIONARY : null);
    }

    public Dictionary getMergedChildDictionary(String key, String identifier) {
        return getMergedChildDictionary(key, "parent", identifier, true);
    }

    /**
     * Builds a dictionary for key layered over its chain of parents. It starts at the child under
     * key and follows the string under parentKey to another top-level child, repeating until it
     * reaches identifier or a name with no child. Finally it adds the child under identifier.
     * Example: button has parent base, base has parent root, and identifier is root; the list
     * becomes button, base, root.
     */
    public Dictionary getMergedChildDictionary(String key, String parentKey, String identifier, boolean mustExist) {
        Dictionary child;
        Dictionary result = null;
        child = getChildDictionary(key, false);

        // Maps are collected from the most specific child through to the identifier dictionary,
        // and MergedMap receives them in this order.
        List<Map<String, Object>> dictsToMerge = new ArrayList<Map<String, Object>>();
        if (child != null)
            dictsToMerge.add(child.storage);

        String parent = null;
        // With a null parentKey or no child under key, no parent chain is walked.
        if (child != null && parentKey != null)
            parent = child.getString(parentKey);
        // The walk stops before adding identifier itself, which is appended once after the loop. A
        // missing parent ends the chain early, but identifier is still appended.
        while (parent != null && !parent.equals(identifier)) {
            child = getChildDictionary(parent, false);
            if (child != null) {
                dictsToMerge.add(child.storage);
                parent = child.getString(parentKey);
            } else {
                parent = null;
            }
        }

        child = getChildDictionary(identifier, false);
        if (child != null)
            dictsToMerge.add(child.storage);

        // When nothing was found, mustExist chooses the read-only EMPTY_DICTIONARY over null.
        if (dictsToMerge.size() == 0) {
            result = mustExist ? EMPTY_DICTIONARY : null;
        } else if (dictsToMerge.size() == 1) {
            // A single map is wrapped directly, so writes to the result change that child inside
            // this dictionary.
            result = new Dictionary(dictsToMerge.get(0));
        } else {
            // Several maps are combined through a MergedMap view rather than copied into one map.
            result = new Dictionary(new MergedMap(dictsToMerge.toArray(new Map[dictsToMerge.size()])));
        }

        return result;
    }

    /**
     * Uses a key that contains one or more period characters ('.') to search
     * subdictionaries for an element.
     * 
     * @param key A key using periods to separate different levels in the
     *            hierarchy. If no periods are present, then this searches this
     *            dictionary for the element, and returns that or <code>null</code>
     *            if it could not be found.
     * @return the element that the key path refers to, or <code>null</code> if
     *         there is no such element.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueForKeyPath(String key) {
        T result = null;
        if (key != null) {
            // The whole key is tried first, so a key that itself contains dots and is stored at
            // this level wins over a nested lookup.
            result = (T) get(key);
            if (result == null) {
                int index = key.indexOf('.');
                if (index >= 0) {
                    // Must interpret string before dot as a key, but be careful, because
                    // plists may contain keys with dots in them (like com.yourcompany.yourapp.iPodScroller).
                    // For now, assume that keys are valid identifiers and not keywords.
                    Dictionary child = getDictionary(key.substring(0, index).intern(), false);
                    if (child != null)
                        result = (T) child.getValueForKeyPath(key.substring(index + 1).intern());
                }
            }
        }
        return result;
    }

    /**
     * Returns a new dictionary that is the sum of this one and otherDictionary.
     * This does not modify this dictionary in any way. If otherDictionary is
     * null, this dictionary is returned.
     */
    public Dictionary getMergedDictionary(Dictionary otherDictionary) {
        // The view is given otherDictionary's map before this one's and shares both, so later
        // changes to either map show through the result.
        return otherDictionary != null ? new Dictionary(new MergedMap(otherDictionary.storage, storage)) : this;
    }

    /**
     * @see java.util.Map#clear()
     */
    public void clear() {
        storage.clear();
    }

    /**
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        return storage.containsValue(value);
    }

    /**
     * @see java.util.Map#entrySet()
     */
    public Set<Entry<String, Object>> entrySet() {
        return storage.entrySet();
    }

    /**
     * @see java.util.Map#get(java.lang.Object)
     */
    public Object get(Object key) {
        // Null.NULL marks an explicit null value. Translating it here makes the typed getters,
        // getObject and getValueForKeyPath see it as missing, while containsKey and entrySet still
        // report the entry.
        Object result = storage.get(key);
        if (result == Null.NULL) {
            result = null;
        }
        return result;
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        return storage.isEmpty();
    }

    /**
     * @see java.util.Map#keySet()
     */
    public Set<String> keySet() {
        return storage.keySet();
    }

    /**
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public Object put(String key, Object value) {
        return storage.put(key, value);
    }

    /**
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map<? extends String, ? extends Object> values) {
        storage.putAll(values);
    }

    /**
     * @see java.util.Map#remove(java.lang.Object)
     */
    public Object remove(Object key) {
        return storage.remove(key);
    }

    /**
     * @see java.util.Map#values()
     */
    public Collection<Object> values() {
        return storage.values();
    }

    /**
     * Consturcts and returns a dictionary object with the key/value pairings
     * specified as parameters. This makes it easy to construct a dictionary. The
     * call should conform to the pattern: Dictionary construction
     * <code>dictionaryWithObjectsAndKeys(value1, key1, value2, key2, ...);</code>
     * 
     */
    public static Dictionary dictionaryWithObjectsAndKeys(Object... args) {
        // An odd count means a value without its key, which the low bit detects: 3 arguments give
        // 3 & 1 = 1 and throw.
        if ((args.length & 0x01) != 0)
            throw new IllegalArgumentException("Must provide a key for each value (got " + args.length + " objects)");

        HashMap<String, Object> map = new HashMap<String, Object>(args.length / 2);
        for (int i = 0; i < args.length; i += 2) {
            // Each pair is value first, key second. A non-String key fails the cast with
            // ClassCastException, and a repeated key keeps the value from its later pair.
            map.put((String) args[i + 1], args[i]);
        }

        return new Dictionary(map);
    }

    private boolean needsQuotes(String str) {
        // Only spaces and '=' trigger quoting in toString; every other character is written
        // unchanged.
        return str.contains(" ") || str.contains("=");
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Starts from Object's class-and-hash text and then lists each entry on its own indented
        // line as key = value;. Example: key "my key" with value 3 gives the line "my key" = 3;,
        // while an empty dictionary ends in = {}.
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" = {");
        if (size() > 0) {
            for (Entry<String, Object> entry : entrySet()) {
                String key = entry.getKey();
                boolean quote = needsQuotes(key);
                if (quote) {
                    sb.append("\n    \"");
                } else {
                    sb.append("\n    ");
                }

                sb.append(key);
                if (quote) {
                    sb.append("\" = ");
                } else {
                    sb.append(" = ");
                }

                Object value = entry.getValue();
                // Only String values are checked for quoting; other values use their own toString,
                // which for a nested map prints its full contents inline.
                quote = value instanceof String && needsQuotes((String) value);

                if (quote) {
                    sb.append("\"");
                    sb.append((String) value);
                    sb.append("\";");
                }
                else {
                    sb.append(value);
                    sb.append(";");
                }
            }
            sb.append("\n");
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * @see java.util.Map#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Compares backing maps, so a Dictionary equals another Dictionary or a plain Map with the
        // same entries. hashCode uses the same map, so equal dictionaries hash alike.
        if (obj instanceof Dictionary) {
            return storage.equals(((Dictionary) obj).storage);
        } else {
            return storage.equals(obj);
        }
    }

    /**
     * @see java.util.Map#hashCode()
     */
    @Override
    public int hashCode() {
        return storage.hashCode();
    }
}
