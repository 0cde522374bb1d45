package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Random;

public class CrazyBall extends BombBall {

	// On average, count on changing direction 10 times over the course of 120 updates
	private static final int COURSE_CHANGES=10;
	private static final int EXPECTED_UPDATES=120;
	/**
	 * Each update deflects with probability 10/120, about 0.083, which gives roughly 10 course
	 * changes over 120 updates.
	 */
	private static final float PROBABILITY_TO_DEFLECT_EACH_UPDATE=(float)COURSE_CHANGES/(float)EXPECTED_UPDATES;
	
	public CrazyBall(PLStateLoader loader){
		super(loader);
	}
	
	public CrazyBall(BowlingBall ball, BowlingSimulation simulation) {
		super(ball, simulation);		
	}

	@Override
	public boolean isValid() {
		return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.CRAZY;
	}
	
	@Override
	public DiscreteDynamicsWorld.Action getCustomAction(PhysicsSimulation sim) {
		return new CrazyAction(sim);
	}
	
	/**
	 * This scratch vector is shared by every instance, so updateAction is only correct while
	 * updates run on one thread.
	 */
	private static final Vector3 TEMP_VECTOR = new Vector3();

	private class CrazyAction implements DiscreteDynamicsWorld.Action {

		public CrazyAction(PhysicsSimulation sim) {
			
		}

		public void updateAction(DiscreteDynamicsWorld world, float dt) {
			// When it fires, the sideways velocity gets a random change of up to plus or minus
			// 2*range. range is the ball's z divided by the head pin's z, so the change is small
			// near the foul line and grows as the ball travels down the lane.
			if (Random.sharedRandom.nextFloat() < PROBABILITY_TO_DEFLECT_EACH_UPDATE && !isBelowLane()) {
				getCenterOfMassPosition(TEMP_VECTOR);
				
				// Figure out how far the ball is in the lane: this ensures
				//  that the parabola will be a nice sweep from zero to the
				//  full width of the lane

				float range = TEMP_VECTOR.components[2] / Pins.getPinCenter(0).z;
				
				// add a random perturbation to the x position of the linear
				//  velocity
				getLinearVelocity(TEMP_VECTOR.components);
				
				// Add an adjustment proportional to how far out
				//  down the lane we are, and use this to create a 
				//  sweeping parabola
				TEMP_VECTOR.components[0] += 
					Random.sharedRandom.nextFloat(-2*range, 2*range);
				
				setLinearVelocity(TEMP_VECTOR.components);
			}
		}			
	}
	
}
