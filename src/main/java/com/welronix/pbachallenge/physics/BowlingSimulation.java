/*
 * Runs the bowling lane physics: a world with side barriers, a back wall, two gutter meshes, the
 * lane, ten pins, the ball and a rake on a slider. bowl() places and launches the ball, and
 * update() advances the world. An always-installed trigger action then adds the rake once the ball
 * is done, waits, and counts the standing pins. It reorders pin slots to match the spots they
 * stand on, and broadcasts each milestone through the default NotificationCenter. doRakeSweep()
 * then drives the rake back and forth through a second action, which removes the rake when the
 * sweep ends. Pin state lives in three parallel ten-slot arrays: bodies, world membership and
 * standing flags.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.BoxShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.collision.shapes.StaticPlaneShape;
import com.welronix.pbachallenge.bullet.collision.shapes.TriangleIndexVertexArray;
import com.welronix.pbachallenge.bullet.collision.shapes.TriangleMeshShape;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.SliderConstraint;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.Units;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

import java.util.Arrays;
import java.util.List;

public class BowlingSimulation implements PhysicsSimulation {
	
	public static final float FIXED_TIME_STEP = 1f/90f;
	/**
	 * Equals MAX_SUB_STEPS times FIXED_TIME_STEP (10 × 1/90 ≈ 0.111 s), the most simulated time
	 * one update() can cover.
	 */
	public static final float MAX_DT = 0.11111111f;
	public static final int MAX_SUB_STEPS = 10;
	public static final String GUTTER_BALL_NOTIFICATION = "PBBowlingSimulationGutterBall";
	public static final String PINS_GILDED_NOTIFICATION = "PBBowlingSimulationPinsGilded";
	private static final float PIN_PIT_LENGTH = Units.feetToM(3);
	private static final float GUTTER_WIDTH = Units.inchToM(9.5f);
	public static final float PIN_SPACING = Units.inchToM(12);
	/**
	 * Height of an equilateral triangle with PIN_SPACING sides: sqrt(3)/2 × 12 in ≈ 10.39 in
	 * between pin rows.
	 */
	public static final float ROW_SPACING = (float)Math.sqrt(3f)*PIN_SPACING*0.5f;
	public static final float PIN_Y = Pin.PIN_CENTER_OF_MASS_HEIGHT;
	public static final float PIN_ZERO_Z = Units.feetToM(-60);
	/**
	 * Seconds of simulated time after which the rake is added even if the ball never reports
	 * itself finished.
	 */
	public static final float MAX_SIMULATION_TIME = 20;
	private static final float RAKE_THICKNESS = Units.inchToM(1.5f);
	public static final float RAKE_SWEEP_FRONT = -17.83f;
	public static final String RAKE_SWEEP_FINISHED_NOTIFICATION = "PBBowlingSimulationRakeSweepFinished";
	/**
	 * Simulated seconds between the trigger adding the rake and the pins being counted.
	 */
	public static final float RAKE_LOWER_TO_PIN_COUNT_DELAY = 3;
	public static final String PINS_COUNTED_NOTIFICATION = "PBBowlingSimulationPinsCounted";
	public static final String PINS_SWAPPED_NOTIFICATION = "PBBowlingSimulationPinsSwapped";
	public static final String SWAPPED_PIN_1 = "pin1";
	public static final String SWAPPED_PIN_2 = "pin2";
	public static final String RAKE_ADDED_NOTIFICATION = "PBBowlingSimulationRakeAdded";
	private static final float RAKE_MASS = 100;
	
	/**
	 * Static scratch objects shared by every instance; each method overwrites them, so a value
	 * held in one is only good until the next method that uses the same object.
	 */
	private static final Transform tempTransform = new Transform();
	private static final Quaternion tempQuaternion = new Quaternion();
	private static final Vector3 upVector = new Vector3(0, 1, 0);
	private static final Point3D tempPoint = new Point3D();
	private static final float[] tempMatrix = new float[16];
	private static final Vector3 tempVector = new Vector3();
	
	private static final float MAX_PIN_ANGULAR_VELOCITY = 1f;
	/**
	 * 4 inches squared (about 0.0103 m²); the squared distance lets checkPinStanding skip a square
	 * root.
	 */
	private static final float MAX_PIN_MOVE_DISTANCE_SQUARED =  Units.inchToM(4)*Units.inchToM(4);

	/**
	 * Indexed by slot; the trigger's pin count can swap bodies between slots, so a slot's body is
	 * not fixed.
	 */
	private Pin[] pins = new Pin[10];
	/**
	 * Tracks whether each slot's body is in the world, so add and remove calls are never repeated
	 * for the same body.
	 */
	private boolean[] pinAdded = new boolean[10];
	private boolean[] pinStanding = new boolean[10];
	private Ball ball;
	private RakeTriggerAction rakeTriggerAction = new RakeTriggerAction();
	private RakeAction rakeAction = new RakeAction();
	
	private DiscreteDynamicsWorld world = new DiscreteDynamicsWorld();
	
	private RigidBody leftBarrier;
	private RigidBody rightBarrier;
	private RigidBody backWall;
	private boolean wallsAdded;
	
	private boolean gutterBall;
	/**
	 * Action callbacks since the last bowl(); one per simulation substep, not per update() call.
	 */
	private int totalUpdates;
    
	public BowlingSimulation() {
		CollisionShape leftBarrierPlane = new StaticPlaneShape(1, 0, 0, 0);

		// One construction info is mutated and reused for every static body below, and later for
		// the rake. Each body is built right after its fields are set, and fields not reassigned
		// carry over to the next body.
		RigidBody.ConstructionInfo staticPlaneConstructionInfo = new RigidBody.ConstructionInfo(0f, null, leftBarrierPlane);
		staticPlaneConstructionInfo.startTransform = new Transform(null, new Vector3(Lane.LANE_WIDTH*-0.5f - GUTTER_WIDTH, 0, 0));
		leftBarrier = new RigidBody(staticPlaneConstructionInfo);
		
		staticPlaneConstructionInfo.startTransform = new Transform(null, new Vector3(Lane.LANE_WIDTH*0.5f + GUTTER_WIDTH, 0, 0));
		staticPlaneConstructionInfo.shape = new StaticPlaneShape(-1, 0, 0, 0);
		rightBarrier = new RigidBody(staticPlaneConstructionInfo);

		staticPlaneConstructionInfo.startTransform = new Transform(null, new Vector3(0, 0, -Lane.LANE_LENGTH - BowlingSimulation.PIN_PIT_LENGTH));
		staticPlaneConstructionInfo.shape = new StaticPlaneShape(0, 0, 1, 0);
		// The back wall alone gets zero friction; the value is put back to 0.5 before the gutters
		// are built.
		staticPlaneConstructionInfo.friction = 0;
		backWall = new RigidBody(staticPlaneConstructionInfo);
		
		addWalls();
		
		staticPlaneConstructionInfo.friction = 0.5f;
		TriangleIndexVertexArray gutterTriangles = TriangleIndexVertexArray.createFromModel("physics_gutter.cmdl");
		TriangleMeshShape gutterShape = new TriangleMeshShape(gutterTriangles, true);
		staticPlaneConstructionInfo.shape = gutterShape;
		// The same gutter mesh is placed twice, mirrored at ±half of lane width plus gutter width,
		// and sunk 1 mm below the lane surface.
		staticPlaneConstructionInfo.startTransform = new Transform(null, new Vector3(0.5f*(Lane.LANE_WIDTH + GUTTER_WIDTH), -0.001f, 0f));
		world.addRigidBody(new RigidBody(staticPlaneConstructionInfo));
		
		staticPlaneConstructionInfo.startTransform = new Transform(null, new Vector3(-0.5f*(Lane.LANE_WIDTH + GUTTER_WIDTH), -0.001f, 0f));
		world.addRigidBody(new RigidBody(staticPlaneConstructionInfo));

		lane = new Lane();
		world.addRigidBody(lane);
		world.addAction(lane.getOilUpdateAction(this));
				
		for (int i = 0; i < this.pins.length; i++) {
			pins[i] = new Pin(null);
			pins[i].setPinIndex(i);
			// resetPin both stands the new pin on its spot and adds it to the world, since
			// pinAdded starts out false.
			resetPin(i);
		}
		
		CollisionShape rakeShape = new BoxShape(Lane.LANE_WIDTH + GUTTER_WIDTH, 100, 0.5f*RAKE_THICKNESS);
		staticPlaneConstructionInfo.shape = rakeShape;
		staticPlaneConstructionInfo.startTransform = new Transform(null, new Vector3(0, 0, RAKE_SWEEP_FRONT));
		// The rake is the only dynamic body built from this info: mass 100 with computed inertia,
		// unlike the zero-mass walls and gutters.
		staticPlaneConstructionInfo.mass = RAKE_MASS;
		rakeShape.calculateLocalInertia(RAKE_MASS, staticPlaneConstructionInfo.localInertia.components);
		rake = new RigidBody(staticPlaneConstructionInfo);

		
		tempVector.set(0, 1, 0);
		// The slider frame is rotated -90° about the y axis, and its travel is clamped to 0..2
		// along that axis.
		Quaternion rakeOrientation = new Quaternion(tempVector, (float)-Math.PI*0.5f);
		tempVector.setZero();
		Transform rakeFrameA = new Transform(rakeOrientation, tempVector);
		rakeConstraint = new SliderConstraint(rake, rakeFrameA, false);
		rakeConstraint.setLowerLinLimit(0);
		rakeConstraint.setUpperLinLimit(2);
		
		// The trigger action stays installed for the world's lifetime; bowl() only resets its
		// timers.
		world.addAction(rakeTriggerAction);
	}
	
	public void update(float dt) {		
		// Each call runs up to 10 fixed 1/90 s substeps, and every action, including the rake
		// trigger, runs once per substep.
		world.stepSimulation(dt, BowlingSimulation.MAX_SUB_STEPS, BowlingSimulation.FIXED_TIME_STEP);
	}
	
	public void setPhysicsBall(Ball b) {
		if (b != ball) {
			ball = b;
		}
	}
	
	public Ball getPhysicsBall() {
		return ball;
	}
	
	public Pin getBowlingPin(int i) {
		return pins[i];
	}
	
	
	/**
	 * The null check only matters during construction; afterwards every slot holds a body.
	 */
	public void resetPin(int i) {
		if (this.pins[i] != null) {
			pinStanding[i] = true;
			pins[i].setLinearVelocity(0, 0, 0);
			pins[i].setAngularVelocity(0, 0, 0);
			Pins.getPinCenter(i, tempPoint);
			tempTransform.setOrigin(tempPoint.x, tempPoint.y, tempPoint.z);
			tempQuaternion.setRotation(upVector, 0);
			tempTransform.setRotation(tempQuaternion);
			pins[i].setCenterOfMassTransform(tempTransform);
			// The pin is put to sleep so it stays still on its spot until something touches it.
			pins[i].forceActivationState(CollisionObject.ISLAND_SLEEPING);
			if (!pinAdded[i]) {
				pinAdded[i] = true;
				world.addRigidBody(pins[i]);
			} else {
				// A pin already in the world has its gravity set again to the world's gravity.
				pins[i].setGravity(world.getGravity(null));
			}
		}
	}
	
	/**
	 * pinConfig is a bit mask of pins to change. The notification fires only if at least one pin
	 * actually changed, so repeating a call with the same arguments posts nothing.
	 */
	public void setPinsGold(int pinConfig, boolean gilded) {
		boolean didSetPins = false;
		for (int i = 0; i < 10; i++) {
			if (Pins.getPin(pinConfig, i) && pins[i].isGilded() != gilded) {
				didSetPins = true;
				pins[i].setGilded(gilded);
			}
		}
		if (didSetPins) {
			NotificationCenter.getDefaultCenter().postNotification(PINS_GILDED_NOTIFICATION, this);
		}
	}
	
	/**
	 * Bit i is set when slot i's pin is gilded; for example, slots 0 and 2 gilded give 1 + 4 = 5.
	 */
	public int getGildedPins() {
		int mask = 0;
		for (int i = 0; i < 10; i++) {
			if (pins[i].isGilded()) {
				mask |= (1 << i);
			}
		}
		return mask;
	}
	
	public void removePin(int i) {
		if (pinAdded[i]) {
			world.removeRigidBody(pins[i]);
			pinAdded[i] = false;
		}
	}
	
	public void addPin(int i) {
		if (!pinAdded[i]) {
			pinAdded[i] = true;
			world.addRigidBody(pins[i]);
		}
	}
	
	public boolean isPinAdded(int i) {
		return pinAdded[i];
	}
	
	/**
	 * Stands the pin upright on its spot while keeping its heading about the vertical axis. The
	 * matrix is column-major: 0–2 are the x axis, 4–6 the y axis, 8–10 the z axis and 12–14 the
	 * position.
	 */
	public void steadyPin(int i) {
		pinStanding[i] = true;
		pins[i].setLinearVelocity(0, 0, 0);
		pins[i].setAngularVelocity(0, 0, 0);
		pins[i].getMotionState().getWorldTransform(tempTransform);
		tempTransform.getOpenGLMatrix(tempMatrix);
		Point3D point = Pins.getPinCenter(i);
		tempMatrix[1] = 0; // y
		// Flattening the pin's x axis onto the floor and normalizing it keeps the yaw; for
		// example, (0.6, 0.3, 0.8) becomes (0.6, 0, 0.8).
		float xzLength2 = tempMatrix[0]*tempMatrix[0] + tempMatrix[2]*tempMatrix[2];
		if (Math.abs(xzLength2) > 0.01f) {
			float scale = 1/(float)Math.sqrt(xzLength2);
			tempMatrix[0] = scale*tempMatrix[0]; // x
			tempMatrix[2] = scale*tempMatrix[2]; // z
		} else {
			tempMatrix[0] = 1;
			tempMatrix[2] = 0;
		}
		tempMatrix[3] = 0;
		
		// y
		tempMatrix[4] = 0;
		tempMatrix[5] = 1;
		tempMatrix[6] = 0;
		tempMatrix[7] = 0;
		
		// z
		tempMatrix[8] = -tempMatrix[2];
		// The z column is x × y with y = (0, 1, 0), which gives (-x.z, 0, x.x) and keeps the frame
		// right-handed; with x = (0.6, 0, 0.8), z = (-0.8, 0, 0.6).
		tempMatrix[9] = 0;
		tempMatrix[10] = tempMatrix[0];
		tempMatrix[11] = 0;

		// translation
		tempMatrix[12] = point.x;
		// The position is the pin's home spot, not where the body currently is.
		tempMatrix[13] = point.y;
		tempMatrix[14] = point.z;
		tempMatrix[15] = 1;
		
		pins[i].setCenterOfMassTransform(tempMatrix);
        pins[i].setActivationState(CollisionObject.ISLAND_SLEEPING);
	}
	
	private Lane lane;
	private RigidBody rake;
	private SliderConstraint rakeConstraint;
	private boolean rakeAdded;
	
	public Lane getLane() {
		return lane;
	}
	
	public DiscreteDynamicsWorld getWorld() {
		return world;
	}
	
	public boolean isPinStanding(int i) {
		return pinStanding[i];
	}
	
	/**
	 * Returns the index of the spot this slot's body stands on, or -1. A pin counts as standing
	 * only if it is in the world, its up axis has a y value of at least 0.8 (tilt under about
	 * 37°), and it spins at no more than 1 rad/s.
	 */
	public int checkPinStanding(int lastPinIndex) {
		if (!pinAdded[lastPinIndex])
			return -1;
		float[] matrix = tempMatrix;
		pins[lastPinIndex].getCenterOfMassTransform(matrix);
		
		// A standing pin should have its up vector pretty close to (0, 1, 0).
		if (matrix[5] < .8f)
			return -1;
		
		// Squared lengths are compared, so 1 rad/s becomes a limit of 1.
		pins[lastPinIndex].getAngularVelocity(tempVector.components);
		if (tempVector.length2() > MAX_PIN_ANGULAR_VELOCITY*MAX_PIN_ANGULAR_VELOCITY) {
			return -1;
		}

		// The spots are scanned in order 0..9, and the first one whose center is within 4 inches
		// of the pin's center of mass wins.
		for (int i = 0; i < 10; i++) {
			Pins.getPinCenter(i, tempPoint);
			float dx = tempPoint.x - matrix[12];
			float dy = tempPoint.y - matrix[13];
			float dz = tempPoint.z - matrix[14];
			float dist2 = dx*dx + dy*dy + dz*dz;
			if (dist2 < MAX_PIN_MOVE_DISTANCE_SQUARED) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Builds the mask from the standing flags, bit i for slot i.
	 */
	public int getStandingPins() {
		int pins = 0;
		for (int i = 0; i < 10; i++) {
			if (isPinStanding(i)) {
				pins |= 1 << i;
			}
		}
		return pins;
	}
	
	/**
	 * Only adds bodies for newly standing pins; it neither moves them nor removes pins whose bit
	 * is clear.
	 */
	public void setStandingPins(int pins) {
		for (int i = 0; i < 10; i++) {
			boolean standing = Pins.getPin(pins, i);
			pinStanding[i] = standing;
			if (standing && !pinAdded[i]) {
				addPin(i);
			}
		}
	}
	
	/**
	 * Masked pins go back to their spots; the others are either left where they are or taken out
	 * of the world, depending on removeNotReset.
	 */
	public void resetStandingPins(int pinMask, boolean removeNotReset) {
		for (int i = 0; i < 10; i++) {
			if (Pins.getPin(pinMask, i)) {
				resetPin(i);
			} else if (removeNotReset) {
				removePin(i);
			}
		}
		// The flags are set from the mask after the loop, because resetPin marks every pin it
		// touches as standing.
		Pins.intToBools(pinMask, pinStanding);
	}
	
	public boolean getGutterBall() {
		return gutterBall;
	}
	
	private void bowledGutterBall() {
		gutterBall = true;
		NotificationCenter.getDefaultCenter().postNotification(GUTTER_BALL_NOTIFICATION, this);
	}
	
	public void bowl(SaveGame saveGame, Player player) {
		// This is where we get the ball going fast.
		synchronize();
		// Restarts the per-substep count for this throw.
		totalUpdates = 0;
		
		removeRake();

		this.gutterBall = false;
		if (player instanceof RemotePlayer) {
			RemotePlayer remotePlayer = (RemotePlayer)player;
			if (remotePlayer.getForfeited()) {
				// A forfeited remote throw starts at the lane's left edge at release height and
				// rolls at 15 m/s down -z, drifting further left.
				Transform transform = new Transform(new Quaternion(0, 0, 0, 1), new Vector3(Lane.LANE_WIDTH*-0.5f, Player.BALL_RELEASE_HEIGHT, 0));
				ball.setCenterOfMassTransform(transform);
				ball.setLinearVelocity(-0.2f, 0, -15);
				ball.activate(true);
			} else {
				ball.setFromPhysicsState(remotePlayer.getInitialBallPhysicsState());
				ball.bowlingStarted();
			}
		} else {
			// The release point is x = player position, y = release height, z = 0; the lane runs
			// toward negative z.
			tempTransform.setOrigin(player.getPosition(), player.getBallReleaseHeight(), 0);
			tempQuaternion.setRotation(upVector, 0);
			tempTransform.setRotation(tempQuaternion);
			ball.setCenterOfMassTransform(tempTransform);
			float speed = player.getSpeed();
			float angle = player.getAngle();
			// angle turns the speed away from -z. For example, speed 8 and angle 0.1 give about
			// (-0.80, 0, -7.96); angle 0 rolls straight down the lane.
			ball.setLinearVelocity(-speed*(float)Math.sin(angle), 0, -speed*(float)Math.cos(angle));
			// Human throws get a fixed -1 rad/s of spin about the x axis, while other players get
			// none.
			float sidewaysSpin = (player instanceof HumanPlayer) ? -1 : 0;
			// The ball being bowled gives the innate spin: asking the player would swap a special ball
			// its throw has just used for the player's regular one, and take this ball out of the world.
			ball.setAngularVelocity(sidewaysSpin, 0, player.getInitialSpin() + ball.getBowlingBall().getInnateSpin());
			ball.activate(false);
			ball.bowlingStarted();
		}
		synchronize();
		// Clears the trigger's timers and flags so the rake and pin count can happen again for
		// this throw.
		rakeTriggerAction.reset();
	}
		
	public void finishBowl() {
		removeRake();
	}

	/**
	 * The rakeAdded guard keeps the rake body and constraint from being added twice.
	 */
	public void addRake() {
		if (!rakeAdded) {
			rakeAdded = true;
			tempVector.set(0, 0, RAKE_SWEEP_FRONT);
			rake.setCenterOfMassPosition(tempVector);
			tempVector.setZero();
			rake.setLinearVelocity(tempVector.components);
			
			// Group 1 with a mask of every bit except 0x02, so the rake does not collide with
			// bodies in group 2.
			world.addRigidBody(rake, (short)1, (short)(-1 ^ 0x02));
			// tempVector is still zero here, so the rake has no gravity and its only motion comes
			// from RakeAction's velocity.
			rake.setGravity(tempVector);
			rake.clearForces();
			// Keeps the rake from being put to sleep while it sits still at the front.
			rake.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
			world.addConstraint(rakeConstraint, false);
			
			NotificationCenter.getDefaultCenter().postNotification(RAKE_ADDED_NOTIFICATION, this);
		}
	}
	
	/**
	 * Resets the rake to the front at rest and starts RakeAction from SWEEP_BACK. That action
	 * later removes the rake, its constraint and itself when the sweep ends.
	 */
	public void doRakeSweep() {
		tempVector.set(0, 0, RAKE_SWEEP_FRONT);
		rake.setCenterOfMassPosition(tempVector);
		tempVector.setZero();
		rake.setLinearVelocity(tempVector.components);
		
		rakeAction.reset();
		world.addAction(rakeAction);
	}
	
	public void endRakeSweep() {
		NotificationCenter.getDefaultCenter().postNotification(RAKE_SWEEP_FINISHED_NOTIFICATION, this);
	}
	
	private enum RakePhase {
		SWEEP_BACK,
		SWEEP_BACK_STOP,
		SWEEP_FORWARD,
		SWEEP_FORWARD_STOP
	}
	
	public RigidBody getRake() {
		return rake;
	}
		
	/**
	 * Removes the action, constraint and body whether or not they are present; bowl() and
	 * finishBowl() call it.
	 */
	public void removeRake() {		
		world.removeAction(rakeAction);
		world.removeConstraint(rakeConstraint);
		rakeAdded = false;
		world.removeRigidBody(rake);
	}
	
	public void addWalls() {
		if (!wallsAdded) {
			wallsAdded = true;
			world.addRigidBody(leftBarrier);
			world.addRigidBody(rightBarrier);
			world.addRigidBody(backWall);
		}
	}
	
	public void removeWalls() {
		if (wallsAdded) {
			wallsAdded = false;
			world.removeRigidBody(leftBarrier);
			world.removeRigidBody(rightBarrier);
			world.removeRigidBody(backWall);
		}
	}
	
	public void resetRakeTrigger() {
		rakeTriggerAction.reset();
	}
	
	/**
	 * Runs once per substep in two stages. While the rake is not yet added, it watches the ball;
	 * after that, it times the delay before the one-time pin count.
	 */
	private class RakeTriggerAction implements DiscreteDynamicsWorld.Action {
		
		private float totalTime;
		private float timeToPinCount;
		private boolean pinsCounted;
		private boolean rakeAddedByTrigger;
		
		public void updateAction(DiscreteDynamicsWorld world, float dt) {
			// Counted before any stage check, so it keeps rising after the pins are counted, until
			// the next bowl().
			totalUpdates++;
			if (!rakeAddedByTrigger) {
				totalTime += dt;
				// We want to add the rake as soon as the ball is finished (meaning it rolled off the lane or
				// it hit the pins). However, it's possible for the ball to get stuck in a place where
				// that doesn't happen. Also, it's possible for a glitch in collision detection to send
				// the ball flying straight up, taking an age twelve barrel roll to fall back down and hit something.
				// So we start the rake if the ball hasn't been finished after a reasonable amount of time.
				if (ball.isFinishedBowling() || totalTime > MAX_SIMULATION_TIME) {
					addRake();
					rakeAddedByTrigger = true;
				} else {
					// gutterBall is checked first, so the gutter notification fires at most once
					// per throw.
					if (!gutterBall && ball.isGutterBall()) {
						bowledGutterBall();
					}
				}
			} else if (!pinsCounted) {
				// Only simulated time counts, so the 3 s delay follows the physics clock, not
				// wall-clock time.
				timeToPinCount += dt;
				if (timeToPinCount >= RAKE_LOWER_TO_PIN_COUNT_DELAY) {
					pinsCounted = true;
					// All flags are cleared first; only spots found below get marked, so each flag
					// now refers to a spot.
					Arrays.fill(pinStanding, false);
					// A standing pin that ended up on another pin's spot is swapped into that spot's slot.
					for (int i = 0; i < 10; i++) {
						// Each pin's check runs against its current slot. Swaps move bodies into
						// lower slots as the loop goes, so a pin moved into slot i is checked
						// again at slot i unless it stands on the spot it was just swapped from.
						int pinIndex = checkPinStanding(i);
						if (pinIndex != -1) {
							pinStanding[pinIndex] = true;
							// For example, if slot 3's body stands on spot 1, bodies 3 and 1 trade
							// slots, indices and world-membership flags, and the notification
							// reports slots 3 and 1.
							if (pinIndex != i) {
								Pin temp = pins[i];
								pins[i] = pins[pinIndex];
								pins[i].setPinIndex(i);
								pins[pinIndex] = temp;
								temp.setPinIndex(pinIndex);
								
								// pinAdded follows the bodies, so world membership stays correct
								// for each slot after the swap.
								boolean tempAdded = pinAdded[i];
								pinAdded[i] = pinAdded[pinIndex];
								pinAdded[pinIndex] = tempAdded;

								Dictionary userInfo = Dictionary.dictionaryWithObjectsAndKeys(i, SWAPPED_PIN_1, pinIndex, SWAPPED_PIN_2);
								NotificationCenter.getDefaultCenter().postNotification(PINS_SWAPPED_NOTIFICATION, BowlingSimulation.this, userInfo);
								if (checkPinStanding(i) != pinIndex) {
									i--;
								}
							}
						}
					}
					NotificationCenter.getDefaultCenter().postNotification(PINS_COUNTED_NOTIFICATION, BowlingSimulation.this);
				}
			}
		}
		
		public void reset() {
			totalTime = 0;
			timeToPinCount = 0;
			pinsCounted = false;
			rakeAddedByTrigger = false;
		}
		
	}
	
	/**
	 * Drives the rake by setting its z velocity each substep: it speeds toward the back, brakes to
	 * a stop, then speeds toward the front and brakes again. The phases only advance in the order
	 * SWEEP_BACK, SWEEP_BACK_STOP, SWEEP_FORWARD, SWEEP_FORWARD_STOP.
	 */
	private class RakeAction implements DiscreteDynamicsWorld.Action {
		
		private RakePhase phase;
		
		private static final float RAKE_ACCELERATION = 7.91157f; // This is an acceleration of about 0.8g.
		private static final float RAKE_ACCELERATION_TIME = 4/15f; // This is how much time it should take to get up to the rake's final speed.
		private static final float RAKE_SPEED = 2.1097522f;
		private static final float RAKE_SWEEP_BACK = -19.377151f; // Z of the back end of the rake's sweep.
		private static final float SWEEP_TIME = 1f;
		
		public void updateAction(DiscreteDynamicsWorld world, float dt) {
			// values is an alias of tempVector's components, so each getter below overwrites it;
			// the position's z is copied out before the velocity is read.
			float[] values = tempVector.components;
			rake.getCenterOfMassPosition(tempVector);
			float rakeZ = values[2];
			rake.getLinearVelocity(tempVector.components);
			float vz = values[2];
			if (phase == RakePhase.SWEEP_BACK) {
				// The speed is raised by up to 0.8 g per step, capped at 2.11 m/s. Because this
				// happens before the division below, vz is not zero at the start of a sweep.
				if (Math.abs(vz) < RAKE_SPEED) {
					vz -= RAKE_ACCELERATION*dt;
					if (Math.abs(vz) > RAKE_SPEED) {
						vz = -RAKE_SPEED;
					}
				}
				rakeZ += vz*dt;
				// See how fast we want to be going
				float wantedVelocity = (RAKE_SWEEP_BACK - rakeZ)*2/vz;
				// (target − z)·2/vz is the time needed to stop over that distance at constant
				// deceleration, so this gives the deceleration required, v²/2d. At full speed the
				// limit of 7.91 is reached within about 0.28 m of the back, where braking begins.
				float acceleration = -vz/wantedVelocity;
				if (Math.abs(acceleration) > RAKE_ACCELERATION) {
					// We'll slam into the back. Oh noes.
					vz = values[2];
					// values[2] still holds the velocity read at the start of this step, so the
					// speed-up just computed is thrown away.
					phase = RakePhase.SWEEP_BACK_STOP;
				}
			}
			if (phase == RakePhase.SWEEP_BACK_STOP) {
				// Each step applies the deceleration that would reach zero exactly at the target,
				// recomputed from the rake's current position and speed.
				float travelTime = (RAKE_SWEEP_BACK - rakeZ)*2/vz;
				if (travelTime > 0.001f) {
					// Trying to stop in the given time is questionable, but let's just do our best.
					float friction = -vz/travelTime;
					vz += friction*dt;
				} else {
					// Once the remaining time is 1 ms or less, the rake is stopped at once rather
					// than dividing by a tiny time.
					vz = 0;
				}
				if (Math.abs(vz) < 0.001f) {
					// The forward phase starts on the next substep, with vz read back from the
					// body as zero.
					phase = RakePhase.SWEEP_FORWARD;
					vz = 0; // Just for cleanliness.
				}
			} else if (phase == RakePhase.SWEEP_FORWARD) {
				if (Math.abs(vz) < RAKE_SPEED) {
					vz += RAKE_ACCELERATION*dt;
					if (Math.abs(vz) > RAKE_SPEED) {
						vz = RAKE_SPEED;
					}
				}
				rakeZ += vz*dt;
				// See how fast we want to be going
				float wantedVelocity = (RAKE_SWEEP_FRONT - rakeZ)*2/vz;
				float acceleration = -vz/wantedVelocity;
				if (Math.abs(acceleration) > RAKE_ACCELERATION) {
					// We'll slam into the front. Oh noes. 
					vz = values[2];
					phase = RakePhase.SWEEP_FORWARD_STOP;
				}
			}
			if (phase == RakePhase.SWEEP_FORWARD_STOP) {
				float travelTime = (RAKE_SWEEP_FRONT - rakeZ)*2/vz;
				if (travelTime > 0.001f) {
					// Trying to stop in the given time is questionable, but let's just do our best.
					float friction = -vz/travelTime;
					vz += friction*dt;
				} else {
					vz = 0;
				}
				if (Math.abs(vz) < 0.001f) {
					vz = 0;
					// Ends the sweep by removing this action, the constraint and the rake, then
					// posts RAKE_SWEEP_FINISHED_NOTIFICATION.
					world.removeAction(this);
					world.removeConstraint(rakeConstraint);					
					world.removeRigidBody(rake);
					endRakeSweep();
				}
			}
			// The velocity is written back only when it changed, and x and y are forced to zero so
			// the rake moves only along z.
			if (values[2] != vz) {
				values[1] = values[0] = 0;
				values[2] = vz;
				rake.setLinearVelocity(tempVector.components);
			}
		}
				
		public void reset() {
			phase = RakePhase.SWEEP_BACK;
		}		
	}
	
	/**
	 * Stores the pin bodies, boxed standing flags, the ball if there is one, and the gravity
	 * vector; loadSaveData reads the same keys.
	 */
	public Dictionary getSaveData() {
		Dictionary saveData = new Dictionary();
		saveData.put("pins", pins);
		Boolean[] pinStandingBoxed = new Boolean[10];
		for (int i = 0; i < 10; i++) {
			pinStandingBoxed[i] = pinStanding[i];
		}
		saveData.put("pinStanding", pinStandingBoxed);
		if (ball != null) {
			saveData.put("ball", ball);
		}
		Vector3 gravity = world.getGravity(new Vector3());
		saveData.putPoint3D("gravity", gravity.components[0], gravity.components[1], gravity.components[2]);
		return saveData;
	}
	
	public void loadSaveData(Dictionary saveData) {
		List<Pin> pinList = saveData.getList("pins");
		List<Boolean> pinStandingList = saveData.getList("pinStanding");
		for (int i = 0; i < pins.length; i++) {
			// Every current pin is removed whatever its pinAdded flag, then replaced by the saved
			// body.
			world.removeRigidBody(pins[i]);
			pins[i] = pinList.get(i);
			pins[i].setPinIndex(i);
			// World membership is restored from the standing flags, so pins that were saved as not
			// standing are left out of the world.
			pinAdded[i] = pinStanding[i] = pinStandingList.get(i).booleanValue();
			if (pinStanding[i]) {
				world.addRigidBody(pins[i]);
			}
		}
		
		// A save without gravity falls back to (0, -10, 0).
		Point3D gravity = saveData.getPoint3D("gravity", 0, -10, 0);
		world.setGravity(gravity.x, gravity.y, gravity.z);
		
		Object loadedBall = saveData.get("ball");
		if (loadedBall instanceof Ball)
			setPhysicsBall((Ball)loadedBall);
	}
	
	public void synchronize() {
		// Runs a step of zero length with zero substeps, so no simulated time passes; bowl() calls
		// it before and after placing the ball.
		world.stepSimulation(0, 0, 0);
	}
	
	public int getTotalUpdates() {
		return this.totalUpdates;
	}
	
	public boolean criticalPhysicsPointReached() {
		// True once the trigger has added the rake for the current throw, and false again after
		// the next bowl() or resetRakeTrigger().
		return rakeTriggerAction.rakeAddedByTrigger;
	}
}
