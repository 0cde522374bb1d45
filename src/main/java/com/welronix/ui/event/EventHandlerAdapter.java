package com.welronix.ui.event;

import com.welronix.util.CollectionUtilities;

/**
 * EventHandlerAdapter is a helper to make it easier to implement the EventHandler
 * interface. Sub-classes should override the methods they want to handle.
 */
public class EventHandlerAdapter implements EventHandler {
	protected Touch singleTouch;

    public boolean touchEvent(Touch[] touches, TouchEvent event) {
        // Multi-touch hooks get the first chance; the single-touch path below runs only when they
        // all return false.
        boolean handled = tryMultiTouchEvent(touches, event);

        if (!handled) {
            // singleTouch will be non-null if we've already gotten a down touch event.
            if (touches.length > 0 && CollectionUtilities.arrayContainsInstance(touches, singleTouch) || touches.length == 1 && event.getPhase() == TouchEvent.TouchPhase.DOWN) {
                switch (event.getPhase()) {
                    case DOWN:
                        // A second DOWN that still includes the tracked touch is ignored, so
                        // touchBegan is not repeated for it.
                        if (singleTouch == null || !CollectionUtilities.arrayContainsInstance(touches, singleTouch))
                        {
                            // Only touches[0] is offered; when touchBegan returns false nothing is
                            // tracked, and later phases of that touch skip this path.
                            handled = touchBegan(touches[0], event);
                            if(handled)
                                singleTouch = touches[0];
                        }
                        break;
                    case MOVE:
                        // Passes the tracked touch rather than touches[0], because the tracked
                        // touch may sit at another index in this event.
                        handled = touchMoved(singleTouch, event);
                        break;
                    case UP:
                        handled = touchEnded(singleTouch, event);
                        // Tracking is cleared even when touchEnded returns false, so the next
                        // single DOWN can start fresh.
                        singleTouch = null;
                        break;
                    case CANCEL:
                        handled = touchCanceled(singleTouch, event);
                        // Cleared for the same reason as UP; a canceled touch never reaches
                        // touchEnded.
                        singleTouch = null;
                        break;
                }
            }
        }
        return handled;
    }

    /**
     * The default implementation calls touchesBegan, touchesMoved, touchesEnded, or touchesCanceled, depending on the
     * phase of the TouchEvent. These may be used to do more advanced multi-touch processing, or this method may be
     * overriden to capture all touch events even when multiple events occur in a single event cycle.
     * <p>
     * Note: the Touch[] sent to touchesBegan may be different from the Touch[] sent to touchesMoved, touchesEnded, or
     * touchesCanceled. They should be treated as independent.
     * @param event the touch event
     * @return do you want this event?
     */
    protected boolean tryMultiTouchEvent(Touch[] touches, TouchEvent event) {
        boolean handled = false;
        // A phase with no case leaves handled false, so the event falls through to the
        // single-touch path.
        switch (event.getPhase()) {
            case DOWN:
                handled = touchesBegan(touches, event);
                break;
            case MOVE:
                handled = touchesMoved(touches, event);
                break;
            case UP:
                handled = touchesEnded(touches, event);
                break;
            case CANCEL:
                handled = touchesCanceled(touches, event);
                break;
        }
        return handled;
    }
    /**
     * Called when a touch event occurs that none of the node's children capture
     * @param touches the touches
     * @param event the event
     */
    public boolean touchesBegan(Touch[] touches, TouchEvent event) { return false; }
    /**
     * Called when a touch event occurs that none of the node's children capture
     * @param touches the touches
     * @param event the event
     */
    public boolean touchesMoved(Touch[] touches, TouchEvent event) { return false; }
    /**
     * Called when a touch event occurs that none of the node's children capture
     * @param touches the touches
     * @param event the event
     */
    public boolean touchesEnded(Touch[] touches, TouchEvent event) { return false; }
    /**
     * Called when a touch event occurs that none of the node's children capture
     * @param touches the touches
     * @param event the event
     */
    public boolean touchesCanceled(Touch[] touches, TouchEvent event) { return false; }

    /**
     * Single-touch hooks, reached from touchEvent only while the multi-touch hooks decline the
     * event.
     */
    public boolean touchBegan(Touch touch, TouchEvent event) { return false; }
    public boolean touchMoved(Touch touch, TouchEvent event) { return false; }
    public boolean touchEnded(Touch touch, TouchEvent event) { return false; }
    public boolean touchCanceled(Touch touch, TouchEvent event) { return false; }

    /**
     * Unlike touchEvent, the unhandled path has no single-touch tracking and only forwards by
     * phase.
     */
    public boolean unhandledTouchEvent(Touch[] touches, TouchEvent event) {
        boolean handled = false;
        switch (event.getPhase()) {
            case DOWN:
                handled = unhandledTouchesBegan(touches, event);
                break;
            case MOVE:
                handled = unhandledTouchesMoved(touches, event);
                break;
            case UP:
                handled = unhandledTouchesEnded(touches, event);
                break;
            case CANCEL:
                handled = unhandledTouchesCanceled(touches, event);
                break;
        }
        return handled;
    }
    public boolean unhandledTouchesBegan(Touch[] touches, TouchEvent event) { return false; }
    public boolean unhandledTouchesMoved(Touch[] touches, TouchEvent event) { return false; }
    public boolean unhandledTouchesEnded(Touch[] touches, TouchEvent event) { return false; }
    public boolean unhandledTouchesCanceled(Touch[] touches, TouchEvent event) { return false; }

    /**
     * The default implementation calls keyDown, keyUp, keyCanceled, or keyPressed, depending on the
     * phase of the KeyEvent. These may be overridden to handle more advanced key event processing.
     */
    public boolean keyEvent(KeyEvent event) {
        boolean handled = false;
        // Each phase calls exactly one hook; all hooks return false unless overridden.
        switch (event.getPhase()) {
            case DOWN:
                handled = keyDown(event);
                break;
            case UP:
                handled = keyUp(event);
                break;
            case CANCELED:
                handled = keyCanceled(event);
                break;
            case PRESSED:
                handled = keyPressed(event);
                break;
        }
        return handled;
    }

    public boolean keyCanceled(KeyEvent event) { return false; }
    public boolean keyUp(KeyEvent event) { return false; }
    public boolean keyDown(KeyEvent event) { return false; }
    /**
     * By default, this maps the key code through KEY_MAP and calls escapePressed,
     * enterPressed, or menuPressed when back, enter, or menu was pressed. Override
     * this to handle all key presses
     */
    public boolean keyPressed(KeyEvent event) {
        boolean handled = false;
        int keyCode = event.getKeyCode();
        // Codes absent from KEY_MAP map to themselves, so KEY_BACK, KEY_ENTER and KEY_MENU still
        // match when pressed directly.
        int mappedKeyCode = KeyEvent.KEY_MAP.get(keyCode, keyCode);
        // Any other mapped code is reported as not handled.
        switch(mappedKeyCode) {
        case KeyEvent.KEY_BACK:
            handled = escapePressed(event);
            break;
        case KeyEvent.KEY_ENTER:
            handled = enterPressed(event);
            break;
        case KeyEvent.KEY_MENU:
            handled = menuPressed(event);
            break;
        }
        return handled;
    }
    public boolean escapePressed(KeyEvent event) { return false; }
    public boolean enterPressed(KeyEvent event) { return false; }
    public boolean menuPressed(KeyEvent event) { return false; }

    public boolean unhandledKeyEvent(KeyEvent event) {
        boolean handled = false;
        switch (event.getPhase()) {
            case DOWN:
                handled = unhandledKeyDown(event);
                break;
            case UP:
                handled = unhandledKeyUp(event);
                break;
            case CANCELED:
                handled = unhandledKeyCanceled(event);
                break;
            case PRESSED:
                handled = unhandledKeyPressed(event);
                break;
        }
        return handled;
    }
    public boolean unhandledKeyCanceled(KeyEvent event) { return false; }
    public boolean unhandledKeyUp(KeyEvent event) { return false; }
    public boolean unhandledKeyDown(KeyEvent event) { return false; }
    /**
     * By default, this maps the key code through KEY_MAP and calls unhandledEscapePressed,
     * unhandledEnterPressed, or unhandledMenuPressed when back, enter, or menu was pressed.
     * Override this to handle all key presses
     */
    public boolean unhandledKeyPressed(KeyEvent event) {
        boolean handled = false;
        int keyCode = event.getKeyCode();
        // Same mapping as keyPressed, so remapped gamepad buttons reach the unhandled escape and
        // enter hooks too.
        int mappedKeyCode = KeyEvent.KEY_MAP.get(keyCode, keyCode);
        switch(mappedKeyCode) {
        case KeyEvent.KEY_BACK:
            handled = unhandledEscapePressed(event);
            break;
        case KeyEvent.KEY_ENTER:
            handled = unhandledEnterPressed(event);
            break;
        case KeyEvent.KEY_MENU:
            handled = unhandledMenuPressed(event);
            break;
        }
        return handled;
    }
    public boolean unhandledEscapePressed(KeyEvent event) { return false; }
    public boolean unhandledEnterPressed(KeyEvent event) { return false; }
    public boolean unhandledMenuPressed(KeyEvent event) { return false; }

    /**
     * Joystick events have no phase split; override these two directly.
     */
    public boolean joystickEvent(JoystickEvent event) { return false; }
    public boolean unhandledJoystickEvent(JoystickEvent event) { return false; }
}
