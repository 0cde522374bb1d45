/*
 * A lightning ball spawns a second, larger sphere at the start of each roll. The sphere's radius
 * scales with the ball's speed at that moment. Collision filtering stops the two from hitting each
 * other, and a point-to-point constraint joins their centers so the sphere travels with the ball.
 * setupMegaball runs in bowlingStarted. cleanupMegaball runs in bowlingFinished and remove. Only
 * the radius is saved; the sphere body and the constraint are rebuilt per roll.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.broadphase.BroadphaseProxy;
import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.Constraint;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.Point2PointConstraint;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class LightningBall extends Ball {

	private static final short BALL_GROUP = 1 << 6;
	private static final float MAX_SIZE_SPEED = 14;
	private static final float MIN_SIZE_SPEED = 5;
	/**
	 * A quarter of the 41-inch lane width is about 0.26 m; the minimum is 1.5 ball radii.
	 */
	private static final float MAX_MEGABALL_RADIUS = Lane.LANE_WIDTH/4;
	private static final float MIN_MEGABALL_RADIUS = BALL_RADIUS*1.5f;
	private static final float MAIN_MASS = Units.poundToKg(16);
	private static final float MEGA_MASS = Units.poundToKg(16);

	private Constraint constraint;
	private RigidBody megaball;
	private float megaballRadius;

	public LightningBall(PLStateLoader loader){
		super(loader);
	}
	
	public LightningBall(BowlingBall ball, BowlingSimulation simulation) {
		super(MAIN_MASS, false, ball, simulation);
	}

	@Override
	public boolean isValid() {
		return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.LIGHTNING;
	}
	
	@Override
	public void bowlingStarted() {
		// The megaball is built before the base class starts the roll, and its size comes from
		// whatever velocity the ball has at this point.
		setupMegaball(getSimulation());
		super.bowlingStarted();
	}

	private void setupMegaball(PhysicsSimulation physicsSimulation) {
		
		BroadphaseProxy proxy = getBrodphaseProxy();
		
		// Don't collide with the original ball
		proxy.setCollisionFilterMask((short) ( ~(BALL_GROUP) ) );
		proxy.setCollisionFilterGroup(BALL_GROUP);

		Vector3 tmpVector = new Vector3();
		getLinearVelocity( tmpVector.components );
		
		// Figure out the size of the megaball from the bowler's
		//  execution. Hit zero power = minimum size, hit max
		//  power = maximum size

		float sizePercent = (tmpVector.length() - MIN_SIZE_SPEED)
				/ (MAX_SIZE_SPEED-MIN_SIZE_SPEED);
		// keep it in a reasonable range
		if (sizePercent < 0) {
			sizePercent = 0;
		} else if (sizePercent > 1) {
			sizePercent = 1;
		}

		megaballRadius = (MAX_MEGABALL_RADIUS - MIN_MEGABALL_RADIUS)
				* sizePercent + MIN_MEGABALL_RADIUS;
		
		SphereShape megaballShape = new SphereShape(megaballRadius);
		// tmpVector now holds the local inertia passed to ConstructionInfo, which is why the
		// velocity is read again below.
		megaballShape.calculateLocalInertia(MEGA_MASS, tmpVector.components);
		ConstructionInfo info  = new ConstructionInfo(MEGA_MASS, null, megaballShape, tmpVector);
		megaball = new RigidBody(info);
		
		// Set initial state
		getLinearVelocity( tmpVector.components );
		megaball.setLinearVelocity(tmpVector.components);
		getCenterOfMassPosition(tmpVector);
		megaball.setCenterOfMassPosition(tmpVector);

		// With group 64 and mask 1, the megaball collides only with objects in group 1.
		physicsSimulation.getWorld().addRigidBody(megaball, BALL_GROUP, (short) 1);
		
		// A constraint left over from a roll without cleanup trips this assertion.
		Asserts.CSAssert(constraint == null);
		
		// Both pivots are zero, so the two centers are pinned together and the spheres stay
		// concentric.
		tmpVector.setZero();
		// Attach the megaball to this ball
		constraint = new Point2PointConstraint(this, megaball, tmpVector, tmpVector);
		physicsSimulation.getWorld().addConstraint(constraint);
	}

	public float getMegaballRadius() {
		return megaballRadius;
	}
	
	@Override
	public void bowlingFinished() {
		super.bowlingFinished();
		cleanupMegaball(getSimulation());
	}

	@Override
	public void remove() {
		super.remove();
		cleanupMegaball(getSimulation());
	}

	/**
	 * The null checks let it run twice, as when bowlingFinished is followed by remove.
	 */
	private void cleanupMegaball(PhysicsSimulation physicsSimulation) {
		// Detach the megaball if it is attached
		if (megaball != null) {
			physicsSimulation.getWorld().removeRigidBody(megaball);
		}
		if (constraint != null) {
			physicsSimulation.getWorld().removeConstraint(constraint);
		}
		megaball = null;
		constraint = null;
	}

	@Override
	protected CollisionObject[] getBalls() {
		// The cached array is reused, and slot 1 is refreshed each call, so after cleanup it holds
		// null.
		if(ballCache == null){
			ballCache = new CollisionObject[]{this, megaball};
		}
		else{
			ballCache[1] = megaball;
		}
		return ballCache;
	}

	@Override
	public void saveState(PLStateSaver encoder) throws StateSaverException {
		encoder.putFloat("megaballRadius", megaballRadius);
		super.saveState(encoder);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		// The radius is read before the base class loads its own state.
		megaballRadius = loader.getFloat("megaballRadius");
		super.initWithStateLoader(loader);
	}
	
	@Override
	public boolean equals(Object object){
		boolean result = false;
		if(super.equals(object)){
			LightningBall ball = (LightningBall)object;
			// Exact float comparison of the radii.
			if(this.megaballRadius == ball.megaballRadius){
				result = true;
			}
		}
		return result;
	}
}
