/*
 * Creates a native plane from normal components and a plane constant; all four values reach native
 * code without checks in Java.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class StaticPlaneShape extends ConcaveShape
{
	public StaticPlaneShape(float planeNormalX, float planeNormalY, float planeNormalZ, float planeConstant)
	{
		super(createPlane(planeNormalX, planeNormalY, planeNormalZ, planeConstant));
	}
	
	private static native long createPlane(float planeNormalX, float planeNormalY, float planeNormalZ, float planeConstant);
	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
