/*
 * Creates a native shape from sphere centres given as packed x,y,z triples plus their radii;
 * neither array is checked in Java.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class MultiSphereShape extends ConvexShape
{
	public MultiSphereShape(float[] positionsXYZ, float[] radii)
	{
		super(createMultiSphereShape(positionsXYZ, radii));
	}
	
	private static native long createMultiSphereShape(float[] positionsXYZ, float[] radii);
	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
