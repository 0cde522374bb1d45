/*
 * Animates the opacity of a Fadable along a one-dimensional curve handled by BezierAction; each
 * step passes the curve's current value to setOpacity. The constructors choose among a fixed
 * start, a start taken from the target's opacity just before the first update, and an instant set
 * to one value. State is saved only when the target itself can be saved.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.util.Log;

/**
 * This action fades a Fadable from a given opacity to a new
 * opacity, possibly animating the opacity change.
 */
public class FadeAction extends BezierAction {
    private Fadable fadable;
    /**
     * When set, the first control point is replaced by the target's opacity at the first update,
     * so the fade starts wherever the target already is.
     */
    private boolean resetFirstPoint;

    public FadeAction( Fadable target, float duration, float startOpacity,
            float endOpacity ) {
        // The given start opacity is kept on the first update, since resetFirstPoint is not set.
        super( duration, new float[][] { new float[] { startOpacity, endOpacity } } );
        fadable = target;
        resetFirstPoint = false;
    }

    public FadeAction( Fadable target, float duration, float endOpacity ) {
        // The 0 start is overwritten by the current opacity at the first update, because
        // resetFirstPoint is set. Example: a target at 0.3 fading to 1 runs from 0.3 to 1.
        super( duration, new float[][] { new float[] { 0, endOpacity } } );
        fadable = target;
        resetFirstPoint = true;
    }

    public FadeAction( Fadable target, float opacity ) {
        // With zero duration and a single point, the opacity is set to that value at once.
        super( 0, new float[][] { new float[] { opacity } } );
        fadable = target;
        resetFirstPoint = false;
    }

    public FadeAction( Fadable target, float duration, float[] points, boolean resetFirstPoint ) {
        super( duration, new float[][] { points });
        // Only the first and last points are checked; inner points may be negative.
        if(points[0] < 0 || points[points.length-1] < 0) {
            throw new IllegalArgumentException(
                "Fade Actions must always start and end at an opacity above 0.");
        }
        fadable = target;
        this.resetFirstPoint = resetFirstPoint;
    }

    protected FadeAction( PLStateLoader load ) {
        super( load );
    }

    @Override
    public void initWithStateLoader( PLStateLoader load )
        throws StateSaverException {
        super.initWithStateLoader( load );
        fadable = (Fadable) load.getSavable( "fadable" );
        resetFirstPoint = load.getBoolean( "resetFirstPoint" );
    }

    @Override
    public void saveState( PLStateSaver save ) throws StateSaverException {
        // Without a savable target nothing is written, not even the base state. Only a log line
        // appears, naming the target's class or "null".
        if (fadable instanceof PLSavable) {
            super.saveState( save );
            save.putConditionalSavable( "fadable", (PLSavable) fadable );
            save.putBoolean( "resetFirstPoint", resetFirstPoint );
        } else {
            String fade;
            if (fadable == null) {
                fade = "null";
            } else {
                fade = fadable.getClass().toString();
            }
            Log.tagD("FadeAction", "Cannot save FadeAction without a PLSavable target (" + fade + ")");
        }
    }

    @Override
    protected void prepareForFirstUpdate() {
        if (resetFirstPoint) {
            // Changes the stored curve itself, so the start read here stays in the control points
            // afterwards.
            controlPoints[0][0] = fadable.getOpacity();
        }
    }

    @Override
    protected void update( float[] controlPoints ) {
        fadable.setOpacity( controlPoints[0] );
    }
}
