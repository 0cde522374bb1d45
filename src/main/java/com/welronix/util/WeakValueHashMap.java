/*
 * Maps keys held strongly to values held weakly: each value sits in a KeyedWeakReference that also
 * records its key and owning map, stored in a HashMap whose own monitor guards it. One daemon
 * thread shared by all instances drains the static queue and drops the mapping of a collected
 * value, and get drops a stale mapping it meets. The iterator and the entrySet, keySet and values
 * views copy the mappings under the lock, skip collected values and keep the current value
 * strongly reachable until handed out; their iterator remove is unsupported.
 */
package com.welronix.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class WeakValueHashMap<K, V> implements Iterable<V>, Map<K, V> {

    /**
     * One queue for every map; the reference's parent field leads back to the right container.
     */
    private static ReferenceQueue refQueue = new ReferenceQueue();
    static {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // Blocks until a value is collected; interrupts are ignored so the thread
                        // keeps serving.
                        Reference ref = refQueue.remove();
                        KeyedWeakReference<?, ?> keyedRef = (KeyedWeakReference) ref;

                        HashMap container = keyedRef.parent.container;
                        synchronized (container) {
                            Object key = keyedRef._key;
                            // Removes the key only while it still maps to this exact reference, so
                            // a value put later under the same key survives. After put(k, v1) and
                            // put(k, v2), the collected v1's reference no longer matches and k
                            // keeps v2.
                            if (container.get(key) != null && container.get(key) == ref) {
                                container.remove(key);
                            }
                        }

                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
        }, "WeakValueHashMap cleanup thread");
        t.setDaemon(true);
        t.start();
    }

    /**
     * These views are built on first request and reused.
     */
    private Collection<V> values;
    private Set<K> keySet;
    private Set<Entry<K, V>> entrySet = null;

    private HashMap<K, KeyedWeakReference<K, V>> container;

    public WeakValueHashMap() {
        container = new HashMap<K, KeyedWeakReference<K, V>>();
    }

    public WeakValueHashMap(int capacity) {
        container = new HashMap<K, KeyedWeakReference<K, V>>(capacity);
    }

    @Override
    public Iterator<V> iterator() {
        final Iterator<KeyedWeakReference<K, V>> referenceIterator;
        synchronized (container) {
            // Copies the references under the lock, so iteration holds no lock and does not see
            // later changes.
            referenceIterator = new ArrayList<KeyedWeakReference<K, V>>(container.values()).iterator();
        }

        return new Iterator<V>() {
            private V next;
            {
                // Prefetches so hasNext is simply next != null.
                computeNext();
            }

            private void computeNext() {
                next = null;
                while (next == null && referenceIterator.hasNext()) {
                    KeyedWeakReference<K, V> nextRef = referenceIterator.next();
                    next = nextRef.get();
                }
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public V next() {
                if (this.next == null) {
                    throw new NoSuchElementException("No more elements in iterator");
                }

                V result = next;
                computeNext();
                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Removing while iterating is unsupported.");

            }

        };
    }

    /**
     * Returns null both for an absent key and for a collected value; in the second case the stale
     * mapping is removed at once.
     */
    @Override
    public V get(Object key) {

        KeyedWeakReference<K, V> ref = null;
        V result = null;
        synchronized (container) {
            ref = container.get(key);
            if (ref != null) {
                result = ref.get();
                if (result == null) {
                    // no longer valid, let's clean it up
                    container.remove(key);
                }
            }
        }
        return result;
    }

    @Override
    public V put(K key, V value) {

        KeyedWeakReference<K, V> oldRef;
        synchronized (container) {
            // The previous reference is replaced, and its value is returned only if still
            // reachable.
            oldRef = container.put(key, new KeyedWeakReference<K, V>(key, value, refQueue, this));
        }
        return oldRef != null ? oldRef.get() : null;
    }

    @Override
    public V remove(Object key) {
        KeyedWeakReference<K, V> result = null;
        synchronized (container) {
            result = container.remove(key);
        }
        // The removed value is returned only if it has not been collected.
        return (result != null ? result.get() : null);
    }

    /**
     * Counts mappings whose value was collected but not yet removed, and reads without the lock.
     */
    @Override
    public int size() {
        return container.size();
    }

    @Override
    public void clear() {
        synchronized (container) {
            container.clear();
        }
    }

    /**
     * A key whose value was collected counts as absent even if its mapping remains.
     */
    @Override
    public boolean containsKey(Object key) {
        KeyedWeakReference<K, V> ref;
        synchronized (container) {
            ref = container.get(key);
        }

        return (ref != null ? ref.get() != null : false);
    }

    @Override
    public boolean containsValue(Object value) {
        // A null value is reported absent without scanning; otherwise the scan compares with
        // equals under the lock.
        if (value != null) {
            synchronized (container) {
                for (Entry<K, KeyedWeakReference<K, V>> entry : container.entrySet()) {
                    if (value.equals(entry.getValue().get())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {

        // Created on first use; keySet and values rely on this field being set.
        if (entrySet == null) {
            entrySet = new WeakHashMapSet();
        }
        return entrySet;
    }

    @Override
    public boolean isEmpty() {
        synchronized (container) {
            return container.isEmpty();
        }
    }

    @Override
    public Set<K> keySet() {
        if (keySet == null) {
            // Called for its side effect of setting entrySet, which the iterator below reads.
            entrySet();

            // contains and remove fall back to the AbstractCollection versions, which walk this
            // iterator.
            keySet = new AbstractSet<K>() {

                @Override
                public Iterator<K> iterator() {
                    return new Iterator<K>() {
                        Iterator<Entry<K, V>> baseIterator = entrySet.iterator();

                        @Override
                        public boolean hasNext() {
                            return baseIterator.hasNext();
                        }

                        @Override
                        public K next() {
                            Entry<K, V> e = baseIterator.next();
                            return e.getKey();
                        }

                        @Override
                        public void remove() {
                            // Delegates to the entry iterator, which throws
                            // UnsupportedOperationException.
                            baseIterator.remove();
                        }

                    };
                }

                @Override
                public int size() {
                    // Includes mappings with collected values, so it can exceed the number of keys
                    // the iterator yields.
                    return WeakValueHashMap.this.size();
                }

            };
        }

        return keySet;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Each put takes the lock separately, so the copy is not atomic.
        for (Entry<? extends K, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Collection<V> values() {
        if (values == null) {
            entrySet();

            values = new AbstractCollection<V>() {

                @Override
                public Iterator<V> iterator() {
                    return new Iterator<V>() {
                        Iterator<Entry<K, V>> baseIterator = entrySet.iterator();

                        @Override
                        public boolean hasNext() {
                            return baseIterator.hasNext();
                        }

                        @Override
                        public V next() {
                            Entry<K, V> e = baseIterator.next();
                            return e.getValue();
                        }

                        @Override
                        public void remove() {
                            baseIterator.remove();
                        }

                    };
                }

                @Override
                public int size() {
                    return WeakValueHashMap.this.size();
                }

            };
        }

        return values;
    }

    /**
     * Holds the value strongly, so an entry handed out keeps its value from being collected.
     */
    private class MapEntryWrapper implements Entry<K, V> {

        K key;
        V value;

        public MapEntryWrapper(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        /**
         * Writes a fresh weak reference for key into the map under the lock, replacing whatever
         * the key maps to by then, and returns the value this entry held.
         */
        @Override
        public V setValue(V object) {
            V result = value;
            value = object;
            synchronized (container) {
                container.put(key, new KeyedWeakReference<K, V>(key, value, WeakValueHashMap.refQueue, WeakValueHashMap.this));
            }
            return result;
        }

    }

    /**
     * Entry view whose size counts every mapping while its iterator yields only live ones.
     */
    private class WeakHashMapSet extends AbstractSet<Entry<K, V>> {

        @Override
        public Iterator<Entry<K, V>> iterator() {
            return new Iterator<Entry<K, V>>() {
                Iterator<Entry<K, KeyedWeakReference<K, V>>> baseIterator;

                private Entry<K, V> next;

                {
                    // Snapshot of the mappings taken under the lock when the iterator is created.
                    synchronized (container) {
                        baseIterator = new ArrayList<Entry<K, KeyedWeakReference<K, V>>>(container.entrySet()).iterator();
                    }
                    computeNext();
                }

                public boolean hasNext() {
                    return next != null;
                }

                private void computeNext() {
                    next = null;
                    synchronized (container) {
                        // Skips mappings whose value is already collected and wraps the first live
                        // one.
                        while (baseIterator.hasNext() && next == null) {
                            Entry<K, KeyedWeakReference<K, V>> nextEntry = baseIterator.next();
                            KeyedWeakReference<K, V> wr = nextEntry.getValue();
                            V w = wr.get();
                            if (w != null) {
                                // we hold a hard reference to w, so it can't be
                                // garbage collected while it is wrapped
                                next = new MapEntryWrapper(wr._key, w);
                            }
                        }
                    }
                }

                // Hands out the prefetched entry and looks ahead again, throwing only when nothing
                // live remains.
                public Entry<K, V> next() {
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    Entry<K, V> result = next;
                    computeNext();
                    return result;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }

            };
        }

        @Override
        public int size() {
            return WeakValueHashMap.this.size();
        }

    }

    /**
     * Carries the key and the owning map so the cleanup thread can find and remove the mapping
     * from the queued reference alone.
     */
    private static class KeyedWeakReference<K, V> extends WeakReference<V> {
        WeakValueHashMap<K, V> parent;
        K _key;

        public KeyedWeakReference(K key, V referent, ReferenceQueue<? super V> q, WeakValueHashMap<K, V> parent) {
            super(referent, q);
            this.parent = parent;
            _key = key;
        }

    }

}
