/*
 * Rebuilds a graph of PLSavable objects from a property list: the static decode methods turn bytes
 * or a stream into a RootStateLoader, which parses the input, indexes every object table by its
 * positive _uid and then loads the root table. Each object table is built by a ChildStateLoader
 * whose storage is that table, so the typed get and getRequired accessors read that one object's
 * saved values. Nested tables that carry _uid are resolved through the root's id map rather than
 * copied. The root's loadedObjects map is the shared state that makes repeated and cyclic
 * references yield one instance, because an object is registered before its initWithStateLoader
 * runs. An optional Delegate is consulted when a class cannot be found or built, after each object
 * decodes, and once decoding finishes.
 */
package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Log;
import com.welronix.util.Null;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to decode a property list archive back into a StateSaver-style hierarchy.
 * Instances of this class are used to initialize PLSavable objects from propertylist archives.
 * <p>
 * Generaly you won't need more than a static call to {@link #decodeObjectWithData(byte[])}, which will
 * run the propertylist parser and instantiate the structure of saved objects prior to returning.
 * If you need finer-grained control, you may implement the {@link Delegate} interface (or extend
 * {@link DelegateAdapter}) to receive callbacks during decoding (e.g. to handle potential errors).  You can then use {@link #decodeObjectFromStream(InputStream, Delegate)}
 * to instantiate objects from an InputStream (such as a file or network source) and optionally your Delegate instance.
 */
public abstract class PLStateLoader extends Dictionary {

	/**
	 * Decodes the whole array with no delegate; the result is cast unchecked to the type the
	 * caller assigns, so a mismatch surfaces as a ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T decodeObjectWithData(byte[] data) throws StateSaverException {
		return (T) decodeObjectWithData(data, 0, data.length, null);
	}

	/**
	 * Parses the property list archive provided and materializes the objects saved within. 
	 * 
	 * @param data The binary property list data.
	 * @param offset the offset of the data in the byte array
	 * @param length the length of the data
	 * @param delegate an optional Delegate instance used to provide delegate callbacks during decoding.
	 * @return the object that is described by the data as root object.
	 * @throws StateSaverException 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T decodeObjectWithData(byte[] data, int offset, int length, Delegate delegate) throws StateSaverException {
		// Only the bytes from offset to offset+length are read; with offset 10 and length 20,
		// indices 10 through 29 are parsed.
		ByteArrayInputStream in = new ByteArrayInputStream(data, offset, length);
		try {
			return (T) decodeObjectFromStream(in, delegate);
		} catch (IOException error) {
			// An IOException from reading is rewrapped, so this variant exposes a single checked
			// exception type.
			throw new StateSaverException(error);
		}
	}

	/**
	 * Convenience method which constructs a RootStateLoader with the given InputStream and no delegate and returns the root object.
	 * @param data The property list data as an InputStream. Typically constructed directly or by reading from file or networked resources.
	 * @return the object that is described by the data as root object.
	 * @throws IOException
	 * @throws StateSaverException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T decodeObjectFromStream(InputStream data) throws IOException, StateSaverException {
		return (T) decodeObjectFromStream(data, null);
	}

	/**
	 * Convenience method which constructs a RootStateLoader with the given InputStream and optional delegate instance and returns the root object.
	 * In most cases, you will want to call this method over the other decode* method to get the root object from the parsed data.
	 * <p>Note that this variant of decodeObjectFromStream is useful precisely to deal with errors on decode and present
	 * client code the ability to provide its own objects and/or filter/augment the decode process.</P>
	 * @param data The property list data as an InputStream. Typically constructed directly or by reading from file or networked resources.
	 * @param delegate an optional Delegate instance used to provide delegate callbacks during decoding.
	 * @return the object that is described by the data as root object.
	 * @throws IOException
	 * @throws StateSaverException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T decodeObjectFromStream(InputStream data, Delegate delegate) throws IOException, StateSaverException {
		// All decoding happens inside the RootStateLoader constructor; by the time getRootObject
		// runs, the graph is complete and the delegate's finish callbacks have fired.
		return (T) new RootStateLoader(data, delegate).getRootObject();
	}

	/**
	 * Both constructors are private, so only the nested RootStateLoader and ChildStateLoader can
	 * subclass this loader.
	 */
	private PLStateLoader() {
	}

	/**
	 * The map becomes this loader's backing storage, so the inherited Dictionary getters read the
	 * saved fields of one object table.
	 */
	private PLStateLoader(Map<String, Object> storage) {
		super(storage);
	}

	/**
	 * Hides the four bookkeeping keys stored with each object table so callers iterating keys see
	 * only saved fields; the copy leaves the backing map untouched.
	 */
	@Override
	public Set<String> keySet() {
		Set<String> set = new HashSet<String>(storage.keySet());
		set.remove("_uid");
		set.remove("_ver");
		set.remove("_class");
		set.remove("_parent");
		return set;
	}
	
	/**
	 * Checks presence only; a key mapped to a value of the wrong type passes here and is left to
	 * the typed getter.
	 */
	private void checkRequiredKey(String key) throws StateSaverException {
		if (!containsKey(key)) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
	}
	
	/**
	 * Turns a null from a typed getter into an exception naming the key; otherwise returns the
	 * value unchanged.
	 */
	private <T> T checkNull(T result, String key) throws StateSaverException {
		if (result == null)
			throw new StateSaverException("Object could not be loaded from key: " + key);
		return result;
	}

	/**
	 * Lenient variant: any StateSaverException is swallowed, so a missing key, a non-table value
	 * or a failed decode all yield null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PLSavable> T getSavable(String key) {
		T result = null;
		try {
			result = (T) getSavable(key, false);
		} catch (StateSaverException ignored) {
		}
		return result;
	}

	/**
	 * Requires the key and a loadable object table; forceException makes a non-table value fail
	 * with a message naming its class.
	 */
	public <T extends PLSavable> T getRequiredSavable(String key) throws StateSaverException {
		checkRequiredKey(key);
		T result = getSavable(key, true);
		checkNull(result, key);
		return result;
	}

	/**
	 * A Map value is treated as an object table and resolved through loadObject, so a reference to
	 * an already built id returns the same instance.
	 */
	@SuppressWarnings("unchecked")
	private <T extends PLSavable> T getSavable(String key, boolean forceException) throws StateSaverException {
		T result = null;
		Object object = get(key);
		if (object instanceof Map) {
			result = (T) loadObject((Map<String,Object>) object);
		} else if (forceException) {
			throw new StateSaverException(key + " isn't a savable. (It's a " + object.getClass() + ", " + object + ")");
		}
		return result;
	}

	/**
	 * The primitive getters check only presence, since their results cannot be null; conversion of
	 * the stored value is left to the inherited Dictionary getter.
	 */
	public byte getRequiredByte(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getByte(key);
	}

	public short getRequiredShort(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getShort(key);
	}

	public int getRequiredInt(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getInt(key);
	}

	public long getRequiredLong(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getLong(key);
	}

	public float getRequiredFloat(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getFloat(key);
	}

	public double getRequiredDouble(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getDouble(key);
	}

	public boolean getRequiredBoolean(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getBoolean(key);
	}

	public Date getRequiredDate(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getDate(key), key);
	}

	public String getRequiredString(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getString(key);
	}

	public byte[] getRequiredData(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getData(key), key);
	}

	public AnchorAlignment getRequiredAlignment(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getAlignment(key), key);
	}

	public RGBAColor getRequiredColor(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getColor(key), key);
	}

	public Insets getRequiredInsets(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getInsets(key), key);
	}

	public Font getRequiredFont(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getFont(key), key);
	}

	public Image getRequiredImage(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getImage(key), key);
	}

	public Point getRequiredPoint(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getPoint(key), key);
	}

	public Point3D getRequiredPoint3D(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getPoint3D(key), key);
	}

	public Rect getRequiredRect(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getRect(key), key);
	}

	public Size getRequiredSize(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getSize(key), key);
	}

	/**
	 * Returns null, not an empty array, both when the key is absent and when the saved list is
	 * empty.
	 */
	public Object[] getSavedArray(String key) throws StateSaverException {
		Object[] result = null;
		List<?> list = super.getList(key);
		// toArray gives a fresh array, so the in-place rewrite in cleanUpArray leaves the stored
		// list as it was.
		Object[] array = (list == null ? null : list.toArray());
		if (array != null && array.length != 0) {
			result = (Object[]) cleanUpArray((Object[]) array);
		}
		return result;
	}

	/**
	 * Because getSavedArray maps an empty list to null, a present but empty array also throws
	 * here.
	 */
	public Object[] getRequiredArray(String key) throws StateSaverException {
		checkRequiredKey(key);
		Object[] result = getSavedArray(key);
		if (result == null) throw new StateSaverException("Array could not be loaded");
		return result;
	}
	
	/**
	 * Dictionary.getList cannot throw the checked StateSaverException, so decode failures are
	 * rethrown unchecked here; getSavedList reports them as checked.
	 */
	@Override
	public <T> List<T> getList(String key) {
		try {
			return getSavedList(key);
		} catch (StateSaverException e) {
			throw new RuntimeException("An error occurred while trying to decode an array.  To catch this error, use getSavedList instead.", e);
		}
	}

	/**
	 * Elements are rebuilt by cleanUpList, so object tables come back as built objects, plain
	 * tables as Dictionary and Null.NULL as null; an absent or empty list gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getSavedList(String key) throws StateSaverException {
		List<T> result = null;
		List<T> list = super.getList(key);
		if (list != null && list.size() != 0) {
			result = (List<T>) cleanUpList(list);
		}
		return result;
	}

	/**
	 * An empty saved list throws just like an absent one, since getSavedList returns null for
	 * both.
	 */
	public <T> List<T> getRequiredList(String key) throws StateSaverException {
		checkRequiredKey(key);
		@SuppressWarnings("unchecked")
		List<T> result = getSavedList(key);
		if (result == null) throw new StateSaverException("List could not be loaded");
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Dictionary getDictionary(String key) {
		try {
			return getSavedDictionary(key);
		} catch (StateSaverException e) {
			throw new RuntimeException("An error occurred while trying to decode a dictionary.  To catch this error, use getSavedDictionary instead.", e);
		}
	}

	/**
	 * Only a non-empty Map value is converted; absent keys, non-map values and empty tables return
	 * null. A table carrying _uid is still returned as a Dictionary of its fields, not as the
	 * built object.
	 */
	public Dictionary getSavedDictionary(String key) throws StateSaverException {
		Dictionary result = null;
		Object object = get(key);

		if (object instanceof Map && ((Map<String,Object>) object).size() != 0) {
			result = cleanUpDictionary((Map<String,Object>) object);
		}
		return result;
	}

	public Dictionary getRequiredDictionary(String key) throws StateSaverException {
		checkRequiredKey(key);
		Dictionary result = getSavedDictionary(key);
		if (result == null) throw new StateSaverException("Dictionary could not be loaded");
		return result;
	}

	/**
	 * Recursively rebuilds a saved list, keeping order and size: tables with _uid become built
	 * objects, other tables become Dictionary instances, nested lists are rebuilt, Null.NULL
	 * becomes null and other values pass through. For example, [table with _uid 7, Null.NULL, 3]
	 * becomes [object 7, null, 3].
	 */
	private List cleanUpList(List<?> list) throws StateSaverException {
		List result = new ArrayList(list.size());
		for (Object obj : list) {
			// Dictionary wrappers are unwrapped to their backing map first so they take the same
			// Map branch.
			if (obj instanceof Dictionary) obj = ((Dictionary) obj).getStorage();

			@SuppressWarnings("unchecked")
			Object listObj = (obj instanceof Map ? (isObject((Map<String,Object>) obj) ? loadObject((Map<String,Object>) obj) : cleanUpDictionary((Map<String,Object>) obj)) :
					obj instanceof List ? cleanUpList((List) obj) :
							obj == Null.NULL ? null : 
								obj);

			result.add(listObj);
		}
		return result;
	}

	/**
	 * Mirrors cleanUpList but writes results back into the given array and returns that same
	 * array; nested lists become nested Object arrays, not lists.
	 */
	private Object[] cleanUpArray(Object[] array) throws StateSaverException {
		Object[] results = array;
		for (int i = 0; i < results.length; i++) {
			Object obj = results[i];
			if (obj instanceof Dictionary) obj = ((Dictionary) obj).getStorage();

			@SuppressWarnings("unchecked")
			Object arrayObj = (obj instanceof Map ? (isObject((Map<String,Object>) obj) ? loadObject((Map<String,Object>) obj) : cleanUpDictionary((Map<String,Object>) obj)) :
					obj instanceof List ? cleanUpArray(((List) obj).toArray()) :
						obj == Null.NULL ? null : 
							obj);

			results[i] = arrayObj;
		}
		return array;
	}

	/**
	 * Builds a new Dictionary from a plain table, resolving each value as cleanUpList does and
	 * unescaping each key.
	 */
	private Dictionary cleanUpDictionary(Map<String,Object> dict) throws StateSaverException {
		Dictionary current = new Dictionary(dict.size());
		for (String oldKey : dict.keySet()) {
			Object obj = dict.get(oldKey);
			String key = unescapeKey(oldKey);
			if (obj instanceof Dictionary) obj = ((Dictionary) obj).getStorage();

			@SuppressWarnings("unchecked")
			Object dictionaryObject = obj instanceof Map ? (isObject((Map<String,Object>) obj) ? loadObject((Map<String,Object>) obj) : cleanUpDictionary((Map<String,Object>) obj)) :
					obj instanceof List ? cleanUpList((List) obj) :
						obj == Null.NULL ? null : obj;

			((Dictionary) current).put(key, dictionaryObject);
		}
		return (Dictionary) current;
	}

	/**
	 * Any key ending in _uid loses its first character, so a saved key __uid is restored as _uid.
	 */
	private String unescapeKey(String key) {
		return key.endsWith("_uid") ? key.substring(1) : key;
	}

	/**
	 * The presence of _uid alone marks a table as a saved object; its value is checked later in
	 * loadObject.
	 */
	private boolean isObject(Map<String,Object> dict) {
		return dict.containsKey("_uid");
	}

	/**
	 * Only _uid is read, so a table holding just a _uid, positive or negative, yields the object
	 * indexed under that id.
	 */
	@SuppressWarnings("unchecked")
	<T extends PLSavable> T loadObject(Map<String,Object> dict) throws StateSaverException {
		Object uidObject = dict.get("_uid");
		// A _uid that is absent or not an Integer, such as a string, makes the archive invalid.
		if (!(uidObject instanceof Integer)) {
			throw new StateSaverException("Invalid archive: missing or malformed object uid");
		}
		return (T) getRootStateLoader().loadObjectForID((Integer) uidObject);
	}

	/**
	 * Both subclasses return the single RootStateLoader of the decode, which owns the id maps and
	 * the delegate.
	 */
	abstract RootStateLoader getRootStateLoader();

	/**
	 * Owns the state shared by one decode: the parsed tables indexed by id, the objects built so
	 * far and the optional delegate.
	 */
	private static class RootStateLoader extends PLStateLoader {
		/**
		 * Id to built object; checked before building, so each id is instantiated at most once and
		 * cycles resolve to the registered instance.
		 */
		private Map<Integer,PLSavable> loadedObjects;
		/**
		 * Id to raw object table, filled before any object is built so references to tables
		 * appearing later in the archive can be resolved.
		 */
		private Map<Integer,Map<String,Object>> objectTables;
		private Object rootObject;
		private Delegate delegate;

		/**
		 * Order matters: tables must be indexed before loadObject runs, since building any object
		 * may follow references anywhere in the archive.
		 */
		public RootStateLoader(InputStream data, Delegate delegate) throws StateSaverException, IOException {
			this.loadedObjects = new HashMap<Integer,PLSavable>();
			this.objectTables = new HashMap<Integer,Map<String,Object>>();
			this.delegate = delegate;

			// The top-level value must be a dictionary; an array or scalar root is rejected.
			Object rootObject = new PropertyList(data,false,true).getRootObject();
			if (!(rootObject instanceof Map)) {
				throw new StateSaverException("Invalid root object: " + rootObject);
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> rootDictionary = (Map<String, Object>) rootObject;
			loadObjectLocations(rootDictionary);

			// The root table must itself carry an Integer _uid, otherwise loadObject throws.
			this.rootObject = loadObject(rootDictionary);
			// willFinishDecoding then didFinishDecoding run once, after every object reachable
			// from the root has been built.
			if (this.delegate != null) {
				this.delegate.willFinishDecoding(this);
				this.delegate.didFinishDecoding(this);
			}
		}

		@SuppressWarnings("unchecked")
		public <T> T getRootObject() {
			return (T) this.rootObject;
		}

		/**
		 * Returns the built object for an id, building it on first request; a negative id is
		 * folded to its positive form, so -4 and 4 name the same object.
		 */
		@SuppressWarnings("unchecked")
		private <T extends PLSavable> T loadObjectForID(int uid) throws StateSaverException {
			if (uid < 0) {
				uid = -uid;
			}

			T result = (T) this.loadedObjects.get(uid);
			if (result == null) {
				Map<String,Object> dict = this.objectTables.get(uid);
				Object parentObject = dict.get("_parent");

				// A table with a _parent table loads its parent first; building the parent may
				// build this child too, so the map is checked again to avoid a second instance.
				if (parentObject != null) {
					if (parentObject instanceof Map) {
						loadObject((Map<String,Object>) parentObject);
						result = (T) this.loadedObjects.get(uid);
					} else {
						throw new StateSaverException("Invalid object (" + uid + "): _parent = " + parentObject);
					}
				}

				// Still unbuilt, so it is constructed now; the put records the final object from
				// getObject, after any replacement.
				if (result == null) {
					result = (T) new ChildStateLoader(dict, this).getObject();
					this.loadedObjects.put(uid, result);
				}
			}

			return result;
		}

		/*
		 * Records every object table with a positive _uid so objects
		 * can later be loaded on demand by their id.
		 */
		private void loadObjectLocations(Map dict) throws StateSaverException {
			// Walks the parsed tree depth-first, recording each table with a positive _uid under
			// that id.
			Object attribute = dict.get("_uid");
			if (attribute != null) {
				if (!(attribute instanceof Integer))
					throw new StateSaverException("Illegal _uid: " + attribute);
				int uid = (Integer) attribute;
				// A table whose _uid is zero or negative is not recorded and its values are not
				// searched; negative ids are mapped to their positive table by loadObjectForID.
				if (uid <= 0) return;

				this.objectTables.put(uid, dict);
			}

			// Nested maps and lists are descended so objects saved inside fields or arrays are
			// indexed too; scalars are skipped.
			for (Object obj: dict.values()) {
				if (obj instanceof Map) {
					loadObjectLocations((Map)obj);
				} else if (obj instanceof List) {
					loadObjectLocations((List)obj);
				}
			}
		}

		@SuppressWarnings("rawtypes")
		private void loadObjectLocations(List list) throws StateSaverException {
			for (Object obj: list) {
				if (obj instanceof Map) {
					loadObjectLocations((Map)obj);
				} else if (obj instanceof List) {
					loadObjectLocations((List)obj);
				}
			}
		}

		@Override
		public RootStateLoader getRootStateLoader() {
			return this;
		}

		/**
		 * A later call for the same uid overwrites the earlier one, which is how a replacement
		 * object takes over an id.
		 */
		public void setLoadedObjectForID(PLSavable object, int uid) {
			this.loadedObjects.put(uid, object);
		}

		/**
		 * Without a delegate there is no substitute class, so null is returned and the caller
		 * falls through to its own error handling.
		 */
		public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader loader, String className) throws StateSaverException {
			return this.delegate != null ? delegate.cannotDecodeObject(loader, className) : null;
		}

		public PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException {
			return this.delegate != null ? this.delegate.cannotInstantiateObject(loader, className) : null;
		}

		/**
		 * The delegate's answer replaces the object only when it is non-null and a different
		 * instance, and willReplaceObject is told first; a null answer, as DelegateAdapter gives,
		 * keeps the original.
		 */
		public PLSavable didDecodeObject(PLStateLoader loader, PLSavable object) throws StateSaverException {
			if (this.delegate != null) {
				PLSavable result = this.delegate.didDecodeObject(loader, object);
				if (result != null && result != object) {
					this.delegate.willReplaceObject(loader, object, result);
					return result;
				}
			}

			return object;
		}
	}

	/**
	 * Builds one object from one table; its storage is that table, so the object's constructor and
	 * initWithStateLoader read their fields through this loader.
	 */
	private static class ChildStateLoader extends PLStateLoader {
		private PLSavable decodedObject;
		private RootStateLoader root;

		/**
		 * Steps run in order: check _class and _uid, find the class, construct it, fall back to
		 * the delegate, register it, apply any replacement, initialize, then let the delegate swap
		 * it.
		 */
		public ChildStateLoader(Map<String,Object> values, RootStateLoader root) throws StateSaverException {
			super(values);
			this.root = root;
			Object classObj  = values.get("_class");
			Object uidObj    = values.get("_uid");

			// Both a String class name and an Integer uid are required; if either is missing or
			// mistyped, this object is not built.
			if (!(classObj instanceof String) || !(uidObj instanceof Integer)) {
				throw new StateSaverException("Malformed data: class = " + classObj + "; uid = " + uidObj);
			}
			String className = (String) classObj;
			int uid = (Integer) uidObj;

			// Only positive ids are built, matching the ids indexed by loadObjectLocations.
			if (uid <= 0) {
				throw new StateSaverException("Illegal uid: " + uid);
			}

			Class<? extends PLSavable> clazz, replacementClass;
			Exception classLoadException = null, instantiationException = null;
			try {
				// The false argument keeps static initializers from running at lookup; asSubclass
				// throws when the class is not a PLSavable, and any failure asks the delegate for
				// a substitute class.
				clazz = Class.forName(className, false, PLStateLoader.class.getClassLoader()).asSubclass(PLSavable.class);
			} catch (Exception e) {
				clazz = root.cannotDecodeObject(this, className);
				classLoadException = e;
			}
			PLSavable object;

			try {
				Constructor<? extends PLSavable> cons;
				// Non-static inner classes need their enclosing instance, saved under "_parent"
				if (clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers())) {
					// The enclosing instance is decoded from the _parent table first, which either
					// builds the parent or returns the one already registered.
					PLSavable owner = getSavable("_parent");
					try {
						// The constructor is matched on the owner's exact runtime class,
						// preferring the form that also takes this loader.
						cons = clazz.getDeclaredConstructor(owner.getClass(), PLStateLoader.class);
					} catch (NoSuchMethodException ex) {
						Log.tagW("PLStateLoader", "Couldn't find a constructor for %s that takes a PLStateLoader.  Looking for a default constructor (which may not be what you want)", clazz);
						cons = clazz.getDeclaredConstructor(owner.getClass());
					}
					cons.setAccessible(true);
					// Two parameters means the loader-taking constructor was found; otherwise the
					// owner-only fallback is used.
					object = cons.getParameterTypes().length == 2 ? cons.newInstance(owner, this) : cons.newInstance(owner);
				} else {
					try {
						// A constructor taking a PLStateLoader is preferred; a no-argument
						// constructor is the logged fallback.
						cons = clazz.getDeclaredConstructor(PLStateLoader.class);
						cons.setAccessible(true);
						object = cons.newInstance(this);
					} catch (NoSuchMethodException ex) {
						Log.tagW("PLStateLoader", "Couldn't find a constructor for %s that takes a PLStateLoader.  Looking for a default constructor (which may not be what you want)", clazz);
						cons = clazz.getDeclaredConstructor();
						cons.setAccessible(true);
						object = cons.newInstance();
					}
				}
			} catch (Exception e) {
				// Any reflective failure, including an exception thrown by the constructor itself,
				// routes to the delegate for a substitute class and clears object.
				classLoadException = e;
				clazz = root.cannotDecodeObject(this, className);
				object = null;
			}

			/* if the object could not be instantiated, try the substitute
			 * class returned by the delegate, if there is one.
			 */
			if (clazz != null & object == null){
				try {
					replacementClass = clazz;
					// getConstructor finds public constructors only, and the substitute must
					// accept a PLStateLoader; any failure is kept for the error message.
					Constructor<? extends PLSavable> constructor = replacementClass.getConstructor(PLStateLoader.class);
					constructor.setAccessible(true);
					object = constructor.newInstance(this);
				} catch (Exception e) {
					instantiationException = e;
				}
			}

			// As a last resort the delegate may supply a ready-made object; with no delegate this
			// stays null.
			if (object == null) {
				object = root.cannotInstantiateObject(this, className);
			}

			// The message separates having no class at all from having a class whose construction
			// also failed.
			if (object == null) {
				if (clazz == null) {
					throw new StateSaverException("Unable to instantiate class of name: " + className + 
							" (" + classLoadException + ") and no substitute class provided.");
				} else {
					throw new StateSaverException("Unable to instantiate class of name: " + className + 
							" (" + classLoadException + "). Substitute class, " + clazz + 
							" could additionally not be instantiated due to " + instantiationException);	  
				}
			}
			
			// set the intial mapping for the loaded object
			this.root.setLoadedObjectForID(object, uid);

			// A Replaceable may hand back a different object, which takes over the uid and is not
			// passed to initWithStateLoader.
			boolean didReplace = false;
			if (object instanceof PLSavable.Replaceable) {
				PLSavable replacement = ((PLSavable.Replaceable) object).replacementObject(this);
				if (replacement != null && object != replacement) {
					if (this.root.delegate != null) this.root.delegate.willReplaceObject(this, object, replacement);
					object = replacement;
					didReplace = true;
					// override the mapping for the new loaded object
					this.root.setLoadedObjectForID(object, uid);
				}
			}

			// Registering the uid beforehand lets references back to it during initialization
			// resolve to this object instead of starting another build.
			if (!didReplace) {
				object.initWithStateLoader(this);
			}

			// The delegate gets the last chance to swap the finished object; a swap re-registers
			// the uid so later lookups return the swapped one.
			PLSavable result = this.root.didDecodeObject(this, object);
			if (object != result) {
				this.root.setLoadedObjectForID(result, uid);
			}

			this.decodedObject = result;
		}

		public PLSavable getObject() {
			return this.decodedObject;
		}

		public RootStateLoader getRootStateLoader() {
			return this.root;
		}
	}

	/**
	 * Callbacks from one decode: the two cannot methods supply fallbacks when a class is missing
	 * or cannot be built, didDecodeObject may swap each finished object, willReplaceObject
	 * precedes each swap, and the finish pair runs once after the root is built; any of them may
	 * throw to abort decoding.
	 */
	public static interface Delegate {
		public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader loader, String className) throws StateSaverException;

		public PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException;

		public PLSavable didDecodeObject(PLStateLoader loader, PLSavable object) throws StateSaverException;

		public void willReplaceObject(PLStateLoader loader, PLSavable original, PLSavable replacement) throws StateSaverException;

		public void willFinishDecoding(PLStateLoader loader) throws StateSaverException;

		public void didFinishDecoding(PLStateLoader loader) throws StateSaverException;
	}
	
	/**
	 * Supplies no substitutes and no replacements and has empty hooks; subclass it to override
	 * only the callbacks needed.
	 */
	public static class DelegateAdapter implements Delegate {

		@Override
		public Class<? extends PLSavable> cannotDecodeObject(
				PLStateLoader loader, String className)
						throws StateSaverException {
			return null;
		}

		@Override
		public PLSavable cannotInstantiateObject(PLStateLoader loader,
				String className) throws StateSaverException {
			return null;
		}

		@Override
		public PLSavable didDecodeObject(PLStateLoader loader, PLSavable object)
				throws StateSaverException {
			// Null means keep the decoded object, since RootStateLoader.didDecodeObject swaps only
			// on a non-null, different result.
			return null;
		}

		@Override
		public void didFinishDecoding(PLStateLoader loader)
				throws StateSaverException {}

		@Override
		public void willFinishDecoding(PLStateLoader loader)
				throws StateSaverException {}

		@Override
		public void willReplaceObject(PLStateLoader loader, PLSavable original,
				PLSavable replacement) throws StateSaverException {}
		
	}
}
