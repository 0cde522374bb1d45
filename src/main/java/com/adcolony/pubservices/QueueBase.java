package com.adcolony.pubservices;

/**
 * A queue base that holds an EventSink; wake forwards to the sink's drain.
 */
abstract class QueueBase
{
    QueueBase (EventSink sink)
    {
        this.sink = sink;
    }
    
    EventSink sink;
    void wake()
    {
        sink.drain ();
    }
    
    abstract void drain ();
}
