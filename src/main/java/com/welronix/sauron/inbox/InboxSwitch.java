/*
 * Implements a two-position toggle whose slider background, overlay and thumb images come per
 * control state from a style dictionary, by default "marketing.InboxView.switch". The percent
 * field, kept between 0 and 1, is the thumb's position from the off end to the on end, and
 * updateSubviewPositionsForState places the thumb and the background from it. A touch counts as a
 * tap, which toggles with animation, or as a drag, which moves the thumb directly and on release
 * settles on the nearer end; a touch that moves away without dragging sideways does neither. While
 * animating, the per-frame update moves percent toward the selected end at ANIMATE_SPEED per
 * second. Changes made through setSelected or by a drag release post
 * SELECTED_CHANGED_NOTIFICATION.
 */
package com.welronix.sauron.inbox;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Image;
import com.welronix.ui.control.Control;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

class InboxSwitch extends Control {
    /**
     * Posted when the selected state of the switch changes.
     */
    public static final String SELECTED_CHANGED_NOTIFICATION = "controlSelectedChanged";

    /**
     * Fraction of the full travel covered per second; at 5, an end-to-end move takes 0.2 s.
     */
    private static final float ANIMATE_SPEED = 5f;

    /**
     * Images and geometry for one control state; any field may be null, and the lookups below then
     * fall back to the super state.
     */
    static private class State {
        Image sliderBackgroundImage;
        Image overlayImage;
        Image thumbImage;
        Insets thumbInsets;
        Point backgroundOffset;
    }

    /**
     * Touch-down position in this view's coordinates; it is static, so every InboxSwitch instance
     * shares it.
     */
    private static final Point downPoint = new Point(0, 0);
    private static final Point TEMP_POINT = new Point(0, 0);
    private static final Insets INSETS_INT_ZERO = new Insets();
    private static final Point POINT_INT_ZERO = new Point(0, 0);

    /**
     * Indexed by normalized state number; slots that are never loaded stay null and are handled by
     * the fallback lookups.
     */
    private State[] states = new State[8];
    private String style;
    private boolean sliding;
    /**
     * Selection at touch-down; drag percentages are measured from the end that matches it.
     */
    private boolean downState;
    /**
     * Set once movement passes the larger threshold, after which the release no longer counts as a
     * tap.
     */
    private boolean clickRangeExceeded;

    private boolean animating;
    /**
     * Thumb position: 0 puts it at the left inset and 1 at the right; setPercent keeps it in
     * range.
     */
    private float percent;

    private ImageView sliderBackground;
    private ImageView thumb;
    private ImageView overlay;

    public InboxSwitch(String dictionaryKey) {
        super();
        style = dictionaryKey;
        sliderBackground = new ImageView();
        overlay = new ImageView();
        thumb = new ImageView();

        addSubview(sliderBackground);
        sliderBackground.setSize(0, 0);

        addSubview(overlay);
        addSubview(thumb);
        thumb.setSize(0, 0);

        setupNode();
        setClippingEnabled(true);
        setExclusiveTouch(true);
    }

    @Override
    protected void loadStateDictionary(Dictionary d, int state) {
        states[state] = new State();
        states[state].sliderBackgroundImage = d.getImage("sliderBackground");
        states[state].overlayImage = d.getImage("overlay");
        states[state].thumbImage = d.getImage("thumb");
        states[state].thumbInsets = d.getInsets("thumbInsets");
        states[state].backgroundOffset = d.getPoint("backgroundOffset");
    }

    public InboxSwitch() {
        this("marketing.InboxView.switch");
    }

    private void setupNode() {
        Dictionary node = Layout.getDefaultProperties().getChildDictionary(style, false);
        setupState(node.getDictionary("states"));

        // Force overlay to get set
        overlay.setImage(getOverlayForState(0));

        // Sizes the control before positions are computed, because updateSubviewPositionsForState
        // reads getWidth and getHeight.
        sizeToFit();
        updateControlForState(0);
    }

    @Override
    protected void stateChanged(int oldState, int newState) {
        updateControlForState(newState);
    }

    @Override
    public boolean touchBegan(Touch touches, TouchEvent event) {
        // Records the start point and selection; sliding and clickRangeExceeded are reset so each
        // touch is classified afresh.
        touches.getPositionInView(this, downPoint);
        downState = getSelected();

        clickRangeExceeded = false;
        sliding = false;

        super.touchBegan(touches, event);
        return true;
    }

    @Override
    public boolean touchMoved(Touch touches, TouchEvent event) {
        touches.getPositionInView(this, TEMP_POINT);
        int deltaX = (int) (TEMP_POINT.x - downPoint.x);
        int deltaY = (int) (TEMP_POINT.y - downPoint.y);
        int switchWidth = (int) getWidth();
        // The thresholds scale with the width; for example, a width of 70 gives an xThreshold of
        // 10 and a yThreshold of 17.
        int xThreshold = switchWidth / 7;
        int yThreshold = switchWidth / 4;

        // Movement beyond yThreshold on either axis (17 in the example) stops the touch from
        // counting as a tap.
        if (Math.abs(deltaX) > yThreshold || Math.abs(deltaY) > yThreshold) {
            clickRangeExceeded = true;
        }

        // Horizontal motion beyond xThreshold starts dragging; sliding stays true until the next
        // touchBegan.
        if (Math.abs(deltaX) > xThreshold) {
            sliding = true;
        }

        if (sliding) {
            Insets insets = getThumbInsetsForState(getState());
            // Distance the thumb can travel across the overlay.
            int positionRange = (int) (overlay.getWidth() - insets.left - insets.right - thumb.getWidth());

            // Offsetting by xThreshold makes the thumb start from its resting end when dragging
            // begins instead of jumping. Example: with a range of 40, unselected and deltaX 30
            // gives (30 - 10) / 40 = 0.5; selected and deltaX -30 gives (-30 + 10) / 40 + 1 = 0.5.
            if (downState) {
                setPercent((deltaX + xThreshold) / (float) positionRange + 1);
            } else {
                setPercent((deltaX - xThreshold) / (float) positionRange);
            }
        }

        return true;
    }

    @Override
    public boolean touchEnded(Touch touches, TouchEvent event) {
        super.touchEnded(touches, event);

        // A touch that never passed yThreshold is a tap and toggles, even if a short drag already
        // moved the thumb; the animation then carries the thumb to the new end.
        if (!clickRangeExceeded) {
            setSelected(!getSelected(), true);
        } else if (sliding) {
            // After a drag, the animation runs from the released percent toward whichever end is
            // selected, which is the old end when the selection does not change.
            setAnimating(true);

            // The nearer end wins: 0.5 or more selects.
            boolean selected = percent >= 0.5f;
            if (selected != getSelected()) {
                super.setSelected(selected);
                NotificationCenter.getDefaultCenter().postNotification(SELECTED_CHANGED_NOTIFICATION, this);
            }
        }

        return true;
    }

    @Override
    public boolean touchCanceled(Touch touches, TouchEvent event) {
        // Cancelling snaps the thumb back to the selection held at touch-down and stops any
        // animation.
        if (downState) {
            setPercent(1.0f);
        } else {
            setPercent(0.0f);
        }

        setAnimating(false);

        super.touchCanceled(touches, event);
        return true;
    }

    @Override
    protected boolean needsUpdates() {
        // Frame updates are requested while animating, even if the base control needs none.
        return super.needsUpdates() || animating;
    }

    @Override
    protected void update(float secondsElapsed) {
        super.update(secondsElapsed);

        if (animating) {
            if (getSelected()) {
                // Example: at 60 frames per second, each step adds about 0.083, so about 12 frames
                // reach the end; setPercent clamps to exactly 1.0, which lets the equality test
                // match.
                setPercent(percent + ANIMATE_SPEED * secondsElapsed);

                if (percent == 1.0f) {
                    setAnimating(false);
                }
            } else {
                setPercent(percent - ANIMATE_SPEED * secondsElapsed);

                if (percent == 0.0f) {
                    setAnimating(false);
                }
            }
        }
    }

    /**
     * Clamps to [0, 1] and repositions the thumb and background at once; every percent change in
     * this class goes through here.
     */
    private void setPercent(float percent) {
        if (percent < 0.0f) {
            percent = 0.0f;
        } else if (percent > 1.0f) {
            percent = 1.0f;
        }
        this.percent = percent;
        updateSubviewPositionsForState(getState());
    }

    @Override
    public void setSelected(boolean selected) {
        // Animated by default.
        setSelected(selected, true);
    }

    /**
     * Like {@link #setSelected(boolean)}, but allows specifying whether or not to animate the change.
     */
    public void setSelected(boolean selected, boolean animated) {
        // Does nothing when the value is unchanged, so repeated calls post no notification.
        if (selected != getSelected()) {
            super.setSelected(selected);

            if (animated) {
                setAnimating(true);
            } else {
                // Without animation, the thumb jumps straight to the matching end.
                if (selected) {
                    setPercent(1.0f);
                } else {
                    setPercent(0.0f);
                }
            }

            NotificationCenter.getDefaultCenter().postNotification(SELECTED_CHANGED_NOTIFICATION, this);
        }
    }

    /**
     * Calls setNeedsUpdates only when the combined needsUpdates result flips, because the base
     * control may already need updates for its own reasons.
     */
    private void setAnimating(boolean animate) {
        if (animating != animate) {
            boolean lastNeedsUpdates = needsUpdates();
            animating = animate;
            boolean needsUpdates = needsUpdates();
            if (lastNeedsUpdates != needsUpdates) {
                setNeedsUpdates(needsUpdates);
            }
        }
    }

    /**
     * Swaps in the images for the given state, then recomputes the positions for the current
     * percent.
     */
    private void updateControlForState(int state) {
        sliderBackground.setImage(getSliderBackgroundForState(state));
        overlay.setImage(getOverlayForState(state));
        thumb.setImage(getThumbForState(state));
        updateSubviewPositionsForState(state);
    }

    private void updateSubviewPositionsForState(int state) {
        int thumbWidth = (int) thumb.getWidth();
        int thumbHeight = (int) thumb.getHeight();
        Insets insets = getThumbInsetsForState(state);

        // The inset rect the thumb travels in. Example: a width of 70 with left and right insets
        // of 5 gives 60, and a thumb 20 wide leaves 40 of travel, so percent 0.5 puts its left
        // edge at 5 + 20 = 25.
        int rectWidth = (int) (getWidth() - insets.left - insets.right);
        int rectHeight = (int) (getHeight() - insets.top - insets.bottom);

        int thumbLeft = (int) (insets.left + (rectWidth - thumbWidth) * percent);
        // The thumb is centred vertically within the inset rect.
        int thumbTop = (int) (insets.top + (rectHeight - thumbHeight) / 2.0f);

        thumb.setPosition(thumbLeft, thumbTop);

        Point offset = getBackgroundOffsetForState(state);
        int sliderBackgroundWidth = (int) sliderBackground.getWidth();
        int sliderBackgroundHeight = (int) sliderBackground.getHeight();

        // The background is centred on the thumb and shifted by the state's offset, so it moves
        // with the thumb. Example: a thumb of 20, a background of 100 and a thumbLeft of 25 give
        // (20 - 100) / 2 + 25 = -15 before the offset.
        float sliderBackgroundLeft = (int) ((thumbWidth - sliderBackgroundWidth) / 2.0f) + thumbLeft + offset.x;
        float sliderBackgroundTop = (int) ((thumbHeight - sliderBackgroundHeight) / 2.0f) + thumbTop + offset.y;

        sliderBackground.setPosition(sliderBackgroundLeft, sliderBackgroundTop);
    }

    /**
     * Looks up the state's image, walking getSuperState down to state 0, and returns null if no
     * state along the way provides one.
     */
    private Image getSliderBackgroundForState(int state) {
        State currentState = states[normalizeState(state)];
        if (currentState == null || currentState.sliderBackgroundImage == null) {
            if (state != 0) {
                return getSliderBackgroundForState(getSuperState(state));
            }
            return null;
        }

        return currentState.sliderBackgroundImage;
    }

    private Image getOverlayForState(int state) {
        State currentState = states[normalizeState(state)];
        if (currentState == null || currentState.overlayImage == null) {
            if (state != 0) {
                return getOverlayForState(getSuperState(state));
            }
            return null;
        }

        return currentState.overlayImage;
    }

    private Image getThumbForState(int state) {
        State currentState = states[normalizeState(state)];
        if (currentState == null || currentState.thumbImage == null) {
            if (state != 0) {
                return getThumbForState(getSuperState(state));
            }
            return null;
        }

        return currentState.thumbImage;
    }

    /**
     * Uses the same fallback as the image lookups, but ends on shared zero insets instead of null,
     * so callers can read the fields directly.
     */
    private Insets getThumbInsetsForState(int state) {
        State currentState = states[normalizeState(state)];
        if (currentState == null || currentState.thumbInsets == null) {
            if (state != 0) {
                return getThumbInsetsForState(getSuperState(state));
            }
            return INSETS_INT_ZERO;
        }

        return currentState.thumbInsets;
    }

    /**
     * Uses the same fallback, ending on a shared zero point.
     */
    private Point getBackgroundOffsetForState(int state) {
        State currentState = states[normalizeState(state)];
        if (currentState == null || currentState.backgroundOffset == null) {
            if (state != 0) {
                return getBackgroundOffsetForState(getSuperState(state));
            }
            return POINT_INT_ZERO;
        }

        return currentState.backgroundOffset;
    }
}
