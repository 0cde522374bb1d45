package com.welronix.ui.event;

/**
 * The EventHandler interface defines methods that receive various kinds of events (touch, key, joystick),
 * either after events have not been captured or after event capturing.
 */
public interface EventHandler {

    /**
     * Called when a touch event occurs that none of the node's children capture.
     *
     * @param touches the touches
     * @param event the touch event
     */
    boolean touchEvent(Touch[] touches, TouchEvent event);

    /**
     * Called when a touch event occurs, passed up the responder chain when none of the children
     * captured it first
     * @param touches the touches
     * @param event the touch event
     */
    boolean unhandledTouchEvent(Touch[] touches, TouchEvent event);

    /**
     * Called when a key event occurs that neither the node's parent nor its children captured
     * @param event the event
     */
    boolean keyEvent(KeyEvent event);

    /**
     * Called when a key event occurs, passed up the responder chain when none of the
     * children captured it first
     * @param event the event
     */
    boolean unhandledKeyEvent(KeyEvent event);

    /**
     * Called when a joystick event occurs that none of the node's children capture
     * @param event the event
     * @return true if the event was handled
     */
    boolean joystickEvent(JoystickEvent event);

    /**
     * Called when a joystick event occurs, passed up the responder chain when none of the
     * children captured it first
     * @param event the event
     * @return true if the event was handled
     */
    boolean unhandledJoystickEvent(JoystickEvent event);
}
