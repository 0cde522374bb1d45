package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Rotatable3D;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * A BezierAction to rotate a {@link Rotatable3D} around an axis of its choosing.
 * 
 */
public class Rotation3DAction extends BezierAction {
	private Rotatable3D myObject;
	/**
	 * The normalized axis and its pair products are cached so each update only needs one sin and
	 * one cos.
	 */
	private float x, y, z, xy, xz, yz, xx, yy, zz;
	/**
	 * Only allocated for relative rotations, where it holds the object's rotation at the start.
	 */
	private float[] rotationMatrix;
	private boolean angleIsAbsolute;

	/**
	 * Creates a Rotation3DAction that rotates a {@link Rotatable3D} by the given angle outward from its current position.
	 * 
	 * @param rotatable The object to rotate.
	 * @param duration The duration of the action.
	 * @param angle The angle to rotate the object.
	 * @param aX The X value of the vector to create the new rotated axis around.
	 * @param aY The Y value of the vector to create the new rotation axis around.
	 * @param aZ The Z value of the vector to create the new rotation axis around.
	 */
	public Rotation3DAction(Rotatable3D rotatable, float duration, float angle, float aX, float aY, float aZ) {
		this(rotatable, duration, 0, angle, aX, aY, aZ, false);
	}

	/**
	 * Creates a Rotation3DAction that sets the rotation of a {@link Rotatable3D} from the given start angle to the given end angle
	 * around the given axis.
	 * 
	 * @param rotatable The object to rotate.
	 * @param duration The duration of the action.
	 * @param startAngle The angle at the start of the action, in radians.
	 * @param endAngle The angle at the end of the action, in radians.
	 * @param aX The X value of the vector to create the new rotated axis around.
	 * @param aY The Y value of the vector to create the new rotation axis around.
	 * @param aZ The Z value of the vector to create the new rotation axis around.
	 */
	public Rotation3DAction(Rotatable3D rotatable, float duration, float startAngle, float endAngle, float aX, float aY, float aZ) {
		this(rotatable, duration, startAngle, endAngle, aX, aY, aZ, true);
	}

	private Rotation3DAction(Rotatable3D rotatable, float duration, float startAngle, float endAngle, float aX, float aY, float aZ,
			boolean absoluteAngle) {
		super(duration, new float[][] { { startAngle, endAngle } });
		// A zero-length axis makes d zero, and the divisions below then give NaN components.
		float d = (float) Math.sqrt(aX * aX + aY * aY + aZ * aZ);
		angleIsAbsolute = absoluteAngle;
		// Relative rotations are composed with the starting rotation, which needs the buffer that
		// prepareForFirstUpdate fills.
		if (!angleIsAbsolute) {
			rotationMatrix = new float[9];
		}
		myObject = rotatable;
		x = aX / d;
		y = aY / d;
		z = aZ / d;
		xy = x * y;
		xz = x * z;
		yz = y * z;
		xx = x * x;
		yy = y * y;
		zz = z * z;
	}

	public static Rotation3DAction createAbsoluteRotation(Rotatable3D rotatable, float duration, float startAngle, float endAngle,
			float aX, float aY, float aZ) {
		return new Rotation3DAction(rotatable, duration, startAngle, endAngle, aX, aY, aZ);
	}

	protected Rotation3DAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) throws StateSaverException {
		super.initWithStateLoader(state);
		myObject = (Rotatable3D) state.getSavable("object");
		x = state.getFloat("x");
		y = state.getFloat("y");
		z = state.getFloat("z");
		angleIsAbsolute = state.getBoolean("angleIsAbsolute");
		if (!angleIsAbsolute) {
			rotationMatrix = new float[9];
			// Saves without the starting rotation leave it zero, as before it was saved.
			List<?> matrix = state.getSavedList("rotationMatrix");
			for (int i = 0; matrix != null && i < rotationMatrix.length; i++) {
				rotationMatrix[i] = PropertyListFetcher.convertToFloat(matrix.get(i), 0f);
			}
		}
		// Only x, y and z are saved, so the products are rebuilt from them after loading.
		xy = x * y;
		xz = x * z;
		yz = y * z;
		xx = x * x;
		yy = y * y;
		zz = z * z;
	}

	@Override
	public void saveState(PLStateSaver state) throws StateSaverException {
		super.saveState(state);
		saveObject(state, "object", myObject);
		state.putFloat("x", x);
		state.putFloat("y", y);
		state.putFloat("z", z);
		state.putBoolean("angleIsAbsolute", angleIsAbsolute);
		if (rotationMatrix != null) {
			List<Float> matrix = new ArrayList<Float>(rotationMatrix.length);
			for (float value : rotationMatrix) {
				matrix.add(value);
			}
			state.putEncodedList("rotationMatrix", matrix);
		}
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (!angleIsAbsolute) {
			myObject.getRotation(rotationMatrix);
		}
	}

	@Override
	protected void update(float[] controlPointAmounts) {
		float c = (float) Math.cos(controlPointAmounts[0]);
		float s = (float) Math.sin(controlPointAmounts[0]);
		float dc = 1 - c;

		// This is the axis-angle rotation matrix with c = cos and s = sin; for axis (0, 0, 1) it
		// reduces to the Z rotation [c -s 0; s c 0; 0 0 1].
		float a11 = xx * dc + c;
		float a12 = xy * dc - z * s;
		float a13 = xz * dc + y * s;

		float a21 = xy * dc + z * s;
		float a22 = yy * dc + c;
		float a23 = yz * dc - x * s;

		float a31 = xz * dc - y * s;
		float a32 = yz * dc + x * s;
		float a33 = zz * dc + c;
		if (angleIsAbsolute) {
			myObject.setRotationArbitrary(a11, a12, a13, a21, a22, a23, a31, a32, a33);
		} else {
			float b11 = rotationMatrix[0];
			float b12 = rotationMatrix[1];
			float b13 = rotationMatrix[2];
			float b21 = rotationMatrix[3];
			float b22 = rotationMatrix[4];
			float b23 = rotationMatrix[5];
			float b31 = rotationMatrix[6];
			float b32 = rotationMatrix[7];
			float b33 = rotationMatrix[8];

			// Multiplies the starting rotation B by the new rotation A (B x A), so the new turn is
			// applied in the object's own starting frame.
			myObject.setRotationArbitrary(b11 * a11 + b12 * a21 + b13 * a31, b11 * a12 + b12 * a22 + b13 * a32, b11 * a13 + b12 * a23
					+ b13 * a33, b21 * a11 + b22 * a21 + b23 * a31, b21 * a12 + b22 * a22 + b23 * a32, b21 * a13 + b22 * a23 + b23
					* a33, a11 * b31 + a21 * b32 + b33 * a31, b31 * a12 + b32 * a22 + b33 * a32, b31 * a13 + b32 * a23 + b33 * a33);
		}
	}
}
