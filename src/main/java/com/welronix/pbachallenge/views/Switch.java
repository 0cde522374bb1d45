/*
 * Implements a switch button whose thumb can be tapped or dragged. setupNode reads the thumb's end
 * positions from the prototype transition sequence. thumbPosition runs from 0 (unselected end) to
 * 1 (selected end). While dragging, the touch displacement is projected onto the segment between
 * those ends. changeThumbPositionInSequence samples the prototype at that fraction of its duration
 * and writes the result into the first keyframe of the shown sequence. On release, a position of
 * one half or more selects the switch, and the transition plays from the time matching the thumb's
 * current spot. Moves smaller than the tap threshold are forwarded to the base button as an
 * ordinary tap.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

public class Switch extends PBAAnimationButton {
    /**
     * A drag starts when the touch moves more than a seventh of the larger dimension. For example,
     * a 70x28 switch needs more than 10 units.
     */
    private static final float TAP_THRESHOLD = 1f / 7f;
    /**
     * A single scratch point shared by every Switch.
     */
    private static final Point tempPoint = new Point();
    private boolean draggingThumb;
    private boolean selectedOnDown;
    private float thumbPosition;
    private Point selectedThumbPos;
    private Point unselectedThumbPos;
    /**
     * The touch-down point, moved to the spot where dragging began so the drag measures from
     * there.
     */
    private Point downPoint = new Point();

    public Switch(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    public Switch(Animation anAnimation) {
        super(anAnimation);
        setBehavior(AbstractButton.Behavior.SWITCH);
    }

    public Switch(String path) {
        super(path);
        setBehavior(AbstractButton.Behavior.SWITCH);
    }

    @Override
    public void setBehavior(AbstractButton.Behavior behavior) {
        // Any requested behavior is replaced by SWITCH, including calls made by the base
        // constructors.
        super.setBehavior(AbstractButton.Behavior.SWITCH);
    }

    @Override
    protected void setupNode() {
        super.setupNode();

        // getPrototypeSequence can return null, and the animation is expected to contain a view
        // named "thumb". Times 0 and duration give the unselected and selected thumb positions.
        AnimationSequence prototype = getPrototypeSequence();
        float time = prototype.getDuration();
        AnimatedViewInfo button = getAnimation().getView("thumb");
        unselectedThumbPos = new Point(prototype.getFloatProperty(button, AnimationSequence.Property.POSITION_X, 0),
                prototype.getFloatProperty(button, AnimationSequence.Property.POSITION_Y, 0));
        selectedThumbPos = new Point(prototype.getFloatProperty(button, AnimationSequence.Property.POSITION_X, time),
                prototype.getFloatProperty(button, AnimationSequence.Property.POSITION_Y, time));
    }

    @Override
    protected void stateChanged(int oldState, int newState) {
        // thumbPosition snaps to 1 when bit value 4 is set in the new state and to 0 otherwise, so
        // later drags and sampling start from a settled end.
        thumbPosition = (newState & 4) == 4 ? 1 : 0;
        super.stateChanged(oldState, newState);
    }

    @Override
    public boolean touchBegan(Touch touch, TouchEvent event) {
        boolean handled = false;
        // Drag tracking resets only for touches the base button accepts.
        if (super.touchBegan(touch, event)) {
            handled = true;
            draggingThumb = false;
            selectedOnDown = getSelected();
            touch.getPositionInView(this, downPoint);
        }
        return handled;
    }

    @Override
    public boolean touchMoved(Touch touch, TouchEvent event) {
        boolean forward = true;
        if (getDisabled()) {
            // We shouldn't have gotten touch events if we were disabled,
            // so stop tracking the touch.
            return false;
        }
        if (draggingThumb) {
            Point a, b; // a is the thumb position at touch down, b the opposite end
            if (selectedOnDown) {
                a = selectedThumbPos;
                b = unselectedThumbPos;
            } else {
                a = unselectedThumbPos;
                b = selectedThumbPos;
            }
            touch.getPositionInView(this, tempPoint);
            // Projects the displacement onto the thumb's travel. For example, with a=(0,0),
            // b=(40,0) and a move of (10,5), position = 400 / 1600 = 0.25, which is then clamped
            // to 0..1.
            float vx = tempPoint.x - downPoint.x;
            float vy = tempPoint.y - downPoint.y;
            float sx = b.x - a.x;
            float sy = b.y - a.y;
            float mag2 = sx * sx + sy * sy;
            float position = (vx * sx + vy * sy) / mag2;
            if (position > 1) {
                position = 1;
            } else if (position < 0) {
                position = 0;
            }
            // position is measured from the starting end, so a switch that was selected on
            // touch-down turns 0.25 into thumbPosition 0.75.
            if (selectedOnDown) {
                thumbPosition = 1 - position;
            } else {
                thumbPosition = position;
            }
            // only change the thumb if we're showing a sequence that isn't in a transition,
            // since we expect events like touchEnded or touchCanceled to change that sequence.
            if (!inTransition) {
                changeThumbPositionInSequence(view.getSequence());
            }
            forward = false; // don't want to forward this event, we already handled it.
        } else {
            // Not yet dragging: once the move passes the threshold, dragging starts. The down
            // point is reset so the thumb does not jump by the threshold distance. This event
            // still goes to the base class.
            touch.getPositionInView(this, tempPoint);
            float vx = tempPoint.x - downPoint.x;
            float vy = tempPoint.y - downPoint.y;
            float dist = (float) Math.sqrt(vx * vx + vy * vy);
            if (dist > Math.max(getWidth(), getHeight()) * TAP_THRESHOLD) {
                // we've moved far enough to switch to a drag
                setClicked(true);
                draggingThumb = true;
                downPoint.set(tempPoint);
            }
        }
        if (forward) {
            return super.touchMoved(touch, event);
        }
        return true;
    }

    @Override
    public boolean touchEnded(Touch touch, TouchEvent event) {
        boolean forward = true;
        // A drag that ends exactly where it started changes nothing. Otherwise the thumb settles
        // to the nearer end.
        if (draggingThumb) {
            boolean selected;
            if (thumbPosition >= 0.5f) {
                selected = true;
            } else {
                selected = false;
            }
            if (selectedOnDown != selected || (thumbPosition != 1 && thumbPosition != 0)) {
                if (selected) {
                    AnimationSequence sequence = getTransitionSequence(true);
                    inTransition = true;
                    setSelected(true);
                    if (sequence != null) {
                        setSequence(sequence, 4);
                        // Starts the transition partway along. For example, at thumbPosition 0.75
                        // with a 0.4 s sequence, it starts at 0.3 s.
                        view.setCurrentTime(sequence.getDuration() * thumbPosition);
                    }
                } else {
                    AnimationSequence sequence = getTransitionSequence(false);
                    inTransition = true;
                    setSelected(false);
                    if (sequence != null) {
                        setSequence(sequence, 4);
                        // Deselecting counts from the other end: at thumbPosition 0.25 with a 0.4
                        // s sequence, it starts at 0.4 × 0.75 = 0.3 s.
                        view.setCurrentTime(sequence.getDuration() * (1 - thumbPosition));
                    }
                }
                thumbPosition = selected ? 1 : 0;
                // Click listeners are notified only when the selection actually flipped, not when
                // the thumb merely snapped back.
                if (selected != selectedOnDown) {
                    notifyClicked();
                }
            }
            forward = false;
        }
        if (forward) {
            return super.touchEnded(touch, event);
        } else {
            return true;
        }
    }

    /**
     * Tries the down-then-selected sequence first, then the up-then-selected one, and finally the
     * static state. The "up" sequence is the last resort.
     */
    private AnimationSequence getTransitionSequence(boolean selected) {
        Animation anim = getAnimation();
        AnimationSequence sequence;
        if (selected) {
            sequence = anim.getSequence("down2selected");
            if (sequence == null) {
                sequence = anim.getSequence("up2selected");
            }
            if (sequence == null) {
                // No transition to the selected state, let's just show the
                // selected state statically.
                sequence = anim.getSequence("selected");
            }
        } else {
            sequence = anim.getSequence("downSelected2up");
            if (sequence == null) {
                sequence = anim.getSequence("selected2up");
            }
        }
        if (sequence == null) {
            // Use up as a default sequence if we couldn't get the specific sequence
            // that we wanted.
            sequence = anim.getSequence("up");
        }
        return sequence;
    }

    @Override
    public boolean touchCanceled(Touch touches, TouchEvent event) {
        setClicked(false);
        thumbPosition = getSelected() ? 1 : 0;
        changeThumbPositionInSequence(view.getSequence());
        return true;
    }

    /**
     * Rewrites only properties that have more than one keyframe in the prototype, writing each
     * into keyframe 0 of the target sequence. For example, with a 0.4 s prototype and
     * thumbPosition 0.5, each value is sampled at 0.2 s.
     */
    private void changeThumbPositionInSequence(AnimationSequence sequence) {
        AnimationSequence prototype = getPrototypeSequence();
        float duration = prototype.getDuration();
        float time = duration * thumbPosition;
        for (AnimatedViewInfo info : prototype.getViews()) {
            for (AnimationSequence.Property property : AnimationSequence.Property.values()) {
                if (prototype.getCountOfKeyFrames(info, property) > 1) {
                    switch (property.getType()) {
                        case FLOAT:
                            sequence.setProperty(info, property, 0, prototype.getFloatProperty(info, property, time));
                            break;
                        case STRING:
                            sequence.setProperty(info, property, 0, prototype.getStringProperty(info, property, time));
                            break;
                        case INT:
                            sequence.setProperty(info, property, 0, prototype.getIntProperty(info, property, time));
                            break;
                        case ACTION:
                            sequence.setProperty(info, property, 0, prototype.getActionProperty(info, property, time));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Prefers "down2selected", then "up2selected", and returns null when neither exists.
     */
    protected AnimationSequence getPrototypeSequence() {
        Animation anim = getAnimation();
        AnimationSequence prototype = anim.getSequence("down2selected");
        if (prototype == null) {
            prototype = anim.getSequence("up2selected");
        }
        return prototype;
    }

    @Override
    protected void setSequence(AnimationSequence newSequence, int newSequenceState) {
        // Zero-duration (static) sequences get the current thumb pose written in before they are
        // shown, so a settled switch draws its thumb where thumbPosition puts it.
        if (newSequence.getDuration() == 0) {
            changeThumbPositionInSequence(newSequence);
        }
        super.setSequence(newSequence, newSequenceState);
    }
}
