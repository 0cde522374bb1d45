/*
 * In radians, a half turn is Math.PI and a full turn 2π.
 */
package com.welronix.ui.interfaces;

/**
 * Rotation in 2D, in radians.
 */
public interface Rotatable
{
	public float getRotation();
	public void setRotation(float rads);
}
