/*
 * Models a ball that, while bowling, can be swapped out of the physics world for two lighter
 * spheres that leave at mirrored angles. bowlingStarted picks two far-apart standing pins and
 * works out where along the lane a split would send the halves toward them. split, also reached
 * through activate, copies the parent's position and speed into both mini balls, turns their
 * velocities apart and posts a notification. While split, position queries average the two halves,
 * and bowlingFinished or remove take them back out of the world. The split and bowling flags and
 * both mini balls are saved, and the world is rebuilt to match after loading.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.Point;
import com.welronix.util.Point3D;

public class SplitBall extends Ball {
	/**
	 * Collision group for the mini balls. Their mask is its complement, so under Bullet-style
	 * group and mask filtering the two halves, which start at the same point, do not collide with
	 * each other.
	 */
	private static final int MINIBALL_GROUP = 64;
	public static final String SPLIT_NOTIFICATION = "PBASplitBallSplit";

	private static final float MINI_BALL_RADIUS = Ball.BALL_RADIUS;
	private static final SphereShape MINI_BALL_SHAPE = new SphereShape(MINI_BALL_RADIUS);

	/**
	 * Half-angle of the split: tan(SPLIT_ANGLE) is lane width over lane length, and each half is
	 * turned by this angle to opposite sides.
	 */
	private static final float SPLIT_ANGLE = (float) Math.atan(Lane.LANE_WIDTH / Lane.LANE_LENGTH);

	/**
	 * The x value is the midpoint of the two adjusted targets, and the y value holds their
	 * down-lane z position. aimAtPins recomputes it, and it is not written by saveState.
	 */
	private Point optimalSplitLocation = new Point();

	private RigidBody miniball1;
	private RigidBody miniball2;
	/**
	 * True while the two mini balls, not this body, are in the world.
	 */
	private boolean split;
	/**
	 * split only works between bowlingStarted and bowlingFinished.
	 */
	private boolean bowling;

	// temporary variables used while aiming and splitting
	private Point3D target1 = new Point3D();
	private Point3D target2 = new Point3D();
	private Vector3 vel = new Vector3();

	public SplitBall(BowlingBall proto, BowlingSimulation simulation) {
		// A full 16 lb ball; each mini ball is 8 lb, so the two halves together keep the same
		// mass.
		super(Units.poundToKg(16), false, proto, simulation);

		miniball1 = new MiniBall();
		miniball2 = new MiniBall();
	}

	public SplitBall(PLStateLoader loader) {
		super(loader);
	}

	public boolean isValid() {
		return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.SPLIT;
	}

	public void bowlingFinished() {
		super.bowlingFinished();

		bowling = false;

		// Undo a split so the next throw starts with this body back in the world and no mini
		// balls.
		if (split) {
			PhysicsSimulation simulation = getSimulation();
			simulation.getWorld().removeRigidBody(miniball1);
			simulation.getWorld().removeRigidBody(miniball2);
			if (!isInWorld()) {
				simulation.getWorld().addRigidBody(this);
			}

			split = false;
		}
	}

	/**
	 * Also takes both halves out of the world, so a ball removed while split leaves nothing
	 * behind.
	 */
	public void remove() {
		super.remove();

		PhysicsSimulation simulation = getSimulation();
		simulation.getWorld().removeRigidBody(miniball1);
		simulation.getWorld().removeRigidBody(miniball2);
	}

	public void bowlingStarted() {
		super.bowlingStarted();

		split = false;
		bowling = true;

		aimAtPins();
	}

	/**
	 * A ball that has split never counts as a gutter ball.
	 */
	public boolean isGutterBall() {
		if (split) {
			return false;
		}
		return super.isGutterBall();
	}

	public Point getOptimalSplitLocation() {
		return optimalSplitLocation;
	}

	/**
	 * Picks the standing pair farthest apart on the deck and turns it into two targets one lane
	 * width apart. When no pair is found, the starting values 6 and 9 are kept. Squared distances
	 * are compared, which keeps the same order as real distances without a square root. The strict
	 * comparison keeps the first pair found when distances tie.
	 */
	private void aimAtPins() {
		final int standingPins = getSimulation().getStandingPins();
		boolean[] pins = new boolean[10];
		Pins.intToBools(standingPins, pins);

		float leastConnected = 0;
		int p1 = 6;
		int p2 = 9;
		// This doesn't account for multiple pins on each side being spaced out near each other
		for (int i = 1; i < pins.length; i++) {
			if (pins[i]) {
				Pins.getPinCenter(i, target1);
				for (int j = i + 1; j < pins.length; j++) {
					if (pins[j]) {
						Pins.getPinCenter(j, target2);
						float dx = target1.x - target2.x;
						float dz = target1.z - target2.z;
						float distanceSq = dx * dx + dz * dz;
						if (distanceSq > leastConnected) {
							leastConnected = distanceSq;
							p1 = i;
							p2 = j;
						}
					}
				}
			}
		}

		int standingPinsConnectedToPin1 = Pins.standingPinsConnectedToPin(pins, p1);
		int standingPinsConnectedToPin2 = Pins.standingPinsConnectedToPin(pins, p2);

		// When the two pins report different values, each target becomes the average location for
		// its pin's value; equal values fall back to the two pin centres.
		if (standingPinsConnectedToPin1 != standingPinsConnectedToPin2) {
			Pins.getAveragePinLocation(standingPinsConnectedToPin1, target1);
			Pins.getAveragePinLocation(standingPinsConnectedToPin2, target2);
		} else {
			Pins.getPinCenter(p1, target1);
			Pins.getPinCenter(p2, target2);
		}

		// Swap so target1 has the smaller x, matching miniball1, which turns toward negative x.
		if (target1.x > target2.x) {
			float x = target1.x;
			float y = target1.y;
			float z = target1.z;
			target1.set(target2.x, target2.y, target2.z);
			target2.set(x, y, z);
		}

		// Now we'll shift the targets up-lane until they're the lane width apart again
		float cosDoubleAngle = (float) Math.cos(SPLIT_ANGLE * 2);
		// The next steps move target1.x by (z2 - z1) * tan(2 * SPLIT_ANGLE), then push z out by
		// (x2 - x1) / tan(2 * SPLIT_ANGLE) using the already moved x1. For example, with tan =
		// 0.1, z2 - z1 = 2 and x2 - x1 = 1, x1 grows by 0.2 and the new z is z2 + 0.8 / 0.1 = z2 +
		// 8.
		float sinDoubleAngle = (float) Math.sin(SPLIT_ANGLE * 2);

		// note that we're modifying the original target1 object here
		target1.x = target1.x + (target2.z - target1.z) / cosDoubleAngle * sinDoubleAngle;

		// There are two right triangles from target2 to target1 - we can scale further out from them by appropriate ratios to get the targets in line with each other again.
		// We don't need to do the same thing for x because we assume that |x2 - x1| = lane width
		float newTarget2z = target2.z + (target2.x - target1.x) / sinDoubleAngle * cosDoubleAngle;
		// Now, we're making the optimal split location the average of the two targets' x
		float splitX = (target2.x + target1.x) * .5f;
		// A new Point is made each time, so a Point handed out earlier by getOptimalSplitLocation
		// keeps its old values.
		optimalSplitLocation = new Point(splitX, newTarget2z);
	}

	public boolean activate() {
		return split();
	}

	/**
	 * Returns false without changes when already split or not bowling. The split flag is set only
	 * at the end, so the position read below still comes from this body rather than from the
	 * mini-ball average.
	 */
	public boolean split() {
		if (split || !bowling) {
			return false;
		}

		getCenterOfMassPosition(vel);
		miniball1.setCenterOfMassPosition(vel);
		miniball2.setCenterOfMassPosition(vel);
		getLinearVelocity(vel.components);
		// Both halves get the parent's full speed straight down the lane (negative z), whatever
		// its direction was; redirect then angles them apart.
		vel.set(0, 0, -vel.length());
		miniball1.setLinearVelocity(vel.components);
		miniball2.setLinearVelocity(vel.components);
		getAngularVelocity(vel.components);
		// The spin magnitude is kept but placed about the negative x axis, which drops any hook
		// spin before redirect turns it with the velocity.
		vel.set(-vel.length(), 0, 0);
		miniball1.setAngularVelocity(vel.components);
		miniball2.setAngularVelocity(vel.components);

		PhysicsSimulation simulation = getSimulation();
		// This body leaves the world before the halves enter, so it cannot collide with the two
		// spheres placed at its own position.
		simulation.getWorld().removeRigidBody(this);
		simulation.getWorld().addRigidBody(miniball1, (short) MINIBALL_GROUP, (short) (~MINIBALL_GROUP));
		simulation.getWorld().addRigidBody(miniball2, (short) MINIBALL_GROUP, (short) (~MINIBALL_GROUP));
		miniball1.activate(false);
		miniball2.activate(false);

		// A velocity (0, 0, -v) rotated by angle a becomes (v sin a, 0, -v cos a), so miniball1
		// heads toward negative x and miniball2 toward positive x.
		redirect(miniball1, -SPLIT_ANGLE);
		redirect(miniball2, SPLIT_ANGLE);

		NotificationCenter.getDefaultCenter().postNotification(SPLIT_NOTIFICATION, this);

		split = true;
		return true;
	}

	public Vector3 getCenterOfMassPosition(Vector3 ret) {
		if (!split) {
			ret = super.getCenterOfMassPosition(ret);
		} else {
			// While split, ret becomes the midpoint of the two halves. The first half's x, y and z
			// are kept before the second call overwrites ret.
			miniball1.getCenterOfMassPosition(ret);
			float x = ret.components[0];
			float y = ret.components[1];
			float z = ret.components[2];
			miniball2.getCenterOfMassPosition(ret);
			ret.components[0] = (ret.components[0] + x) * .5f;
			ret.components[1] = (ret.components[1] + y) * .5f;
			ret.components[2] = (ret.components[2] + z) * .5f;
		}
		return ret;
	}

	/**
	 * Rotates both linear and angular velocity about the vertical axis by angle, leaving y
	 * untouched. The shared vel vector is used as scratch.
	 */
	private void redirect(RigidBody ball, float angle) {
		ball.getLinearVelocity(vel.components);
		float cosAngle = (float) Math.cos(angle);
		float sinAngle = (float) Math.sin(angle);
		float newX = vel.components[0] * cosAngle - vel.components[2] * sinAngle;
		float newZ = vel.components[0] * sinAngle + vel.components[2] * cosAngle;
		ball.setLinearVelocity(newX, vel.components[1], newZ);
		ball.getAngularVelocity(vel.components);
		newX = vel.components[0] * cosAngle - vel.components[2] * sinAngle;
		newZ = vel.components[0] * sinAngle + vel.components[2] * cosAngle;
		ball.setAngularVelocity(newX, vel.components[1], newZ);
	}

	protected CollisionObject[] getBalls() {
		// Built once and cached in the inherited ballCache, listing this body and both halves.
		if (ballCache == null) {
			ballCache = new CollisionObject[] { this, miniball1, miniball2 };
		}
		return ballCache;
	}

	public void saveState(PLStateSaver saver) throws StateSaverException {
		// These keys must match the ones read in initWithStateLoader.
		saver.putBoolean("split", split);
		saver.putBoolean("bowling", bowling);
		saver.putSavable("miniball1", miniball1);
		saver.putSavable("miniball2", miniball2);

		super.saveState(saver);
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		split = loader.getBoolean("split");
		bowling = loader.getBoolean("bowling");
		miniball1 = (RigidBody) loader.getSavable("miniball1");
		miniball2 = (RigidBody) loader.getSavable("miniball2");
		// Only miniball1 is checked; when it is missing, both halves are created fresh.
		if (miniball1 == null) {
			miniball1 = new MiniBall();
			miniball2 = new MiniBall();
		}

		super.initWithStateLoader(loader);
	}

	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}

		SplitBall other = (SplitBall) obj;
		return split == other.split && bowling == other.bowling && ObjectUtil.isEqual(miniball1, other.miniball1) && ObjectUtil.isEqual(miniball2, other.miniball2);
	}

	public void addToSimulationAfterLoading(BowlingSimulation simulation) {
		super.addToSimulationAfterLoading(simulation);

		// Makes world membership match the saved split flag. An unsplit ball recomputes its aim,
		// since the split location is not restored from the saved state.
		if (split) {
			simulation.getWorld().removeRigidBody(this);
			simulation.getWorld().addRigidBody(miniball1, (short) MINIBALL_GROUP, (short) (~MINIBALL_GROUP));
			simulation.getWorld().addRigidBody(miniball2, (short) MINIBALL_GROUP, (short) (~MINIBALL_GROUP));
		} else {
			aimAtPins();
		}
	}

	public RigidBody getMiniball1() {
		return miniball1;
	}

	public RigidBody getMiniball2() {
		return miniball2;
	}

	public boolean isSplit() {
		return split;
	}

	public boolean spinCanBeApplied() {
		// Spin cannot be applied once the ball has split.
		if (split) {
			return false;
		}
		return super.spinCanBeApplied();
	}

	/**
	 * A plain 8 lb sphere. Every instance shares one shape and one ConstructionInfo, and the
	 * static block computes the inertia once into that shared info.
	 */
	private static class MiniBall extends RigidBody {
		private static ConstructionInfo info;

		static {
			info = new ConstructionInfo(Units.poundToKg(8), null, MINI_BALL_SHAPE);
			MINI_BALL_SHAPE.calculateLocalInertia(Units.poundToKg(8), info.localInertia.components);
		}

		/**
		 * Builds a default mini ball; the loader is not read here.
		 */
		public MiniBall(PLStateLoader loader) {
			this();
		}

		public MiniBall() {
			super(info);
			// Continuous collision detection uses the ball radius both as the motion threshold and
			// as the swept sphere size.
			setCCDMotionThreshold(MINI_BALL_RADIUS);
			setCCDSweptSphereRadius(MINI_BALL_RADIUS);
		}

	}
}
