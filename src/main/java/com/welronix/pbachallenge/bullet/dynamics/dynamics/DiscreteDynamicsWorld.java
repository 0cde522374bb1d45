/*
 * Owns a native dynamics world and keeps Java-side references to the bodies and constraints added
 * to it. stepSimulation first invalidates every contact manifold returned by getContacts since the
 * previous step, then advances the native world. During a step, native code calls
 * nativeActionCallback, which runs the registered actions. Actions removed mid-pass are skipped
 * for the rest of that pass. The native action hook is installed only while at least one action is
 * registered.
 */
package com.welronix.pbachallenge.bullet.dynamics.dynamics;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.Constraint;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.IterableList;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscreteDynamicsWorld {
	private static final NativeObjectDestroyer DESTROYER_OF_WORLDS = new NativeObjectDestroyer() {
		@Override
		public void destroy(long world) {
			destroyWorld(world);
		}
	};
	
	public interface Action {
		public void updateAction(DiscreteDynamicsWorld world, float deltaTimeStep); 
	}
	
	private final IterableList<Action> actions = new IterableList<Action>(Action.class);
	/**
	 * Set only while nativeActionCallback is iterating, and used to detect removals and nested
	 * steps made from inside an action.
	 */
	private boolean runningActions;
	/**
	 * Lazily created during a callback pass, and discarded when that pass ends.
	 */
	private Set<Action> doNotRunActions;
	
	/**
	 * Holds the bodies added to this world so that removeAllRigidBodies and findCollisionObject
	 * can reach them.
	 */
	private Set<CollisionObject> retainedObjects = new HashSet<CollisionObject>();
	private List<Constraint> constraints = new ArrayList<Constraint>();
	
	/**
	 * Every manifold array handed out by getContacts is kept here until the next stepSimulation
	 * marks it invalid.
	 */
	private IterableList<DiscreteDynamicsWorld.InternalManifold[]> manifoldsNeedingInvalidate;
	
	public final long world;
	/**
	 * Mirrors the last gravity given to setGravity, and getGravity answers from this copy without
	 * querying native code.
	 */
	private Vector3 gravity;
	
	public DiscreteDynamicsWorld() {
		world = createWorld();
		new NativeObjectDestructionReference(this, world, DESTROYER_OF_WORLDS);
		gravity = new Vector3(0, -10, 0);
	}
	
	public void setGravity(float x, float y, float z) {
		setGravity(world, x, y, z);
		gravity.set(x, y, z);
	}
	
	public Vector3 getGravity(Vector3 out) {
		// A null out allocates a fresh vector, so callers may pass null to get a new one.
		if (out == null) out = new Vector3();
		out.set(gravity.components[0], gravity.components[1], gravity.components[2]);
		return out;
	}

	public void addRigidBody(RigidBody body) {
		if (body.isInWorld()) {
			throw new IllegalArgumentException("bodies cannot be added to a world when they are already in a world");
		}
		addRigidBody(world, body.collisionObject);
		retainedObjects.add(body);
	}

	/**
	 * This overload passes the collision group and mask to native code and, unlike the one above,
	 * does not check isInWorld first.
	 */
	public void addRigidBody(RigidBody body, short group, short mask) {
		addRigidBody(world, body.collisionObject, group, mask);
		retainedObjects.add(body);
	}

	public void removeRigidBody(RigidBody body) {
		removeRigidBody(world, body.collisionObject);
		retainedObjects.remove(body);
	}
	
	/**
	 * The set is cleared only after the loop, because removing entries from a HashSet while
	 * iterating over it would throw ConcurrentModificationException.
	 */
	public void removeAllRigidBodies() {
		for (CollisionObject body : retainedObjects) {
			removeRigidBody(world, body.collisionObject);
		}
		retainedObjects.clear();
	}

	public void addConstraint(Constraint constraint) {
		addConstraint(constraint, false);
	}
	
	/**
	 * The wrapper is kept in the list, so getConstraint indices follow the order of addition.
	 */
	public void addConstraint(Constraint constraint, boolean disableCollisionsBetweenLinkedBodies) {
		constraints.add(constraint);
		addConstraint(world, constraint.constraint, disableCollisionsBetweenLinkedBodies);
	}
	
	public void removeConstraint(Constraint constraint) {
		// The native removal happens only when the constraint was found in the list, and
		// ArrayList.remove drops just its first occurrence.
		if (constraints.remove(constraint)) {
			removeConstraint(world, constraint.constraint);
		}
	}
	
	public Constraint getConstraint(int index) {
		return constraints.get(index);
	}
	
	public int getNumberOfConstraints() {
		return constraints.size();
	}

	public void stepSimulation(float timeStep, int maxSubSteps, float fixedTimeStep) {
		Asserts.CSAssert(!runningActions, "Calling stepSimulation from an action callback");
		// If the assertion does not stop execution, this check still skips the step entirely when
		// it is called from an action.
		if (!runningActions) {
			if (manifoldsNeedingInvalidate != null) {
				IterableList.FastIterator<DiscreteDynamicsWorld.InternalManifold[]> iterator = manifoldsNeedingInvalidate.safeEnumerate();
				for (DiscreteDynamicsWorld.InternalManifold[] manifolds : iterator.get()) {
					for (DiscreteDynamicsWorld.InternalManifold manifold : manifolds) {
						manifold.valid = false;
					}
				}
				iterator.finishIteration();
				manifoldsNeedingInvalidate.clear();
			}
			stepSimulation(world, timeStep, maxSubSteps, fixedTimeStep);
		}
	}
	
	/**
	 * The native hook is installed only on the transition from zero to one action. For example,
	 * adding two actions installs it once.
	 */
	public void addAction(Action action) {
		actions.add(action);
		if (actions.size() == 1) {
			installNativeAction(world);
		}
	}
	
	public void removeAction(Action action) {
		if (runningActions) {
			if (doNotRunActions == null) doNotRunActions = new HashSet<Action>();
			doNotRunActions.add(action);
		}
		// When the removed action was the last one, the size drops to zero and the native hook is
		// taken out.
		if (actions.size() > 0) {
			actions.remove(action);
			if (actions.size() == 0) {
				removeNativeAction(world);
			}
		}
	}
	
	/**
	 * Invoked from native code during a step, and the flag plus the skip set are reset once every
	 * action has run.
	 */
	private void nativeActionCallback(float deltaTimeStep) {
		runningActions = true;
		IterableList.FastIterator<Action> iterator = actions.safeEnumerate();
		for (Action action : iterator.get()) {
			if (doNotRunActions == null || !doNotRunActions.contains(action)) {
				action.updateAction(this, deltaTimeStep);
			}
		}
		iterator.finishIteration();
		runningActions = false;
		doNotRunActions = null;
	}
	
	/**
	 * Static scratch buffers are shared by all worlds and grow only when a call needs more room
	 * than they have.
	 */
	private static long tempObjects1[];
	private static long tempObjects2[];
	public Manifold[] getContacts(CollisionObject[] bodies1, CollisionObject[] bodies2) {
		long objects1[] = null;
		if (bodies1 != null) {
			// One extra slot holds the zero terminator. For example, 3 bodies need a buffer of
			// length 4.
			if (tempObjects1 == null || bodies1.length + 1 > tempObjects1.length) {
				tempObjects1 = new long[bodies1.length + 1];
			}
			objects1 = tempObjects1;
			copyObjects(bodies1, objects1);
		}
		long objects2[] = null;
		if (bodies2 != null) {
			if (tempObjects2 == null || bodies2.length + 1 > tempObjects2.length) {
				tempObjects2 = new long[bodies2.length + 1];
			}
			objects2 = tempObjects2;
			copyObjects(bodies2, objects2);
		}
		
		// A null argument array is passed to native code as null.
		InternalManifold manifolds[] = getContacts(world, objects1, objects2);
		if (manifolds != null) {
			if (manifoldsNeedingInvalidate == null) {
				manifoldsNeedingInvalidate = new IterableList<DiscreteDynamicsWorld.InternalManifold[]>(DiscreteDynamicsWorld.InternalManifold[].class);
			}
			manifoldsNeedingInvalidate.add(manifolds);
			for (InternalManifold manifold : manifolds) {
				manifold.setWorld(this);
			}
		}
		return manifolds;
	}
	
	/**
	 * Copies the non-null handles to the front and ends them with 0. For example, [a, null, b]
	 * becomes [a, b, 0], and any later slots keep their old contents.
	 */
	private void copyObjects(CollisionObject[] bodies1, long[] objects1) {
		int to = 0;
		for (CollisionObject object : bodies1) {
			if (object != null) {
				objects1[to] = object.collisionObject;
				to++;
			}
		}
		objects1[to] = 0;
	}
	
	private native static void destroyWorld(long world);
	private static native long createWorld();
	private native void setGravity(long world, float x, float y, float z);
	private native void addRigidBody(long world, long rigidBody);
	private native void addRigidBody(long world, long rigidBody, short group, short mask);
	private native void removeRigidBody(long world, long rigidBody);
	private native void addConstraint(long world, long constraint, boolean disableCollisionsBetweenLinkedBodies);
	private native void removeConstraint(long world, long constraint);
	private native void stepSimulation(long world, float timeStep, int maxSubSteps, float fixedTimeStep);
	private native void installNativeAction(long world);
	private native void removeNativeAction(long world);
	
	/**
	 * Linear scan over the retained bodies, returning null when no handle matches.
	 */
	public CollisionObject findCollisionObject(long nativeObject) {
		for(CollisionObject retained : retainedObjects) {
			if (retained.collisionObject == nativeObject) return retained;
		}
		return null;
	}
	
	private native InternalManifold[] getContacts(long world, long[] objects1, long[] objects2);
	
	/**
	 * Reports as invalid once the next stepSimulation has cleared its valid flag.
	 */
	private static class InternalManifold extends Manifold {
		boolean valid;
		protected InternalManifold(long manifold) {
			super(manifold);
			valid = true;
		}

		@Override
		public void setWorld(DiscreteDynamicsWorld world) {
			super.setWorld(world);
		}

		@Override
		public boolean isValid() {
			return valid;
		}

	}
}
