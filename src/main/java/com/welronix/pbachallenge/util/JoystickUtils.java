/*
 * Reads left and right stick positions either from a game pad's current state or from a joystick
 * event. The left stick checks the main X or Y axis and falls back to the hat axis when that reads
 * zero, while the right stick uses Z and RZ. Every reader returns 0 when no listed axis has a
 * non-zero value.
 */
package com.welronix.pbachallenge.util;

import android.annotation.TargetApi;
import android.view.MotionEvent;

import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;

public class JoystickUtils {

	/**
	 * A null game pad gives 0; otherwise the first non-zero axis in argument order wins, e.g. X at
	 * 0 and hat X at -1 returns -1.
	 */
	private static float readJoystick(GamePad gamepad, int... axis) {
		if (gamepad != null) {
			float val;

			for (int a : axis) {
				val = gamepad.getAxisValueByType(a);

				if (val != 0)
					return val;
			}
		}

		return 0;
	}
	
	private static float readJoystick(JoystickEvent joystick, int... axis) {
		float val = 0;
		
		GamePad gamepad = joystick.getGamePad();
		
		for (int a : axis) {
			// The event holds values by index, so each axis type is mapped through the game pad;
			// -1 means the pad lacks that axis, and it is skipped.
			int index = gamepad.getAxisIndex(a);
			if (index != -1 && joystick.getAxisValue(index)!=0) {
				val = joystick.getAxisValue(index);
				break;
			}
		}
		
		return val;
	}

	@TargetApi(12)
	public static float readXLeftJoystick(GamePad gamepad) {
		return readJoystick(gamepad, MotionEvent.AXIS_X, MotionEvent.AXIS_HAT_X);
	}

	@TargetApi(12)
	public static float readYLeftJoystick(GamePad gamepad) {
		return readJoystick(gamepad, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_Y);	
	}

	@TargetApi(12)
	public static float readXRightJoystick(GamePad gamepad) {
		return readJoystick(gamepad, MotionEvent.AXIS_Z);
	}

	@TargetApi(12)
	public static float readYRightJoystick(GamePad gamepad) {
		return readJoystick(gamepad, MotionEvent.AXIS_RZ);
	}
	
	@TargetApi(12)
	public static float readXLeftJoystick(JoystickEvent joystick) {
		return readJoystick(joystick, MotionEvent.AXIS_X, MotionEvent.AXIS_HAT_X);
	}

	@TargetApi(12)
	public static float readYLeftJoystick(JoystickEvent joystick) {
		return readJoystick(joystick, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_Y);	
	}

	@TargetApi(12)
	public static float readXRightJoystick(JoystickEvent joystick) {
		return readJoystick(joystick, MotionEvent.AXIS_Z);
	}

	@TargetApi(12)
	public static float readYRightJoystick(JoystickEvent joystick) {
		return readJoystick(joystick, MotionEvent.AXIS_RZ);
	}

}
