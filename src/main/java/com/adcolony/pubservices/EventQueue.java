/*
 * An event queue in which enqueue adds under the list's lock and calls wake, which asks the sink
 * to drain. processEvents moves pending events into a local copy, then runs each one outside the
 * lock and waits on it until it reports done, so events run one at a time in enqueue order.
 */
package com.adcolony.pubservices;

import java.util.ArrayList;

class EventQueue extends QueueBase
{
    EventQueue (EventSink sink)
    {
        super (sink);
    }
    
    ArrayList<YvolverEvent> events = new ArrayList<>();
    
    public void enqueue (YvolverEvent e)
    {
        synchronized (events)
        {
            events.add (e);
            wake();
        }
    }
    
    protected void processEvents()
    {
        // Copying frees the lock for enqueue while events run; events added meanwhile wait for a
        // later drain.
        ArrayList<YvolverEvent> copy = new ArrayList<>();
        synchronized (events)
        {
            copy.addAll (events);
            events.clear();
        }
        
        for (int i = 0; i < copy.size(); ++i)
        {
            YvolverEvent e = copy.get (i);
            // Null entries are skipped.
            if (e != null)
            {
                try 
                { 
                    e.process(); 
                    // Block until the event reports that it has finished
                    synchronized (e)
                    {
                        // Checking isDone under the event's own lock before waiting avoids
                        // blocking on an event that has already finished.
                        if (!e.isDone())
                            e.wait();
                    }
                }
                catch (InterruptedException ex) { ex.printStackTrace(); }
            }
        }
    }
    
    @Override
    public void drain()
    {
        processEvents();
    }
}
