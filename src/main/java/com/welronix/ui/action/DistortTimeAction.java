package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * Replays a wrapped action on a retimed curve: the single Bezier channel gives the wrapped
 * action's time at each point of this action's own duration.
 */
public class DistortTimeAction extends BezierAction {
    
    private Action action;

    /**
     * Creates a distort time action with a linear progression.
     * 
     * @param a
     *            the action we're going to change.
     * @param duration
     *            the new duration.
     */
    public DistortTimeAction( Action a, float duration ) {
        // Linear map from 0 to the wrapped duration, so only the overall speed changes.
        this(a, duration, new float[] { 0, a.getDuration() });
    }

    /**
     * Creates a distort time action with a custom progression, given as an
     * input vector of control points, including both extremes.
     * 
     * @param progression
     *            must have size at least = 2 and be monotonically increasing. The
     *            first value must be 0, and the last the length of the action.
     */
    public DistortTimeAction( Action a, float duration, float[] progression ) {
        // The superclass sees progression before it is validated, so a too-short array reaches it
        // unchecked.
        super( duration, new float[][] { progression });
        if(progression.length < 2) {
            throw new IllegalArgumentException( "A distort time action must have an order of at least 2" );
        }
        if(progression[0] != 0) {
            throw new IllegalArgumentException( "The first element in a distort time action's control points must be 0" );
        }
        // Exact float equality; the last point must be the very value a.getDuration() returns.
        if(progression[progression.length - 1] != a.getDuration()) {
            throw new IllegalArgumentException("The last element in a distort time action's control points must equal the specified action's length");
        }
        for (int i = 1; i < progression.length; i++) {
            if(progression[i - 1] > progression[i]) {
                throw new IllegalArgumentException( "The elements in a distort time action's control points must be monotonically increasing" );
            }
        }
        this.action = a;
    }

    public static DistortTimeAction easeIn( Action a ) {
        float dur = a.getDuration();
        // Points bunch at the start, so playback starts slow; for a 2 second action they are 0,
        // 0.2, 0.3, 2.
        return new DistortTimeAction( a, dur, new float[] { 0, 0.1f * dur, 0.15f * dur, dur });
    }

    public static DistortTimeAction easeOut( Action a ) {
        float dur = a.getDuration();
        // Points bunch at the end, so playback ends slow; for 2 seconds they are 0, 1.7, 1.8, 2.
        return new DistortTimeAction( a, dur, new float[] { 0, 0.85f * dur, 0.9f * dur, dur });
    }

    public static DistortTimeAction easeInEaseOut( Action a ) {
        float dur = a.getDuration();
        // Points at 10% and 90% give a slow start and a slow end.
        return new DistortTimeAction( a, dur, new float[] { 0, 0.1f * dur, 0.9f * dur, dur });
    }

    protected DistortTimeAction( PLStateLoader load ) {
        super( load );
    }

    @Override
    public void initWithStateLoader( PLStateLoader load ) throws StateSaverException {
        super.initWithStateLoader( load );
        action = (Action) load.getSavable( "action" );
    }

    @Override
    public void saveState( PLStateSaver save ) throws StateSaverException {
        super.saveState( save );
        save.putSavable( "action", action );
    }

    @Override
    protected void update( float[] controlPoints ) {
        if(isDone()) {
            action.finish();
        } else {
            // Advances the wrapped action by the gap between the curve time and its elapsed time,
            // so it lands on the mapped time; the step is negative when the curve goes backward.
            action.update( controlPoints[0] - action.getElapsed() );
            if(action.isDone()) {
                setDone();
            }
        }
    }

    @Override
    public void finish() {
        // Wrapped action is finished first so it reaches its end state before this action is
        // marked done.
        action.finish();
        super.finish();
    }

    /**
     * Rewinds the action, for example to repeat it.
     */
    @Override
    public void rewind() {
        super.rewind();
        action.rewind();
    }
}
