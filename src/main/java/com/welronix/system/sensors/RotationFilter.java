/*
 * Turns raw three-axis sensor readings into axes that follow the screen. processData swaps and
 * negates x and y according to two things: the display rotation captured at construction and the
 * orientation the application requests at the moment of the call. It stores the result with z
 * unchanged, and the getters, getData and reset read or clear that stored triple.
 */
package com.welronix.system.sensors;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.welronix.system.ConcreteApplication;

public class RotationFilter extends Filter.Adapter {
	private float data[];
	/**
	 * Rotation of the default display, read once in the constructor; processData does not see
	 * later changes to the display rotation.
	 */
	private int defaultRotation;
	
	public RotationFilter() {
		data = new float[3];
		defaultRotation = ((WindowManager)ConcreteApplication.getConcreteApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	@Override
	public float getX() {
		return data[0];
	}

	@Override
	public float getY() {
		return data[1];
	}

	@Override
	public float getZ() {
		return data[2];
	}

	@Override
	public void reset() {
		data[0] = data[1] = data[2] = 0;
	}

	@Override
	public void getData(float[] newData) {
		// Copies the three stored values into newData, which must hold at least three elements.
		System.arraycopy(data, 0, newData, 0, data.length);
	}

	@Override
	public void processData(float x, float y, float z, float timeDelta) {
		int currentOrientation = ConcreteApplication.getConcreteApplication().getRequestedOrientation();
		switch (defaultRotation) {
		case Surface.ROTATION_0:
			switch (currentOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				data[0] = -y;
				data[1] = x;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			default:
				data[0] = x;
				data[1] = y;
			}
			break;
		case Surface.ROTATION_90:
			switch (currentOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				data[0] = -y;
				data[1] = x;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			default:
				data[0] = x;
				data[1] = y;
			}
			break;
		case Surface.ROTATION_180:
			switch (currentOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				data[0] = y;
				data[1] = -x;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			default:
				data[0] = -x;
				data[1] = -y;
			}
			break;
		case Surface.ROTATION_270:
			switch (currentOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				data[0] = y;
				data[1] = -x;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			default:
				data[0] = -x;
				data[1] = -y;
			}
		}
		data[2] = z;
	}

}
