package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.util.Log;

/**
 * An action to scale from a single point.  If one dimension is provided, the X and Y scale will move in unison,  
 * if two are provided, the X and Y scales can move independently
 */
public class ScaleAction extends BezierAction
{
	private Scalable scalable;
	/**
	 * These default to 1 so absolute values pass through unchanged.
	 */
	private float initialScaleX = 1, initialScaleY = 1;
	private boolean relative;
	
	protected ScaleAction(PLStateLoader stateLoader)
	{
		super(stateLoader);
	}
	
	/**
	 * Creates a new ScaleAction which will scale the specified Scalable along the specified control points in the specified duration.
	 * @param scalable The object to be scaled.
	 * @param duration The duration of the action.
	 * @param controlPoints The control points of the scale action, must be one or two dimensional. If two dimensions,
	 * the X and Y scales will move independently.
	 * @param relative Whether the scale should be relative or absolute.
	 */
	public ScaleAction(Scalable scalable, float duration, float[][] controlPoints, boolean relative)
	{
		super(duration, controlPoints);
		// Only one or two dimensions are accepted. A third would be ignored by update.
		if (controlPoints.length < 1 || controlPoints.length > 2) 
		{
			throw new IllegalArgumentException("Scale Actions must have either 1 or 2 dimensions to animate.");
		}
		this.scalable = scalable;
		this.relative = relative;
	}

	/**
	 * Creates a new ScaleAction which will scale the specified Scalable along the specified control points in the specified duration.
	 * X and Y are scaled in unison.
	 * @param scalable The object to be scaled.
	 * @param duration The duration of the action.
	 * @param values The control points of the scale.
	 */
	public ScaleAction(Scalable scalable, float duration, float... values)
	{
		this(scalable, duration, new float[][] { values }, false);
	}

	/**
	 * The scale is multiplied by the scalable's scale at the first update, not at creation. For
	 * example, a scale of 2 and a value of 0.5 give 1.
	 */
	public static ScaleAction createRelativeScale(Scalable scalable, float duration, float... values)
	{
		return new ScaleAction(scalable, duration, new float[][] { values }, true);
	}

	/**
	 * Not implemented for ScaleActions.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
	{
		Log.tagD("ScaleAction", "Saving/Loading ScaleActions is not implemented");
	}
	
	/**
	 * Not implemented for ScaleActions.
	 */
	@Override
	public void saveState(PLStateSaver stateSaver)
	{
		Log.tagD("ScaleAction", "Saving/Loading ScaleActions is not implemented");
	}

	@Override
	protected void prepareForFirstUpdate()
	{
		// This is captured when the action starts, so changes made between construction and start
		// are included.
		if (relative)
		{
			initialScaleX = scalable.getScaleX();
			initialScaleY = scalable.getScaleY();
		}
	}

	@Override
	protected void update(float[] values)
	{
		float xScale = initialScaleX*values[0];
		// The last dimension drives Y. With one dimension this is index 0, so Y moves in unison
		// with X.
		float yScale = initialScaleY*values[values.length - 1];
		this.scalable.setScale(xScale, yScale);
	}
}
