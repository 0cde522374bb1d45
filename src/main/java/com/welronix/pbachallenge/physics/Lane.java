/*
 * The lane is a fixed box rigid body. Its top face lies at y = 0 and it runs from z = 0 toward
 * negative z. An update action, run each step, sets the lane's friction from the current oil
 * pattern at the ball's position. Past the oiled length it uses plain friction.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.shapes.BoxShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.util.Units;

public class Lane extends RigidBody {
	
	public static final float PREVIEW_LANE_LENGTH = 19;
	/**
	 * 754 3/16 inches is about 19.16 m.
	 */
	public static final float LANE_LENGTH = Units.inchToM(754 + 3 / 16f);
	public static final float LANE_WIDTH = Units.inchToM(41);
	static final float LANE_HEIGHT = Units.inchToM(15); // yes, this is a bit
														// overkill (pin center
														// of mass is about 5'')

	private static final CollisionShape LANE_SHAPE = new BoxShape(
			LANE_WIDTH * .5f, LANE_HEIGHT * .5f, LANE_LENGTH * .5f);
	/**
	 * Mass 0 makes a static body. Its center sits half a height below and half a length behind the
	 * origin, so the top face is at y = 0 and the lane spans z from 0 to -LANE_LENGTH.
	 */
	private static final ConstructionInfo LANE_CONSTRUCTION_INFO = new ConstructionInfo(
			0,
			new MotionState(new Transform(null, new Vector3(0, -LANE_HEIGHT
					* .5f, -LANE_LENGTH * .5f))), LANE_SHAPE, null);

	private OilPattern oil = OilPattern.CHAMELEON;

	public Lane() {
		super(LANE_CONSTRUCTION_INFO);
	}

	public DiscreteDynamicsWorld.Action getOilUpdateAction(final BowlingSimulation bowlingSimulation) {
		return new DiscreteDynamicsWorld.Action() {
			// Reused on every step so the update allocates nothing.
			Vector3 bowlingBallPosition = new Vector3();

			public void updateAction(DiscreteDynamicsWorld world, float dt) {
				bowlingSimulation.getPhysicsBall().getCenterOfMassPosition(bowlingBallPosition);
				float oilFactor;
				// The ball moves toward negative z. With an oil length of 12 m, a ball at z = -5
				// reads the pattern, while at z = -14 the factor is 1, giving friction 0.5.
				if (bowlingBallPosition.components[2] > -oil.getLength()) {
					oilFactor = oil.getFrictionAt(bowlingBallPosition.components[0],
							bowlingBallPosition.components[2]);
				}
				else{
					oilFactor = 1;
				}

				// One friction value covers the whole lane body and is recomputed each step.
				setFriction(.5f * oilFactor);
			}
		};
	}

	public OilPattern getOilPattern() {
		return oil;
	}

	/**
	 * Takes effect on the next update step, because the action reads the field each time.
	 */
	public void setOilPattern(OilPattern pattern) {
		this.oil = pattern;
	}
}
