/*
 * Creates a native slider constraint between two bodies, or between body B alone, from Transform
 * frames. It then exposes the lower and upper linear and angular limits as getters and setters.
 * Each one forwards directly to the native handle, with no copy kept in Java.
 */
package com.welronix.pbachallenge.bullet.dynamics.constraintsolver;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Transform;

public class SliderConstraint extends Constraint {
	public SliderConstraint(RigidBody rigidBodyA, RigidBody rigidBodyB, Transform frameInA, Transform frameInB, boolean useLinearReferenceFrameA) {
		super(makeConstraint(rigidBodyA.collisionObject, rigidBodyB.collisionObject, frameInA.transform, frameInB.transform, useLinearReferenceFrameA), rigidBodyA, rigidBodyB);
	}
	
	// TODO this crashes with null Transforms
	public SliderConstraint(RigidBody rigidBodyB, Transform frameInB, boolean useLinearReferenceFrameA) {
		// Body A is recorded as null in the base class, so getRigidBodyA returns null for
		// constraints built with this constructor.
		super(makeConstraint(rigidBodyB.collisionObject, frameInB.transform, useLinearReferenceFrameA), null, rigidBodyB);
	}
	
	/**
	 * The limits are read back from native state on every call, so a value set through the
	 * matching setter is what the native side stores.
	 */
	public float getLowerLinLimit() {
		return getLowerLinLimit(constraint);
	}
	
	public void setLowerLinLimit(float limit) {
		setLowerLinLimit(constraint, limit);
	}
	
	public float getUpperLinLimit() {
		return getUpperLinLimit(constraint);
	}
	
	public void setUpperLinLimit(float limit) {
		setUpperLinLimit(constraint, limit);
	}
	
	public float getLowerAngLimit() {
		return getLowerAngLimit(constraint);
	}
	
	public void setLowerAngLimit(float limit) {
		setLowerAngLimit(constraint, limit);
	}
	
	public float getUpperAngLimit() {
		return getUpperAngLimit(constraint);
	}
	
	public void setUpperAngLimit(float limit) {
		setUpperAngLimit(constraint, limit);
	}
	
	/**
	 * Frames are passed as their native transform handles, unlike the point-to-point constraint,
	 * which copies float arrays.
	 */
	private static native long makeConstraint(long rigidBodyA, long rigidBodyB, long frameInA, long frameInB, boolean useLinearReferenceFrameA);
	private static native long makeConstraint(long rigidBodyB, long frameInB, boolean useLinearReferenceFrameA);
	private native float getLowerLinLimit(long constraint);
	private native void setLowerLinLimit(long constraint, float limit);
	private native float getUpperLinLimit(long constraint);
	private native void setUpperLinLimit(long constraint, float limit);
	private native float getLowerAngLimit(long constraint);
	private native void setLowerAngLimit(long constraint, float limit);
	private native float getUpperAngLimit(long constraint);
	private native void setUpperAngLimit(long constraint, float limit);

}
