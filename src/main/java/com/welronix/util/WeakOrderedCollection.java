/*
 * Keeps elements in insertion order while holding each one only through a WeakReference in a
 * growable array, so an element drops out once the garbage collector clears it. A slot whose
 * referent is gone, whether collected or cleared by remove, stays in place as a dead entry, and
 * many scans stop at the first null slot as the end of the entries. add appends after compacting
 * dead entries away when the array is full, while the insert methods keep order by shifting
 * neighbours into the nearest dead slot. Mutations bump modCount, which the list iterator compares
 * to fail fast.
 */
package com.welronix.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class WeakOrderedCollection<E> implements Collection<E> {

    /**
     * Loops over this array treat the first null slot as the end of the entries; a dead entry
     * keeps its WeakReference in place until compaction or an insertion reuses the slot.
     */
    private WeakReference<E>[] elements;
    /**
     * Index where add writes next; an insertion that shifts entries into the free slot at this
     * index advances it.
     */
    private int nextIndex;
    /**
     * Counts changes for the iterator; addAll and removeAll raise it by one for the whole call.
     */
    private int modCount;

    public WeakOrderedCollection() {
        this(0);
    }

    /**
     * Zero capacity is allowed: the first add grows the array to 1 slot, the second to 2 and the
     * third to 4, by the rule in ensureAdditionalCapacity.
     */
    public WeakOrderedCollection(int initialCapacity) {
        elements = new WeakReference[initialCapacity];
    }

    // Implementation of Collection<T>
    public boolean add(E e) {
        // Null is refused because get() returning null is what marks a slot dead, so a null
        // element could not be told from a collected one.
        if (e == null) {
            throw new NullPointerException("Cannot add null to a WeakOrderedCollection");
        }

        // Compaction is allowed here since appending does not depend on where existing entries
        // sit.
        ensureAdditionalCapacity(1, true);

        elements[nextIndex++] = new WeakReference<E>(e);
        modCount++;

        return true;
    }

    /**
     * Inserts before the first live element equal to existing.
     */
    public boolean insertBefore(E e, Object existing) {
        return insertBefore(e, existing, 1);
    }

    public boolean insertBefore(E e, Object existing, int n) {
        if (e == null) {
            throw new NullPointerException("Cannot add null to a WeakOrderedCollection");
        }

        if (n < 1) {
            throw new IllegalArgumentException("n must be at least 1");
        }

        WeakReference<E>[] elements = this.elements;
        // find the n-th occurrence of existing and the last dead entry before it.
        int deadIdx = -1, idx = 0;
        // Walks the entries counting matches by identity or equals, and records the last dead slot
        // seen before the n-th match so insertAtIndex can fill it. With [A, dead, B, C] and
        // existing C, the loop stops at idx 3 with deadIdx 1.
        for (WeakReference<E> f : elements) {
            if (f == null) {
                idx = -1;
                break;
            }
            E r = f.get();
            if (r != null && (r == existing || r.equals(existing))) {
                if (--n <= 0) {
                    break;
                }
            } else if (r == null) {
                deadIdx = idx;
            }
            idx++;
        }
        // The scan either met a null slot or ran off a full array without finding the n-th match,
        // so nothing is inserted.
        if (idx == -1 || idx == elements.length) {
            return false;
        }
        return insertAtIndex(e, deadIdx, idx);
    }

    public boolean insertAtBeginning(E e) {
        if (e == null) {
            throw new NullPointerException("Cannot add null to a WeakOrderedCollection");
        }

        // No dead slot is offered, so insertAtIndex shifts entries right from slot 0.
        return insertAtIndex(e, -1, 0);
    }

    /**
     * Places e just before the entry at idx. With no dead slot before idx (deadIdx < 0) it shifts
     * right the entries from idx up to the first dead slot at or after idx, or up to nextIndex;
     * otherwise it shifts left the entries between deadIdx and idx, reusing the dead slot.
     */
    private boolean insertAtIndex(E e, int deadIdx, int idx) {
        if (deadIdx < 0) {
            int lastIdx = nextIndex;
            for (int i = idx; i < nextIndex; i++) {
                if (elements[i].get() == null) {
                    lastIdx = i;
                    break;
                }
            }

            // if lastIdx == elements.length, then we haven't found any dead
            // elements, and we have to make room at the end of the array
            if (lastIdx == elements.length) {
                // Compaction is off here because moving entries would make idx and lastIdx point
                // at the wrong slots.
                ensureAdditionalCapacity(1, false);
            }

            // if lastIdx == nextIndex, then we put things one element further on
            // if we get a dead element first, we just copy things about and
            // stuff will end up one element further along by the time we're done
            if (lastIdx == nextIndex) {
                nextIndex++;
            }
            // Example: [A, B, dead, C] with idx 0 finds lastIdx 2, copies A and B one slot right
            // over the dead entry and puts e in slot 0, giving [e, A, B, C].
            if (idx < lastIdx) {
                System.arraycopy(elements, idx, elements, idx + 1, (lastIdx - idx));
            }
            elements[idx] = new WeakReference<E>(e);
            modCount++;

            return true;
        }
        // n counts the entries strictly between the dead slot and idx. With [A, dead, B, C],
        // deadIdx 1 and idx 3, B moves to slot 1 and e goes to slot 2, giving [A, B, e, C] without
        // growing the array.
        int n = idx - deadIdx - 1;
        if (n > 0) {
            System.arraycopy(elements, deadIdx + 1, elements, deadIdx, n);
        }
        elements[idx - 1] = new WeakReference<E>(e); // we subtract 1 to account for the copied elements
        modCount++;

        return true;
    }

    /**
     * Reserves room for all of c up front, so the add calls find space already made; if c holds
     * null, add throws part-way with the earlier elements already added.
     */
    public boolean addAll(Collection<? extends E> c) {
        int oldModCount = modCount;
        ensureAdditionalCapacity(c.size(), true);

        for (E e : c) {
            add(e);
        }

        // we shouldn't have modified the modCount. Even though add() also does
        // that, we do it just once in this method.
        modCount = oldModCount + 1;

        return true;
    }

    /**
     * Makes room for additionalElements more appends. When they don't fit, it first packs live
     * entries to the front and nulls the freed slots if compact is set, then grows the array to
     * length*3/2+1, or to exactly the needed count if that is larger; growth also happens when the
     * entries would exactly fill the array.
     */
    private void ensureAdditionalCapacity(int additionalElements, boolean compact) {
        if (nextIndex + additionalElements > elements.length) {
            if (compact) {
                // first, try to compact the list
                nextIndex = 0;
                int deadElements = 0;
                // deadElements holds the position being scanned, while nextIndex is where the next
                // live entry goes. [A, dead, B] becomes [A, B, null] with nextIndex 2: slot 1 is
                // nulled when the dead entry is passed, and slot 2 when B moves down.
                for (WeakReference<E> f : elements) {
                    if (f == null) {
                        break;
                    }
                    if (f.get() != null) {
                        elements[nextIndex++] = f;
                    }
                    if (deadElements != nextIndex - 1) {
                        elements[deadElements] = null;
                    }
                    deadElements++;
                }
            }
            // Example: a full array of 4 with no dead entries grows to 4*3/2+1 = 7 slots.
            if (nextIndex + additionalElements >= elements.length) {
                // if that doesn't do it, make the array bigger.
                int newCapacity = elements.length * 3 / 2 + 1;
                if (newCapacity < nextIndex + additionalElements) {
                    newCapacity = nextIndex + additionalElements;
                }
                expandElementsArray(newCapacity);
            }
        }
    }

    private void expandElementsArray(int size) {
        elements = Arrays.copyOf(elements, size);
    }

    /**
     * Drops the whole array rather than clearing references, so the next add starts again from
     * capacity zero.
     */
    public void clear() {
        nextIndex = 0;
        elements = new WeakReference[0];
        modCount++;
    }

    public boolean contains(Object o) {
        if (o != null) {
            for (WeakReference<E> f : elements) {
                if (f == null) {
                    return false;
                }
                E r = f.get();
                // For a dead entry r is null, and under the equals contract a non-null object is
                // never equal to null, so dead entries do not match.
                if (o == r || o.equals(r)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Iterator<E> iterator() {
        return listIterator();
    }

    public ListIterator<E> listIterator() {
        return new WeakOrderedCollectionIterator(0);
    }

    public ListIterator<E> listIterator(boolean atEnd) {
        return new WeakOrderedCollectionIterator(atEnd ? nextIndex : 0);
    }

    /**
     * Clears the first matching reference instead of moving entries, so other entries keep their
     * positions and the slot stays dead until compaction or an insertion reuses it.
     */
    public boolean remove(Object o) {
        if (o != null) {
            for (WeakReference<E> f : elements) {
                if (f == null) {
                    return false;
                }
                E r = f.get();
                if (o == r || o.equals(r)) {
                    f.clear();
                    modCount++;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean removeAll(Collection<?> c) {
        int oldModCount = modCount;
        boolean result = false;

        for (Object o : c) {
            result |= remove(o);
        }

        // The whole call counts as one modification, and as none when nothing was removed.
        if (result) {
            modCount = oldModCount + 1;
        }

        return result;
    }

    /**
     * Clears the references of live elements missing from c, leaving their slots dead; entries
     * already dead are skipped.
     */
    public boolean retainAll(Collection<?> c) {
        boolean result = false;

        for (WeakReference<E> er : elements) {
            if (er == null) {
                break;
            }

            E e = er.get();
            if (e == null) {
                continue;
            }

            if (!c.contains(e)) {
                er.clear();
                result = true;
            }
        }

        if (result) {
            modCount++;
        }

        return result;
    }

    /**
     * Walks the entries and counts only live ones, so each call costs a scan and the result can
     * fall between calls as referents are collected.
     */
    public int size() {
        int result = 0;

        for (WeakReference<E> f : elements) {
            if (f == null) {
                break;
            }
            if (f.get() != null) {
                result++;
            }
        }

        return result;
    }

    public Object[] toArray() {
        // Sized before the copy loop; referents collected in between can only lower the count,
        // which the trim below handles.
        Object[] arr = new Object[size()];

        int n = 0;

        for (WeakReference<E> er : elements) {
            if (er == null) {
                break;
            }
            E e = er.get();
            if (e == null) {
                continue;
            }

            arr[n++] = e; // TODO: check that this isn't a problem with references
            // going away in the middle of an array copy
        }

        if (n < arr.length) {
            arr = Arrays.copyOfRange(arr, 0, n);
        }

        return arr;
    }

    /**
     * Copies a snapshot from toArray(), allocating an array of a's component type when a is too
     * short, and nulls the slot after the last element when a has room.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        Object[] src = toArray();
        Object[] dst;

        if (a.length < src.length) {
            T[] arr = (T[]) Array.newInstance(a.getClass().getComponentType(), src.length);

            dst = arr;
        } else {
            dst = a;
        }

        System.arraycopy(src, 0, dst, 0, src.length);

        if (dst.length > src.length) {
            dst[src.length] = null;
        }

        return (T[]) dst;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }

    /**
     * The cursor moves over slot positions below nextIndex, skipping dead entries; next and prev
     * hold the referent found by a look-ahead strongly, so it cannot be collected between hasNext
     * and next, or hasPrevious and previous.
     */
    private class WeakOrderedCollectionIterator implements ListIterator<E> {

        /**
         * Captured when the iterator is made; its own remove, set and add resync it, so only
         * changes made elsewhere trigger ConcurrentModificationException.
         */
        int expectedModCount = modCount;
        int cursor;
        /**
         * Slot of the element last returned, used by remove and set; remove resets it to -1 so a
         * second remove throws.
         */
        int removeIndex;
        E next;
        E prev;

        private WeakOrderedCollectionIterator(int start) {
            cursor = start;
        }

        private void checkForConcurrentModification() {
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            }
        }

        public boolean hasNext() {
            return findNext();
        }

        private boolean findNext() {
            checkForConcurrentModification();
            if (next == null) {
                while (cursor < nextIndex) {
                    // The cursor moves past each slot examined, so after a hit it sits just after
                    // the found element.
                    next = elements[cursor++].get();
                    if (next != null) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        private boolean findPrevious() {
            checkForConcurrentModification();
            if (prev == null) {
                while (cursor > 0) {
                    // Predecrements, so after a hit the cursor sits on the found element's slot.
                    prev = elements[--cursor].get();
                    if (prev != null) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public boolean hasPrevious() {
            findPrevious();
            return prev != null;
        }

        public E next() {
            if (!findNext()) {
                throw new NoSuchElementException();
            }
            // findNext leaves the cursor just past the returned element
            removeIndex = cursor - 1;
            E e = next;
            next = null;
            return e;
        }

        public E previous() {
            if (!findPrevious()) {
                throw new NoSuchElementException();
            }
            // previous() leaves the cursor on the element's slot, so that slot is the one remove
            // or set acts on.
            removeIndex = cursor;
            E e = prev;
            prev = null;
            return e;
        }

        public int nextIndex() {
            throw new UnsupportedOperationException();
        }

        public int previousIndex() {
            throw new UnsupportedOperationException();
        }

        public void remove() {
            checkForConcurrentModification();
            if (removeIndex == -1) {
                throw new IllegalStateException();
            }
            // Clears the reference instead of shifting entries, so the cursor stays valid.
            elements[removeIndex].clear();
            expectedModCount = ++modCount;
            removeIndex = -1;
        }

        public void set(E o) {
            checkForConcurrentModification();
            // Replaces the slot at removeIndex with a fresh reference to o.
            elements[removeIndex] = new WeakReference<E>(o);
            expectedModCount = ++modCount;
        }

        public void add(E o) {
            checkForConcurrentModification();
            removeIndex = -1;
            // Searches backward from just before the cursor for a dead slot; if one is found
            // insertAtIndex shifts the entries between it and the cursor left, otherwise idx ends
            // at -1 and the entries from the cursor shift right.
            int idx = Math.min(elements.length - 1, cursor - 1);
            while (idx >= 0) {
                if (elements[idx].get() == null) {
                    break;
                }
                idx--;
            }
            WeakOrderedCollection.this.insertAtIndex(o, idx, cursor);
            // Setting prev makes a following previous() return the added element, as the
            // ListIterator contract asks.
            prev = o;
            // With a dead slot the new element lands at cursor-1, so the cursor already sits past it.
            if (idx < 0) {
                cursor++;
            }
            expectedModCount = modCount;
        }

    }

}
