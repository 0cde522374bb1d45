/*
 * Base wrapper for native collision shapes that holds the handle and, at construction, ties it to
 * a destruction reference that calls destroyShape. Subclasses provide the native inertia
 * calculation, and the public calculateLocalInertia guards it.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

/**Shape for colliding.
 * 
 *  Shapes can be shared between multiple objects.
 */
public abstract class CollisionShape
{
	public final long shape;

	private static final NativeObjectDestroyer DESTROYER_OF_SHAPES = new NativeObjectDestroyer()
	{
		@Override
		public void destroy(long nativeObject)
		{
			destroyShape(nativeObject);
		}
	};
	private static native void destroyShape(long nativeShape);
	
	protected CollisionShape(long nativeShape)
	{
		shape = nativeShape;
		new NativeObjectDestructionReference(this, shape, DESTROYER_OF_SHAPES);
	}
	
	/**
	 * localInertia receives three values; arrays shorter than 3 are rejected before the native
	 * call.
	 */
	public void calculateLocalInertia(float mass, float[] localInertia)
	{
		if (localInertia.length < 3)
			throw new ArrayIndexOutOfBoundsException();
		calculateLocalInertia(shape, mass, localInertia);
	}
	
	protected abstract void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
