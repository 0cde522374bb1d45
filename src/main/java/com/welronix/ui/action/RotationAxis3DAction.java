/*
 * Turns a Bezier-interpolated angle, which runs from 0 to amountToAnimate, into step-by-step
 * rotations of a Rotatable3D about one axis. Each update applies only the change since the
 * previous update. It applies that change through rotateX/Y/Z for the object's own axes or
 * rotateParentX/Y/Z for the parent's axes, so rotations made elsewhere in the meantime are kept.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Rotatable3D;
import com.welronix.util.Axis3D;
import com.welronix.util.Log;

/**
 * A BezierAction to rotate a {@link Rotatable3D} around a set axis so that rotations can be added to one another even if the
 * rotations axies change.
 * 
 */
public class RotationAxis3DAction extends BezierAction {
	private Rotatable3D object;
	private Axis3D axis;
	/**
	 * Last interpolated angle handed to update; only the difference from it is applied each step.
	 */
	private float prevRadians;
	/**
	 * True selects the object's own axes, false selects the parent's axes.
	 */
	private boolean objectAxes;

	public RotationAxis3DAction(Rotatable3D object, float duration, float amountToAnimate, Axis3D axis, boolean objectRelativeAxis) {
		super(duration, new float[][] { { 0, amountToAnimate } });
		this.object = object;
		this.axis = axis;
		objectAxes = objectRelativeAxis;
	}

	protected RotationAxis3DAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) {
		Log.tagD("RotationAxis3DAction", "Saving/Loading RotationAxis3DActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver state) {
		Log.tagD("RotationAxis3DAction", "Saving/Loading RotationAxis3DActions is not implemented");
	}

	@Override
	public void rewind() {
		// A replay starts again from the first control point, angle 0.
		prevRadians = 0;
		super.rewind();
	}

	@Override
	protected void update(float[] controlPointAmounts) {
		// Example: amounts 0.2 then 0.5 rotate by 0.2 then 0.3, totalling 0.5.
		float deltaRadians = controlPointAmounts[0] - prevRadians;
		prevRadians = controlPointAmounts[0];
		if (objectAxes) {
			switch (axis) {
			case X:
				object.rotateX(deltaRadians);
				break;
			case Y:
				object.rotateY(deltaRadians);
				break;
			case Z:
				object.rotateZ(deltaRadians);
				break;
			default:
				break;
			}
		} else {
			switch (axis) {
			case X:
				object.rotateParentX(deltaRadians);
				break;
			case Y:
				object.rotateParentY(deltaRadians);
				break;
			case Z:
				object.rotateParentZ(deltaRadians);
				break;
			default:
				break;
			}
		}
	}

}
