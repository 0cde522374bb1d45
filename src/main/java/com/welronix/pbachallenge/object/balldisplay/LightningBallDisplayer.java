/*
 * Displays a lightning special ball. A glow sphere with additive blending follows the ball and
 * grows from normal ball size to the physics ball's megaball radius as the ball travels down the
 * lane. An end sound is started so that its timing lines up with the ball reaching the pins. The
 * sphere's own per-frame update first positions it, writing the ball location into the shared temp
 * point, and then uses that point to time the sound. The sphere stays in the alley only while the
 * ball is both visible and bound to physics, and the end-sound flag is cleared each time a new
 * roll enters BOWLING.
 */
package com.welronix.pbachallenge.object.balldisplay;

import android.opengl.GLES20;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.LightningBall;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.objects.Model;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;

public class LightningBallDisplayer extends BallDisplayer {

	private static final float FULL_GLOW_SIZE_POINT = -2f * Lane.LANE_LENGTH / 3f;
	private static final float END_SOUND_LEAD_TIME = 2.7380726f;

	private boolean endSoundStarted;

	private final Point3D temp = new Point3D();
	private Vector3 tempVector = new Vector3();
	private Model glowball;

	/**
	 * Static, so every lightning displayer shares this single playback instance.
	 */
	private static SoundEffectInstance endSound = SoundEffect.getSoundEffectNamed("lightningball_end.ogg").instantiate();

	public LightningBallDisplayer(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley,
			GameSoundsContext theSounds) {
		super(bowlingBall, sim, theAlley, theSounds);

		// Falls back to the store's standard spark and burst particles only when the ball defines
		// none of its own; a reference that does not resolve to a Dictionary is skipped.
		if (bowlingBall.getParticles() == null) {
			Dictionary storeData = StoreData.getStoreData();
			Object sparks = StoreData.resolveReference("particles.standardLightningSpark", storeData);
			Object burst = StoreData.resolveReference("particles.standardLightningBurst", storeData);
			if (sparks instanceof Dictionary) {
				super.addParticleDefinition((Dictionary) sparks);
			}
			if (burst instanceof Dictionary) {
				super.addParticleDefinition((Dictionary) burst);
			}
		}
	}

	public LightningBallDisplayer(Dictionary data) {
		super(data);
	}

	@Override
	public void initAfterLoading(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley,
			GameSoundsContext theSounds) {
		super.initAfterLoading(bowlingBall, sim, theAlley, theSounds);

		// The update order matters: setupImpactSound reads temp.z, which positionAndSizeGlowball
		// has just refreshed.
		glowball = new Model("plainsphere.cmdl") {
			@Override
			public boolean needsUpdates() {
				return true;
			}

			@Override
			public void update(float dt) {
				super.update(dt);
				positionAndSizeGlowball();
				setupImpactSound();
			}
		};
		glowball.setOpacity(0.3f);
		// With GL_ONE for every factor the sphere adds its colour onto whatever is behind it, so
		// at 0.3 opacity it reads as a faint glow rather than a solid ball.
		glowball.getOpenGLState().setBlendFunction(GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
	}

	private void startEndSound(float time) {
		endSoundStarted = true;
		// The time is an offset into the clip, so a late start skips the part of the sound that
		// has already been missed.
		endSound.setCurrentTime(time);
		sounds.playInstance(endSound);
	}

	@Override
	public boolean isValid() {
		return (ball.getSpecialType() == BowlingBall.SpecialType.LIGHTNING);
	}

	@Override
	protected void stateDidChange(BallState oldState, BallState newState) {
		// Only the transition into BOWLING, with the hidden flag ignored, re-arms the sound, so
		// each roll can start it at most once.
		if (oldState.getStateHidden(false) != BallState.BOWLING && newState.getStateHidden(false) == BallState.BOWLING) {
			endSoundStarted = false;
		}
		super.stateDidChange(oldState, newState);
	}

	@Override
	protected void ballVisibleDidChange(boolean shouldBeVisible) {
		super.ballVisibleDidChange(shouldBeVisible);
		if (shouldBeVisible) {
			// The glow needs both conditions; ballBoundToPhysicsDidChange mirrors this check from
			// the other side.
			if (isBallBoundToPhysics()) {
				alley.addObject3D(glowball);
				positionAndSizeGlowball();
				setupImpactSound();
			}
		} else {
			alley.removeObject3D(glowball);
		}
	}

	@Override
	protected void ballBoundToPhysicsDidChange(boolean shouldBeBound) {
		super.ballBoundToPhysicsDidChange(shouldBeBound);
		if (shouldBeBound) {
			if (isBallVisible()) {
				alley.addObject3D(glowball);
				positionAndSizeGlowball();
				setupImpactSound();
			}
		} else {
			alley.removeObject3D(glowball);
		}
	}

	// starts the end sound early enough that it lines up with the ball reaching the pins
	private void setupImpactSound() {
		if (!endSoundStarted && getState() == BallState.BOWLING) {
			endSoundStarted = false;
			Ball bowlingBall = simulation.getPhysicsBall();
			bowlingBall.getLinearVelocity(tempVector.components);
			// Seconds to impact equals the z distance from the ball to pin 0 divided by the ball's
			// speed. For example, 12 units at 6 units per second gives 2 seconds.
			float impactTime = (temp.z - Pins.getPinCenter(0).z) / tempVector.length();
			if (impactTime < 2.6880727f) {
				// With an impact 2 seconds away, the clip starts 0.7380726 seconds in, so its
				// fixed lead of about 2.74 seconds still ends at impact. A negative offset is
				// clamped to the clip's start.
				startEndSound(Math.max(END_SOUND_LEAD_TIME - impactTime, 0));
			}
		}
	}

	private void positionAndSizeGlowball() {
		getBallLocation(temp);
		glowball.setPosition(temp);
		LightningBall physicsBall = (LightningBall) getPhysics();
		float radius = physicsBall.getMegaballRadius();
		float scale = radius / Ball.BALL_RADIUS;
		// FULL_GLOW_SIZE_POINT is negative, two thirds of the way down the lane, and beyond it the
		// full megaball scale is used. Before it the scale blends from 1 toward full. For example,
		// with a full scale of 2 at half that distance, fraction 0.5 gives 0.5*2 + 0.5 = 1.5.
		if (temp.z > FULL_GLOW_SIZE_POINT) {
			float fraction = temp.z / FULL_GLOW_SIZE_POINT;
			scale = fraction * scale + (1f - fraction);
		}
		glowball.setScale(scale);
	}

	@Override
	public void setPhysics(Ball physics) {
		// positionAndSizeGlowball casts the physics ball to LightningBall, so only that type is
		// accepted.
		Asserts.CSAssert(physics instanceof LightningBall);
		super.setPhysics(physics);
	}
}
