package com.welronix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements a read-only map that is composed of any number of other maps merged
 * together into a single map.  This is useful for applying defaults to a dictionary without
 * actually copying the defaults into the dictionary.
 * 
 * If any of the maps that this object is composed of has nested maps, so does this object.
 * Nested maps found under the same key in several sources are merged into a MergedMap.
 * 
 */
public class MergedMap<K,V> implements Map<K,V> {
	/**
	 * The order of sources is their precedence: earlier maps win in get().
	 */
	private Map<K, V>[] sources;
	
	public MergedMap(Map<K,V> ... sources) {
		this.sources = sources;
	}
	
	public MergedMap(Collection<Map<K,V>> sources) {
		// Only the array is created here; the source maps themselves are shared, not copied.
		this.sources = sources.toArray(new Map[sources.size()]);
	}

	@Override
	public void clear() {
		// Drops every source, after which every other call throws NullPointerException.
		sources = null;
	}

	@Override
	public boolean containsKey(Object key) {
		for (Map<K, V> source : sources) {
			if (source.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		for (Map<K, V> source : sources) {
			if (source.containsValue(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Entries are gathered from every source, so a key shadowed by an earlier map still shows up
	 * here, and the count can exceed size().
	 */
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		Set<java.util.Map.Entry<K, V>> set = new HashSet<java.util.Map.Entry<K, V>>();
		for (Map<K, V> source : sources) {
			set.addAll(source.entrySet());
		}
		return Collections.unmodifiableSet(set);
	}

	@Override
	public V get(Object key) {
		// The first plain value wins. Once a nested map has been found, later plain values are
		// ignored and only further maps are collected for merging.
		List<Map<K, V>> nestedMaps = null;
		for (Map<K, V> source : sources) {
			if (source.containsKey(key)) {
				V value = source.get(key);
				if (value instanceof Map<?, ?>) {
					if (nestedMaps == null) {
						nestedMaps = new ArrayList<Map<K,V>>();
					}
					nestedMaps.add((Map<K, V>) value);
				} else if (nestedMaps == null) {
					return value;
				}
			}
		}
		
		if (nestedMaps == null) {
			// A key present only with a null value also returns null here.
			return null;
		} else if (nestedMaps.size() == 1) {
			return (V) nestedMaps.get(0);
		} else {
			return (V) new MergedMap<K, V>(nestedMaps.toArray(new Map[nestedMaps.size()]));
		}
	}

	@Override
	public boolean isEmpty() {
		for (Map<K, V> source : sources) {
			if (!source.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Set<K> keySet() {
		HashSet<K> set = new HashSet<K>();
		for (Map<K, V> source : sources) {
			set.addAll(source.keySet());
		}
		return Collections.unmodifiableSet(set);
	}

	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException("Cannot put items into a merged map.");
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		throw new UnsupportedOperationException("Cannot put items into a merged map.");
	}

	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException("Cannot put items into a merged map.");
	}

	/**
	 * Counts distinct keys across all sources, rebuilding the key set on every call.
	 */
	@Override
	public int size() {
		return keySet().size();
	}

	@Override
	public Collection<V> values() {
		ArrayList<V> values = new ArrayList<V>();
		for (K key : keySet()) {
			values.add(get(key));
		}
		return Collections.unmodifiableCollection(values);
	}

}
