/*
 * Wraps a joystick MotionEvent for dispatch, copying the device's normalized axis values into its
 * own array at construction so later input to the GamePad does not change them.
 */
package com.welronix.ui.event;

import android.view.MotionEvent;

import com.welronix.ui.Node;

public class JoystickEvent extends Event {
	private GamePad myPad;
	private float[] values;
	private int axesCount;

	public JoystickEvent(MotionEvent event) {
		super(event.getEventTime());
		myPad = GamePad.getGamepadForDeviceId( event.getDeviceId() );
		if ( myPad != null ) {
			// Updates the pad's axes, and may make it the default pad, before copying, so the copy
			// reflects this event.
			myPad.processRawEvent( event );
			axesCount = myPad.getNumberOfAxes();;
			values = new float[axesCount];
			myPad.getAxisValues( values );
		}
	}

	public float getAxisValue( int axis ) {
		if ( axis < 0 || axis >= values.length )
			return 0.0f;
		else
			return values[axis];
	}

	public int getNumberOfAxes() {
		return axesCount;
	}

	public GamePad getGamePad() {
		return myPad;
	}

	@Override
	public boolean dispatch( Node node ) {
		return node.joystickEvent( this );
	}

}
