package com.welronix.pbachallenge.userdata.saving;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;

/**
 * Utility class for making serialization smaller and simpler. To declare a type
 * that extends this, add your member variables to it, and a constructor taking a
 * {@link PLStateLoader}. Once that is done, you can call {@link #toData} to serialize it, and pass
 * the returned data to {@link #fromData(byte[])} to deserialize.
 * 
 * <p>Your member variables are automatically saved unless they are static, final, or
 * have the {@link NonSerialized} annotation. You should use {@link OptionalField} on
 * fields that are not guaranteed to be present when serialized data from other versions
 * of your app are loaded.
 */
public class ReflectionPLSavable implements PLSavable {
	/**
	 * Constructor to be called when decoding. Due to how reflection works, this
	 * can't actually do anything, but it needs to be present so the compiler
	 * doesn't complain. You can do anything you want in this constructor.
	 */
	public ReflectionPLSavable(PLStateLoader stateLoader){}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		try {
			Class<?> cl = getClass();
			// Walks from the runtime class up to, but not including, ReflectionPLSavable, so
			// inherited fields are saved too. The class passed in must descend from
			// ReflectionPLSavable, or getSuperclass eventually returns null and the loop fails.
			while (cl != ReflectionPLSavable.class) {
				Field[] fields = cl.getDeclaredFields();
				for (Field field : fields) {
					// Static, final and @NonSerialized fields are skipped. The load loop uses the
					// same test, so both sides see the same set of keys.
					if (field.getAnnotation(NonSerialized.class) != null || 
							Modifier.isFinal(field.getModifiers()) || 
							Modifier.isStatic(field.getModifiers())) {
						continue;
					}
					
					// Private and protected fields are read reflectively, so access checks must be
					// switched off first.
					field.setAccessible(true);
					
					Class<?> fieldType = field.getType();
					// PLSavable is tested before the primitive and boxed branches, so a field
					// whose type is a savable is always saved as a nested object.
					if (PLSavable.class.isAssignableFrom(fieldType)) {
						stateSaver.putSavable(field.getName(), (PLSavable)field.get(this));
					} else if (fieldType == Long.class || fieldType == Long.TYPE) {
						stateSaver.putLong(field.getName(), (Long)field.get(this));
					} else if (fieldType == Integer.class || fieldType == Integer.TYPE) {
						stateSaver.putInt(field.getName(), (Integer)field.get(this));
					} else if (fieldType == Short.class || fieldType == Short.TYPE) {
						stateSaver.putShort(field.getName(), (Short)field.get(this));
					} else if (fieldType == Byte.class || fieldType == Byte.TYPE) {
						stateSaver.putByte(field.getName(), (Byte)field.get(this));
					} else if (fieldType == Character.class || fieldType == Character.TYPE) {
						// A char is stored as its int code. initWithStateLoader reads it back with
						// getInt and casts it to char.
						stateSaver.putInt(field.getName(), (Character)field.get(this));
					} else if (fieldType == Boolean.class || fieldType == Boolean.TYPE) {
						stateSaver.putBoolean(field.getName(), (Boolean)field.get(this));
					} else if (fieldType == Float.class || fieldType == Float.TYPE) {
						stateSaver.putFloat(field.getName(), (Float)field.get(this));
					} else if (fieldType == Double.class || fieldType == Double.TYPE) {
						stateSaver.putDouble(field.getName(), (Double)field.get(this));
					} else if (fieldType == String.class) {
						stateSaver.putString(field.getName(), (String)field.get(this));
					} else if (fieldType == Date.class) {
						stateSaver.putDate(field.getName(), (Date)field.get(this));
					} else if (fieldType == byte[].class) {
						stateSaver.putData(field.getName(), (byte[])field.get(this));
					} else if (Enum.class.isAssignableFrom(fieldType)) {
						// An enum is stored by its ordinal, so reordering or inserting constants
						// changes the meaning of saved data. A null enum field throws here.
						stateSaver.putInt(field.getName(), ((Enum<?>)field.get(this)).ordinal());
					} else if (fieldType.isArray()) {
						// A primitive array is copied into an Object[] of boxed elements because
						// putArray takes Object[]. For example, int[]{3,5} is saved as
						// Integer[]{3,5}.
						if (fieldType.getComponentType().isPrimitive()) {
							Object array = field.get(this);
							Object[] out = new Object[Array.getLength(array)];
							for (int i = 0; i < out.length; i++) {
								out[i] = Array.get(array, i);
							}
							stateSaver.putArray(field.getName(), out);
						} else if (Enum.class.isAssignableFrom(fieldType.getComponentType())) {
							Object[] enumArray = (Object[])field.get(this);
							Object[] array = new Object[enumArray.length];
							for (int i = 0; i < enumArray.length; i++) {
								// A null slot in the array stays null instead of getting an
								// ordinal. On load, a slot that is not an Integer is left null.
								if (enumArray[i] != null) {
									array[i] = ((Enum<?>)enumArray[i]).ordinal();
								}
							}
							stateSaver.putArray(field.getName(), array);
						} else {
							stateSaver.putArray(field.getName(), (Object[])field.get(this));
						}
					} else if (List.class.isAssignableFrom(fieldType)) {
						stateSaver.putEncodedList(field.getName(), (List<?>)field.get(this));
					} else if (Dictionary.class.isAssignableFrom(fieldType)) {
						stateSaver.putEncodedDictionary(field.getName(), (Dictionary)field.get(this));
					} else if (fieldType == SparseIntArray.class) {
						SparseIntArray map = (SparseIntArray)field.get(this);
						int size = map.size();
						Integer[] keys = new Integer[size];
						Integer[] values = new Integer[size];
						for (int i = 0; i < size; i++) {
							keys[i] = map.keyAt(i);
							values[i] = map.valueAt(i);
						}
						// A sparse map is saved as two parallel arrays under the keys "name(keys)"
						// and "name(values)". Index i of one matches index i of the other.
						stateSaver.putArray(field.getName() + "(keys)", keys);
						stateSaver.putArray(field.getName() + "(values)", values);
					} else if (fieldType == SparseArray.class) {
						SparseArray<?> map = (SparseArray<?>)field.get(this);
						int size = map.size();
						Integer[] keys = new Integer[size];
						Object[] values = new Object[size];
						for (int i = 0; i < size; i++) {
							keys[i] = map.keyAt(i);
							values[i] = map.valueAt(i);
						}
						stateSaver.putArray(field.getName() + "(keys)", keys);
						stateSaver.putArray(field.getName() + "(values)", values);
					} else {
						throw new StateSaverException("Unable to serialize " + field.getName() + 
								" of type " + fieldType + 
								". Add the @NonSerialized attribute if you do not want it to be serialized.");
					}
				}
				cl = cl.getSuperclass();
			}
			
		} catch (Exception e) {
			// Any reflection or saver failure is wrapped, which gives the concrete class name to
			// the caller.
			throw new StateSaverException("Couldn't save " + getClass().getName(), e);
		}
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		try {
			Class<?> cl = getClass();
			// Fields are visited in the same class order as saveState. Matching is by field name,
			// so the order does not matter for correctness.
			while (cl != ReflectionPLSavable.class) {
				Field[] fields = cl.getDeclaredFields();
				for (Field field : fields) {
					if (field.getAnnotation(NonSerialized.class) != null || 
							Modifier.isFinal(field.getModifiers()) || 
							Modifier.isStatic(field.getModifiers())) {
						continue;
					}

					// @OptionalField picks the non-required getter, so a missing key is accepted
					// instead of throwing.
					boolean optional = (field.getAnnotation(OptionalField.class) != null);
					field.setAccessible(true);
					
					Class<?> fieldType = field.getType();
					String name = field.getName();
					if (PLSavable.class.isAssignableFrom(fieldType)) {
						field.set(this, (optional ? stateLoader.getSavable(name) : stateLoader.getRequiredSavable(name)));
					} else if (fieldType == Long.class || fieldType == Long.TYPE) {
						field.set(this, (Long)(optional ? stateLoader.getLong(name) : stateLoader.getRequiredLong(name)));
					} else if (fieldType == Integer.class || fieldType == Integer.TYPE) {
						field.set(this, (Integer)(optional ? stateLoader.getInt(name) : stateLoader.getRequiredInt(name)));
					} else if (fieldType == Short.class || fieldType == Short.TYPE) {
						field.set(this, (Short)(optional ? stateLoader.getShort(name) : stateLoader.getRequiredShort(name)));
					} else if (fieldType == Byte.class || fieldType == Byte.TYPE) {
						field.set(this, (Byte)(optional ? stateLoader.getByte(name) : stateLoader.getRequiredByte(name)));
					} else if (fieldType == Character.class || fieldType == Character.TYPE) {
						field.set(this, (Character)(char)(optional ? stateLoader.getInt(name) : stateLoader.getRequiredInt(name)));
					} else if (fieldType == Boolean.class || fieldType == Boolean.TYPE) {
						field.set(this, (Boolean)(optional ? stateLoader.getBoolean(name) : stateLoader.getRequiredBoolean(name)));
					} else if (fieldType == Float.class || fieldType == Float.TYPE) {
						field.set(this, (Float)(optional ? stateLoader.getFloat(name) : stateLoader.getRequiredFloat(name)));
					} else if (fieldType == Double.class || fieldType == Double.TYPE) {
						field.set(this, (Double)(optional ? stateLoader.getDouble(name) : stateLoader.getRequiredDouble(name)));
					} else if (fieldType == String.class){
						field.set(this, (optional ? stateLoader.getString(name) : stateLoader.getRequiredString(name)));
					} else if (fieldType == Date.class) {
						field.set(this, (optional ? stateLoader.getDate(name) : stateLoader.getRequiredDate(name)));
					} else if (fieldType == byte[].class) {
						field.set(this, (optional ? stateLoader.getData(name) : stateLoader.getRequiredData(name)));
					} else if (Enum.class.isAssignableFrom(fieldType)) {
						Class<? extends Enum> enumClass = fieldType.asSubclass(Enum.class);
						Enum<?>[] enumValues = (Enum<?>[])enumClass.getMethod("values").invoke(enumClass);
						int enumValue = (optional ? stateLoader.getInt(name) : stateLoader.getRequiredInt(name));
						// Indexes values() by the stored ordinal. An ordinal past the current
						// constants throws, and loading fails.
						field.set(this, enumValues[enumValue]);
					} else if (fieldType.isArray()) {
						// Arrays, lists and dictionaries check for a missing required key
						// explicitly, because getSavedList and getSavedDictionary take no required
						// flag.
						if (!optional && !stateLoader.containsKey(name)) {
							throw new StateSaverException("Missing required field " + name);
						}
						List<Object> listValue = stateLoader.getSavedList(name);
						if (listValue == null) {
							// A missing optional array becomes an empty array of the field's
							// component type, never null.
							field.set(this, Array.newInstance(fieldType.getComponentType(), 0));
						} else {
							Class<?> componentType = fieldType.getComponentType();
							if (componentType.isPrimitive()) {
								Object arrayValue = Array.newInstance(componentType, listValue.size());
								for (int i = 0; i < listValue.size(); i++) {
									// Array.set unboxes each element. If a stored element's boxed
									// type cannot convert to the component type, the call throws.
									Array.set(arrayValue, i, listValue.get(i));
								}
								field.set(this, arrayValue);
							} else if (Enum.class.isAssignableFrom(componentType)) {
								Class<? extends Enum> enumClass = componentType.asSubclass(Enum.class);
								Enum<?>[] enumValues = (Enum<?>[])enumClass.getMethod("values").invoke(enumClass);
								Object[] arrayValue = (Object[])Array.newInstance(enumClass, listValue.size());
								for (int i = 0; i < listValue.size(); i++) {
									if (listValue.get(i) instanceof Integer) {
										arrayValue[i] = enumValues[(Integer)listValue.get(i)];
									}
								}
								field.set(this, arrayValue);
							} else {
								field.set(this, (Object[])listValue.toArray((Object[])Array.newInstance(componentType, listValue.size())));
							}
						}
					} else if (List.class.isAssignableFrom(fieldType)) {
						if (!optional && !stateLoader.containsKey(name)) {
							throw new StateSaverException("Missing required field " + name);
						}
						List<Object> listValue = stateLoader.getSavedList(name);
						// If the loaded list's class cannot be assigned to the declared field
						// type, a new instance of the field type is made and filled with the
						// loaded elements. This requires the field's declared type to be a
						// concrete class with a public no-arg constructor, not the List interface.
						if (listValue == null || !fieldType.isAssignableFrom(listValue.getClass())) {
							List<Object> newListValue = (List<Object>)fieldType.newInstance();
							if (listValue != null) {
								newListValue.addAll(listValue);
							}
							listValue = newListValue;
						}
						field.set(this, listValue);
					} else if (Dictionary.class.isAssignableFrom(fieldType)) {
						if (!optional && !stateLoader.containsKey(name)) {
							throw new StateSaverException("Missing required field " + name);
						}
						Dictionary dictionaryValue = stateLoader.getSavedDictionary(name);
						if (dictionaryValue == null) {
							// A missing optional dictionary becomes an empty Dictionary, never
							// null.
							dictionaryValue = new Dictionary();
						}
						field.set(this, dictionaryValue);
					} else if (fieldType == SparseIntArray.class) {
						SparseIntArray map = new SparseIntArray();
						// Sparse maps are never checked as required. If both arrays are missing,
						// the result is an empty map.
						Object[] keys = stateLoader.getSavedArray(name + "(keys)");
						Object[] values = stateLoader.getSavedArray(name + "(values)");
						int numKeys = (keys == null ? 0 : keys.length);
						int numValues = (values == null ? 0 : values.length);
						// The key and value arrays must have the same length. For example, 3 keys
						// with 2 values is rejected rather than being partly loaded.
						if (numKeys != numValues) {
							throw new StateSaverException("Keys and values have different dimensions for " + name);
						}
						for (int i = 0; i < numKeys; i++) {
							// Keys and values are cast to Integer, so a stored element of another
							// type throws a ClassCastException, which is wrapped below.
							map.put((Integer)keys[i], (Integer)values[i]);
						}
						field.set(this, map);
					} else if (fieldType == SparseArray.class) {
						SparseArray<Object> map = new SparseArray<Object>();
						Object[] keys = stateLoader.getSavedArray(name + "(keys)");
						Object[] values = stateLoader.getSavedArray(name + "(values)");
						int numKeys = (keys == null ? 0 : keys.length);
						int numValues = (values == null ? 0 : values.length);
						if (numKeys != numValues) {
							throw new StateSaverException("Keys and values have different dimensions for " + name);
						}
						for (int i = 0; i < numKeys; i++) {
							map.put((Integer)keys[i], values[i]);
						}
						field.set(this, map);
					} else {
						throw new StateSaverException("Unable to deserialize " + name + 
								" of type " + fieldType);
					}
				}
				cl = cl.getSuperclass();
			}
			
		} catch (Exception e) {
			throw new StateSaverException("Couldn't load " + getClass().getName(), e);
		}
	}
	
	public boolean validate() {
		return true;
	}

	public boolean hasNontrivialData() {
		return false;
	}

	/**
	 * Returns a byte array with this object's data, or null if there is an error.
	 */
	public byte[] toData() {
		try {
			// Any StateSaverException is logged and turned into a null return, so callers must
			// check for null.
			return PLStateSaver.encodedDataWithRootObject(this);
		} catch (StateSaverException e) {
			Log.e("Error serializing " + getClass().getName(), e);
		}
		return null;
	}
	
	/**
	 * The cast to T is unchecked. If the decoded root is a different ReflectionPLSavable type, the
	 * ClassCastException shows up at the caller's assignment and is not caught here.
	 */
	public static <T extends ReflectionPLSavable> T fromData(byte[] data) {
		try {
			return (T)PLStateLoader.decodeObjectWithData(data);
		} catch (StateSaverException e) {
			Log.e("Error loading", e);
		}
		return null;
	}
}
