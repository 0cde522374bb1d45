package com.welronix.pbachallenge.ui;

import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;

/**
 * Counts a displayed integer from its old value to a new target over a fixed half-second, writing
 * each step into the TEXT property of a view in an animation sequence.
 */
public class AnimatedTextAnimator {

    private int currentValue;
    private int targetValue;
    private int initialValue;
    private AnimationSequence sequence;
    private AnimatedViewInfo view;
    /**
     * Starts at the full period so the first setView shows the target value rather than
     * mid-animation.
     */
    private float elapsed = ANIMATION_PERIOD;

    private static final float ANIMATION_PERIOD = 0.5f;

    public void setView(AnimatedViewInfo view, AnimationSequence sequence) {
        this.view = view;
        this.sequence = sequence;
        // Pushes the current state into the new view at once; before any animated setValue this is
        // the target value.
        updateText(elapsed / ANIMATION_PERIOD);
    }

    private boolean needsUpdates;

    public boolean update(float timeSinceLastUpdate) {
        // Progress is based on the total amount of time elapsed since the animation started
        if (!needsUpdates) {
            return false;
        }

        elapsed += timeSinceLastUpdate;
        // Clamps so the last frame lands exactly on the target and stops further updates; a large
        // time step cannot overshoot.
        if (elapsed >= ANIMATION_PERIOD) {
            elapsed = ANIMATION_PERIOD;
            needsUpdates = false;
        }
        float percentDone = elapsed / ANIMATION_PERIOD;
        updateText(percentDone);
        // Returns false on the frame that finishes, so callers stop after drawing the final value.
        return needsUpdates;
    }

    public void setValue(int value, boolean animated) {
        targetValue = value;
        if(animated == false)
        {
            updateText(1.0f); // jump straight to the target value
        }
        else
        {
            // Count from the currently displayed value rather than from zero.
            // The rest of the code always uses initialValue, not currentValue.
            needsUpdates = true;
            // initialValue only changes here, so a non-animated set still interpolates from the
            // last animation's start, which is harmless at percentDone 1.
            initialValue = currentValue;
            elapsed = 0;
        }
    }

    private void updateText(float percentDone) {
        // Example: from 10 to 30 at 0.25 done gives round(10 + 20 * 0.25) = 15.
        currentValue = (int) Math.round(initialValue + ((long) targetValue - initialValue) * (double) percentDone);
        if (sequence != null) {
            sequence.setProperty(view, AnimationSequence.Property.TEXT, 0, getLabelValue(currentValue));
        }
    }

    protected String getLabelValue(int currentValue) {
        return String.valueOf(currentValue);
    }

    public boolean needsUpdates() {
        return needsUpdates;
    }
    
    public static class Action extends com.welronix.ui.action.Action {
        private AnimatedTextAnimator animator;

        public Action(int initialValue, int targetValue, AnimatedViewInfo view, AnimationSequence sequence) {
            animator = new AnimatedTextAnimator();
            
            // Have to do the set view first because that causes the value to be set, which we don't want to do animated
            animator.setView(view, sequence);
            // Non-animated set while elapsed equals the period makes currentValue the start value,
            // which the animated set then counts from.
            animator.setValue(initialValue, false);
            animator.setValue(targetValue, true);
        }

        @Override
        public void update(float timeSinceLastUpdate) {
            if (!animator.update(timeSinceLastUpdate)) {
                setDone();
            }
        }

        @Override
        public float getDuration() {
            return ANIMATION_PERIOD;
        }

        @Override
        public float getElapsed() {
            // Reads the animator's private field directly, which the nested class may do.
            return animator.elapsed;
        }

    }
}
