/*
 * Builds a shape from child shapes placed by transforms, and mirrors each native add or remove in
 * a Java list that keeps the children reachable. Removal by index relies on list positions
 * matching native child positions, since both sides are updated in the same call.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.pbachallenge.bullet.linearmath.Transform;

import java.util.ArrayList;

public class CompoundShape extends CollisionShape
{
	private ArrayList<CollisionShape> children = new ArrayList<CollisionShape>();
	
	public CompoundShape()
	{
		// The native compound is created with quantized AABB compression switched on.
		super(makeCompoundShape(true));
	}
	
	public void addChildShape(Transform transform, CollisionShape child)
	{
		children.add(child);
		addChildShape(shape, transform.transform, child.shape);
	}
	
	/**
	 * Removes the first list entry equal to child; a shape that was never added is ignored.
	 */
	public void removeChildShape(CollisionShape child)
	{
		int idx = children.indexOf(child);
		if (idx >= 0)
			removeChildShape(idx);
	}
	
	/**
	 * An out-of-range idx throws IndexOutOfBoundsException from children.get before native code is
	 * reached.
	 */
	public void removeChildShape(int idx)
	{
		CollisionShape child = children.get(idx);
		children.remove(idx);
		removeChildShape(shape, idx);
	}
	
	private static native long makeCompoundShape(boolean useQuantizedAabbCompression);
	private native void addChildShape(long shape, long transform, long child);
	private native void removeChildShape(long shape, int idx);

	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
