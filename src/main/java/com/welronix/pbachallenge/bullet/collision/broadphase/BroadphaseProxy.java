/*
 * Reads and writes the collision filter group and mask of a collision object through native calls
 * keyed by that object's native handle. Each accessor passes on the handle held by the wrapped
 * CollisionObject, so the proxy keeps no filter state of its own. The constants are distinct
 * single bits that can be combined with bitwise OR into a group or a mask.
 */
package com.welronix.pbachallenge.bullet.collision.broadphase;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;

/**Acceleration structure for collision culling of pairs.
 */
public class BroadphaseProxy
{
	private CollisionObject object;
	/**
	 * Protected, so instances come only from this package or from subclasses; anObject must not be
	 * null, since every accessor reads its handle.
	 */
	protected BroadphaseProxy(CollisionObject anObject)
	{
		object = anObject;
	}
	/**Collision filtering group*/
	public short getCollisionFilterGroup()
	{
		return getCollisionFilterGroup(object.collisionObject);
	}
	/**Collision filtering group*/
	public void setCollisionFilterGroup(short group)
	{
		setCollisionFilterGroup(object.collisionObject, group);
	}
	/**Collision filtering mask*/
	public short getCollisionFilterMask()
	{
		return getCollisionFilterMask(object.collisionObject);
	}
	/**Collision filtering mask*/
	public void setCollisionFilterMask(short mask)
	{
		setCollisionFilterMask(object.collisionObject, mask);
	}
	
	private native short getCollisionFilterGroup(long nativeObject);
	private native short getCollisionFilterMask(long nativeObject);
	private native void setCollisionFilterGroup(long nativeObject, short group);
	private native void setCollisionFilterMask(long nativeObject, short mask);
	
	/**
	 * Each flag is a separate bit (1, 2, 4, 8, 16, 32), so for example DEFAULT_FILTER |
	 * STATIC_FILTER gives 3.
	 */
	public static final short DEFAULT_FILTER = 1;
	public static final short STATIC_FILTER = 2;
	public static final short KINEMATIC_FILTER = 4;
	public static final short DEBRIS_FILTER = 8;
	public static final short SENSOR_TRIGGER = 16;
	public static final short CHARACTER_FILTER = 32;
	public static final short ALL_FILTER = -1; //all bits set
	

}
