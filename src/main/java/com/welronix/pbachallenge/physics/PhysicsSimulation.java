/*
 * Gives access to the physics ball, pins by index, gold marking, the standing-pin count and the
 * dynamics world.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;

public interface PhysicsSimulation {

	Ball getPhysicsBall();
	
	Pin getBowlingPin(int i);

	void setPinsGold(int pinBitmask, boolean gilded);
	
	int getStandingPins();
	
	DiscreteDynamicsWorld getWorld();
}
