/*
 * Wraps a native constraint handle together with the two Java rigid bodies it links. The
 * constructor registers the handle with a NativeObjectDestructionReference tied to this wrapper,
 * passing a destroyer that releases it through destroyConstraint.
 */
package com.welronix.pbachallenge.bullet.dynamics.constraintsolver;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class Constraint {
	private static final NativeObjectDestroyer DESTROYER_OF_CONSTRAINTS = new NativeObjectDestroyer() {
		@Override
		public void destroy(long constraint) {
			destroyConstraint(constraint);
		}
	};

	public final long constraint;
	private RigidBody rigidBodyA;
	private RigidBody rigidBodyB;
	
	/**
	 * Subclasses pass the handle returned by their native factory, and body A may be null, as the
	 * single-body slider constructor shows.
	 */
	protected Constraint(long theConstraint, RigidBody a, RigidBody b) {
		constraint = theConstraint;
		new NativeObjectDestructionReference(this, constraint, DESTROYER_OF_CONSTRAINTS);
		rigidBodyA = a;
		rigidBodyB = b;
	}
	
	public RigidBody getRigidBodyA() {
		return rigidBodyA;
	}
	
	public RigidBody getRigidBodyB() {
		return rigidBodyB;
	}
	
	private native static void destroyConstraint(long constraint);
}
