/*
 * 3D position access: read or set X, Y and Z separately, or together as a Point3D, optionally
 * filled into a result.
 */
package com.welronix.ui.interfaces;

import com.welronix.util.Point3D;

public interface Movable3D
{
	public float getX();
	public float getY();
	public float getZ();
	public Point3D getPosition(Point3D resultPoint);
	public Point3D getPosition();
	public void setX(float xValue);
	public void setY(float yValue);
	public void setZ(float zValue);
	public void setPosition(float x, float y, float z);
	public void setPosition(Point3D point);
	
}
