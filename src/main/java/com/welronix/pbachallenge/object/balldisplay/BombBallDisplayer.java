/*
 * Extends the ball displayer with bomb behavior: it listens for the physics ball's explosion
 * notification, then plays the explosion sound, hides the ball and sends the explode particle
 * event. The hidden flag set by the explosion overrides visibility requests until the ball returns
 * to SETUP. The notification observer moves with each new physics ball and is dropped on disposal.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.object.balldisplay.BallParticleDisplayerManager.Timing;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class BombBallDisplayer extends BallDisplayer {
	private boolean hiddenDueToExplosion;

	public BombBallDisplayer(Dictionary data) {
		super(data);
	}
	
	public BombBallDisplayer(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley, GameSoundsContext theSounds) {
		super(bowlingBall, sim, theAlley, theSounds);
	}
	
	// Bombs without their own particles get the standard bomb smoke and fire particles.
	@Override
	public void initAfterLoading(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley, GameSoundsContext theSounds) {
		super.initAfterLoading(bowlingBall, sim, theAlley, theSounds);
		if (bowlingBall.getParticles() == null) {
			Dictionary storeData = StoreData.getStoreData();
			Object smoke = StoreData.resolveReference("particles.standardBombSmoke", storeData);
			Object fire = StoreData.resolveReference("particles.standardBombFire", storeData);
			// Each reference is added only if it resolves to a Dictionary, so a missing entry is
			// skipped.
			if (smoke instanceof Dictionary) {
				super.addParticleDefinition((Dictionary) smoke);				
			}
			if (fire instanceof Dictionary) {
				super.addParticleDefinition((Dictionary) fire);				
			}
		}
	}
	
	
	@Override
	public boolean isValid() {
		// Valid for balls whose special type is BOMB or CRAZY.
		BowlingBall.SpecialType type = ball.getSpecialType();
		return type == BowlingBall.SpecialType.BOMB || type == BowlingBall.SpecialType.CRAZY;
	}

	
	@Override
	public void setPhysics(Ball ball) {
		// Unregistering must come before super replaces the physics, because getPhysics still
		// returns the old ball here; the new ball is then observed through the method named
		// ballExploded.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBBallExploded", getPhysics());
		super.setPhysics(ball);
		NotificationCenter.getDefaultCenter().addObserver(this, "ballExploded", "PBBallExploded", getPhysics());		
	}
	
	@Override
	protected void stateDidChange(BallState oldState, BallState newState) {
		// A new setup clears the explosion so the ball can be shown again; disposal drops every
		// observation this displayer holds.
		if (newState == BallState.SETUP) {
			hiddenDueToExplosion = false;
		}
		if (newState == BallState.DISPOSED) {
			NotificationCenter.getDefaultCenter().removeObserver(this);
		}
		super.stateDidChange(oldState, newState);
	}
	
	@Override
	public void setBallVisible(boolean visible) {
		// While the ball is exploded, every request becomes a request to hide it.
		if (hiddenDueToExplosion) {
			super.setBallVisible(false);
		} else {
			super.setBallVisible(visible);
		}
	}
	
	void ballExploded(Notification note) {
		ball.getSounds().ballExploded(sounds);
		// The flag is set before setBallVisible so the override above keeps the ball hidden;
		// ON_EXPLODE then stops looping particles for this roll and plays any explode one-shots.
		hiddenDueToExplosion = true;
		setBallVisible(false);
		sendParticleEvent(Timing.ON_EXPLODE);
	}
	
	// Hit-pins particle events are ignored for bombs
	@Override
	protected void sendParticleEvent(Timing event) {
		if (event != Timing.ON_HIT_PINS) {
			super.sendParticleEvent(event);
		}
	}
}
