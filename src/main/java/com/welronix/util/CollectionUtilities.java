package com.welronix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CollectionUtilities
{
    /**
     * Compares by reference, not equals.
     */
    public static <T> boolean arrayContainsInstance(T[] array, T item)
    {
        boolean result = false;
        for (T other : array) {
            if (other == item) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    public static <T> int indexOfInstance(T[] array, T item)
    {
        int index = -1;
        int size = array.length;
        for (int i = 0; i < size; i++) {
            if (array[i] == item) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Calls equals on each element, so a null element throws a NullPointerException.
     */
    public static <T> boolean arrayContainsObjectEqualTo(T[] array, T item)
    {
        boolean result = false;
        for (T object : array) {
            if (object.equals(item)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false and leaves the array alone when it is null, an index is out of range, or both
     * indexes are equal.
     */
    public static boolean swap(Object[] array, int i, int j)
    {
        boolean result = false;
        if (array != null && i >= 0 && i < array.length && j >= 0 && j < array.length && i != j) {
            Object temp = array[i];
            array[i] = array[j];
            array[j] = temp;
            result = true;
        }
        return result;
    }
    
    public static <T> int indexOfObjectEqualTo(T[] array, T object)
    {
        int index = -1;
        int size = array.length;
        for (int i = 0; i < size; i++) {
            if (ObjectUtil.isEqual(array[i], object)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The result is one element shorter; an index outside the array, or an empty array, throws.
     */
    public static <T> T[] removeObjectAtIndex(T[] array, int index)
    {
        // For a non-generic T[] the copy keeps the runtime type of the input array.
        Object[] result = Arrays.copyOf(array, array.length - 1);
        if (index != array.length - 1) {
            System.arraycopy(array, index + 1, result, index, result.length - index);
        }
        return (T[])result;
    }
    
    /**
     * Setting outStop[0] to true ends the iteration after the current element.
     */
    public interface Predicate<T>
    {
        boolean test(T value, int index, boolean[] outStop);
    }
    
    /**
     * Returns -1 for a null list, when nothing matches, or when the predicate stops first; a match
     * on the stopping element still counts.
     */
    public static <T> int indexOfObjectPassingTest(List<T> list, Predicate<T> predicate)
    {
        int result = -1;
        if (list != null) {
            boolean[] stop = new boolean[] { false };
            int i = 0;
            for (T object : list) {
                if (predicate.test(object, i, stop)) {
                    result = i;
                    break;
                }
                if (stop[0]) {
                    break;
                } else {
                    i++;
                }
            }
        }
        return result;
    }
    
    /**
     * A null collection gives null, not an empty list; stopping keeps any match already added for
     * the current element.
     */
    public static <T> List<T> objectsPassingTest(Collection<T> collection, Predicate<T> predicate)
    {
        List<T> result = null;
        
        if (collection != null) {
            boolean[] stop = new boolean[] { false };
            result = new ArrayList<T>();
            int i = 0;
            for (T object : collection) {
                if (predicate.test(object, i, stop)) {
                    result.add(object);
                }
                if (stop[0]) {
                    break;
                } else {
                    i++;
                }
            }
        }
        
        return result;
    }
    
    /**
     * The collection's iterator must support remove; elements after a stop are kept without being
     * tested.
     */
    public static <T> void retainObjectsPassingTest(Collection<T> collection, Predicate<T> predicate)
    {
        if (collection != null) {
            boolean[] stop = new boolean[] { false };
            Iterator<T> iterator = collection.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                T object = iterator.next();
                if (!predicate.test(object, i, stop)) {
                    iterator.remove();
                }
                if (stop[0]) {
                    break;
                } else {
                    i++;
                }
            }
        }
    }
    
    /**
     * Returns the items of a collection that are of a certain type. The result
     * will be the same instance as the input collection if all of it's members are of
     * the correct type; if some are of the incorrect type, a new list will be allocated,
     * but its contents converted to the correct type.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> objectsOfType(Collection<? super T> object, Class<T> type)
    {
        List<T> result = null;
        if (object != null) {
            boolean allSameType = true;
            for (Object item : object) {
                if (!type.isInstance(item)) {
                    allSameType = false;
                    break;
                }
            }
            // The input is returned without copying only when it is a List; any other collection
            // is always copied, even if every item matches.
            if (allSameType && object instanceof List) {
                result = (List<T>) object;
            } else {
                result = new ArrayList<T>();
                for (Object item : object) {
                    if (type.isInstance(item)) {
                        result.add(type.cast(item));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a list containing the items of the collection if they are of the specified type; otherwise, null
     * will be in their place. Useful when you want to do type-specific work on the objects, but need to
     * keep the indexes the same. The result will be the same instance as the input collection if all of it's 
     * members are of the correct type (or null); if some are of the incorrect type, a new list will be allocated,
     * but its contents converted to the correct type.
     * 
     * @param object a collection; if null, null is returned
     * @param type the class of the type to retain
     * @return the results
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> resetObjectsNotOfType(Collection<? super T> object, Class<T> type)
    {
        List<T> result = null;
        if (object != null) {
            boolean allSameType = true;
            for (Object item : object) {
                // Null items do not force a copy; in a copy they stay null because isInstance is
                // false for null.
                if (item != null && !type.isInstance(item)) {
                    allSameType = false;
                    break;
                }
            }
            if (allSameType && object instanceof List) {
                result = (List<T>) object;
            } else {
                result = new ArrayList<T>();
                for (Object item : object) {
                    if (type.isInstance(item)) {
                        result.add(type.cast(item));
                    } else {
                        result.add(null);
                    }
                }
            }
        }
        return result;
    }
    

    public static <T> T anyObjectInSet(Set<T> set)
    {
        return anyObjectInSet(set, null);
    }
    
    /**
     * Which element comes back depends on the set's iteration order.
     */
    public static <T> T anyObjectInSet(Set<T> set, T defaultObject)
    {
        return (set != null && set.size() != 0) ? set.iterator().next() : defaultObject;
    }

}
