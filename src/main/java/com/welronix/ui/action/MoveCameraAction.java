package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.view.View3D;
import com.welronix.util.Log;
import com.welronix.util.Point3D;

/**
 * Moves a {@link View3D}'s camera location over time. The action can either travel in a straight line between absoluted start and
 * end points, a straight line between the current position (at the start of the action) and an offset position, or along a bezier
 * curve based on either the absolute start and end points, or the current position at the start, the offset position at the end,
 * and an arbitrary number of maximum of 1 intermediate control points.
 */
public class MoveCameraAction extends BezierAction {
	private View3D viewToAnimate;
	/**
	 * Set for RELATIVE and FIRST_POINT_UNKNOWN; in both cases the first point is taken from the view
	 * when the action starts.
	 */
	private boolean updateInitialValues;
	/**
	 * For the target this only reaches setCameraTarget as its last argument; the camera location
	 * control points are applied as offsets from the camera's location at the start.
	 */
	private boolean isOffset;
	private float offsetOriginX;
	private float offsetOriginY;
	private float offsetOriginZ;
	/**
	 * When true, the three values are passed as spherical coordinates and any target arrays are
	 * ignored.
	 */
	private boolean isOrbit;

	/**
	 * Constructs a MoveCameraAction that will move the given view3D over the given duration to the given x, y, and z values,
	 * starting from the camera's location when the action first runs. <b>Note</b> The x, y, and z values are not values relative
	 * to your world scale, just the x, y, and z values relative to the {@link View3D}.getRootNode().
	 *
	 * @param physicsView The {@link View3D} whose camera will be moved.
	 * @param animTimeInMs The time of the animation.
	 * @param targetPosition The final location of your camera.
	 */
	public MoveCameraAction(View3D physicsView, float animTimeInMs, Point3D targetPosition) {
		this(physicsView, animTimeInMs, new float[][] { { 0, targetPosition.x }, { 0, targetPosition.y }, { 0, targetPosition.z } },
				BezierActionOffsetType.FIRST_POINT_UNKNOWN);
	}

	/**
	 * Constructs an orbiting MoveCameraAction that will move the given view3D's camera between the two given positions, which are
	 * passed to {@link View3D}'s spherical camera location.
	 *
	 * @param view3D The {@link View3D} whose camera will be moved.
	 * @param duration The time (seconds) to complete the action.
	 * @param startX The x position to start the camera at.
	 * @param startY The y position to start the camera at .
	 * @param startZ The z position to start the camera at .
	 * @param targetX The x position to end the camera at.
	 * @param targetY The y position to end the camera at .
	 * @param targetZ The z position to end the camera at .
	 */
	public MoveCameraAction(View3D view3D, float duration, float startX, float startY, float startZ, float targetX, float targetY,
			float targetZ) {
		// isOrbit is set after the delegated constructor because the shared constructor always
		// leaves it false.
		this(view3D, duration, new float[][] { { startX, targetX }, { startY, targetY }, { startZ, targetZ } },
				BezierActionOffsetType.ABSOLUTE);
		isOrbit = true;
	}

	/**
	 * Constructs a MoveCameraAction that will move the given view3D over the 0 duration to the given position
	 * 
	 * @param view3D The {@link View3D} whose camera will be moved.
	 * @param targetPosition The {@link com.welronix.util.Point3D} that the camera should move to.
	 */
	public MoveCameraAction(View3D view3D, Point3D targetPosition) {
		// A single control point with zero duration moves the camera straight to the target.
		this(view3D, 0, new float[][] { { targetPosition.x }, { targetPosition.y }, { targetPosition.z } },
				BezierActionOffsetType.ABSOLUTE);
	}

	/**
	 * Creates a new MoveCameraAction that uses the given control points to move the given View3D's camera and/or target point around.
	 * The values of the control points are interpreted according to the given points type. See the constructor for
	 * {@link BezierAction} for more details. There must be either 3 control positions (one for each value of the camera location)
	 * or 6, in which case the remaining 3 arrays are the same points for the target position.
	 * 
	 * @param viewToAnimate The (3d) View whose camera will be moved.
	 * @param duration The duration of the action (in seconds).
	 * @param cameraControlPoints The control points to interpolate between. This array of arrays must include either 3 or 6
	 *            position arrays, one array per interpolated value. The camera's x, y, and z values must be the first 3 arrays in
	 *            the array, and in that order. If the camera's target (x, y, and z) values are included, they must be the next 3
	 *            arrays in the array. The number of control positions must match the number of control positions in all of the other
	 *            arrays in the structure.
	 * @param pointsType The type of points that are contained in the cameraControlPoints array. See {@link BezierAction} for more
	 *            details.
	 */
	public MoveCameraAction(View3D viewToAnimate, float duration, float[][] cameraControlPoints, BezierActionOffsetType pointsType) {
		super(duration, cameraControlPoints);
		// This check runs after super has already received the arrays, because a Java constructor
		// must call super first.
		if (cameraControlPoints.length != 3 && cameraControlPoints.length != 6) {
			throw new IllegalArgumentException("Move camera actions must have either 3 or 6 control point arrays.");
		}
		this.viewToAnimate = viewToAnimate;
		updateInitialValues = (pointsType != BezierActionOffsetType.ABSOLUTE);
		isOffset = (pointsType == BezierActionOffsetType.RELATIVE);
	}

	public static MoveCameraAction createOrbitAction(View3D viewToAnimate, float duration, float[][] cameraControlPoints) {
		MoveCameraAction result = new MoveCameraAction(viewToAnimate, duration, cameraControlPoints, BezierActionOffsetType.ABSOLUTE);
		result.isOrbit = true;
		return result;
	}

	protected MoveCameraAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) {
		Log.tagD("MoveCameraAction", "Saving/Loading MoveCameraActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver state) {
		Log.tagD("MoveCameraAction", "Saving/Loading MoveCameraActions is not implemented");
	}

	@Override
	protected void prepareForFirstUpdate() {
		// Unlike MoveAction this has no prepared flag, so the first point is read from the view
		// again each time this is called.
		if (updateInitialValues) {
			controlPoints[0][0] = viewToAnimate.getCameraLocationX();
			controlPoints[1][0] = viewToAnimate.getCameraLocationY();
			controlPoints[2][0] = viewToAnimate.getCameraLocationZ();
			if (isOffset) {
				offsetOriginX = controlPoints[0][0];
				offsetOriginY = controlPoints[1][0];
				offsetOriginZ = controlPoints[2][0];
				controlPoints[0][0] = 0;
				controlPoints[1][0] = 0;
				controlPoints[2][0] = 0;
			}
			// A six-array action also takes its starting target from the view, so the target
			// begins where it currently is.
			if (controlPoints.length > 3) {
				controlPoints[3][0] = viewToAnimate.getCameraTargetX();
				controlPoints[4][0] = viewToAnimate.getCameraTargetY();
				controlPoints[5][0] = viewToAnimate.getCameraTargetZ();
			}
		}
	}

	@Override
	protected void update(float[] controlPointAmounts) {
		if (isOrbit) {
			viewToAnimate.setCameraLocationSpherical(controlPointAmounts[0], controlPointAmounts[1], controlPointAmounts[2]);
		} else {
			viewToAnimate.setCameraLocation(offsetOriginX + controlPointAmounts[0], offsetOriginY + controlPointAmounts[1],
					offsetOriginZ + controlPointAmounts[2]);
			// A three-array action leaves the camera target as it is.
			if (controlPointAmounts.length >= 6) {
				viewToAnimate.setCameraTarget(controlPointAmounts[3], controlPointAmounts[4], controlPointAmounts[5], isOffset);
			}
		}
	}
}
