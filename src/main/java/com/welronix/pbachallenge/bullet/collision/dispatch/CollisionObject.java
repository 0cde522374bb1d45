/*
 * Wraps a native collision object handle and passes friction, activation-state and
 * continuous-collision settings on to native code. The constructor ties the handle to a
 * NativeObjectDestructionReference, so the native object is released through destroyObject rather
 * than by an explicit call here. Subclasses supply the handle, and every public method hands it to
 * a matching private native method, so no value is cached in Java.
 */
package com.welronix.pbachallenge.bullet.collision.dispatch;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

/**Entry of the collision system.
 * 
 * Each CollisionObject can be connected to a CollisionShape.
 * The shape can be shared between different collision objects.
 */
public abstract class CollisionObject
{
	/**
	 * Static, so the anonymous destroyer holds no reference to any wrapper instance and cannot
	 * keep one reachable.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_COLLISION_OBJECTS = new NativeObjectDestroyer()
	{
		@Override
		public void destroy(long nativeObject)
		{
			destroyObject(nativeObject);
		}
	};
	/**
	 * Public so other wrappers, such as BroadphaseProxy, can pass the handle to their own native
	 * calls; it is fixed at construction.
	 */
	public final long collisionObject;
	
	protected CollisionObject(long nativeObject)
	{
		collisionObject = nativeObject;
		// The reference object is not stored in a field; it pairs this wrapper with its handle and
		// the shared destroyer.
		new NativeObjectDestructionReference(this, collisionObject, DESTROYER_OF_COLLISION_OBJECTS);
	}
	
	public void setFriction(float f)
	{
		setFriction(collisionObject, f);
	}
	
	public float getFriction()
	{
		return getFriction(collisionObject);
	}
	
	//one of the activation state constants below
	public int getActivationState()
	{
		return getActivationState(collisionObject);
	}
	
	public void setActivationState(int newState)
	{
		setActivationState(collisionObject, newState);
	}
	
	public void forceActivationState(int newState)
	{
		forceActivationState(collisionObject, newState);
	}
	
	/**
	 * The force flag is passed to native code unchanged.
	 */
	public void activate(boolean force)
	{
		activate(collisionObject, force);
	}
	
	public float getCCDSweptSphereRadius()
	{
		return getCCDSweptSphereRadius(collisionObject);
	}
	
	public void setCCDSweptSphereRadius(float radius)
	{
		setCCDSweptSphereRadius(collisionObject, radius);
	}
	
	public float getCCDMotionThreshold()
	{
		return getCCDMotionThreshold(collisionObject);
	}
	
	public void setCCDMotionThreshold(float threshold)
	{
		setCCDMotionThreshold(collisionObject, threshold);
	}
	
	private static native void destroyObject(long nativeObject);
	private native void setFriction(long nativeObject, float f);
	private native float getFriction(long nativeObject);
	private native int getActivationState(long nativeObject);
	private native void setActivationState(long nativeObject, int newState);
	private native void forceActivationState(long nativeObject, int newState);
	private native void activate(long nativeObject, boolean force);
	private native float getCCDSweptSphereRadius(long nativeObject);
	private native void setCCDSweptSphereRadius(long nativeObject, float radius);
	private native float getCCDMotionThreshold(long nativeObject);
	private native void setCCDMotionThreshold(long nativeObject, float threshold);
	
	/**
	 * Values for get, set and forceActivationState; the setters pass any int to native code with
	 * no range check in Java.
	 */
	public static final int ACTIVE_TAG = 1;
	public static final int ISLAND_SLEEPING = 2;
	public static final int WANTS_DEACTIVATION = 3;
	public static final int DISABLE_DEACTIVATION = 4;
	public static final int DISABLE_SIMULATION = 5;
}
