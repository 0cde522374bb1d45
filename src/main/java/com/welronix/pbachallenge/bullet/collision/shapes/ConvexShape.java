/*
 * Base for convex shapes, passing their collision margin and local scaling on to native code.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;

public abstract class ConvexShape extends CollisionShape
{
	protected ConvexShape(long nativeShape)
	{
		super(nativeShape);
	}

	public void setMargin(float collisionMargin)
	{
		setMargin(shape, collisionMargin);
	}

	public float getMargin()
	{
		return getMargin(shape);
	}

	/**
	 * Reads scaling.components, so scaling must not be null.
	 */
	public void setLocalScaling(Vector3 scaling)
	{
		setLocalScaling(shape, scaling.components);
	}

	/**
	 * Fills and returns scaling, allocating a new Vector3 only when null is passed, so callers can
	 * reuse one vector.
	 */
	public Vector3 getLocalScaling(Vector3 scaling)
	{
		if (scaling == null)
			scaling = new Vector3();
		getLocalScaling(shape, scaling.components);
		return scaling;
	}
	
	private native void setLocalScaling(long nativeShape, float[] scaling);
	private native void getLocalScaling(long nativeShape, float[] scaling);
	private native void setMargin(long nativeShape, float collisionMargin);
	private native float getMargin(long nativeShape);
}
