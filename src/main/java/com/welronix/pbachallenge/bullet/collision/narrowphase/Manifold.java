/*
 * Wraps a native contact manifold and maps its two bodies to Java CollisionObject wrappers through
 * the world given by setWorld. Every public query goes through checkValid, which throws
 * IllegalStateException once the subclass's isValid reports the manifold stale. Each body is
 * looked up once and cached, and contact points come back as ManifoldPoint views that read from
 * this manifold by index.
 */
package com.welronix.pbachallenge.bullet.collision.narrowphase;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;

/**Contact points between two collision objects.
 * 
 * Only valid during the simulation step in which it was fetched.
 * 
 */
public abstract class Manifold
{
	final long manifold;
	private DiscreteDynamicsWorld world;
	private CollisionObject body0;
	private CollisionObject body1;
	
	protected Manifold(long nativeObject)
	{
		manifold = nativeObject;
	}
	
	protected void setWorld(DiscreteDynamicsWorld theWorld)
	{
		world = theWorld;
	}
	
	public CollisionObject body0()
	{
		checkValid();
		// Lazy lookup: setWorld must have been called first, otherwise world is null here.
		if (body0 == null)
			body0 = world.findCollisionObject(getBody0(manifold));
		return body0;
	}
	
	public CollisionObject body1()
	{
		checkValid();
		if (body1 == null)
			body1 = world.findCollisionObject(getBody1(manifold));
		return body1;
	}
	
	public abstract boolean isValid();
	
	final void checkValid()
	{
		if (!isValid())
			throw new IllegalStateException("Manifold is invalid (do not use except in the step it is fetched.)");
	}
	
	public int size()
	{
		checkValid();
		return getNumContacts(manifold);
	}
	
	public ManifoldPoint getContactPoint(int index)
	{
		return getContactPoint(index, null);
	}
	
	public ManifoldPoint getContactPoint(int index, ManifoldPoint storage)
	{
		// size() runs checkValid, so a stale manifold fails here before the bounds test; with 2
		// contacts, index 2 or -1 throws.
		if (index >= size() || index < 0)
			throw new IndexOutOfBoundsException(index + " is invalid (" + size() + ")");
		// Passing a storage object lets callers reuse one ManifoldPoint across indices instead of
		// allocating a new one each time.
		if (storage == null)
			storage = new ManifoldPoint();
		storage.reinit(this, index);
		return storage;
	}
	
	private native long getBody0(long nativeManifold);
	private native long getBody1(long nativeManifold);
	private native int getNumContacts(long nativeManifold);
}
