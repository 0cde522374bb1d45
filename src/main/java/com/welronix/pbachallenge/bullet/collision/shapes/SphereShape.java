/*
 * Creates a native sphere of radius r and computes its inertia in native code.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class SphereShape extends ConvexShape
{
	public SphereShape(float r)
	{
		super(createSphere(r));
	}
	
	private static native long createSphere(float r);
	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
