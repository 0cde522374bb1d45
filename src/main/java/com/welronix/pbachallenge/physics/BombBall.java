/*
 * A bomb ball explodes on its first ball-pin contact above the lane. It pushes each of the ten
 * pins away from itself with a randomized impulse and a torque, then removes itself from the world
 * and posts an exploded notification. The exploded flag lives on the inner listener and is read by
 * the spin, finish, equality and save logic. The listener stays registered only while that flag is
 * false. bowlingStarted puts the body back in the world and re-arms the listener, and
 * bowlingFinished re-arms it again.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

public class BombBall extends Ball {

	public static final String BALL_EXPLODED_NOTIFICATION = "PBBallExploded";
	protected ExplosionContactListener contactListener;

	/**
	 * The saved "exploded" value decides whether the listener is registered, so a restored
	 * exploded ball cannot explode a second time.
	 */
	public BombBall(PLStateLoader loader){
		super(loader);
		makeContactListener(loader.getBoolean("exploded"));
	}
	
	public BombBall(BowlingBall ball, BowlingSimulation simulation) {
		super(Units.poundToKg(16), false, ball, simulation);
		makeContactListener(false);
	}

	@Override
	public boolean isValid() {
		return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.BOMB;
	}

	/**
	 * An unexploded listener is still registered, so it is re-added only after an explosion has
	 * removed it.
	 */
	private void resetExplosionContactListener(){
		if (contactListener.exploded) {
			addContactListener(contactListener);
		}
		contactListener.exploded = false;
	}
	
	@Override
	public boolean spinCanBeApplied() {
		// An exploded ball has been taken out of the world, so spin is refused.
		if (contactListener.exploded) return false;
		return super.spinCanBeApplied();
	}
	
	private void makeContactListener(boolean exploded){
		contactListener = new ExplosionContactListener();
		contactListener.exploded = exploded;
		if (!exploded) {
			addContactListener(contactListener);
		}
	}
	
	@Override
	public boolean equals(Object object){
		// Equal only when Ball equality holds and both listeners are null or agree on the exploded
		// flag.
		boolean result = true;
		if(super.equals(object)){
			BombBall ball = (BombBall)object;
			if((contactListener == null)!=(ball.contactListener == null)
					|| contactListener != null && contactListener.exploded!=ball.contactListener.exploded){
				result = false;
			}
		}
		else{
			result = false;
		}
		return result;
	}
	
	public boolean hasExploded() {
		return contactListener.exploded;
	}
	
	private class ExplosionContactListener implements BallPinContactListener {

		public void contacted(PhysicsSimulation simulation, Manifold[] manifolds) {
			// A bomb explodes when it hits a pin on the lane - get all the pins
			// in the simulation and knock them down realistically

			Vector3 ballLoc = new Vector3();
			Vector3 pinLoc = new Vector3();
			Vector3 dir = new Vector3();

			BombBall.this.getCenterOfMassPosition(ballLoc);

			// A contact below the lane surface is ignored, and the listener stays registered so a
			// later contact can still trigger the explosion.
			if (isBelowLane()) {
				return;
			}

			for (int i = 0; i < 10; ++i) {
				Pin pin = simulation.getBowlingPin(i);

				// Figure out the direction to the pin
				pin.getCenterOfMassPosition(pinLoc);
				Vector3.subtract(pinLoc, ballLoc, dir);
				float distance = dir.length();
				dir.scale(1.f / distance);  // normalize

				// The push points from the ball's center toward the pin, with a magnitude between
				// 3.95 and 11.85 (0.5 to 1.5 times 7.9).
				dir.scale(EXPLOSION_IMPULSE
						* Random.sharedRandom.nextFloat(.5f, 1.5f));
				pin.applyCentralImpulse(dir);

				// Apply a randomized torque to each pin: the combination of
				// mass, center of mass, and moment of inertia will smoothly
				// produce a realistic explosion

				dir.components[1] = 0; // no torque in up/down direction
				// Swapping gives (z, 0, -x), a horizontal axis perpendicular to the push, so the
				// pin tips away from the ball; a pin straight ahead along -z, (0, 0, -1), gets the
				// axis (-1, 0, 0).
				dir.normalize();
				float x = dir.components[2]; // rotate 90 degrees about the up axis
				dir.components[2] = -dir.components[0];
				dir.components[0] = x;

				dir.scale(EXPLOSION_TORQUE_IMPULSE
						* Random.sharedRandom.nextFloat(.5f, 1.5f));
				pin.applyTorqueImpulse(dir);
				// Wakes the pin so that a resting pin responds to the impulses.
				pin.activate(false);
			}

			// Stop listening for further contacts
			removeContactListener(this);
			exploded = true;
			NotificationCenter.getDefaultCenter().postNotification(
					BALL_EXPLODED_NOTIFICATION, BombBall.this);
			// bowlingStarted adds the body back through its isInWorld check.
			simulation.getWorld().removeRigidBody(BombBall.this);
		}

		boolean exploded = false;

		private static final float EXPLOSION_IMPULSE = 7.9f;
		private static final float EXPLOSION_TORQUE_IMPULSE = 0.1f;

	}
	
	@Override
	public void bowlingStarted() {
		// The body has to be back in the world before the listener is re-armed and the base class
		// starts the roll.
		if (!isInWorld()) {
			getSimulation().getWorld().addRigidBody(this);
		}
		resetExplosionContactListener();
		super.bowlingStarted();
	}

	@Override
	public void bowlingFinished() {
		super.bowlingFinished();
		resetExplosionContactListener();
	}

	@Override
	public boolean isFinishedBowling() {
		// An explosion ends the roll at once, whatever the base class reports.
		return contactListener.exploded || super.isFinishedBowling();
	}

	@Override
	public void saveState(PLStateSaver encoder) throws StateSaverException {
		// The key is written only when the flag is true; a false flag is left out of the save.
		if(contactListener != null && contactListener.exploded){
			encoder.putBoolean("exploded", contactListener.exploded);
		}
		super.saveState(encoder);
	}

	/**
	 * The exploded flag is read in the loader constructor, not here.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
	}

}
