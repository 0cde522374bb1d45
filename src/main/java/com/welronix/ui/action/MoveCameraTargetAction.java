package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.view.View3D;
import com.welronix.util.Log;

/**
 * Moves a {@link View3D}'s camera target location over time. The action can either travel in a straight line between absolute start
 * and end points, a straight line between the current position (at the start of the action) and an offset position, or along a
 * bezier curve based on either the absolute start and end points, or the current position at the start, the offset position at the
 * end, and an arbitrary number of maximum of 1 intermediate control points.
 */
public class MoveCameraTargetAction extends BezierAction {
	private View3D viewToAnimate;
	private boolean relative;
	private boolean resetFirstPoint;

	/**
	 * Constructs a MoveCameraTargetAction with no duration that will move the given view3D's camera target to the given x, y, and z
	 * values. <b>Note</b> The x, y, and z values are not values relative to your world scale, just the x, y, and z values relative to
	 * the {@link View3D}.getRootNode().
	 * 
	 * @param viewToAnimate the 3d view to animate
	 * @param targetX the new camera target x
	 * @param targetY the new camera target y
	 * @param targetZ the new camera target z
	 * @param relative if true, will move the camera target from its current location, if false, it will keep its end position the
	 *            same
	 */
	public MoveCameraTargetAction(View3D viewToAnimate, float targetX, float targetY, float targetZ, boolean relative) {
		// With one control point and zero duration, resetFirstPoint is false so the only point
		// keeps the target values given here.
		this(viewToAnimate, 0f, new float[][] { { targetX }, { targetY }, { targetZ } }, relative, false);
	}

	/**
	 * Constructs a MoveCameraTargetAction that will move the given view3D's camera target over the given duration from its current
	 * target to the given x, y, and z values. <b>Note</b> The x, y, and z values are not values relative to your world scale, just the
	 * x, y, and z values relative to the {@link View3D}.getRootNode().
	 * 
	 * @param viewToAnimate the 3d view to animate
	 * @param duration the length of the action (in seconds)
	 * @param targetX the new camera target x
	 * @param targetY the new camera target y
	 * @param targetZ the new camera target z
	 * @param relative if true, will move the camera target from its current location, if false, it will keep its end position the
	 *            same
	 */
	public MoveCameraTargetAction(View3D viewToAnimate, float duration, float targetX, float targetY, float targetZ, boolean relative) {
		// The leading zeros are placeholders that prepareForFirstUpdate fills with the current
		// camera target.
		this(viewToAnimate, duration, new float[][] { { 0, targetX }, { 0, targetY }, { 0, targetZ } }, relative, true);
	}

	/**
	 * Constructs a MoveCameraTargetAction that will move the given view3D along a straight line between the two given positions.
	 * <b>Note</b> The x, y, and z values are not values relative to your world scale, just the x, y, and z values relative to the
	 * {@link View3D}.getRootNode().
	 * 
	 * @param view3D the 3d view to animate
	 * @param duration the length of the action (in seconds)
	 * @param startX The x position to start the camera at.
	 * @param startY The y position to start the camera at .
	 * @param startZ The z position to start the camera at .
	 * @param targetX The x position to end the camera at.
	 * @param targetY The y position to end the camera at .
	 * @param targetZ The z position to end the camera at .
	 */
	public MoveCameraTargetAction(View3D view3D, float duration, float startX, float startY, float startZ, float targetX,
			float targetY, float targetZ, boolean relative) {
		// resetFirstPoint is false so the given start point is kept.
		this(view3D, duration, new float[][] { { startX, targetX }, { startY, targetY }, { startZ, targetZ } }, relative, false);
	}

	/**
	 * Creates a new MoveCameraTargetAction that uses the given 3 control points to move the given View3D's camera target around. The
	 * values of the control points are interpreted according to the relative value. See the constructor for {@link BezierAction} for
	 * more details. There must be 3 control positions (one for each value of the camera target.
	 * 
	 * @param viewToAnimate The (3d) View whose camera target will be moved.
	 * @param duration The duration of the action (in seconds).
	 * @param cameraControlPoints The control points to interperlate between. This array of arrays must include 3 position arrays, one
	 *            per interpolated value. The camera target's x, y, and z values must be the first 3 arrays in the array, and in that
	 *            order. The number of control positions must match the number of control positions in all of the other arrays in the
	 *            structure.
	 * @param relative If true, the control points' values are relative to where the camera target is when this action first runs. If
	 *            false, the values are absolute.
	 * @param resetFirstPoint If true, the first control point is replaced by the camera target when the action first runs.
	 */
	public MoveCameraTargetAction(View3D viewToAnimate, float duration, float[][] cameraControlPoints, boolean relative,
			boolean resetFirstPoint) {
		super(duration, cameraControlPoints);
		// Extra arrays beyond three pass this check but update reads only the first three.
		if (cameraControlPoints.length < 3) {
			throw new IllegalArgumentException("Move camera target actions must have 3 (x, y, z) target control point arrays.");
		}
		this.viewToAnimate = viewToAnimate;
		this.relative = relative;
		this.resetFirstPoint = resetFirstPoint;
	}

	protected MoveCameraTargetAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) {
		Log.tagD("MoveCameraTargetAction", "Saving/Loading MoveCameraTargetActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver state) {
		Log.tagD("MoveCameraTargetAction", "Saving/Loading MoveCameraTargetActions is not implemented");
	}

	@Override
	protected void prepareForFirstUpdate() {
		// Only the first point is replaced; the relative flag is passed to setCameraTarget and
		// never shifts the points.
		if (resetFirstPoint) {
			controlPoints[0][0] = viewToAnimate.getCameraTargetX();
			controlPoints[1][0] = viewToAnimate.getCameraTargetY();
			controlPoints[2][0] = viewToAnimate.getCameraTargetZ();
		}
	}

	@Override
	protected void update(float[] controlPointAmounts) {
		viewToAnimate.setCameraTarget(controlPointAmounts[0], controlPointAmounts[1], controlPointAmounts[2], relative);
	}
}
