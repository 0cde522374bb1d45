/*
 * Keeps a ball floating above its setup position by moving it along a sine wave on every update.
 * The phase advances one full turn per BOUNCE_DURATION of accumulated update time, and the action
 * reports an endless duration, so it keeps running until it is removed.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;

/**
 * An action that makes the ball bounce gently as though it's floating.
 */
public class BallBounceAction extends Action {

    private static final float BOUNCE_DURATION = 3;
    private static final float MEAN_Y = 0.04f;
    private static final float BOUNCE_MAGNITUDE = 0.005f;

    private Object3D ball;
    private BallDisplayer displayer;
    private float phase;
    
    public BallBounceAction(Object3D theBall, BallDisplayer displayer) {
        this.ball = theBall;
        this.displayer = displayer;
    }

    public void reset(Object3D theBall, BallDisplayer displayer) {
        this.ball = theBall;
        this.displayer = displayer;
        phase = 0;
    }
    
    @Override
    public void update(float timeSinceLastUpdate) {
        // Adds 2π radians for each BOUNCE_DURATION of elapsed update time, so one full bob takes 3
        // time units.
        phase += timeSinceLastUpdate * 2 * (float)Math.PI / BOUNCE_DURATION;
        if (phase > 2 * (float)Math.PI) {
            // Removes whole turns so the phase stays within 0..2π and keeps its float precision
            // over a long run.
            phase -= (int)(phase / (2 * (float)Math.PI)) * (2 * (float)Math.PI);
        }
        // Height is MEAN_Y plus the ball radius, swinging by up to BOUNCE_MAGNITUDE either way, so
        // 0.04 + radius ± 0.005.
        ball.setPosition(displayer.getSetupPosition(), (float)(MEAN_Y + Ball.BALL_RADIUS + Math.sin(phase) * BOUNCE_MAGNITUDE), 0);
    }
    
    @Override
    public float getDuration() {
        // Float.MAX_VALUE means the action never runs out of time on its own.
        return Float.MAX_VALUE;
    }

    @Override
    public float getElapsed() {
        return 0;
    }

}
