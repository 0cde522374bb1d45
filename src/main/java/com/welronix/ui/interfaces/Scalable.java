/*
 * 2D scaling: read either axis, and set both uniformly, both separately, or one at a time.
 */
package com.welronix.ui.interfaces;

public interface Scalable
{
	public float getScaleX();
	public float getScaleY();
	
	public void setScale(float scaleFactor);
	public void setScale(float scaleX, float scaleY);

	public void setScaleX(float scaleX);
	public void setScaleY(float scaleY);
	
}
