package com.welronix.ui.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * GamePad represents an Android InputDevice.
 */
@SuppressLint("NewApi")
public class GamePad {
	/**
	 * Posted when a GamePad is connected.
	 *
	 * The object is the GamePad that was attached
	 */
	public static final String CONNECTED_NOTIFICATION = "CSGamePadAttached";
	/**
	 * Posted when a GamePad is disconnected.
	 *
	 * The object is the GamePad that was detached
	 */
	public static final String DISCONNECTED_NOTIFICATION = "CSGamePadDetached";

	/**
	 * Written from the input listener and from processRawEvent with no lock; only gamepads is
	 * synchronized.
	 */
	private static GamePad defaultGamePad = null;
	private final AxisInfo[] axes;
	private final String descriptor;
	private final String name;
	/**
	 * Keyed by device id, guarded by synchronizing on itself when written.
	 */
	private static final SparseArray<GamePad> gamepads = new SparseArray<GamePad>();
	private static Handler inputDeviceListenerHandler;
	static {
		// Before API 16 no pads are listed up front and no listener is registered, so pads appear
		// only through getGamepadForDeviceId.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			// Go through the InputDevices and create first batch of GamePads
			final int[] deviceIds = InputDevice.getDeviceIds();
			for ( int id : deviceIds ) {
				final InputDevice dev = InputDevice.getDevice( id );
				// Only joystick-class devices are cached up front; other devices can still be
				// cached later by id.
				if ( ( dev.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK ) != 0 ) {
					getGamepadForDeviceId( id );
				}
			}
			// Now add a listener for watching them come and go
			final InputManager inputManager = (InputManager) ConcreteApplication.getConcreteApplication().getSystemService( Context.INPUT_SERVICE );
			// The Input Manager ends up delegating to this handler, so may as well specify it
			inputDeviceListenerHandler = new Handler( Looper.getMainLooper() );
			if ( inputManager != null ) {
				inputManager.registerInputDeviceListener( new InputManager.InputDeviceListener() {
					@Override
					public void onInputDeviceRemoved( int deviceId ) {
						Log.d( "onInputDeviceRemoved(%d)", deviceId );
						removeGamePad( deviceId );
					}

					@Override
					public void onInputDeviceChanged( int deviceId ) {
						Log.d( "onInputDeviceChanged(%d)", deviceId );
						// Drop the old pad and recreate it from the changed device
						removeGamePad( deviceId );
						getGamepadForDeviceId( deviceId );
					}

					private void removeGamePad( int deviceId ) {
						GamePad pad = null;
						synchronized ( gamepads ) {
							pad = gamepads.get( deviceId );
							// The lookup and removal share one lock so no other thread can re-add
							// the id between them.
							gamepads.remove( deviceId );
						}
						if ( pad != null ) {
							if ( defaultGamePad == pad )
								defaultGamePad = null;
							NotificationCenter.getDefaultCenter().postNotification( DISCONNECTED_NOTIFICATION, pad );
						}
					}

					@Override
					public void onInputDeviceAdded( int deviceId ) {
						Log.d( "onInputDeviceAdded(%d)", deviceId );
						GamePad pad = getGamepadForDeviceId( deviceId );
						// Null when the device is gone or the API is below 12; no notification is
						// posted then.
						if ( pad != null )
							NotificationCenter.getDefaultCenter().postNotification( CONNECTED_NOTIFICATION, pad );
					}
				}, inputDeviceListenerHandler );
			}
		}
	}

	/**
	 * The first GamePad we received input from, or null if there isn't one.
	 * @return see above
	 */
	public static GamePad getDefaultGamePad() {
		return defaultGamePad;
	}

	public static boolean hasGamePad() {
		// Read without the lock; the result may be stale against a listener update.
		return gamepads.size() > 0;
	}

	public static Collection<GamePad> getGamePads() {
		// Returns null rather than an empty collection when no pads exist.
		if ( gamepads.size() == 0 )
			return null;
		ArrayList<GamePad> pads = new ArrayList<GamePad>();
		for ( int i = 0; i < gamepads.size(); i++ ) {
			pads.add( gamepads.valueAt( i ) );
		}
		return pads;
	}

	GamePad( InputDevice dev ) {
		// The descriptor call is used only from API 16; older versions fall back to the device
		// name.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
			descriptor = dev.getDescriptor();
		else
			descriptor = dev.getName();
		name = dev.getName();
		// Go through the axes once to get a count of the joystick/gamepad ones we want
		final List<MotionRange> axisRanges = dev.getMotionRanges();
		int axesCount = 0;
		// Two passes size the array exactly, since only joystick-source ranges become axes.
		for ( MotionRange range : axisRanges ) {
			if ( ( range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK ) != 0 )
				axesCount++;
		}
		axes = new AxisInfo[axesCount];
		// go back through and do the same one over, creating the axes
		int axisIndex = 0;
		for ( MotionRange range : axisRanges ) {
			if ( ( range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK ) != 0 ) {
				axes[axisIndex] = new AxisInfo();
				axes[axisIndex].axis = range.getAxis();
				axes[axisIndex].min = range.getMin();
				axes[axisIndex].max = range.getMax();
				// Dead zone is 1% of the max, e.g. max 1.0 gives flat 0.01; the device's own flat
				// value is not used.
				axes[axisIndex].flat = axes[axisIndex].max * 0.01f;
				axisIndex++;
			}
		}
	}

	/**
	 * Get the GamePad for a device, creating and caching it if needed.
	 */
	public static GamePad getGamepadForDeviceId( int deviceId ) {
		GamePad pad = null;
		// Below API 12 this always returns null and caches nothing.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
			synchronized ( gamepads ) {
				pad = gamepads.get( deviceId );
				if ( pad == null ) {
					InputDevice dev = InputDevice.getDevice( deviceId );
					if ( dev != null ) {
						pad = new GamePad( dev );
						// Non-joystick devices are cached too when asked for by id.
						gamepads.put( deviceId, pad );
					}
				}
			}
		}
		return pad;
	}

	public void processRawEvent( MotionEvent event ) {
		// The first pad that delivers input becomes the default
		if ( defaultGamePad == null )
			defaultGamePad = this;
		// Every axis is overwritten from this event, so values always reflect the latest raw
		// event.
		for ( AxisInfo axisInfo : axes ) {
			axisInfo.setFromRawValue( event.getAxisValue( axisInfo.axis ) );
		}
	}

	/**
	 * Store the min/max axis values, flat spot (dead zone around zero), and the most recent
	 * values that have come in
	 *
	 */
	private static class AxisInfo {
		public int axis; // like MotionEvent.AXIS_X, that's what it maps to
		public float min; // the minimum value of the axis
		public float max; // the maximum value of the axis
		public float flat; // from  -1 * flat to flat is where the dead zone is.
		public float value; // from -1 (minimum) to 1 (max)

		public void setFromRawValue( float raw ) {
			// Raw values within the dead zone read as 0.
			if ( Math.abs( raw ) <= flat ) {
				value = 0.0f;
			} else if ( raw < 0 ) {
				// Negative side scales to about -1 at min, e.g. min -1, flat 0.01, raw -0.505
				// gives -0.495 / -0.99 = -0.5.
				value = ( -( flat + raw ) ) / ( min + flat );
			} else {
				// Positive side scales to 1 at max, e.g. max 1, flat 0.01, raw 0.505 gives 0.495 /
				// 0.99 = 0.5.
				value = ( raw - flat ) / (max - flat);
			}
		}

		public String toString() {
			return "Axis: " + MotionEvent.axisToString( axis ) + "; range: [" + min + ( flat == 0.0f ? "" : "(" + flat + ")" ) + ", " + max + "]; value: " + value;
		}
	}

	public int getNumberOfAxes() {
		return axes.length;
	}

	/**
	 * Index is the position in axes, not an axis constant; out of range throws.
	 */
	public float getAxisValue( int index ) {
		return axes[index].value;
	}

	public int getAxisType( int index ) {
		return axes[index].axis;
	}

	public int getAxisIndex( int axisType ) {
		int i = 0;
		for ( AxisInfo axis : axes ) {
			if ( axis.axis == axisType )
				return i;
			i++;
		}
		// Else, return -1
		return -1;
	}

	/**
	 * Returns 0 when the pad has no such axis, the same as a centered axis.
	 */
	public float getAxisValueByType( int axisType ) {
		for ( AxisInfo axis : axes ) {
			if ( axis.axis == axisType )
				return axis.value;
		}
		// Else, return 0.0f
		return 0.0f;
	}

	/**
	 * values must hold at least getNumberOfAxes() entries.
	 */
	public void getAxisValues( float[] values ) {
		int i = 0;
		for ( AxisInfo axis : axes ) {
			values[i++] = axis.value;
		}
	}

	public String getDescriptor() {
		return descriptor;
	}

	public String getName() {
		return name;
	}
}
