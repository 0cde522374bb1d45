/*
 * Keeps one shared store catalogue, built by copying a store file and laying a remote
 * configuration over it with a recursive merge. getStoreData builds it lazily and subscribes to
 * new-configuration notifications. Every later rebuild goes through build and then replace,
 * whether it comes from that notification, an explicit fetch, the built-in file alone or another
 * named file. Items read from the catalogue can be adjusted further by conditional overrides,
 * using the same merge.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.gameservices.ConfigManager;
import com.welronix.pbachallenge.util.RunnableWith1Parameter;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store catalogue (balls, circuits, quickplay items, daily rewards, energy, multiplayer,
 * promo codes, revision, ...), read as one dictionary. It is the built-in store file with the
 * remote configuration laid over it; each change replaces the whole catalogue and posts
 * "StoreDataChanged".
 */
public class StoreData extends Dictionary {
	private static final String TAG = "StoreData";
	private static final String BUILT_IN_STORE_FILE = "store.plist";
	private static final String CHANGED_NOTIFICATION = "StoreDataChanged";

	private static StoreData storeData;

	private StoreData(Map<String, Object> storage) {
		super(storage);
	}

	/**
	 * Loaded on first use from the built-in file and the cached remote configuration; from then on
	 * a newly loaded configuration replaces it.
	 */
	public static synchronized StoreData getStoreData() {
		if (storeData == null) {
			// Registered only on this first build, since storeData is never set back to null; the
			// notification then reaches configurationLoaded by that name.
			NotificationCenter.getDefaultCenter().addObserver(StoreData.class, "configurationLoaded",
					ConfigManager.NEW_CONFIG_LOADED_NOTIFICATION, null);
			storeData = build(Dictionary.getDictionaryNamed(BUILT_IN_STORE_FILE), ConfigManager.getCachedConfiguration());
			StoreResources.downloadResourcesInDictionary(storeData);
		}
		return storeData;
	}

	/**
	 * Fetches the remote configuration now and applies it once it arrives.
	 */
	public static void refreshDataNow() {
		ConfigManager.loadConfiguration(new RunnableWith1Parameter<Dictionary>() {
			@Override
			public void run(Dictionary info) {
				// A missing configuration dictionary means the fetch failed, and the current
				// catalogue then stays in place.
				Dictionary config = info.getDictionary(ConfigManager.CONFIG_KEY, false);
				if (config != null) {
					// The configuration that was just fetched is used directly, not the cached
					// one.
					replace(build(Dictionary.getDictionaryNamed(BUILT_IN_STORE_FILE), config));
				} else {
					Log.tagW(TAG, "Store refresh failed: %s", info.getString(ConfigManager.ERROR_KEY));
				}
			}
		});
	}

	/**
	 * Drops the remote configuration and uses the built-in file alone.
	 */
	public static void refreshStoreFromBuiltInData() {
		replace(build(Dictionary.getDictionaryNamed(BUILT_IN_STORE_FILE), null));
	}

	/**
	 * Uses the named store file, with the cached remote configuration laid over it. A file that
	 * cannot be read leaves the catalogue as it is.
	 */
	public static void refreshData(String storeFileName) {
		Dictionary data = Dictionary.getDictionaryNamed(storeFileName);
		if (data == null) {
			Log.tagW(TAG, "Unable to load store file %s", storeFileName);
			return;
		}
		replace(build(data, ConfigManager.getCachedConfiguration()));
	}

	@SuppressWarnings("unused")
	private static void configurationLoaded(Notification note) {
		replace(build(Dictionary.getDictionaryNamed(BUILT_IN_STORE_FILE), ConfigManager.getCachedConfiguration()));
	}

	private static void replace(StoreData newData) {
		// Only the swap is locked. Downloads and the notification run afterwards, once
		// getStoreData already returns the new catalogue, so observers that read it in response
		// see the new data.
		synchronized (StoreData.class) {
			storeData = newData;
		}
		StoreResources.downloadResourcesInDictionary(newData);
		NotificationCenter.getDefaultCenter().postNotification(CHANGED_NOTIFICATION, null);
	}

	private static StoreData build(Dictionary builtIn, Dictionary config) {
		Map<String, Object> storage = new HashMap<String, Object>();
		// A missing built-in file still yields a catalogue, made of the configuration alone or
		// left empty.
		if (builtIn == null) {
			Log.tagW(TAG, "Built-in store data %s missing", BUILT_IN_STORE_FILE);
		} else {
			// This is a top-level copy; nested built-in dictionaries stay unchanged because
			// mergeInto copies them before merging.
			storage.putAll(builtIn);
		}
		if (config != null) {
			mergeInto(storage, config);
		}
		return new StoreData(storage);
	}

	/**
	 * Lays values over target: dictionaries present on both sides are merged key by key, any other
	 * value replaces the one in target.
	 */
	private static void mergeInto(Map<String, Object> target, Map<String, Object> values) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Dictionary newValue = PropertyListFetcher.convertToDictionary(entry.getValue(), null);
			Dictionary oldValue = PropertyListFetcher.convertToDictionary(target.get(entry.getKey()), null);
			// Example: target energy {max 5, refill 60} and value energy {max 10} give energy {max
			// 10, refill 60}. A list, or a dictionary meeting a non-dictionary, replaces the old
			// value whole.
			if (newValue != null && oldValue != null) {
				// A fresh map, so the dictionary already in target, which may be shared with the
				// store file's dictionary, is left untouched.
				Map<String, Object> merged = new HashMap<String, Object>(oldValue);
				mergeInto(merged, newValue);
				target.put(entry.getKey(), merged);
			} else {
				target.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * A string in store data may name another entry by its key path, such as
	 * "particles.standardBombSmoke". Returns that entry, or null when there is none.
	 */
	public static Object resolveReference(String reference, Dictionary storeData) {
		return storeData.getValueForKeyPath(reference);
	}

	/**
	 * An item may carry an "overrides" list; each entry whose "condition" expression evaluates to
	 * nonzero has its other values laid over the item, in list order. Without matching entries the
	 * item itself is returned.
	 */
	public static Dictionary getDictionaryWithOverrides(Dictionary dictionary) {
		List<Object> overrides = dictionary.getList("overrides");
		if (overrides == null) {
			return dictionary;
		}
		Map<String, Object> result = null;
		for (Object entry : overrides) {
			Dictionary override = PropertyListFetcher.convertToDictionary(entry, null);
			if (override != null && ExpressionEvaluation.evaluate(ExpressionEvaluation.parseExpression(override, "condition")) != 0) {
				// The copy is made only once something matches. An item with no matching entries
				// is returned as the same object, still holding its overrides list.
				if (result == null) {
					result = new HashMap<String, Object>(dictionary);
					result.remove("overrides");
				}
				// Later matching entries are merged over earlier ones. Example: item {hook 3} with
				// matching overrides {hook 5} and then {hook 6} ends with hook 6.
				Map<String, Object> values = new HashMap<String, Object>(override);
				values.remove("condition");
				mergeInto(result, values);
			}
		}
		return result == null ? dictionary : Dictionary.wrap(result);
	}
}
