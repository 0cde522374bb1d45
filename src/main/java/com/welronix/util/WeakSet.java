/*
 * Holds a set of elements weakly by wrapping each in a HashedReference that caches the element's
 * hash and compares by referent equality, storing these in a HashSet so lookups go by equals.
 * Every reference registers with one static queue, and the cleanup thread, the mutators and the
 * snapshots all lock the set itself. toArray(T[]) and cleanDeadEntries both drop entries whose
 * referent is gone and reset the dead counter, and iteration walks a copy taken under the lock.
 */
package com.welronix.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that holds its elements weakly. A shared background thread counts each collected element
 * and, once the dead count exceeds the set size, removes the dead entries under the lock on
 * the set.
 */
public class WeakSet<E> implements Set<E> {

    /**
     * Shared by all WeakSet instances; each reference carries its parent so the cleanup thread can
     * find the set to update.
     */
    private static final ReferenceQueue weakSetQueue = new ReferenceQueue();

    static {
        Thread t = new Thread(new Runnable() {

            public void run() {
                while (true) {
                    try {
                        // Blocks until the collector enqueues a cleared reference; an interrupt is
                        // swallowed and the loop goes back to waiting.
                        HashedReference ref = (HashedReference) weakSetQueue.remove();

                        WeakSet parent = ref.parent;
                        synchronized (parent) {
                            parent.dead++;
                            // container.size() still includes the dead entries, so a set holding 4
                            // entries is cleaned when the fifth enqueued reference is counted.
                            if (parent.dead > parent.container.size()) {
                                parent.cleanDeadEntries();
                            }
                        }
                    } catch (InterruptedException e) {

                    }
                }

            }

        }, "WeakSet cleanup thread");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Enqueued references counted since the last cleanup; read and written only while holding the
     * set's lock.
     */
    private int dead = 0;

    private HashSet<HashedReference<E>> container;

    public WeakSet() {
        container = new HashSet<HashedReference<E>>();
    }

    /**
     * A live element equal to object already present makes this return false and keeps the
     * existing reference.
     */
    public synchronized boolean add(E object) {
        return container.add(new HashedReference<E>(object, this));
    }

    /**
     * Reports true whenever c is non-empty, even if every element was already present.
     */
    public synchronized boolean addAll(Collection<? extends E> c) {
        for (E e : c) {
            container.add(new HashedReference<E>(e, this));
        }
        return c.size() > 0;
    }

    public synchronized void clear() {
        container.clear();
    }

    public synchronized boolean contains(Object object) {
        // Builds a probe reference so the HashSet compares by the cached hash and referent equals;
        // a null argument throws NullPointerException from referent.hashCode().
        return container.contains(new HashedReference<E>((E) object, this));
    }

    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts dead entries not yet cleaned, so a set whose elements were all collected can still
     * report non-empty.
     */
    public boolean isEmpty() {
        return container.isEmpty();
    }

    /**
     * Walks a snapshot copied under the lock, so later changes to the set neither affect nor break
     * it; findNext skips dead entries and holds the next element strongly until it is returned.
     */
    public Iterator<E> iterator() {
        return new Iterator<E>() {

            Iterator<HashedReference<E>> wrappedIterator = snapshotIterator();

            private E next;

            {
                // Prefetches the first live element so hasNext can answer from the start.
                findNext();
            }

            private void findNext() {
                next = null;
                while (wrappedIterator.hasNext() && next == null) {
                    HashedReference<E> nextSetEntry = wrappedIterator.next();
                    next = nextSetEntry.get();
                }
            }

            public boolean hasNext() {
                return next != null;
            }

            public E next() {
                E result = next;
                findNext();
                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
    }

    public synchronized boolean remove(Object o) {
        return container.remove(new HashedReference<E>((E) o, this));
    }

    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        for (Object o : c) {
            result = (remove(o) || result);
        }
        return result;
    }

    public synchronized boolean retainAll(Collection<?> c) {
        // Loops over an array copy because removing from the HashSet while iterating it directly
        // would fail; dead entries are removed too unless c contains null.
        Object[] elements = container.toArray();
        boolean result = false;

        for (Object o : elements) {
            HashedReference<E> e = (HashedReference<E>) o;
            if (!c.contains(e.get())) {
                container.remove(e);
                result = true;
            }
        }

        return result;
    }

    /**
     * Includes dead entries not yet removed.
     */
    public int size() {
        return container.size();
    }

    /**
     * Sizes the buffer from the entry count, lets toArray(T[]) fill it while removing dead
     * entries, then trims to the count left. With 5 entries of which 2 are dead, the buffer has 5
     * slots and the result 3.
     */
    public Object[] toArray() {
        int size;
        Object[] result;
        Object[] rawData;
        synchronized (this) {
            rawData = new Object[container.size()];
            toArray(rawData);
            size = container.size();
        }
        if (size < rawData.length) {
            result = new Object[size];
            System.arraycopy(rawData, 0, result, 0, size);
        } else {
            result = rawData;
        }
        return result;
    }

    /**
     * Fills a from the front and removes dead entries as it meets them. An array smaller than the
     * set is replaced by a new one of the same type; the slot after the last element is set to null.
     */
    public <T> T[] toArray(T[] a) {
        synchronized (this) {
            Object[] elements = container.toArray();
            if (a.length < elements.length)
                a = (T[]) Array.newInstance(a.getClass().getComponentType(), elements.length);
            int n = 0;

            for (Object element : elements) {
                HashedReference<T> e = (HashedReference<T>) element;
                T o = e.get();
                if (o != null) {
                    a[n++] = o;
                } else {
                    container.remove(e);
                }
            }
            if (n < a.length)
                a[n] = null;

            // Every dead entry met above was removed, so the count restarts.
            dead = 0;
        }

        return a;
    }

    /**
     * Copies under the lock so the iterator never touches the live HashSet.
     */
    private synchronized Iterator<HashedReference<E>> snapshotIterator() {
        return new ArrayList<HashedReference<E>>(container).iterator();
    }

    /**
     * Runs from the cleanup thread, which already holds the set's lock; it removes through an
     * array copy for the same reason as retainAll.
     */
    private void cleanDeadEntries() {
        Object[] elements = container.toArray();

        for (Object element : elements) {
            HashedReference hr = (HashedReference) element;
            if (hr.get() == null) {
                container.remove(hr);
            }
        }

        dead = 0;
    }

    private static class HashedReference<E> extends WeakReference<E> {

        private WeakSet<E> parent;
        /**
         * Cached at construction because the referent's hashCode cannot be asked once it is
         * collected, yet the entry must stay findable in the HashSet to be removed.
         */
        int hash;

        public HashedReference(E referent, WeakSet<E> parent) {
            super(referent, weakSetQueue);
            this.parent = parent;
            hash = referent.hashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {

            if (o instanceof WeakSet.HashedReference) {
                E mine = this.get();
                E theirs = ((WeakSet.HashedReference<E>) o).get();
                // A live referent compared with a dead one gives mine.equals(null), which is false
                // under the equals contract.
                if (mine != null) {
                    return mine.equals(theirs);
                }
                // If mine is null and theirs is null, then they are
                // probably the same entry.
                return mine == theirs;
            }
            return false;
        }

    }
}
