package com.welronix.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A map of weak references in which equality is based on a reference identity,
 * rather than the hashCode() and equals() methods. The characteristics are:
 * 
 * <ul>
 * 
 * <li>Keys are weak references.
 * 
 * <li>The implementation uses identity semantics rather than equality
 * semantics.
 * 
 * <li>The collection is not synchronized. Adding synchronization should happen
 * at a higher layer if desired.
 * 
 * <li>Length of buckets is a power of two.
 * 
 * <li>Multiply and mask hash.
 * 
 * <li>Garbage collected elements are cleaned up on get, put and remove.
 * 
 * <li>The values are never weak. If you want values to be weak references,
 * then put a {@link WeakReference} as the value.
 * 
 * <li>{@link #toString()} is slow: it allocates a new {@link StringBuilder} and
 * walks the whole structure!
 * 
 * </ul>
 */
public class WeakIdentityHashMap<K, V> implements Iterable<Map.Entry<K, V>> {
	private static final int INITIAL_BUCKET_COUNT = 16;

	/**
	 * The entry is itself the weak reference and is registered with cleanupQueue, so clean() can
	 * cast polled references straight back to entries. The constructor increments size and links
	 * itself at the head of its bucket.
	 */
	private class WeakEntry extends WeakReference<K> implements Map.Entry<K, V> {
		V value;
		int bucketIndex;
		WeakEntry next;
		WeakEntry prev;

		public WeakEntry(K key, V value, int bucketIndex) {
			super(key, cleanupQueue);
			size++;

			this.value = value;
			setBucketIndex(bucketIndex);
		}

		
		/**
		 * Pushes the entry onto the front of the bucket's doubly linked list; any old links are
		 * overwritten, not unlinked.
		 */
		public void setBucketIndex(int bucketIndex)
		{
			this.bucketIndex = bucketIndex;
			if (buckets[this.bucketIndex] != null)
				buckets[this.bucketIndex].prev = this;
			next = buckets[this.bucketIndex];
			buckets[this.bucketIndex] = this;
			prev = null;
		}
		
		
		@Override
		public String toString() {
			Object k = get();
			return k == null ? "(gone)" : k + "=" + value;
		}

		/**
		 * Dump the converted elements of this entry to the supplied string
		 * buffer
		 * 
		 * @return false if the key has been garbage collected
		 */
		public boolean toString(StringBuilder sb) {
			Object k = get();
			if (k != null) {
				sb.append(k);
				sb.append("=");
				sb.append(value);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * @return true if the instance was actually removed
		 */
		public boolean remove() {
			// A bucketIndex of -1 marks the entry as already unlinked, so a second call from the
			// queue, an iterator, or a lookup does not decrement size twice.
			if (bucketIndex >= 0) {
				size--;

				// link next and prev
				if (next != null) {
					next.prev = prev;
				}
				if (prev != null) {
					prev.next = next;
				} else {
					buckets[bucketIndex] = next;
				}

				// mark as removed
				bucketIndex = -1;

				return true;
			} else {
				return false;
			}
		}

		/* The rest of these are Map.Entry implementations */

		public K getKey() {
			return get();
		}

		public V getValue() {
			return value;
		}

		public V setValue(V value) {
			V result = this.value;
			this.value = value;
			return result;
		}
	}

	/**
	 * When iterating over the entries, the iterator's next() method retrieves
	 * the key (reference), and returns one of these. This is a
	 * {@link Map.Entry} object with a <em>strong</em> reference to the key. If
	 * the underlying map removes the entry, the strong reference should keep
	 * the key available long enough to be used if the map is still being
	 * iterated over.
	 */
	private class StrongEntry implements Map.Entry<K, V> {
		private K strongKey;
		private WeakEntry entry;

		public StrongEntry(WeakEntry entry) {
			// Holding the key strongly keeps it reachable for as long as the caller keeps this
			// entry.
			this.strongKey = entry.getKey();
			this.entry = entry;
		}

		public K getKey() {
			return strongKey;
		}

		public V getValue() {
			return entry.value;
		}

		public V setValue(V value) {
			return entry.setValue(value);
		}
	}

	private ReferenceQueue<K> cleanupQueue;
	private WeakEntry[] buckets;
	private int size;
	private int maxThreshold;
	private int minThreshold;
	private int modCount;

	public WeakIdentityHashMap() {
		clear();
		this.modCount = 0;
	}

	private void calculateThreshold() {
		// With 16 buckets the map grows above 12 entries and shrinks below 4.
		maxThreshold = buckets.length * 3 / 4;
		minThreshold = buckets.length / 4;
	}

	/**
	 * A general measure of how well the hashing function has distributed the
	 * objects. The best value is 1.0 (every entry has its own bucket); lower
	 * values mean collisions. An empty map returns 1.0.
	 */
	protected float hashQuality() {
		if (size == 0) {
			return 1;
		}

		int unique = 0;
		for (int i = 0; i < buckets.length; i++) {
			if (buckets[i] != null) {
				unique++;
			}
		}
		// If this is 1, then all hashes are different. If
		// it's smaller, some of them collide.
		return (float) unique / size;
	}

	/**
	 * How much of the bucket space we're using. This is 1 if all buckets are
	 * full, and 0 if all buckets are empty.
	 * 
	 */
	protected float fillRate() {
		int count = 0;
		for (int i = 0; i < buckets.length; ++i) {
			if (buckets[i] != null) {
				++count;
			}
		}
		return (float) count / buckets.length;
	}

	/**
	 * The number of entries in the fullest bucket.
	 */
	protected int maxBucketSize() {
		int max = 0;
		for (WeakEntry entry : buckets) {
			int count = 0;
			while (entry != null) {
				count++;
				entry = entry.next;
			}
			max = Math.max(count, max);
		}
		return max;
	}

	protected int sizeOfBucket(int index) {
		int count = 0;
		WeakEntry entry = buckets[index];
		while (entry != null) {
			count++;
			entry = entry.next;
		}
		return count;
	}

	private void setCapacity(int newSize) {
		WeakEntry[] oldBuckets = buckets;

		// size is rebuilt by counting live entries, because collected entries are dropped here
		// without going through remove().
		size = 0;

		if (!MathUtilities.isPowerOfTwo(newSize)) {
			throw new IllegalArgumentException();
		}
		buckets = new WeakIdentityHashMap.WeakEntry[newSize];

		// TODO copy more efficiently
		for (int i = 0, len = oldBuckets.length; i < len; i++) {
			WeakEntry entry = oldBuckets[i];
			while (entry != null) {
				K key = entry.get();
				WeakEntry next = entry.next;
				if (key != null) {
					// Relink the live entry into the new buckets
					size++;
					// The new index is computed after buckets is replaced, so it uses the new
					// length.
					entry.setBucketIndex(indexForHash(key));
				} else {
					// Collected entry: mark it removed without touching
					// the new buckets
					entry.bucketIndex = -1;
				}
				entry = next;
			}
		}

		calculateThreshold();
	}

	private void grow() {
		setCapacity(buckets.length * 2);
	}

	private void shrink() {
		// Never shrinks below 16 buckets, the initial count.
		if (buckets.length >= 32) {
			setCapacity(buckets.length / 2);
		}
	}

	protected int hash(Object obj) {
		// This is the multiple used by Knuth in Fibonacci hashing
		return System.identityHashCode(obj) * -1640531527;
	}

	protected int indexForHash(int hash, int bucketCount) {
		// bucketCount is a power of two, so masking keeps the index in range
		return hash & (bucketCount - 1);
	}

	private int indexForHash(Object key) {
		return indexForHash(hash(key), buckets.length);
	}

	/**
	 * The bucketIndex parameter is already a bucket index, not a hash. Collected entries met along
	 * the way are unlinked; the loop still follows their next pointer, which remove() leaves intact.
	 */
	private WeakEntry findForKey(int bucketIndex, Object key) {
		WeakEntry currentEntry = buckets[bucketIndex];
		while (currentEntry != null) {
			K currentKey = currentEntry.get();
			if (currentKey == key) {
				return currentEntry;
			}
			if (currentKey == null) {
				// This entry was collected, so remove
				// it since we're already poking into
				// this bucket.
				currentEntry.remove();
			}
			
			currentEntry = currentEntry.next;
		}
		return null;
	}

	public V get(Object key) {
		V result = null;
		if (key != null) {
			clean();
			WeakEntry entry = findForKey(indexForHash(key), key);
			if (entry != null) {
				result = entry.value;
			}
		}
		return result;
	}

	public V put(K key, V value) {
		if (key == null) {
			// Null keys are not supported.
			throw new IllegalArgumentException();
		}

		clean();

		int bucketIndex = indexForHash(key);
		WeakEntry entry = findForKey(bucketIndex, key);
		V oldValue = null;
		if (entry != null) {
			oldValue = entry.value;
			entry.value = value;
		} else {
			entry = new WeakEntry(key, value, bucketIndex);
		}

		// Checked after insertion, so the 13th entry in 16 buckets triggers doubling to 32.
		if (size > maxThreshold) {
			grow();
		}

		return oldValue;
	}

	public V remove(K key) {
		V old = null;
		if (key != null) {
			clean();
			int bucketIndex = indexForHash(key);
			if (buckets[bucketIndex] != null) {
				WeakEntry entry = findForKey(bucketIndex, key);
				if (entry != null) {
					entry.remove();
					// Reading value after unlinking is fine because remove() does not clear it.
					old = entry.value;
				}
			}
		}
		return old;
	}

	public int size() {
		return size;
	}

	public void clear() {
		// A fresh queue is used so references from discarded entries are never polled against the
		// new buckets. size is reset along with the buckets.
		cleanupQueue = new ReferenceQueue<K>();
		size = 0;
		buckets = new WeakIdentityHashMap.WeakEntry[INITIAL_BUCKET_COUNT];

		calculateThreshold();

		modCount++;
	}

	private void clean() {
		// Get rid of garbage collected entries
		Reference<? extends K> ref;
		while ((ref = cleanupQueue.poll()) != null) {
			((WeakEntry) ref).remove();
		}

		if (size < minThreshold) {
			shrink();
		}

		// Every get, put and remove bumps modCount through this method, so any map access during
		// iteration makes the iterator throw ConcurrentModificationException.
		modCount++;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		WeakEntry[] bucket = buckets;
		for (int bucketLen = bucket.length, bucketIndex = 0; bucketIndex < bucketLen; bucketIndex++) {

			WeakEntry entry = bucket[bucketIndex];
			while (entry != null) {
				if (entry.toString(sb)) {
					sb.append(", ");
				} else {
					// This entry has been garbage-collected,
					// so we should remove it
					entry.remove();
				}
				
				entry = entry.next;
			}
		}
		if (sb.length() > 1) {
			// Removes the trailing ", " left after the last live entry; when only "{" was written,
			// nothing is removed.
			sb.delete(sb.length() - 2, sb.length()); // two is length of ", "
		}

		return sb.append("}").toString();
	}

	public Iterator<Map.Entry<K, V>> iterator() {
		return new Iterator<Map.Entry<K, V>>() {
			int bucketIndex = 0;
			int expectedModCount = modCount;
			WeakEntry next;
			WeakEntry removable;
			K nextKey;

			public boolean hasNext() {
				return findNext();
			}

			public Map.Entry<K, V> next() {
				if (!findNext()) {
					throw new NoSuchElementException();
				}

				Map.Entry<K, V> result = new StrongEntry(next);
				removable = next;
				next = next.next;

				// We need to null out nextKey so that
				// findNext() knows not to return the
				// same thing again
				nextKey = null;

				return result;
			}

			private boolean findNext() {
				if (modCount != expectedModCount) {
					throw new ConcurrentModificationException();
				}
				// A non-null nextKey means next is already positioned on a live entry and is
				// strongly held, so repeated hasNext() calls do not advance.
				if (nextKey == null) {
					while (next == null && bucketIndex < buckets.length) {
						next = buckets[bucketIndex++];
					}
					if (next == null) {
						return false;
					} else {
						nextKey = next.get();
						while (next != null && nextKey == null) {
							// The key was garbage collected, so drop the entry
							next.remove();

							next = next.next;
							if (next != null) {
								nextKey = next.get();
							}
						}
						if (nextKey == null) {
							// The rest of this bucket held only collected entries, so the search
							// moves on to the next bucket.
							return findNext();
						} else {
							return true;
						}
					}
				}
				return true;
			}

			public void remove() {
				if (removable == null) {
					throw new IllegalStateException();
				}

				// modCount is bumped only on a real removal, and the iterator's expected count
				// moves with it so iteration can continue.
				if (removable.remove() == true) {
					modCount++;
					expectedModCount++;
				}

				removable = null;
			}
		};
	}

}
