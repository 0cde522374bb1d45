/*
 * Receives touch, joystick and key input from the GL view and only wraps and queues it for the
 * Director's thread. Nothing is handled here, and every touch and joystick event is reported as
 * consumed.
 */
package com.welronix.ui;

import android.view.MotionEvent;

import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;

/**
 * Turns the input that {@link GLView} receives into engine events and queues them on the
 * {@link Director}, whose thread dispatches them to the window.
 */
class DirectorEventHandler {
	public boolean onTouchEvent(MotionEvent event) {
		Director.getDirector().queueEvent(new TouchEvent(event));
		return true;
	}

	public boolean onJoystickEvent(MotionEvent event) {
		Director.getDirector().queueEvent(new JoystickEvent(event));
		return true;
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		return queueKey(KeyEvent.Phase.DOWN, keyCode, event);
	}

	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		return queueKey(KeyEvent.Phase.UP, keyCode, event);
	}

	/**
	 * A key that went down and came up again.
	 */
	public void onKeyPress(int keyCode, android.view.KeyEvent event) {
		queueKey(KeyEvent.Phase.PRESSED, keyCode, event);
	}

	/**
	 * The volume keys are queued too but left unconsumed, so the system still changes the volume.
	 */
	private boolean queueKey(KeyEvent.Phase phase, int keyCode, android.view.KeyEvent event) {
		// Only shift and alt are carried as modifiers; other meta keys are dropped.
		int modifiers = (event.isShiftPressed() ? KeyEvent.MODIFIER_SHIFT : 0)
				| (event.isAltPressed() ? KeyEvent.MODIFIER_ALT : 0);
		// The character for each shift and alt combination, in the order none, shift, alt and
		// both, so the receiver can pick one without the Android event; 0 where a combination
		// gives no character.
		int[] chars = {
				event.getUnicodeChar(0),
				event.getUnicodeChar(android.view.KeyEvent.META_SHIFT_ON),
				event.getUnicodeChar(android.view.KeyEvent.META_ALT_ON),
				event.getUnicodeChar(android.view.KeyEvent.META_SHIFT_ON | android.view.KeyEvent.META_ALT_ON) };
		Director.getDirector().queueEvent(new KeyEvent(phase, keyCode, modifiers, chars, event.getEventTime()));
		return keyCode != KeyEvent.KEY_VOLUME_UP && keyCode != KeyEvent.KEY_VOLUME_DOWN;
	}
}
