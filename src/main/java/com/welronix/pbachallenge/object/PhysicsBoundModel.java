/*
 * Keeps a model's 4x4 transform array t in step with a physics rigid body. updateFromPhysics
 * copies the body's transform into t and rebuilds rotation and position from it, while
 * updatePhysicsFromModel recomputes a stale t and pushes it to the body. getMotionState lazily
 * wraps t in a BoundMotionState, and the position setters patch t's translation slots 12–14
 * directly.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.BoundMotionState;
import com.welronix.ui.objects.Model;
import com.welronix.util.Point3D;

public class PhysicsBoundModel extends Model {
	
	public PhysicsBoundModel() {
		
	}
	
	public PhysicsBoundModel(String name) {
		super(name);
	}
	
	private BoundMotionState myState;

	public BoundMotionState getMotionState() {
		return getMotionState(false);
	}
	/**
	 * The first call rebuilds a stale matrix, flags the transform for applying and builds the
	 * state over t. Later calls return the same state, refreshing it only when update is true.
	 */
	public BoundMotionState getMotionState(boolean update) {
		if (myState == null) {
			if (!transformationValid) 
				recomputeTransformation();
			setTransformNeedsApply(true);
			myState = makeMotionState();
		} else if (update) {
			// Make sure the matrix is current before refreshing the motion state
			if (!transformationValid)
				recomputeTransformation();
			myState.updateValues();
		}
		return myState;
	}
	
	protected BoundMotionState makeMotionState() {
		return new BoundMotionState(t);
	}
	
	@Override
	public Point3D getWorldPosition(Point3D out) {
	    if (!transformationValid)
	    	recomputeTransformation();
	    else {
			// Take the position from what's in the matrix instead of recomputing it.
			setPosition(t[12], t[13], t[14]);
			transformationValid = true;
	    }
	    return super.getWorldPosition(out);
	}
	
	@Override
	public void setPosition(Point3D position) {
		t[12] = position.x;
		t[13] = position.y;
		t[14] = position.z;
		// Saving and restoring the flag around super.setPosition keeps t, already patched above,
		// counted as current instead of being rebuilt.
		boolean wasValid = transformationValid;
		super.setPosition(position);
		transformationValid = wasValid;
	}

	public void updateFromPhysics(RigidBody physics) {
		physics.getCenterOfMassTransform(t);
		// Entries 0–2, 4–6 and 8–10 of t are the rotation part of the body transform just written
		// into t.
		setRotationArbitrary(t[0], t[1], t[2], t[4], t[5], t[6], t[8], t[9], t[10]);
		setPosition(t[12], t[13], t[14]);
	}
	
	public void updatePositionFromTransform() {
		boolean wasValid = transformationValid;
		super.setPosition(t[12], t[13], t[14]);
		transformationValid = wasValid;		
	}
	
	public void updatePhysicsFromModel(RigidBody physics) {
		if (!transformationValid)
			recomputeTransformation();
		physics.setCenterOfMassTransform(t);
	}

}
