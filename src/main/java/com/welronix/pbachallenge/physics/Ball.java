/*
 * Models the bowling ball as a rigid body in the physics world. The body is either a sphere or a
 * sphere stretched along y, with continuous collision detection sized to the ball radius. A
 * simulation drives it: add puts it in the world, bowlingStarted registers a per-step contact
 * action plus any custom-gravity and gilding listeners, and remove takes them out again. Each step
 * the contact action collects ball–pin manifolds that carried impulse and hands them to every
 * registered listener. Saved state holds shape, mass, gilding probability, optional gravity and
 * the bowling ball identifier.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.collision.narrowphase.ManifoldPoint;
import com.welronix.pbachallenge.bullet.collision.shapes.MultiSphereShape;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.IterableList;
import com.welronix.util.ObjectUtil;
import com.welronix.util.Point3D;
import com.welronix.util.Random;

import java.util.Arrays;

public class Ball extends RigidBody {
	/**
	 * 4.25 inches, about 0.108 m.
	 */
	public final static float BALL_RADIUS = Units.inchToM(4.25f);

	private final static SphereShape STANDARD_BALL_SHAPE = new SphereShape(BALL_RADIUS);
	/**
	 * One instance shared by every construction; getConstructionInfo overwrites its shape, inertia
	 * and mass on each call.
	 */
	private final static ConstructionInfo STANDARD_BALL_CONSTRUCTION_INFO = new ConstructionInfo(1,
			null,
			STANDARD_BALL_SHAPE,
			null);
	/**
	 * A single sphere of the ball's radius centred at the origin, which the static block stretches
	 * by about 1.22 along y only.
	 */
	private final static MultiSphereShape GOOSE_EGG_SHAPE = new MultiSphereShape(new float[3], new float[] { BALL_RADIUS });
	static {
		GOOSE_EGG_SHAPE.setLocalScaling(new Vector3(1, 1.2187123f, 1));
	}

	/**
	 * Whether this ball's per-step actions are currently registered with the world; it gates the
	 * contact action.
	 */
	private boolean actionAdded = false;
	private IterableList<BallPinContactListener> contactListeners = new IterableList<Ball.BallPinContactListener>(BallPinContactListener.class);
	private boolean contactListenerAdded;
	private Point3D gravity;
	private BallPinContactListener gravityContactListener;
	private float midasTouchProbability;
	private MidasTouch midasContactListener;
	/**
	 * Pin bit mask to gild on the next start instead of the random draw; -1 means no override is
	 * pending.
	 */
	private int nextGildOverride = -1;
	private boolean isEgg;
	private float mass;

	private BowlingBall bowlingBall; // null for normal ball
	private BallPinContactAction contactAction;

	private PhysicsSimulation simulation;

	public Ball(float mass, boolean isGooseEgg, BowlingBall bowlingBall, PhysicsSimulation simulation) {
		super(getConstructionInfo(mass, isGooseEgg));
		this.bowlingBall = bowlingBall;
		this.simulation = simulation;
		this.isEgg = isGooseEgg;
		this.mass = mass;
		// Continuous collision is used once a step's motion exceeds one radius, and it sweeps a
		// sphere of that same radius.
		setCCDMotionThreshold(BALL_RADIUS);
		setCCDSweptSphereRadius(BALL_RADIUS);
	}

	public Ball(PLStateLoader stateLoader) {
		// Only shape and mass come from the loader here. The bowling ball and simulation stay null
		// until initWithStateLoader and addToSimulationAfterLoading fill them, so add and remove
		// need the latter first.
		this(stateLoader.getFloat("mass"), stateLoader.getBoolean("egg"), null, null);
	}

	/**
	 * This is static because it runs before the super constructor. It computes the chosen shape's
	 * local inertia for this mass into the shared info and returns that same object.
	 */
	private static ConstructionInfo getConstructionInfo(float mass, boolean isEgg) {
		STANDARD_BALL_CONSTRUCTION_INFO.shape = isEgg ? GOOSE_EGG_SHAPE : STANDARD_BALL_SHAPE;
		STANDARD_BALL_CONSTRUCTION_INFO.shape.calculateLocalInertia(mass, STANDARD_BALL_CONSTRUCTION_INFO.localInertia.components);
		STANDARD_BALL_CONSTRUCTION_INFO.mass = mass;
		return STANDARD_BALL_CONSTRUCTION_INFO;
	}

	public BowlingBall getBowlingBall() {
		return bowlingBall;
	}

	protected PhysicsSimulation getSimulation() {
		return simulation;
	}

	public void add() {
		simulation.getWorld().addRigidBody(this);
	}

	public void bowlingStarted() {
		setActionsAdded(true, simulation);
	}

	public void bowlingFinished() {
		// Moves the body back to the origin with identity rotation.
		setCenterOfMassTransform(new Transform(new Quaternion(0,0,0,1), new Vector3()));
	}

	public void remove() {
		simulation.getWorld().removeRigidBody(this);
		setActionsAdded(false, simulation);
	}

	public boolean isValid() {
		// True for plain balls and for bowling balls whose special type is NONE.
		return bowlingBall == null || bowlingBall.getSpecialType() == BowlingBall.SpecialType.NONE;
	}

	public boolean activate() {
		return false; // don't actually worry about activating
	}

	public boolean isFinishedBowling() {
		// Reads the centre into the shared static scratch vector. Component 2 is compared with the
		// lane length and component 1 with the radius, so the ball counts as finished past the far
		// end or below the lane.
		getCenterOfMassPosition(tempVector);
		// activation state 2: the body has gone to sleep
		return (tempVector.components[2]-BALL_RADIUS) < -Lane.LANE_LENGTH
				|| (tempVector.components[1] < -BALL_RADIUS)
				|| getActivationState() == ISLAND_SLEEPING;
	}
	
	public boolean isGutterBall() {
		getCenterOfMassPosition(tempVector);
		// Counts as a gutter ball while the ball has not passed the lane's far end but its centre
		// sits below 0.4 radii, about 0.043 m.
		return (tempVector.components[2]-BALL_RADIUS) > -Lane.LANE_LENGTH
				&& tempVector.components[1] < BALL_RADIUS*0.4f;
	}
	
	public boolean isBelowLane() {
		getCenterOfMassPosition(tempVector);
		return tempVector.components[1] < BALL_RADIUS*0.4f;
	}

	public void reachedEnd() {
		applyCustomGravity();
	}

	private void applyCustomGravity() {
		// Replaces the world's gravity only when a custom gravity was set; otherwise the world
		// keeps what setActionsAdded last set.
		if(gravity != null) {
			DiscreteDynamicsWorld world = simulation.getWorld();
			world.setGravity(gravity.x, gravity.y, gravity.z);
		}
	}

	public boolean spinCanBeApplied() {
		return !isGutterBall()
				&& !isFinishedBowling();
	}

	private void setActionsAdded(boolean adding, PhysicsSimulation simulation) {
		if (adding) {
			// create our midas touch/gravity listeners
			updatePinTouchContactListener();
		}
		// The custom action is added or removed only when the flag flips, so repeated starts don't
		// register it twice.
		if (adding != actionAdded) {
			DiscreteDynamicsWorld.Action customAction = getCustomAction(simulation);
			if(customAction != null) {
				if(adding) {
					simulation.getWorld().addAction(customAction);
				} else {
					simulation.getWorld().removeAction(customAction);
				}
			}

			actionAdded = adding;
			// Re-evaluated after the flag changes, since whether the contact action is registered
			// depends on it.
			addContactActionIfNecessary();
		}
		// Runs on every start and removal, so each throw begins with downward gravity of 10.
		// Custom gravity applies only after reachedEnd or a pin contact.
		simulation.getWorld().setGravity(0, -10, 0);
	}

	private void updatePinTouchContactListener() {
		if (gravity != null) {
			gravityContactListener = new BallPinContactListener() {
				@Override
				public void contacted(PhysicsSimulation simulation, Manifold[] manifolds) {
					applyCustomGravity();
				}
			};
			addContactListener(gravityContactListener);
		} else if(gravityContactListener != null) {
			removeContactListener(gravityContactListener);
			gravityContactListener = null;
		}

		// The gilding listener is reused across throws, and reset redraws which pins it will gild.
		if (midasTouchProbability > 0) {
			if (midasContactListener == null) {
				midasContactListener = new MidasTouch();
				addContactListener(midasContactListener);
			}
			midasContactListener.setMidasTouchProbability(midasTouchProbability);
			midasContactListener.reset();

			// An override replaces the random draw once and is then cleared, so the following
			// throw draws randomly again.
			if (nextGildOverride != -1) {
				Pins.intToBools(nextGildOverride, midasContactListener.shouldGild);
				nextGildOverride = -1;
			}
		} else if (midasContactListener != null) {
			removeContactListener(midasContactListener);
			midasContactListener = null;
		}
	}

	public void addContactListener(BallPinContactListener listener) {
		contactListeners.add(listener);
		addContactActionIfNecessary();
	}

	public void removeContactListener(BallPinContactListener listener) {
		contactListeners.remove(listener);
		addContactActionIfNecessary();
	}

	private void addContactActionIfNecessary() {
		boolean add = false;
		// The contact action is registered only while actions are added and at least one listener
		// exists.
		if (actionAdded && contactListeners.size() > 0) {
			add = true;
		}
		if (contactListenerAdded != add) {
			contactListenerAdded = add;
			if (add) {
				if(contactAction == null) {
					contactAction = new BallPinContactAction();
				}
				simulation.getWorld().addAction(contactAction);
			} else {
				simulation.getWorld().removeAction(contactAction);
			}
		}
		// While the action is active, its ball and pin references are refreshed on every call, so
		// they match what the simulation currently returns.
		if (add) {
			contactAction.updateBallsAndPins();
		}
	}

	/**
	 * Static scratch objects shared by every Ball.
	 */
	private final static Vector3 tempVector = new Vector3();
	private final static ManifoldPoint manifoldPoint = new ManifoldPoint();

	private class BallPinContactAction implements DiscreteDynamicsWorld.Action {
		CollisionObject[] pins = new CollisionObject[10];
		CollisionObject[] ball;

		protected BallPinContactAction() {
			for (int i = 0; i < 10; i++) {
				// Pin indices run from 0 to 9.
				pins[i] = simulation.getBowlingPin(i);
			}
			ball = getBalls();
		}

		private void updateBallsAndPins() {
			for (int i = 0; i < 10; i++) {
				pins[i] = simulation.getBowlingPin(i);
			}
			ball = getBalls();
		}

		@Override
		public void updateAction(DiscreteDynamicsWorld world, float deltaTime) {
			Manifold[] manifolds = world.getContacts(ball,pins);
			if (manifolds != null && manifolds.length > 0) {
				int manifoldCount = 0;
				for (Manifold manifold : manifolds) {
					int contactCount = manifold.size();
					for(int c=0;c<contactCount;++c) {
						manifold.getContactPoint(c, manifoldPoint);
						// A manifold is kept if any of its points carried positive impulse, and
						// kept ones are packed to the front of the array from getContacts. For
						// example, if only the first and third of three manifolds qualify, the
						// array becomes [m1, m3, m3] and is copied to length 2.
						if(manifoldPoint.getAppliedImpulse() > 0) {
							manifolds[manifoldCount] = manifold;
							manifoldCount++;
							break;
						}
					}
				}
				if(manifoldCount > 0) {
					if(manifoldCount != manifolds.length) {
						Manifold[] newManifolds = new Manifold[manifoldCount];
						System.arraycopy(manifolds, 0, newManifolds, 0, manifoldCount);
						manifolds = newManifolds;
					}
					contacted(manifolds);
				}
				
			}
		}

		private void contacted(Manifold[] manifolds) {
			IterableList.FastIterator<BallPinContactListener> it = contactListeners.safeEnumerate();
			for(BallPinContactListener listener : it.get()) {
				listener.contacted(simulation, manifolds);
			}
		}
	}

	public static interface BallPinContactListener {
		public void contacted(PhysicsSimulation simulation, Manifold[] manifolds);
	}

	private class MidasTouch implements BallPinContactListener {
		private float touchPercent;
		/**
		 * alreadyTouched limits each pin to one gilding decision per throw; shouldGild holds the
		 * decisions drawn at reset.
		 */
		private boolean[] alreadyTouched = new boolean[10];
		private boolean[] shouldGild = new boolean[10];

		public void setMidasTouchProbability(float amount) {
			this.touchPercent = amount;
		}

		public void reset() {
			Arrays.fill(alreadyTouched, false);
			for (int i = 0; i < 10; i++) {
				// Each pin gilds independently with probability touchPercent; for example, 0.3
				// gives each pin a 30% chance.
				shouldGild[i] = Random.sharedRandom.nextFloat() < touchPercent;
			}
		}

		@Override
		public void contacted(PhysicsSimulation simulation, Manifold[] manifolds) {
			for (Manifold manifold : manifolds) {
				Pin pin;
				CollisionObject body = manifold.body0();
				// Each manifold pairs the ball with a pin, and whichever body is the Pin supplies
				// the index.
				if (body instanceof Pin) {
					pin = (Pin)body;
				} else {
					pin = (Pin)manifold.body1();
				}
				int pinIndex = pin.getPinIndex();
				if (!alreadyTouched[pinIndex]) {
					alreadyTouched[pinIndex] = true;
					if (shouldGild[pinIndex]) {
						// Passes a one-bit mask for this pin, so pin index 3 gives 8.
						simulation.setPinsGold(1<<pinIndex, true);
					}
				}
			}
		}
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putBoolean("egg", isEgg);
		saver.putFloat("mass", mass);
		saver.putFloat("midasTouchProbability", midasTouchProbability);
		// Gravity and bowling ball are written only when set, and loading checks for the gravity
		// key before reading it.
		if (gravity != null) {
			saver.putPoint3D("gravity", gravity);
		}
		if (bowlingBall != null) {
			saver.putString("bowlingBall", bowlingBall.getIdentifier());
		}
		super.saveState(saver);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		midasTouchProbability = loader.getFloat("midasTouchProbability");
		if (loader.containsKey("gravity")) {
			gravity = loader.getPoint3D("gravity");
		}
		bowlingBall = BowlingBall.getBowlingBall(loader.getString("bowlingBall"));
	}

	@Override
	public boolean equals(Object o) {
		// Requires the exact same class. It then compares shape, mass, gilding probability and
		// bowling ball identifier before deferring to the base class.
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		Ball suspect = (Ball)o;
		if (suspect.isEgg != this.isEgg) return false;
		if (suspect.mass != this.mass) return false;
		if (suspect.midasTouchProbability != this.midasTouchProbability) return false;
		if ((suspect.bowlingBall == null) != (this.bowlingBall == null)) return false;
		if (bowlingBall != null && !ObjectUtil.isEqual(suspect.bowlingBall.getIdentifier(), this.bowlingBall.getIdentifier())) return false;
		return super.equals(suspect);
	}

	protected CollisionObject[] ballCache;

	/**
	 * Built lazily as a one-element array holding this ball and then reused. The contact action
	 * queries contacts for whatever this returns.
	 */
	protected CollisionObject[] getBalls() {
		if(ballCache == null) {
			ballCache = new CollisionObject[] { this };
		}
		return ballCache;
	}

	/**
	 * Subclass hook; returning null means no extra per-step action is registered or removed.
	 */
	protected DiscreteDynamicsWorld.Action getCustomAction(PhysicsSimulation simulation) {
		return null;
	}

	public int getPinsToGild() {
		// Returns the current throw's draw as a pin bit mask, or 0 when gilding is off.
		return midasContactListener == null ? 0 : Pins.boolsToInt(midasContactListener.shouldGild);
	}

	public void setPinsToGild(int indexes) {
		// Takes effect at the next start, and only if the gilding probability is above zero.
		this.nextGildOverride = indexes;
	}

	public static boolean SOUND_DISABLED = false;

	public void addToSimulationAfterLoading(BowlingSimulation bowlingSimulation) {
		// Gives a loaded ball its simulation, then inserts it and starts its actions as add
		// followed by bowlingStarted would.
		simulation = bowlingSimulation;
		simulation.getWorld().addRigidBody(this);
		setActionsAdded(true, simulation);
	}

	public void setMidasTouchProbability(float newProbability){
		// Takes effect when listeners are next rebuilt at a start.
		midasTouchProbability = newProbability;
	}

	public void setGravity(Point3D newGravity) {
		// Null turns custom gravity off; a non-null value is applied only by applyCustomGravity.
		if(newGravity == null) {
			gravity = null;
		} else {
			gravity = new Point3D(newGravity);
		}
	}

}
