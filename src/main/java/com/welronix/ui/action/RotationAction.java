package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.util.Log;

/**
 * A BezierAction that rotates a {@link Rotatable}.
 * 
 */
public class RotationAction extends BezierAction {
	private boolean isOffset;
	private boolean resetFirstPoint;
	private Rotatable rotatable;
	private boolean prepared;

	/**
	 * Creates an action that rotates the given {@link Rotatable} from the given start angle to the given end angle. Both angles are
	 * in radians.
	 * 
	 * @param rotatable The object to rotate.
	 * @param duration The duration of the action.
	 * @param startAngle The angle at the start of the action, in radians.
	 * @param endAngle The angle at the end of the action, in radians.
	 */
	public RotationAction(Rotatable rotatable, float duration, float startAngle, float endAngle) {
		// The single row of angles becomes the only control-point row of the bezier.
		this(rotatable, duration, new float[] { startAngle, endAngle }, BezierActionOffsetType.ABSOLUTE);
	}

	/**
	 * Creates an action that rotates the given {@link Rotatable} to the given end angle, beginning at its initial angle when the
	 * action starts. Both angles are in radians.
	 * 
	 * @param rotatable The object to rotate.
	 * @param duration The duration of the action.
	 * @param angle The angle at the end of the action, in radians.
	 */
	public RotationAction(Rotatable rotatable, float duration, float angle) {
		// The leading 0 is replaced by the current rotation when the action first runs.
		this(rotatable, duration, new float[] { 0, angle }, BezierActionOffsetType.FIRST_POINT_UNKNOWN);
	}

	/**
	 * Creates an action that rotates given {@link Rotatable} by the given angle, beginning at its initial angle when the action
	 * starts. The angle is in radians.
	 * 
	 * @param rotatable The object to rotate.
	 * @param duration The duration of the action.
	 * @param angleAmount The amount to rotate for the whole action, in radians.
	 */
	public static RotationAction createRelativeRotation(Rotatable rotatable, float duration, float angleAmount) {
		return new RotationAction(rotatable, duration, new float[] { 0, angleAmount }, BezierActionOffsetType.RELATIVE);
	}

	/**
	 * Creates an action that interprets the first and last angles given based on the given pointsType, and rotates the given
	 * {@link Rotatable} by that amount. See {@link BezierAction} for more details.
	 * 
	 * @param rotatable The object to rotate.
	 * @param duration The duration of the action.
	 * @param angles The angles in the action. The first angle is the start angle and the last is the final angle. Any angles in between
	 *            are used the same as the other types of actions (i.e. control points).
	 * @param pointsType The type of angles that are included in the control points. See {@link BezierAction} for more details.
	 */
	public RotationAction(Rotatable rotatable, float duration, float[] angles, BezierActionOffsetType pointsType) {
		super(duration, new float[][] { angles });
		this.rotatable = rotatable;
		// FIRST_POINT_UNKNOWN replaces only the start angle, while RELATIVE adds the current angle
		// to every angle.
		resetFirstPoint = (pointsType != BezierActionOffsetType.ABSOLUTE);
		isOffset = (pointsType == BezierActionOffsetType.RELATIVE);
	}

	protected RotationAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) {
		Log.tagD("RotationAction", "Saving/Loading RotationActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver state) {
		Log.tagD("RotationAction", "Saving/Loading RotationActions is not implemented");
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (!prepared) {
			prepared = true;
			if (resetFirstPoint) {
				float currentAngle = rotatable.getRotation();
				// Example: at 1.0 rad, relative angles {0, 0.5} become {1.0, 1.5}.
				if (isOffset) {
					int count = controlPoints[0].length;
					for (int i = 0; i < count; i++) {
						controlPoints[0][i] += currentAngle;
					}
				} else {
					controlPoints[0][0] = currentAngle;
				}
			}
		}
	}

	@Override
	public void rewind() {
		super.rewind();
		// Undo only after a preparation so that rewinding twice does not subtract twice.
		if (prepared) {
			prepared = false;
			if (isOffset) {
				// The start angle is the angle added at preparation, since relative arrays begin
				// with 0.
				float startAngle = controlPoints[0][0];
				int count = controlPoints[0].length;
				for (int i = 0; i < count; i++) {
					controlPoints[0][i] -= startAngle;
				}
			}
		}
	}

	@Override
	protected void update(float[] controlPointAmounts) {
		rotatable.setRotation(controlPointAmounts[0]);
	}

}
