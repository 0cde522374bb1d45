/*
 * Base for convex polyhedra whose local bounding box is cached natively; recalcLocalAabb asks
 * native code to recompute it.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public abstract class PolyhedralConvexAabbCachingShape extends ConvexShape
{

	protected PolyhedralConvexAabbCachingShape(long nativeShape)
	{
		super(nativeShape);
	}
	
	public void recalcLocalAabb()
	{
		recalcLocalAabb(shape);
	}
	
	private native void recalcLocalAabb(long nativeShape);
	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
