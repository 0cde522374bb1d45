/*
 * 3D scaling: read each axis, and set all three uniformly, all separately, or one axis at a time.
 */
package com.welronix.ui.interfaces;

public interface Scalable3D
{
	public float getScaleX();
	public float getScaleY();
	public float getScaleZ();
	
	public void setScale(float scaleFactor);
	public void setScale(float scaleX, float scaleY, float scaleZ);

	public void setScaleX(float scaleX);
	public void setScaleY(float scaleY);
	public void setScaleZ(float scaleZ);
	
}
