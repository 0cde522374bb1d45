/*
 * Bezier-driven action that animates a 3D view's field-of-view angle, applying the first
 * interpolated value on each update.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.action.BezierAction;
import com.welronix.ui.view.View3D;

/** Animates the field of view angle of a 3D view */
public class FieldOfViewAction extends BezierAction
{
    private View3D view;

    public FieldOfViewAction(View3D aView, float duration, float start, float end)
    {   
        // Wraps start and end as a single value track interpolated over the duration.
        super(duration, new float [][] { { start, end } });
        view = aView;
    }

    public FieldOfViewAction(View3D aView, float duration, float [][] values)
    {
        super(duration, values);
        view = aView;
    }

    @Override
    protected void update(float [] values)
    {
        view.setFieldOfViewAngle(values[0]);
    }
}
