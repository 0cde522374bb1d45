/*
 * Gives a view of one contact point, named by its manifold and index, whose getters read from
 * native code on each call. reinit rebinds the view, which is how Manifold.getContactPoint fills a
 * caller's storage object. Each getter first runs the manifold's checkValid, so reading after the
 * step in which the manifold was fetched throws IllegalStateException. Vector getters write into
 * the caller's Vector3 components array instead of returning a new vector.
 */
package com.welronix.pbachallenge.bullet.collision.narrowphase;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;

public class ManifoldPoint
{	
	private Manifold manifold;
	private int index;
	
	/**
	 * Package-private so only Manifold rebinds a point; before the first call manifold is null and
	 * every getter throws NullPointerException.
	 */
	void reinit(Manifold manifold, int index)
	{
		this.manifold = manifold;
		this.index = index;
	}
	
	public float getDistance()
	{
		manifold.checkValid();
		return getDistance(manifold.manifold, index);
	}
	
	public float getAppliedImpulse()
	{
		manifold.checkValid();
		return getAppliedImpulse(manifold.manifold, index);
	}
	
	/**
	 * output must not be null; native code fills output.components in place.
	 */
	public void getWorldPositionOnA(Vector3 output)
	{
		manifold.checkValid();
		getWorldPositionOnA(manifold.manifold, index, output.components);
	}

	public void getWorldPositionOnB(Vector3 output)
	{
		manifold.checkValid();
		getWorldPositionOnB(manifold.manifold, index, output.components);
	}
	
	public void getNormalWorldOnB(Vector3 output)
	{
		manifold.checkValid();
		getNormalWorldOnB(manifold.manifold, index, output.components);
	}
	
	public void getLocalPointA(Vector3 output)
	{
		manifold.checkValid();
		getLocalPointA(manifold.manifold, index, output.components);
	}
	
	public void getLocalPointB(Vector3 output)
	{
		manifold.checkValid();
		getLocalPointB(manifold.manifold, index, output.components);
	}
	
	private native float getDistance(long nativeManifold, int index);
	private native float getAppliedImpulse(long nativeManifold, int index);
	private native void getWorldPositionOnA(long nativeManifold, int index, float[] output);
	private native void getWorldPositionOnB(long nativeManifold, int index, float[] output);
	private native void getNormalWorldOnB(long nativeManifold, int index, float[] output);
	private native void getLocalPointA(long nativeManifold, int index, float[] output);
	private native void getLocalPointB(long nativeManifold, int index, float[] output);
}
