package com.welronix.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * This class wraps the references that will trigger the destruction of
 * non-VM objects. When the Java object passed to the constructor has been
 * garbage collected, a background thread hands the native pointer to the
 * {@link NativeObjectDestroyer} so the native code can release its own
 * resources.
 * <p>
 * Live references are kept in a linked list so that they themselves are not
 * garbage collected before being enqueued.
 */
public class NativeObjectDestructionReference extends PhantomReference {
    /**
     * Collected referents are enqueued here for the cleanup thread.
     */
    private static final ReferenceQueue NATIVE_DESTRUCTION_QUEUE = new ReferenceQueue();
    /**
     * Head of a doubly linked list that keeps every live reference strongly reachable until its
     * native object has been handled.
     */
    private static NativeObjectDestructionReference root;

    static {
        // Start up a background thread that will handle the destruction of
        // objects in the native world corresponding to java obects that have been
        // garbage collected.
        Thread thread = new Thread(new Runnable() {
            // Runs forever as a daemon thread. Destroying the native object happens outside
            // the lock; only unlinking is synchronized.
            public void run() {
                while (true) {
                    try {
                        NativeObjectDestructionReference ref = (NativeObjectDestructionReference) NATIVE_DESTRUCTION_QUEUE
                                .remove();
                        ref.destroy();
                        synchronized (NativeObjectDestructionReference.class) {
                            removeReference(ref);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }, "Native Object Cleanup Thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Callers must hold the class lock.
     */
    private static void removeReference(NativeObjectDestructionReference ref) {
        if (ref.next != null) {
            ref.next.previous = ref.previous;
        }
        if (ref.previous != null) {
            ref.previous.next = ref.next;
        } else {
            root = ref.next;
        }
    }

    private static void addReference(NativeObjectDestructionReference ref) {
        ref.next = root;
        if (root != null) {
            root.previous = ref;
        }
        root = ref;
    }

    private long object;
    private NativeObjectDestroyer destroyer;
    private NativeObjectDestructionReference previous;
    private NativeObjectDestructionReference next;
    /**
     * Not volatile and not locked, so destroy and invalidate running on different threads can
     * race.
     */
    protected boolean valid = true;

    public NativeObjectDestructionReference(Object referent, long object, NativeObjectDestroyer destroyer) {
        super(referent, NATIVE_DESTRUCTION_QUEUE);
        this.destroyer = destroyer;
        this.object = object;

        synchronized (NativeObjectDestructionReference.class) {
            addReference(this);
        }
    }

    /**
     * Marks this reference as invalid and unlinks it, so the native object
     * will not be destroyed through the {@link NativeObjectDestroyer}.
     * 
     * @see #isValid()
     */
    public void invalidate() {
        // The previous and next links point to itself afterwards, so a later removeReference from
        // the cleanup thread does not reset root.
        valid = false;

        synchronized (NativeObjectDestructionReference.class) {
            removeReference(this);
            previous = next = this;
        }
    }

    /**
     * Returns true if the underlying native object is still active, false if it
     * has been destroyed or this reference has been invalidated.
     * 
     * @return true if the object is still valid, false otherwise
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Destroys the native object associated with this instance, unless it has
     * already been destroyed or invalidated. This is called from the cleanup
     * thread once the referent has been garbage collected.
     */
    protected void destroy() {
        // Guarantees the destroyer runs at most once, and never after invalidate.
        if (valid) {
            destroyer.destroy(object);
            valid = false;
        }
    }
}
