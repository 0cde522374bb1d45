/*
 * A bump-mapped, physics-bound model whose motion state is built over its transform array t, like
 * the base default.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.linearmath.BoundMotionState;

public class RotationUnboundPhysicsModel extends BumpMapPhysicsBoundModel {

	public RotationUnboundPhysicsModel(String name) {
		super(name);
	}
	
	@Override
	protected BoundMotionState makeMotionState() {
		return new BoundMotionState(t);
	}

}
