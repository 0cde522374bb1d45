// Stand-in for the AdColony pub-services SDK: where a queue sends its events to be run.
package com.adcolony.pubservices;

interface EventSink
{
    void drain();
}
