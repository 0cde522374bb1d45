/*
 * Base for actions that run for a fixed time. update adds each frame's delta to elapsed and marks
 * the action done when elapsed reaches duration; rewind sets elapsed back to zero; both values go
 * through saved state. Subclasses read and write the protected fields directly. The trailing
 * helpers wrap this action in easing, repeating or endless-repeat actions.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * An Action that has a specified duration.
 * 
 */
public abstract class DurationAction extends Action {
    protected float duration;
    protected float elapsed;
    
    public DurationAction(float duration) {
        this.duration = duration;
    }

    protected DurationAction( PLStateLoader load ) {
        super( load );
    }

    @Override
    public void initWithStateLoader( PLStateLoader load ) throws StateSaverException {
        super.initWithStateLoader( load );
        duration = load.getFloat( "duration" );
        elapsed = load.getFloat( "elapsed" );
    }

    @Override
    public void saveState( PLStateSaver save ) throws StateSaverException {
        super.saveState( save );
        save.putFloat( "duration", duration );
        // Elapsed is written only when it is positive, so an action that has not started saves
        // just its duration.
        if (elapsed > 0) {
            save.putFloat( "elapsed", elapsed );
        }
    }
    
    public void update(float dt) {
        elapsed += dt;
        // Example: duration 1 with dt 0.4 gives 0.4, then 0.8, then 1.2 clamped to 1 and done. A
        // duration of 0 is done on its first update.
        if (elapsed >= duration) {
            elapsed = duration;
            setDone();
        }
    }

    public float getDuration() {
        return duration;
    }

    public float getElapsed() {
        return elapsed;
    }
    
    public void rewind() {
        elapsed = 0;
        super.rewind();
    }
    
    // Convenience methods for creating derivative actions
    public DistortTimeAction easeIn() {
        return DistortTimeAction.easeIn(this);
    }
    public DistortTimeAction easeOut() {
        return DistortTimeAction.easeOut(this);
    }
    public DistortTimeAction easeInEaseOut() {
        return DistortTimeAction.easeInEaseOut(this);
    }
    public RepeatAction repeat(int numRepetitions) {
        return new RepeatAction(this, numRepetitions);
    }
    public RepeatForeverAction repeatForever() {
        return new RepeatForeverAction(this);
    }
}
