/*
 * Animates a View's background color by feeding four Bezier-interpolated components, red, green,
 * blue and alpha, to setBackgroundColor. Callers give both end colors, only the target color, a
 * single color set at once, or raw control arrays. With only a target, the start point is taken
 * from the view's current background at the first update.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.View;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;

public class BackgroundColorAction extends BezierAction {
	private View view;
	private boolean resetFirstPoint;
	/**
	 * Lazily created and shared by every instance as the buffer passed to getBackgroundColor.
	 */
	private static RGBAColor reader;
		
	
	public BackgroundColorAction(View view, float duration, RGBAColor startColor, RGBAColor endColor) {
		super(duration, createControlPoints(startColor, endColor));	
		resetFirstPoint=false;
		this.view=view;
	}

	public BackgroundColorAction(View view, float duration, RGBAColor endColor) {
		// The start point is a placeholder for prepareForFirstUpdate to overwrite.
		super(duration, createControlPoints(endColor,endColor));
		resetFirstPoint=true;
		this.view=view;
	}

	public BackgroundColorAction(View view, RGBAColor color) {
		// One point per component makes BezierAction output that color unchanged, over zero
		// duration.
		this(view, 0.0f, new float[][] { new float[] { color.r }, new float[] { color.g }, new float[] { color.b }, new float[] { color.a } }, false);

	}

	public BackgroundColorAction(View view, float duration, float[][] controlPoints, boolean resetFirstPoint) {
		super(duration, controlPoints);
		
		if(controlPoints.length<4)
			throw new IllegalArgumentException("Background color actions must specify 4 color components");

		this.resetFirstPoint=resetFirstPoint;
		this.view=view;

	}
	
	/**Loader constructor
	 * TODO Note that this cannot be saved or loaded.
	 */
	protected BackgroundColorAction(PLStateLoader loader) {
		super(loader);
	}
	
	/*(non-Javadoc)
	 * @see com.welronix.ui.action.BezierAction#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader)  {
		Log.tagD("BackgroundColorAction", "Saving/Loading BackgroundColorActions is not implemented");
	}
	
	/*(non-Javadoc)
	 * @see com.welronix.ui.action.BezierAction#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
	 */
	@Override
	public void saveState(PLStateSaver saver) {
		Log.tagD("BackgroundColorAction", "Saving/Loading BackgroundColorActions is not implemented");
	}
	
	private static float[][] createControlPoints(RGBAColor startColor, RGBAColor endColor) {
		return new float[][]{ 
				new float[] { startColor.r, endColor.r }, 
				new float[] { startColor.g, endColor.g }, 
				new float[] { startColor.b, endColor.b }, 
				new float[] { startColor.a, endColor.a }};
	}
	
	
	@Override
	protected void prepareForFirstUpdate() {
		if(resetFirstPoint) {
			if(reader==null)
				reader=new RGBAColor();
			RGBAColor backgroundColor=view.getBackgroundColor(reader);
			// For a two-point target of (1, 0, 0, 1) on a transparent view, the start becomes (1,
			// 0, 0, 0) and the halfway value (1, 0, 0, 0.5).
			if (backgroundColor.a != 0){
				controlPoints[0][0]=backgroundColor.r;
				controlPoints[1][0]=backgroundColor.g;
				controlPoints[2][0]=backgroundColor.b;
				controlPoints[3][0]=backgroundColor.a;
			} else {
				// transparent background: keep the target color and fade in from zero alpha
				controlPoints[3][0]=0;
			}
		}
	}

	/**
	 * values arrive in the order of the control arrays, so arrays past the fourth are ignored.
	 */
	protected void update(float[] values) {
		view.setBackgroundColor(values[0], values[1], values[2], values[3]);
	}
	

}
