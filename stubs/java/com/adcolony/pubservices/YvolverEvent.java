// Stand-in for the AdColony pub-services SDK: one unit of work run by an EventQueue. The queue waits
// on the event after process() until complete() is called. An event may depend on an earlier one,
// whose outcome it checks before doing its own work.
package com.adcolony.pubservices;

abstract class YvolverEvent
{
    final EventQueue queue;
    private final YvolverEvent dependency;
    private boolean dependencyChecked;
    private boolean done;
    private boolean successful;
    private YvolverDefines.YvolverError error = YvolverDefines.YvolverError.YVOLVER_ERROR_NONE;

    YvolverEvent(EventQueue queue)
    {
        this(queue, null);
    }

    YvolverEvent(EventQueue queue, YvolverEvent dependency)
    {
        this.queue = queue;
        this.dependency = dependency;
        dependencyChecked = (dependency == null);
    }

    abstract void execute();

    void process()
    {
        execute();
    }

    YvolverEvent getDependency()
    {
        return dependency;
    }

    boolean isDependencyChecked()
    {
        return dependencyChecked;
    }

    void onDependencySucceeded()
    {
        dependencyChecked = true;
    }

    /**
     * An event cannot succeed once what it depends on has failed, so it completes here with the
     * same error.
     */
    void onDependencyFailed(YvolverDefines.YvolverError error)
    {
        dependencyChecked = true;
        complete(false, error);
    }

    synchronized boolean isDone()
    {
        return done;
    }

    synchronized boolean isSuccessful()
    {
        return successful;
    }

    synchronized YvolverDefines.YvolverError getError()
    {
        return error;
    }

    /**
     * Records the outcome and wakes the queue waiting on this event.
     */
    synchronized void complete(boolean success, YvolverDefines.YvolverError error)
    {
        done = true;
        successful = success;
        this.error = error;
        notifyAll();
    }
}
