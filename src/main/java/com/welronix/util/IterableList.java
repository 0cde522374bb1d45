package com.welronix.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A list that can be iterated over, but can still be modified during an iteration. Use {@link #iterator()} to
 * iterate as with a normal list. The returned iterator implements {@link Iterator#hasNext()},
 * {@link Iterator#next()}, and {@link IterableListIterator#finishIteration()}, and it also handles lists that have
 * objects added or removed during an iteration.
 * 
 * @param <T>
 *           The type of elements in the List
 */
public class IterableList<T> extends ArrayList<T>
{

   /**
    * One shared empty list per element type, created on demand under the map's lock.
    */
   private static final HashMap<Class<?>, ZeroList<?>> zeroLists = new HashMap<Class<?>, ZeroList<?>>();

   public static <T> IterableList<T> getZeroList(Class<? extends T> type)
   {
      synchronized (zeroLists)
      {
         ZeroList<T> zeroList = (ZeroList<T>) zeroLists.get(type);
         if (zeroList == null)
         {
            zeroList = new ZeroList<T>(type);
            zeroLists.put(type, zeroList);
         }
         return zeroList;
      }
   }

   private final Class<? extends T> myClass;

   /**
    * A single iterator object per list is shared by all fast enumerations, and enumerationCount
    * tracks how many are active.
    */
   private final FastIteratorImplementation currentIterator;

   public IterableList(Class<? extends T> type)
   {
      super();
      myClass = type;
      currentIterator = new FastIteratorImplementation();
   }

   public IterableList(int capacity, Class<? extends T> type)
   {
      super(capacity);
      myClass = type;
      currentIterator = new FastIteratorImplementation();
   }

   public IterableList(Collection<T> collection, Class<? extends T> type)
   {
      super(collection);
      myClass = type;
      currentIterator = new FastIteratorImplementation();
   }

   /**
    * Serves a snapshot array of the list so it can be iterated while the list changes.
    */
   private class FastIteratorImplementation implements FastIterator<T>
   {
      private boolean invalidated;
      private int enumerationCount;
      private T[] arrayCache;

      private FastIteratorImplementation()
      {
         // The snapshot must match the list's current size for toArray to fill it in place and not
         // return a new array.
         arrayCache = (T[]) Array.newInstance(myClass, size());
         // This actually does the copy
         toArray(arrayCache);
      }

      @Override
      public T[] get()
      {
         return arrayCache;
      }

      @Override
      public void finishIteration()
      {
         enumerationCount--;
      }

      private void recopy()
      {
         final int size = size();
         // An array still in use by an enumeration must not be overwritten
         if (enumerationCount > 0 || arrayCache.length != size)
         {
            arrayCache = (T[]) Array.newInstance(myClass, size);
         }
         toArray(arrayCache);
         invalidated = false;
      }
   }

   /**
    * Refreshes the snapshot only after a change; each caller must call finishIteration once to
    * release it.
    */
   public FastIterator<T> safeEnumerate()
   {
      if (currentIterator.invalidated)
      {
         currentIterator.recopy();
      }
      currentIterator.enumerationCount++;
      return currentIterator;
   }

   private class IteratorImplementation implements IterableListIterator<T>
   {
      /**
       * Taken when the iterator is created, so the iteration sees the list as it was at that
       * moment.
       */
      FastIterator<T> safeIterator = safeEnumerate();
      T[] array = safeIterator.get();
      T lastObject;
      int nextIndex;
      int increment;
      int indexAdjust = 0;

      public IteratorImplementation(boolean iterateBackwards)
      {
         if (iterateBackwards)
         {
            nextIndex = array.length - 1;
            increment = -1;
         }
         else
         {
            nextIndex = 0;
            increment = 1;
         }
      }

      @Override
      public void finishIteration()
      {
         if (safeIterator != null)
         {
            safeIterator.finishIteration();
            safeIterator = null;
         }
      }

      @Override
      public void remove()
      {
         // Calculates the object's index. When iterating forward, the indexAdjust variable is used to give us the
         // correct index of the object, because each removal shifts the indices of the objects after it.
         IterableList.this.remove(lastObject, nextIndex - increment + indexAdjust);
         // Each removal in forward order shifts the later live elements down by one; in reverse
         // order the earlier indices are not affected.
         if (increment > 0) indexAdjust--;
      }

      @Override
      public boolean hasNext()
      {
         return safeIterator != null && nextIndex >= 0 && nextIndex < array.length;
      }

      @Override
      public T next()
      {
         if (safeIterator == null || nextIndex < 0 || nextIndex >= array.length)
         {
            throw new NoSuchElementException("You iterated off the end of an array.");
         }
         lastObject = array[nextIndex];
         nextIndex += increment;
         // The snapshot is released as soon as the last element is returned, so a full iteration
         // needs no explicit finishIteration.
         if (!hasNext())
         {
            finishIteration();
         }
         return lastObject;
      }
   }

   @Override
   public IterableListIterator<T> iterator()
   {
      return new IteratorImplementation(false);
   }

   public IterableListIterator<T> reverseIterator()
   {
      return new IteratorImplementation(true);
   }

   /**
    * listIterator() is not implemented as IterableList cannot support it.
    */
   @Override
   public ListIterator<T> listIterator()
   {
      throw new UnsupportedOperationException("Use iterator instead of ListIterator");
   }

   /**
    * listIterator(int index) is not implemented as IterableList cannot support it.
    */
   @Override
   public ListIterator<T> listIterator(int location)
   {
      throw new UnsupportedOperationException("Use iterator instead of ListIterator");
   }

   public T last()
   {
      return isEmpty() ? null : get(size() - 1);
   }

   // All the mutators that must invalidate the cached array

   @Override
   public boolean add(T object)
   {
      currentIterator.invalidated = true;
      return super.add(object);
   }

   @Override
   public void add(int index, T object)
   {
      currentIterator.invalidated = true;

      super.add(index, object);
   }

   @Override
   public void clear()
   {
      currentIterator.invalidated = true;
      super.clear();
   }

   @Override
   public boolean remove(Object object)
   {
      if (super.remove(object))
      {
         currentIterator.invalidated = true;
         return true;
      }
      return false;
   }

   @Override
   public T remove(int location)
   {
      currentIterator.invalidated = true;
      return super.remove(location);
   }
   
   /**
    * Removes the given object at the specified index. If the object doesn't occur at the index, the behaviour is the same as {@link #remove(Object)}.
    * You shouldn't use this method to iterate and remove objects, only for removing one object when you know very well where it occurs.
    * @param object
    * @param index
    * @return true if the object was removed.
    */
   public boolean remove(Object object, int index){
      // Uses the index when the object is there, otherwise falls back to the first match anywhere
      // in the list.
      if ((index < size()) && (get(index).equals(object))){
         currentIterator.invalidated = true;
         remove(index);
         return true;
      }
      else
         return remove(object);
   }

   @Override
   public T set(int location, T object)
   {
      currentIterator.invalidated = true;
      return super.set(location, object);
   }

   @Override
   public boolean addAll(Collection<? extends T> collection)
   {
      if (super.addAll(collection))
      {
         currentIterator.invalidated = true;
         return true;
      }
      return false;
   }

   @Override
   public boolean addAll(int location, Collection<? extends T> collection)
   {
      if (super.addAll(location, collection))
      {
         currentIterator.invalidated = true;
         return true;
      }
      return false;
   }

   @Override
   public boolean removeAll(Collection<?> collection)
   {
      if (super.removeAll(collection))
      {
         currentIterator.invalidated = true;
         return true;
      }
      return false;
   }

   @Override
   public boolean retainAll(Collection<?> collection)
   {
      if (super.retainAll(collection))
      {
         currentIterator.invalidated = true;
         return true;
      }
      return false;
   }

   /**
    * An empty IterableList. The primary use for this is to avoid null checks. Typically, you will want to assign this
    * to an IterableList when you are assigning them to be empty. This way, null checks aren't necessary, and if there
    * is a bug where a list that is supposed to be empty has values added, an UnsupportedOperationException will occur
    * right away.
    */
   private final static class ZeroList<T> extends IterableList<T>
   {
      public ZeroList(Class<? extends T> type)
      {
         super(type);
      }
      
      @Override
      public boolean add(Object obj)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public void add(int location, Object obj)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public T set(int location, Object obj)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(Collection collection)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(int location, Collection collection)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public T remove(int location)
      {
         // Any index is out of range for a list that always stays empty.
         throw new IndexOutOfBoundsException("ZERO_LIST has nothing in it, so " + location + "is out of bounds");
      }

      @Override
      public void clear()
      {
      }

      @Override
      public boolean remove(Object obj)
      {
         return false;
      }

      @Override
      public boolean removeAll(Collection collection)
      {
         return false;
      }

      @Override
      public boolean retainAll(Collection collection)
      {
         return false;
      }

   }

   /* 
    * Specialized Iterator interfaces that have a finishIteration() method.
    */

   public interface IterableListIterator<T> extends Iterator<T>
   {
      // Finishes an iteration. If the iterator is not iterated to hasNext() == false,
      // this method must be called.
      public void finishIteration();
   }

   public interface FastIterator<T>
   {
      // Gets the underlying array for performing fast iterations. Note that this
      // array might not match the list once it has been modified, so after using this object,
      // finishIteration *must* be called so that modifications to the list can
      // happen safely.
      public T[] get();

      // After the array is used, this method must be called so we don't leak anything
      public void finishIteration();
   }
}
