/*
 * Colour access on top of Fadable: read or set red, green and blue one at a time, or the whole
 * colour, optionally into a result.
 */
package com.welronix.ui.interfaces;

import com.welronix.util.RGBAColor;

public interface Colorable extends Fadable
{
	public float getRed();
	public float getGreen();
	public float getBlue();
	public RGBAColor getColor();
	public RGBAColor getColor(RGBAColor resultColor);
	public void setRed(float color);
	public void setGreen(float color);
	public void setBlue(float color);
	public void setColor(float r, float g, float b, float a);
	public void setColor(RGBAColor color);
}
