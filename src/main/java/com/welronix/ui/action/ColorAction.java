/*
 * Animates a Colorable by passing three or four Bezier-interpolated components to setColor. With
 * three arrays, only red, green and blue change, and alpha is re-read from the current opacity on
 * each update. With resetFirstPoint set, the first control point is replaced by the target's
 * current color at the first update, so the animation starts from wherever the color already is.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;

public class ColorAction extends BezierAction {
	private Colorable colorable;
	private boolean resetFirstPoint;

	public ColorAction(Colorable colorable, float duration, RGBAColor startColor, RGBAColor endColor) {
		this(colorable, duration, new float[][] {
				new float[] { startColor.r, endColor.r }, 
				new float[] { startColor.g, endColor.g }, 
				new float[] { startColor.b, endColor.b }, 
				new float[] { startColor.a, endColor.a } }, false);
	}

	public ColorAction(Colorable colorable, float duration, RGBAColor endColor) {
		// The zero start values are placeholders that prepareForFirstUpdate overwrites.
		this(colorable, duration, new float[][] { 
				new float[] { 0, endColor.r }, 
				new float[] { 0, endColor.g }, 
				new float[] { 0, endColor.b }, 
				new float[] { 0, endColor.a } }, true);
	}
	
	public ColorAction(Colorable colorable, RGBAColor color) {
		this(colorable, 0.0f, new float[][] { new float[] { color.r }, new float[] { color.g }, new float[] { color.b }, new float[] { color.a } }, false);

	}

	public ColorAction(Colorable colorable, float duration, float[][] controlPoints, boolean resetFirstPoint) {
		super(duration, controlPoints);
		
		// Checked after super, which has already required equal-length, non-empty arrays.
		if(controlPoints.length<3 || controlPoints.length>4)
			throw new IllegalArgumentException("Color Actions must have either 3 or 4 control point arrays.");
		this.colorable = colorable;
		this.resetFirstPoint=resetFirstPoint;
	}
	
	/**Loader constructor
	 */
	protected ColorAction(PLStateLoader loader) {
		super(loader);
	}
	
	
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		this.colorable = (Colorable)loader.getSavable("colorable");
		this.resetFirstPoint = loader.getBoolean("resetFirstPoint");
	}
	
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		// A target that is not PLSavable skips saving entirely, base state included, and only
		// logs.
		if (this.colorable instanceof PLSavable){
			super.saveState(saver);
			saver.putConditionalSavable("colorable",(PLSavable)colorable);
			saver.putBoolean("resetFirstPoint", resetFirstPoint);
		} else {
			Log.tagD("ColorAction", "Cannot save ColorAction without a PLSavable target ("+ (colorable == null ? "null" : colorable.getClass()) + ")");
		}
	}
	
	
	@Override
	protected void prepareForFirstUpdate() {
		if(resetFirstPoint) {
			controlPoints[0][0]=colorable.getRed();
			controlPoints[1][0]=colorable.getGreen();
			controlPoints[2][0]=colorable.getBlue();
			// Only rgba actions take the current opacity as their start.
			if(controlPoints.length>3)
				controlPoints[3][0]=colorable.getOpacity();
		}
	}
	

	@Override
	protected void update(float[] values) {
		// With three arrays and an opacity of 0.8, each step calls setColor(r, g, b, 0.8).
		float alpha=values.length>3?values[3]:colorable.getOpacity();
		colorable.setColor(values[0], values[1], values[2], alpha);
	}
	
	

}
