/*
 * Keeps named sets of key/value preferences, read from Store as property lists and written back
 * when changed. Each instance holds a defaults dictionary and a customized one, plus current,
 * which the constructor builds from both via getMergedDictionary. All getters and getObject read
 * current, and only customized is serialized. Setters add the instance to a shared dirty set and
 * post PREFERENCES_CHANGED_NOTIFICATION when the value read back differs. savePreferences, or
 * appGoingToBackground for every dirty instance, writes the changes out. getPreferences caches
 * instances by store name.
 */
package com.welronix.system;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.welronix.util.WeakValueHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Preferences {

	/**
	 * Holds instances per store name. getPreferences fills it and also uses it as its lock.
	 */
	private static WeakValueHashMap<String, Preferences> preferences = new WeakValueHashMap<String, Preferences>();

	/* A set of the current preferences that have changed and need to be saved. 
	 * Preferences are added to this set when they change, and removed when they are saved.
	 */
	private static HashSet<Preferences> dirtyPreferences = new HashSet<Preferences>();
	
	private String storeName;
	
	/*
	 * Default values are kept separately from the customized values; only the
	 * customized values are saved.
	 */
	private Dictionary defaults = new Dictionary();
	/**
	 * Only this dictionary is written by savePreferences; removeAll and deleteSharedPreferences
	 * clear it.
	 */
	private Dictionary customized = new Dictionary();
	
	/* The settings that should actually be used: the defaults merged with the 
	 * customized preferences.
	 */
	private Dictionary current;
	
	/**
	 * Data whose root is not a dictionary leaves customized empty. An IOException from parsing
	 * propagates, and getPreferences then falls back to an empty instance.
	 */
	private Preferences(byte[] data) throws IOException {
		PropertyList list = new PropertyList(data);
		Object rootObject = list.getRootObject();
		if (rootObject instanceof Dictionary)
			customized = (Dictionary)rootObject;
	
		current = defaults.getMergedDictionary(customized);
	}
	
	private Preferences() {
		current = defaults.getMergedDictionary(customized);
	}

	/**
	 * Copies the dirty set under its lock before saving, because savePreferences removes entries
	 * from that set and would break a direct iteration. Every dirty instance is saved, not just
	 * this one.
	 */
	public void appGoingToBackground() {
		Preferences[] prefs;
		synchronized (dirtyPreferences) {
			prefs = dirtyPreferences.toArray(new Preferences[dirtyPreferences.size()]);
		}
		for (Preferences pref : prefs)
			pref.savePreferences();
	}
	
	/**
	 * Falls back to Store.upgradeFromPreviousFramework when nothing is stored under the name. If
	 * neither source yields readable data, it uses empty preferences. storeName is set here
	 * because both constructors leave it unset.
	 */
	public static Preferences getPreferences(String name) {
		synchronized (preferences) {
			Preferences result = preferences.get(name);
			if (result == null)	{
				byte[] data = Store.readData(name);
				if (data == null)
					data = Store.upgradeFromPreviousFramework(name);
				if (data != null) {
					try {
						result = new Preferences(data);
					} catch (IOException e) {
						Log.tagE("Preferences", "Error loading preferences", e);
					}
				}
				if (result == null)
					result = new Preferences();
				result.storeName = name;
				preferences.put(name, result);
			}
			return result;
		}
	}
	
	private static final String SHARED_PREFERENCES_STORE_NAME = "Preferences";
	private static Preferences sharedPreferences = null;
	public static Preferences getSharedPreferences() {
		if (sharedPreferences == null)
			sharedPreferences = getPreferences(SHARED_PREFERENCES_STORE_NAME);
		return sharedPreferences;
	}
	
	/**
	 * Does nothing if getSharedPreferences was never called. It posts no change notifications, and
	 * it writes null data for the store rather than marking the instance dirty.
	 */
	static void deleteSharedPreferences() {
		if (sharedPreferences != null) {
			synchronized(sharedPreferences) {
				sharedPreferences.customized.clear();
				Store.writeData(null, SHARED_PREFERENCES_STORE_NAME);
			}
		}
	}

	/* Returns the name of the store these preferences are associated with */
	public String getStoreName() {
		return storeName;
	}
	
	public static final String PREFERENCES_CHANGED_NOTIFICATION = "PreferencesChangedNotification";



	/**
	 * Locks are taken in the same order as in the setters: this instance, then the dirty set. The
	 * entry is removed only after Store.writeData returns, so an IOException leaves it dirty for
	 * the next save.
	 */
	public synchronized void savePreferences() {
		// Make sure we haven't been saved since the last change
		synchronized (dirtyPreferences) {
			if (!dirtyPreferences.contains(this)) return;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PropertyListWriter.writeObjectToStream(customized, out);
				Store.writeData(out.toByteArray(), storeName);
				dirtyPreferences.remove(this);
			} catch (IOException e) {
				Log.tagW("Preferences", "Error saving preferences", e);
			}
		}
	}
	
	/**
	 * Posts when exactly one of the two values is null, or when both are non-null and unequal; for
	 * example, null to 5 posts and 5 to 5 does not. userInfo carries key, oldValue and newValue.
	 */
	private void notifyIfNecessary(String key, Object oldValue) {
		Object newValue = getObject(key);
		if ((newValue == null) != (oldValue == null) || oldValue != null && !oldValue.equals(newValue)) {
			Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("key", key);
			userInfo.put("oldValue", oldValue);
			userInfo.put("newValue", newValue);
			NotificationCenter.getDefaultCenter().postNotification(PREFERENCES_CHANGED_NOTIFICATION, this, userInfo);
		}
	}
	
	public synchronized void set(String key, boolean value) {		
		// The old value is read before the write so that notifyIfNecessary can compare against it.
		Object oldValue = getObject(key);
		customized.putBoolean(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void set(String key, int value) {
		Object oldValue = getObject(key);
		customized.putInt(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void set(String key, long value) {
		Object oldValue = getObject(key);
		customized.putLong(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void set(String key, double value) {
		Object oldValue = getObject(key);
		customized.putDouble(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void set(String key, String value) {
		Object oldValue = getObject(key);
		customized.putString(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

    public synchronized void set(String key, Date value) {
        Object oldValue = getObject(key);
        customized.putDate(key, value);
        synchronized (dirtyPreferences) {
            dirtyPreferences.add(this);
        }
        notifyIfNecessary(key, oldValue);
    }
	
	public synchronized void setDefault(String key, boolean value) {
		// Defaults are never saved, so setting one does not mark the instance dirty.
		Object oldValue = getObject(key);
		defaults.putBoolean(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void setDefault(String key, int value) {
		Object oldValue = getObject(key);
		defaults.putInt(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void setDefault(String key, long value) {
		Object oldValue = getObject(key);
		defaults.putLong(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void setDefault(String key, double value) {
		Object oldValue = getObject(key);
		defaults.putDouble(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void setDefault(String key, String value) {
		Object oldValue = getObject(key);
		defaults.putString(key, value);
		notifyIfNecessary(key, oldValue);
	}

    public synchronized void setDefault(String key, Date value) {
        Object oldValue = getObject(key);
        defaults.putDate(key, value);
        notifyIfNecessary(key, oldValue);
    }
	
	public synchronized void remove(String key) {
		Object oldValue = getObject(key);
		customized.remove(key);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void removeAll() {
		// Takes a snapshot of the customized values before clearing them, so notifyIfNecessary can
		// compare each removed key's old value with whatever getObject returns afterwards.
		Map<String, Object> oldStorage = new HashMap<String, Object>(customized.getStorage());
		customized.getStorage().clear();
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		for (Map.Entry<String, Object> entry : oldStorage.entrySet()) {
			notifyIfNecessary(entry.getKey(), entry.getValue());
		}
	}
	
	public synchronized void removeDefault(String key) {
		Object oldValue = getObject(key);
		defaults.remove(key);
		notifyIfNecessary(key, oldValue);
	}

	/**
	 * Not synchronized itself; every caller shown already holds this instance's lock.
	 */
	private Object getObject(String key) {
		return current.getObject(key);
	}
	
	public synchronized boolean getBoolean(String key) {
		return current.getBoolean(key);
	}
	
	public synchronized int getInt(String key) {
		return current.getInt(key);
	}
	
	public synchronized long getLong(String key) {
		return current.getLong(key);
	}
	
	public synchronized double getDouble(String key) {
		return current.getDouble(key);
	}
	
	public synchronized String getString(String key) {
		return current.getString(key);
	}

    public synchronized Date getDate(String key) {
        return current.getDate(key);
    }
}
