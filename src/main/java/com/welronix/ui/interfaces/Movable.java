/*
 * 2D position access: read or set X and Y separately, or together as a Point, optionally filled
 * into a result.
 */
package com.welronix.ui.interfaces;

import com.welronix.util.Point;

public interface Movable
{
	public float getX();
	public float getY();
	public Point getPosition(Point resultPoint);
	public Point getPosition();
	public void setX(float xValue);
	public void setY(float yValue);
	public void setPosition(float x, float y);
	public void setPosition(Point point);
	
}
