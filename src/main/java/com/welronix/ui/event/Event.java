package com.welronix.ui.event;

import com.welronix.ui.Node;

/**
 * Represents an event that a Node might be interested in
 *
 */
public abstract class Event {
    /**
     * Set once in the constructor and never changed, so a subclass fixes its timestamp at
     * creation.
     */
    private long timestamp;

    protected Event(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the time that this event occurred
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Dispatches the event to the specified node, and possibly its children
     *
     * @param node the Node to dispatch to
     * @return true if the event was handled
     */
    public abstract boolean dispatch(Node node);
}
