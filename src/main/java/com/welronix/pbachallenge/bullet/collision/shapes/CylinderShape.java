/*
 * Creates a native cylinder whose axis is chosen through the nested enum.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class CylinderShape extends ConvexShape
{
	public CylinderShape(Axis axis, float radius, float halfHeight)
	{
		// The axis goes to native code as its ordinal (X 0, Y 1, Z 2), so reordering the enum
		// changes the native axis.
		super(createCylinder(axis.ordinal(), radius, halfHeight));
	}
	
	private static native long createCylinder(int axis, float radius, float halfHeight);
	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
	
	public enum Axis
	{
		AXIS_X,
		AXIS_Y,
		AXIS_Z
	}
}
