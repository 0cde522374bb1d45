/*
 * Creates a native point-to-point constraint from two bodies and a pivot vector for each, then
 * lets callers move or read either pivot. Pivots cross the native boundary as the Vector3 float
 * component arrays.
 */
package com.welronix.pbachallenge.bullet.dynamics.constraintsolver;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;

public class Point2PointConstraint extends Constraint {
	/**
	 * Both bodies and both pivots are dereferenced before the native call, so none of them may be
	 * null.
	 */
	public Point2PointConstraint(RigidBody rigidBodyA, RigidBody rigidBodyB, Vector3 pivotInA, Vector3 pivotInB) {
		super(makeConstraint(rigidBodyA.collisionObject, rigidBodyB.collisionObject, pivotInA.components, pivotInB.components), rigidBodyA, rigidBodyB);
	}
	
	public void setPivotA(Vector3 pivotInA) {
		setPivotA(constraint, pivotInA.components);
	}

	public void setPivotB(Vector3 pivotInB) {
		setPivotB(constraint, pivotInB.components);
	}

	/**
	 * Fills the caller's vector in place through its component array instead of allocating a new
	 * one, so out must not be null.
	 */
	public void getPivotInA(Vector3 out) {
		getPivotInA(constraint, out.components);
	}
	
	public void getPivotInB(Vector3 out) {
		getPivotInB(constraint, out.components);
	}

	private static native long makeConstraint(long collisionObjectA, long collisionObjectB, float[] pivotInA, float[] pivotInB); 
	private native void setPivotA(long constraint, float[] pivotInA);
	private native void setPivotB(long constraint, float[] pivotInB);
	private native void getPivotInA(long constraint, float[] out);
	private native void getPivotInB(long constraint, float[] out);
}
