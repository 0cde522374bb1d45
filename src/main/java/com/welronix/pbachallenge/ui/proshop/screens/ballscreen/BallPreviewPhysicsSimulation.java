package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.bullet.collision.shapes.StaticPlaneShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.physics.Pin;

/**
 * Physics simulation used in the ball preview. This is a much simpler
 * simulation than the one actually used to play the game, it doesn't have a
 * full lane or pins.
 * 
 */
public class BallPreviewPhysicsSimulation implements PhysicsSimulation {

	/**
	 * The world is shared by every preview instance; a new instance reuses it and clears out the
	 * bodies of the previous one, so only one preview simulation can be live at a time.
	 */
	private static DiscreteDynamicsWorld world;
	private Ball physicsBall;
	private BowlingBall bowlingBall;

	public BallPreviewPhysicsSimulation() {
		if (world == null) {
			world = new DiscreteDynamicsWorld();
		} else {
			world.removeAllRigidBodies();
		}
		// One construction info is reused for all three static bodies; each body is built before
		// the next field change, so the order of assignments matters.
		RigidBody.ConstructionInfo info = new RigidBody.ConstructionInfo(0f, null, null);
		Quaternion rotation = new Quaternion(0f, 0f, 0f, 1f);
		RigidBody leftBarrier;
		RigidBody rightBarrier;
		RigidBody infiniteLane;

		info.friction = 0;
		// two barriers on the sides, to keep the ball going straight
		info.startTransform = new Transform(rotation, new Vector3(Lane.LANE_WIDTH * -0.5f, 0, 0));
		// Plane normals point inward (+x on the left, -x on the right) so the ball is held between
		// the two barriers.
		info.shape = new StaticPlaneShape(1, 0, 0, 0);
		leftBarrier = new RigidBody(info);
		info.startTransform = new Transform(rotation, new Vector3(Lane.LANE_WIDTH * 0.5f, 0, 0));
		info.shape = new StaticPlaneShape(-1, 0, 0, 0);
		rightBarrier = new RigidBody(info);
		// The barriers have no friction so they don't add spin; only the floor plane gets a small
		// friction.
		info.friction = 0.02f;
		info.startTransform = new Transform(rotation, new Vector3(0, 0, 0));
		info.shape = new StaticPlaneShape(0, 1, 0, 0);
		infiniteLane = new RigidBody(info);
		world.addRigidBody(leftBarrier);
		world.addRigidBody(rightBarrier);
		world.addRigidBody(infiniteLane);
		
	}
	
	public DiscreteDynamicsWorld getWorld() {
		return world;
	}
	
	/**
	 * Throws the ball onto the virtual lane
	 */
	private void bowl() {
		// Speed comes from the ball's power with a fixed user input of 1, so every ball in the
		// preview is thrown the same way relative to its own power.
		float speed = BowlingBall.getSpeedFromUser(1, bowlingBall.getPower());
		Transform transform = new Transform(new Quaternion(0, 0, 0, 1), new Vector3(0, Player.BALL_RELEASE_HEIGHT, 0));
		
		RigidBody ball = physicsBall;
		ball.setCenterOfMassTransform(transform);
		// The ball rolls toward negative z, which is why the view teleports it once z drops below
		// -19.
		ball.setLinearVelocity(0, 0, -speed);
		ball.setAngularVelocity(-2, 0, bowlingBall.getInnateSpin());
		ball.activate(true);
		
		physicsBall.bowlingStarted();
	}

	/**
	 * Sets the ball to be rolled around on the dummy lane. If the ball is the
	 * same as the old one, this will be a no-op.
	 * 
	 * @param ball
	 *            the new ball to set in the preview, or null for no ball
	 */
	public void setBowlingBall(BowlingBall ball) {
		// Identity check: passing the same ball again keeps the current roll instead of restarting
		// it.
		if (bowlingBall != ball) {
			this.bowlingBall = ball;
			if (bowlingBall != null) {
				Ball newBall = new Ball(bowlingBall.getMass(), bowlingBall.isGooseEgg(), bowlingBall, this);
				setPhysicsBall(newBall);
				bowl();
			} else {
				setPhysicsBall(null);
			}
		}
	}
	
	@Override
	public Ball getPhysicsBall() {
		return physicsBall;
	}
	
	private void setPhysicsBall(Ball physicsBall) {
		// Removes the old ball from the world before adding the new one, so at most one ball body
		// is in the world.
		if (physicsBall != this.physicsBall) {
			if (this.physicsBall != null) {
				this.physicsBall.remove();
			}
			this.physicsBall = physicsBall;
			if (this.physicsBall != null) {
				this.physicsBall.add();
			}
		}
	}
	
	public void update(float dt) {
		// update the physics simulator
		world.stepSimulation(dt, 10, 0.011111111f);
	}

	@Override
	public Pin getBowlingPin(int pinIndex) {
		return null;
	}


	@Override
	public void setPinsGold(int pinsToChange, boolean shouldBeGold) {
		
	}

	@Override
	public int getStandingPins() {
		return 0;
	}

	public void teleportBallBackwards() {
		Vector3 position = new Vector3();
		physicsBall.getCenterOfMassPosition(position);
		// The lane repeats every 19 units. Example: z = -20 gives laneIndex -1, and z is moved by
		// +38 to 18, so the ball reappears behind the visible stretch and rolls back in.
		int laneIndex = (int)(position.components[2]/Lane.PREVIEW_LANE_LENGTH);
		position.components[2] -= (laneIndex-1)*Lane.PREVIEW_LANE_LENGTH;
		physicsBall.setCenterOfMassPosition(position);
	}


}
