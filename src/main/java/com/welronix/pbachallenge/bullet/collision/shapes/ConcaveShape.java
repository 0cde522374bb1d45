package com.welronix.pbachallenge.bullet.collision.shapes;

/**Each can be represented by a triangle shape.
 */
public abstract class ConcaveShape extends CollisionShape
{
	/**
	 * Only wraps the handle; subclasses create the native shape.
	 */
	protected ConcaveShape(long nativeShape)
	{
		super(nativeShape);
	}
}
