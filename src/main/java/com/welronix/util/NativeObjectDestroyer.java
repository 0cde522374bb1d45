package com.welronix.util;

/**
 * This is the interface implemented by a class that handles the final stages
 * of deleting an object allocated in native code that was encapsulated in a
 * Java object.
 * 
 */
public interface NativeObjectDestroyer {
    /**
     * This should take ownership of the native object, deleting it (or
     * performing finalization on the object) and then releasing that memory.
     * The pointer passed in is the actual pointer allocated by the native
     * object.
     * 
     * @param object
     *            the pointer to the object allocated in the native layer
     */
    public void destroy(long object);
}
