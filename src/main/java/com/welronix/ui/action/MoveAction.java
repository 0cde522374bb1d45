package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Log;
import com.welronix.util.Point;

/**
 * A MoveAction is used to move a {@link Movable} between two points. These can be other absolute points, or offsets relative to the
 * current position of the Movable when the Action is first run.
 *
 */
public class MoveAction extends BezierAction {
	/**
	 * Rows of controlPoints are shifted in place by prepareForFirstUpdate and shifted back by
	 * rewind, so the caller's array is changed while the action runs.
	 */
	private Movable movable;
	private boolean offsetAtStart;
	private boolean resetFirstPoint;
	/**
	 * Guards against adding the current position twice if prepareForFirstUpdate is called again
	 * before a rewind.
	 */
	private boolean prepared;
	private boolean integerPointsOnly;

	/**
	 * Creates a MoveAction that moves the given movable from the given start to the given end position. Units are relative to
	 * the parent view (0, 0 is top left, postive x is right, positive Y is down, unless the parent view is scaled).
	 * 
	 * @param movable The Movable to move.
	 * @param duration The time (seconds) should take to move.
	 * @param start The location of the top left corner at the start of the action.
	 * @param end The location of the top left corner at the end of the action.
	 */
	public MoveAction(Movable movable, float duration, Point start, Point end) {
		// Row 0 holds the X values and row 1 the Y values, one column per control point.
		this(movable, duration, new float[][] { { start.x, end.x }, { start.y, end.y } }, BezierActionOffsetType.ABSOLUTE);
	}

	/**
	 * Creates a MoveAction that moves the given movable from the Movables starting locations to the given end point.
	 * 
	 * @param movable The Movable to move.
	 * @param duration The time it should take to move (seconds).
	 * @param end The location of the top left corner at the end of the action.
	 */
	public MoveAction(Movable movable, float duration, Point end) {
		// The leading 0 is a placeholder that prepareForFirstUpdate overwrites with the position
		// read from the movable.
		this(movable, duration, new float[][] { { 0, end.x }, { 0, end.y } }, BezierActionOffsetType.FIRST_POINT_UNKNOWN);
	}

	/**
	 * Creates a MoveAction that moves the given movable from the Movables starting location to the given point relative to it's
	 * start location.
	 * 
	 * @param movable The Movable to move.
	 * @param duration The duration of the move (seconds).
	 * @param end The point relative to the movables top left corner that the movable should end at.
	 * @return An action that will move the movable relative to its position when the Action first runs.
	 */
	public static MoveAction createRelativeMovement(Movable movable, float duration, Point end) {
		return new MoveAction(movable, duration, new float[][] { { 0, end.x }, { 0, end.y } }, BezierActionOffsetType.RELATIVE);
	}

	/**
	 * Creates a MoveAction that moves the given movable from the given start to the given end position with a bezier curve. Units
	 * are relative to the parent view (0, 0 is top left, postive x is right, positive Y is down, unless the parent view is scaled).
	 * 
	 * @param movable The Movable to move.
	 * @param duration The time (seconds) should take to move.
	 * @param start The location of the top left corner at the start of the action.
	 * @param middle The middle control point for the bezier curve.
	 * @param end The location of the top left corner at the end of the action.
	 */
	public MoveAction(Movable movable, float duration, Point start, Point middle, Point end) {
		this(movable, duration, new float[][] { { start.x, middle.x, end.x }, { start.y, middle.y, end.y } },
				BezierActionOffsetType.ABSOLUTE);
	}

	/**
	 * Creates a MoveAction that moves the given movable from it's starting location to the given end point with a bezier curve.
	 * 
	 * @param movable The Movable to move.
	 * @param duration The duration of the move (seconds).
	 * @param middle The middle control point of the bezier curve, relative to the movables top left corner when the action starts.
	 * @param end The point relative to the movables top left corner that the movable should end at.
	 * @return An action that will move the movable relative to its position when the Action first runs.
	 */
	public static MoveAction createRelativeMovement(Movable movable, float duration, Point middle, Point end) {
		return new MoveAction(movable, duration, new float[][] { { 0, middle.x, end.x }, { 0, middle.y, end.y } },
				BezierActionOffsetType.RELATIVE);
	}

	/**
	 * Creates a MoveAction that interprets the given control points for an absolute movement motion. The first control point in the
	 * controlPoints array specifies the X values at each control point, and the second control point specifies the Y values at each
	 * control point.
	 * 
	 * @param movable The Movable to move.
	 * @param duration The duration of the action (seconds).
	 * @param controlPoints The control points for the action. The first array specifies the X values for each control point, and the
	 *            second position specifies the Y values for each control point. There must be at least 2 control points, although
	 *            additional points may be added for smoother motion.
	 */
	public MoveAction(Movable movable, float duration, float[][] controlPoints) {
		this(movable, duration, controlPoints, BezierActionOffsetType.ABSOLUTE);
	}

	/**
	 * Creates a MoveAction that interprets the given control points according to the given points type. See the constructor for
	 * {@link BezierAction} for more details.
	 * 
	 * @param movable The Movable to move.
	 * @param duration The duration of the action (seconds).
	 * @param controlPoints The control points for the action. The first array specifies the X values for each control point, and the
	 *            second position specifies the Y values for each control point. There must be at least 2 control points, although
	 *            additional points may be added for smoother motion.
	 * @param pointsType Defines the type of points that are in the control points array. See {@link BezierAction} for more details.
	 */
	public MoveAction(Movable movable, float duration, float[][] controlPoints, BezierActionOffsetType pointsType) {
		super(duration, controlPoints);
		// RELATIVE adds the starting position to every point, while FIRST_POINT_UNKNOWN replaces
		// only the first point and leaves the rest absolute.
		offsetAtStart = (pointsType == BezierActionOffsetType.RELATIVE);
		resetFirstPoint = pointsType != BezierActionOffsetType.ABSOLUTE;
		this.movable = movable;
	}

	protected MoveAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) {
		Log.tagD("MoveAction", "Saving/Loading MoveActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver state) {
		Log.tagD("MoveAction", "Saving/Loading MoveActions is not implemented");
	}

	/**
	 * If {@link #setIntegerPointsOnly(boolean)} is set to true, this will return true. If {@link #setIntegerPointsOnly(boolean)} is
	 * set to false or has not been called, this will return false.
	 */
	public boolean getIntegerPointsOnly() {
		return integerPointsOnly;
	}

	/**
	 * If set to true, only integer values for position will be sent to the {@link Movable#setPosition(float, float)} method.
	 * 
	 * @param integerPointsOnly
	 */
	public void setIntegerPointsOnly(boolean integerPointsOnly) {
		this.integerPointsOnly = integerPointsOnly;
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (!prepared) {
			prepared = true;
			if (resetFirstPoint) {
				float currentX = movable.getX();
				float currentY = movable.getY();
				// Example: a movable at (10, 20) with points {0, 5} and {0, -3} moves along {10,
				// 15} and {20, 17}.
				if (offsetAtStart) {
					int count = controlPoints[0].length;
					for (int i = 0; i < count; i++) {
						controlPoints[0][i] += currentX;
						controlPoints[1][i] += currentY;
					}
				} else {
					controlPoints[0][0] = currentX;
					controlPoints[1][0] = currentY;
				}
			}
		}
	}

	@Override
	protected void update(float[] controlPointAmounts) {
		if (integerPointsOnly) {
			// Math.round on a float returns an int, so halves round toward positive infinity: 2.5
			// becomes 3 and -2.5 becomes -2.
			movable.setPosition(Math.round(controlPointAmounts[0]), Math.round(controlPointAmounts[1]));
		} else {
			movable.setPosition(controlPointAmounts[0], controlPointAmounts[1]);
		}
	}

	@Override
	public void rewind() {
		super.rewind();
		// Only an action that was prepared has shifted points to undo, so rewinding twice does not
		// subtract twice.
		if (prepared) {
			prepared = false;
			if (offsetAtStart) {
				int count = controlPoints[0].length;
				// The first point equals the start position added at preparation, because that
				// point began at 0 in every relative factory; subtracting it restores the offsets.
				float startX = controlPoints[0][0];
				float startY = controlPoints[1][0];
				for (int i = 0; i < count; i++) {
					controlPoints[0][i] -= startX;
					controlPoints[1][i] -= startY;
				}
			}
		}
	}
}
