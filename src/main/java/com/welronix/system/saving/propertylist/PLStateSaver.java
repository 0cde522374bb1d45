package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Null;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A state saver for property lists.  It allows for a general object state saving scheme,
 * but generates property list files.  There are some restrictions on what can be saved.
 * <p>
 * Within this class, "a list" actually refers to a List.  The term "array" has been chosen
 * to refer to an Object[].
 */
public abstract class PLStateSaver extends Dictionary{
	/**
	 * Guards the saver's storage so no key can be silently overwritten. Putting a key twice, such
	 * as a PLSavable writing "_uid" or "_class" itself, throws instead of losing the first value,
	 * and removal is refused so entries stay put once written.
	 */
	private static class WriteOnceHashMap extends HashMap<String, Object>{
		@Override
		public Object put(String key, Object value) {
			if(containsKey(key)){
				throw new UnsupportedOperationException("Key \"" + key + "\" cannot be written twice to "
						+ "this map.");
			}
			return super.put(key, value);
		}
		
		@Override
		public Object remove(Object key) {
			throw new UnsupportedOperationException("Elements cannot be removed from this map.");
		}
	}
	
	/**
	 * Encodes a {@link PLSavable} into a stream.  This is useful should you want to save the 
	 * state of a {@link PLSavable} into the file system, or over the network.
	 * The root object will be decoded using {@link PLStateLoader#loadRootObjectFromStream(InputStream)}.
	 * @param root an object to encode.  This may be a common ancestor of other {@link PLSavable}'s.
	 * @param out the stream to encode the object to.
	 * @throws IOException if the output stream reported a problem writing to it.
	 * @throws StateSaverException 
	 * @see PLStateLoader#loadRootObjectFromStream(InputStream)
	 */
	public static void encodeRootObjectToStream(PLSavable root, OutputStream out) throws IOException, StateSaverException{
		// The stream is written but not closed; the caller still owns it.
		new RootStateSaver(root).write(out);
	}

	/**
	 * Encodes a {@link PLSavable} into a byte array.  This is useful should you want to save the 
	 * state of a {@link PLSavable} into the file system, or over the network.
	 * The root object will be decoded using {@link PLStateLoader#loadRootObjectFromStream(InputStream)}.
	 * @param root an object to encode.  This may be a common ancestor of other {@link PLSavable}'s.
	 * @throws StateSaverException 
	 * @see PLStateLoader#loadRootObjectFromStream(InputStream)
	 */
	public static byte[] encodedDataWithRootObject(PLSavable root) throws StateSaverException{
		// Returns null rather than throwing if writing to the in-memory stream reports an
		// IOException.
		return new RootStateSaver(root).toByteArray();
	}

	/**
	 * Creates a {@link PLStateSaver}.
	 */
	private PLStateSaver(){
		// Every saver, root or child, starts on a write-once map, so each key can be set once per
		// saver.
		super(new WriteOnceHashMap());
	}
	
	/**
	 * Encodes and associates a list with a key in this dictionary.  The list may contain any 
	 * type of object, as long as {@link #encodeList(List)} approves of the list this object 
	 * represents.
	 * @param key the key to associate the list with.
	 * @param list the list.
	 * @throws StateSaverException if it was unable to encode a list as part of the encoding process.
	 * @see #encodeList(List)
	 */
	public void putEncodedList(String key, List<?> list) throws StateSaverException{
		// A null list is skipped, so the key is simply absent rather than stored as null.
		if(list != null){
			super.putList(key, encodeList(list));
		}
	}
	
	/**
	 * This method has been deprecated in favor of {@link #putEncodedList(String, List)}.
	 * Encodes and associates a list with a key in this dictionary.  The list may contain any 
	 * type of object, as long as {@link #encodeList(List)} approves of the list this object 
	 * represents.  An exception can be thrown.
	 * @param key the key to associate the list with.
	 * @param list the list.
	 * @see #putEncodedList(String, List)
	 */
	@Override
	@Deprecated
	public void putList(String key, List<?> list){
		// Wraps the checked StateSaverException in a RuntimeException so this can still override
		// the unchecked Dictionary signature.
		try{
			putEncodedList(key, list);
		} catch(StateSaverException e){
			throw new RuntimeException("An error occurred while encoding a List.  To catch this "
					+ "exception, use putEncodedList instead.", e);
		}
	}
	
	/**
	 * Encodes and associates a dictionary with a key in this dictionary.  The map may contain any 
	 * type of object, as long as {@link #encodeMap(java.util.Map)} approves of the values within 
	 * this map.
	 * @param key the key to associate the dictionary with.
	 * @param tab the dictionary to associate with a key.
	 * @throws StateSaverException if it was unable to encode an object as part of the encoding process.
	 * @see #encodeMap(java.util.Map)
	 */
	public void putEncodedDictionary(String key, Dictionary tab) throws StateSaverException{
		// A null dictionary is skipped and leaves the key absent.
		if(tab != null){
			super.putDictionary(key, encodeMap(tab));
		}
	}

	/**
	 * This method has been deprecated in favor of {@link #putEncodedDictionary(String, Dictionary)}.
	 * Encodes and associates a dictionary with a key in this dictionary.  The map may contain any 
	 * type of object, as long as {@link #encodeMap(java.util.Map)} approves of the values within 
	 * this map.  An exception can be thrown.
	 * @param key the key to associate the dictionary with.
	 * @param tab the dictionary to associate with a key.
	 * @see #putEncodedDictionary(String, Dictionary)
	 */
	@Override
	@Deprecated
	public void putDictionary(String key, Dictionary tab){
		try{
			putEncodedDictionary(key, tab);
		} catch(StateSaverException e){
			throw new RuntimeException("An error occurred while encoding a Dictionary.  To catch this "
					+ "exception, use putEncodedDictionary instead.", e);
		}
	}
	
	/**
	 * Encodes and associates an array with a key in this dictionary.  The array may contain any 
	 * type of object, as long as {@link #encodeObjectArray(Object[])} approves of the array the 
	 * object represents.
	 * @param key the key to associate with the list.
	 * @param array the array to encode.
	 * @throws StateSaverException if it was unable to encode an array as part of the encoding process.
	 * @see #encodeObjectArray(Object[])
	 */
	public void putArray(String key, Object[] array) throws StateSaverException{
		// Arrays are stored as lists because the property list has no separate array type; a null
		// array leaves the key absent.
		if(array != null){
			super.putList(key, encodeObjectArray(array));
		}
	}
	
	/**
	 * Encodes a {@link List} so that it can be saved to a property list file.  The {@link List} 
	 * may contain any type of object as long as each object is also able to be encoded.
	 * @param list the list to encode, which may not be null.
	 * @throws IllegalArgumentException if the list contains an object that can not be encoded.
	 * @throws StateSaverException if the object encoder failed to encode an object.
	 * @see #encodeObjectArray(Object[])
	 * @see #encodeMap(java.util.Map)
	 * @see RootStateSaver#encodeObject(PLSavable)
	 */
	private List<?> encodeList(List<?> list) throws StateSaverException{
		// Elements are copied in order. PLSavables become reference maps and nested containers are
		// encoded recursively. Null and Null both become null, and any other type throws
		// IllegalArgumentException.
		int size = list.size();
		List<Object> ret = new ArrayList<Object>(size);
		RootStateSaver root = getRootStateSaver();
		
		for(int i = 0; i < size; i++){
			Object o = list.get(i);
			// PLSavable is tested first, so a savable that also implements List or Map is saved as
			// an object reference and not as a container.
			if(o instanceof PLSavable){
				ret.add(root.encodeObject((PLSavable)o));
			} else if(o instanceof Boolean || o instanceof Number || o instanceof String || o instanceof Date ||
					o instanceof byte[]){
				ret.add(o);
			} else if(o instanceof List){
				ret.add(encodeList((List<?>)o));
			} else if(o instanceof Object[]){
				ret.add(encodeObjectArray((Object[])o));
			} else if(o instanceof Map){
				ret.add(encodeMap((Map<?, ?>)o));
			} else if(o == null || o instanceof Null){
				ret.add(null);
			} else{
				throw new IllegalArgumentException("You cannot save objects that are not primitive " +
						"type wrappers, Strings, Dates, or PLSavables, but element " + i + " of this " +
						"vector is a " + o.getClass() + " = " + o);
			}
		}
		return ret;
	}
	
	/**
	 * Encodes an array so that it can be saved to a property list file.  The array may contain any 
	 * type of object, as long as each object is also able to be encoded.  The array will be 
	 * converted to a {@link List}.  This method is very similar to {@link #encodeList(List)}.
	 * @param arr the array to encode, which may not be null.
	 * @throws IllegalArgumentException if the list contains an object that can not be encoded.
	 * @throws StateSaverException if the object encoder failed to encode an object.
	 * @see #encodeList(List)
	 * @see #encodeMap(java.util.Map)
	 * @see RootStateSaver#encodeObject(PLSavable)
	 */
	private List<Object> encodeObjectArray(Object[] arr) throws StateSaverException{
		// Same rules as encodeList, applied element by element to an array.
		int size = arr.length;
		List<Object> ret = new ArrayList<Object>(size);
		RootStateSaver root = getRootStateSaver();
		
		for(int i = 0; i < size; i++){
			Object o = arr[i];
			if(o instanceof PLSavable){
				ret.add(root.encodeObject((PLSavable)o));
			} else if(o instanceof Boolean || o instanceof Number || o instanceof String || o instanceof Date ||
					o instanceof byte[]){
				ret.add(o);
			} else if(o instanceof List){
				ret.add(encodeList((List<?>)o));
			} else if(o instanceof Object[]){
				ret.add(encodeObjectArray((Object[])o));
			} else if(o instanceof Map){
				ret.add(encodeMap((Map<?, ?>)o));
			} else if(o == null || o instanceof Null){
				ret.add(null);
			} else{
				throw new IllegalArgumentException("You cannot save objects that are not primitive " +
						"type wrappers, Strings, Dates, or PLSavables, but element " + i + " of this " +
						"array is a " + o.getClass() + " = " + o);
			}
		}
		return ret;
	}

	/**
	 * Encodes a {@link Map}, so that it can be saved to a property list file.  The {@link Map} 
	 * may contain any type of Object as long as each value is also able to be encoded.  The 
	 * <code>key</code> of the Map are stored as <i>String</i>'s, such that a key of
	 * <code>"2"</code> will save identically to a key of <code>2</code>.
	 * <p>
	 * Keys that end in the String "_uid" may be placed in a way such that they would break to
	 * reference counter system.  For this reason, they are escaped if they end in "_uid".
	 * @param map the map to encode, which may not be null.
	 * @throws IllegalArgumentException if the list contains an object that can not be encoded.
	 * @throws StateSaverException if the object encoder failed to encode an object.
	 * @see #escapeKey(String)
	 * @see #encodeList(List)
	 * @see #encodeObjectArray(Object[])
	 * @see RootStateSaver#encodeObject(PLSavable)
	 */
	private Dictionary encodeMap(Map<?, ?> map) throws StateSaverException{
		// Keys become strings with String.valueOf, so keys 2 and "2" map to the same entry and the
		// later one replaces the earlier. A null key becomes "null".
		int size = map.size();
		Dictionary ret = new Dictionary(size);
		RootStateSaver root = getRootStateSaver();
		
		for(Iterator<?> it = map.keySet().iterator(); it.hasNext(); ){
			Object key = it.next();
			Object value = map.get(key);
			String stringKey = String.valueOf(key);
			// Every key goes through escapeKey so that a user key cannot end in "_uid".
			if(value instanceof PLSavable){
				ret.put(escapeKey(stringKey), root.encodeObject((PLSavable)value));
			} else if(value instanceof Boolean || value instanceof Number || value instanceof String ||
					value instanceof Date || value instanceof byte[]){
				ret.put(escapeKey(stringKey), value);
			} else if(value instanceof List){
				ret.put(escapeKey(stringKey), encodeList((List<?>)value));
			} else if(value instanceof Object[]){
				ret.put(escapeKey(stringKey), encodeObjectArray((Object[])value));
			} else if(value instanceof Map){
				ret.put(escapeKey(stringKey), encodeMap((Map<?, ?>)value));
			} else if(value == null || value instanceof Null){
				ret.put(escapeKey(stringKey), null);
			} else{
				throw new IllegalArgumentException("You cannot save objects that are not primitive " +
						"type wrappers, Strings, Dates, or PLSavables, but the value paired with " +
						stringKey + " of this dictionary is a " + value.getClass() + " = " + value);
			}
		}
		return ret;
	}
	
	/**
	 * Escapes the map keys to avoid breaking the reference counting system.
	 * @param key a key that may cause problems in the reference counting system.
	 * @return a key that won't end in "_uid"
	 */
	private String escapeKey(String key){
		// Prefixing keeps the escaped key out of the "_uid" ending only while the key ends in
		// "_uid". For example "a_uid" becomes "_a_uid", which still ends in "_uid"; only the exact
		// key "_uid" becomes "__uid".
		if(key.endsWith("_uid")){
			return "_" + key;
		}
		return key;
	}

	/**
	 * This is the only legal way to put a {@link PLSavable} in this dictionary.  This method 
	 * will put the {@link PLSavable} in the root saver, then substitute an Integer to reference 
	 * that object.
	 * 
	 * @param key the key to associate this {@link PLSavable} with.
	 * @param savable the {@link PLSavable} to save.
	 * @throws StateSaverException if the object encoder encountered any problems.
	 * @see RootStateSaver#encodeObject(PLSavable)
	 */
	public void putSavable(String key, PLSavable savable) throws StateSaverException{
		// A null savable is skipped. Otherwise the stored value is the map returned by
		// encodeObject: the full state on the first sighting, or a {"_uid": id} reference
		// afterwards.
		if(savable != null){
			super.putObject(key, getRootStateSaver().encodeObject(savable));
		}
	}
	
	/**
	 * Places a reference to a {@link PLSavable} in this dictionary.  This {@link PLSavable} will 
	 * only be saved if <code>this</code> is stored in a container that will be saved to disk by 
	 * the time {@link PLSavable#saveState(PLStateSaver)} has returned.
	 * <p>
	 * If your application doesn't write its data out this way, you should not use this method.
	 * @param key a key to associate with <code>obj</code>.
	 * @param obj any PLSavable.
	 * @see #putSavableConditionalOn(String, PLSavable, PLSavable)
	 */
	public void putConditionalSavable(String key, PLSavable obj){
		// Nothing is written now. The object is stored under the key during saveConditionals only
		// if it was itself encoded somewhere else in the hierarchy.
		getRootStateSaver().registerConditionalSave(key, obj, obj, this);
	}
	
	/**
	 * Similar to {@link #putConditionalSavable(String, PLSavable)}, but <code>obj</code> is only 
	 * saved if <code>conditional</code> is saved.  For instance, if you placed a 
	 * <code>Comparator</code> in a <code>TreeMap</code> and did not save <code>conditional</code> 
	 * if the user didn't click the button, you wouldn't want to save <code>obj</code> either.
	 * @param key a key to associate with <code>obj</code>.  It should be placed in a 
	 * {@link PLSavable} that will be written to disk, otherwise it will never load this savable.
	 * @param obj the {@link PLSavable} to save conditionally.
	 * @param conditional the {@link PLSavable} to conditionalize on.
	 * @see #putConditionalSavable(String, PLSavable)
	 */
	public void putSavableConditionalOn(String key, PLSavable obj, PLSavable conditional){
		// Deferred until the whole tree is encoded. obj is written under key only if conditional
		// was encoded during the main pass or by an earlier conditional.
		getRootStateSaver().registerConditionalSave(key, obj, conditional, this);
	}
	
	/**
	 * Converts this PLStateSaver to a byte array containing the property list.
	 * @return the byte array containing the property list, or null if writing failed.
	 */
	protected byte[] toByteArray(){
		// A byte stream should not fail, so the IOException branch is only a logged fallback that
		// returns null.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			write(out);
		} catch (IOException e) {
			Log.tagE("PLStateSaver", "Got an IOException while writing to a byte array", e);
			return null;
		}
		return out.toByteArray();
	}
	
	/**
	 * Writes this object to a stream in the Property List format it uses.  It is worth noting 
	 * that the stream will not be closed after calling this method.
	 * @param out the stream to write to.
	 * @throws IOException if the stream reports an error writing to it.
	 */
	void write(OutputStream out) throws IOException {
		// storage is the root's object map, replaced in the RootStateSaver constructor, so the
		// whole hierarchy is written as one property list.
		PropertyListWriter.writeObjectToStream(storage, out);
	}
	
	/**
	 * Gets the {@link RootStateSaver} that all {@link PLSavable}'s are stored in.
	 * @return the root saver.
	 */
	abstract RootStateSaver getRootStateSaver();
	
	/**
	 * Stores a {@link PLSavable}'s child data, such that it is "inner" to its owner.
	 */
	private static class ChildStateSaver extends PLStateSaver{
		/** The root saver that stores every encoded object */
		private RootStateSaver root;
		
		/**
		 * Creates a {@link PLStateSaver} for the given savable.  To get 
		 * the data from the {@link PLSavable}, it's {@link PLSavable#saveState(PLStateSaver)} 
		 * method will be invoked.
		 * @param savable the savable to save.
		 * @param root the saver that will store the object's data.
		 * @throws StateSaverException 
		 * @see PLSavable#saveState(PLStateSaver)
		 * @see RootStateSaver#encodeObject(PLSavable)
		 */
		public ChildStateSaver(PLSavable savable, RootStateSaver root) throws StateSaverException{
			// The root must be set before saveState runs, because saveState's put calls reach
			// getRootStateSaver to encode nested savables.
			super();
			this.root = root;
			// The savable fills this saver's map directly, so any key it writes is later blocked
			// for the reserved entries "_uid", "_class" and "_parent", which are added after this
			// call.
			savable.saveState(this);
		}
		
		@Override
		public RootStateSaver getRootStateSaver(){
			return root;
		}
	}
	
	/**
	 * Stores the root of a hierarchy of objects.
	 */
	private static class RootStateSaver extends PLStateSaver{
		/** A map of savables and their object ID's */
		private Map<PLSavable, Integer> savedObjects;
		
		/** List of conditional saves to do after the saving is done */
		private List<ConditionalSave> conditionals;
		
		/** Counter for object ID's */
		private int objectIDCounter;

		/**
		 * Stores each {@link PLSavable} of a hierarchy under one state saver.
		 * @param root the root item to store.
		 * @throws StateSaverException 
		 */
		public RootStateSaver(PLSavable root) throws StateSaverException{
			super();
			// Identity, not equals, decides whether two references are the same object, so equal
			// but distinct savables are saved separately.
			savedObjects = new IdentityHashMap<PLSavable, Integer>();
			conditionals = new ArrayList<ConditionalSave>();
			// IDs start at 1 so an ID can be negated to mark a shared object, and 0 is never used.
			objectIDCounter = 1;
			
			// The root saver's own map is replaced by the root object's encoded map. Later puts
			// such as "_ver" land in that map.
			storage = encodeObject(root);
			// Runs after the full tree is encoded so each conditional sees every object saved in
			// the main pass. Conditionals added during this loop are also handled, because the
			// loop reads the size each time round.
			saveConditionals();
			
			// Put any additional flags in the root object
			
			// Format version
			putInt("_ver", 0);
		}

		/**
		 * Encodes an object by creating a {@link ChildStateSaver} for its state.  
		 * @param obj the object to encode.
		 * @return the {@link Map} containing the data saved to <code>obj</code>.
		 * @throws StateSaverException 
		 * @see ChildStateSaver#ChildStateSaver(PLSavable, RootStateSaver)
		 */
		public Map<String, Object> encodeObject(PLSavable obj) throws StateSaverException{
			// A savable is fully encoded only once. Later sightings return a small {"_uid": id}
			// map instead, which also stops cycles from recursing forever.
			Integer reference = savedObjects.get(obj);
			Map<String, Object> referenceMap;
			if(reference == null){
				// This object has not been encoded yet, so we will save it and return a map
				// describing how to reference it
				int referenceID = objectIDCounter++;
				// The ID is registered before saveState runs, so a cycle back to this object
				// returns a reference instead of recursing.
				savedObjects.put(obj, referenceID);
				ChildStateSaver state = new ChildStateSaver(obj, getRootStateSaver());
				// A positive "_uid" in a full entry marks the object's definition.
				state.putInt("_uid", referenceID);
				
				// Store the class name of the object as well.
				Class<? extends PLSavable> objClass = obj.getClass();
				state.putString("_class", objClass.getName());

				// If it's an inner class, try to save the owner so it can be restored
				// as an inner class as well
				try{
					// Raised if the savable's own saveState wrote "_parent". Being inside the try,
					// it reaches the caller wrapped in another StateSaverException.
					if(state.containsKey("_parent")){
						throw new StateSaverException("Cannot set the reserved value _parent " +
								"in a PLSavable: " + objClass);
					}
					if(objClass.isMemberClass() && !Modifier.isStatic(objClass.getModifiers())){
						// Find the field that holds the owner reference
						for(Field f : objClass.getDeclaredFields()){
							// Relies on the synthetic outer-instance field whose name begins with
							// "this$". The cast fails with ClassCastException, wrapped below, if
							// the owner is not a PLSavable, and a null owner is skipped by
							// putSavable.
							if(f.getName().startsWith("this$")){
								f.setAccessible(true);
								state.putSavable("_parent", (PLSavable)f.get(obj));
								break;
							}
						}
						
						// Reached when no owner field was found or the owner was null; an inner
						// object without a parent could not be rebuilt.
						if(!state.containsKey("_parent")){
							throw new StateSaverException("Could not find the owner of inner " +
									"class: " + objClass);
						}
					}
				} catch(Exception e){
					throw new StateSaverException(e);
				}
				
				// Retrieve the encoded data
				referenceMap = state.getStorage();
			} else{
				// This object has been encoded, so change it's ID to a negative number
				// to indicate that it is referenced more than once, then return a map
				// describing how to reference it
				int referenceID = reference.intValue();
				// The first repeat flips the stored ID negative, and later repeats keep it. Only
				// the stored map entry changes; the definition already written keeps "_uid"
				// positive. For example, an object with ID 3 seen twice yields a definition with 3
				// and a reference with -3.
				if(referenceID > 0){
					referenceID = -referenceID;
					savedObjects.put(obj, referenceID);
				}
				
				// An immutable map, so nothing can add keys to a reference entry.
				referenceMap = Collections.singletonMap("_uid", referenceID);
			}
			
			return referenceMap;
		}
		
		/**
		 * Saves any objects that should be conditionally saved.
		 * @see #registerConditionalSave(String, PLSavable, PLSavable, PLStateSaver)
		 * @see #putConditionalSavable(String, PLSavable)
		 * @throws StateSaverException 
		 */
		private void saveConditionals() throws StateSaverException{
			// The size is re-read on every pass, so conditionals registered while saving other
			// conditionals are still processed.
			for(int i = 0; i < conditionals.size(); i++){
				conditionals.get(i).saveIfNecessary(this);
			}
		}
		
		@Override
		public RootStateSaver getRootStateSaver() {
			return this;
		}

		/**
		 * Registers an object to be saved only if another object is saved.
		 * @param key a key to associate with <code>obj</code>.
		 * @param obj the object to store.
		 * @param conditional an object to conditionalize <code>obj</code> on.
		 * @param container the container that will place <code>obj</code> in storage.
		 * @see #saveConditionals()
		 */
		private void registerConditionalSave(String key, PLSavable obj, PLSavable conditional, PLStateSaver container){
			conditionals.add(new ConditionalSave(key, obj, conditional, container));
		}
		
		/**
		 * A class for storing information about objects that are only saved if another 
		 * object was saved as well
		 */
		private static class ConditionalSave{
			/** A key to associate <code>value</code> with within <code>container</code> */
			String key;
			
			/** The value to save */
			PLSavable value;
			
			/** An object that <code>value</code> is conditionalized on */
			PLSavable conditional;
			
			/** The container that will place <code>value</code> in storage */
			PLStateSaver container;
			
			/**
			 * Saves <code>value</code> within <code>container</code> at <code>key</code>
			 * if and only if <code>conditional</code> is saved.
			 * @throws StateSaverException 
			 */
			private void saveIfNecessary(RootStateSaver root) throws StateSaverException{
				// Tests for presence only, so a conditional encoded earlier in this same loop also
				// counts.
				if(root.savedObjects.containsKey(conditional)){
					container.putSavable(key, value);
				}
			}

			/**
			 * Creates a conditional save with the given variables.
			 * @param key a key to associate <code>value</code> with.
			 * @param value the object to store.
			 * @param conditional an object to conditionalize <code>value</code> on.
			 * @param container a container that will place <code>value</code> in storage.
			 */
			private ConditionalSave(String key, PLSavable value, PLSavable conditional, PLStateSaver container){
				this.key = key;
				this.value = value;
				this.conditional = conditional;
				this.container = container;
			}
		}
	}
}
