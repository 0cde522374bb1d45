/*
 * Displays a split ball, which can break into two miniballs during a roll. Before the split, a
 * flat glow follows the ball on the lane, shrinking and brightening as the ball nears the physics
 * ball's optimal split location, and a tilted flash is added when the ball is very close. A
 * PBASplitBallSplit notification calls doSplit. That hides the main model, binds two textured
 * miniball models to the split rigid bodies and moves the particle sources onto them. The split
 * flag is saved and reloaded, so a restored split ball rebuilds its miniballs in initAfterLoading,
 * and the flag is cleared when a new roll enters BOWLING. Notification observers are registered in
 * initAfterLoading and removed once the state becomes DISPOSED.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.physics.SplitBall;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Image;
import com.welronix.ui.objects.Rectangle;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Point3D;

public class SplitBallDisplayer extends BallDisplayer {

	private static final float CLOSEST_OPACITY = 1.0f;
	private static final float FARTHEST_OPACITY = 0.0f;
	private static final float CLOSEST_SCALE = 2.1f * Ball.BALL_RADIUS;
	private static final float FARTHEST_SCALE = 1.9f;
	private static final float MAX_DISTANCE = 10.0f;
	private static final float MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;
	/**
	 * This is compared with a squared distance, so the flash shows within about 0.71 units of the
	 * target.
	 */
	private static final float FLASH_DISTANCE_SQUARED = 0.5f;
	private static final float FLASH_SCALE = 3.0f * Ball.BALL_RADIUS;
	private static final float GLOW_Y = 0.02f;

	private BumpMapPhysicsBoundModel miniball1;

	private BumpMapPhysicsBoundModel miniball2;
	private ResourceLoader.TextureResourceLoader leftTextureLoader;
	private ResourceLoader.TextureResourceLoader rightTextureLoader;
	private Rectangle splitTargetGlow;

	private Rectangle flash;

	private Point3D tempPoint = new Point3D();

	private boolean split;

	public SplitBallDisplayer(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley,
			GameSoundsContext theSounds) {
		super(bowlingBall, sim, theAlley, theSounds);
	}

	public SplitBallDisplayer(Dictionary data) {
		super(data);
		split = data.getBoolean("split");
	}

	@Override
	public void initAfterLoading(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley,
			GameSoundsContext theSounds) {
		super.initAfterLoading(bowlingBall, sim, theAlley, theSounds);

		leftTextureLoader = new ResourceLoader.TextureResourceLoader(bowlingBall.getLeftSplitTextureName(), "ball_house.ctx");
		rightTextureLoader = new ResourceLoader.TextureResourceLoader(bowlingBall.getRightSplitTextureName(), "ball_house.ctx");

		// When either loader reports a resource list change, splitTextureChanged reapplies both
		// textures to any miniballs that already exist.
		NotificationCenter.getDefaultCenter().addObserver(this, "splitTextureChanged",
				"PBAResourceListChanged", leftTextureLoader);
		NotificationCenter.getDefaultCenter().addObserver(this, "splitTextureChanged",
				"PBAResourceListChanged", rightTextureLoader);

		splitTargetGlow = new Rectangle(1, 1) {
			boolean flashing;

			@Override
			protected boolean needsUpdates() {
				return true;
			}

			@Override
			protected void update(float dt) {
				super.update(dt);

				model.getWorldPosition(tempPoint);

				setPosition(tempPoint.x, GLOW_Y, tempPoint.z);

				// The optimal point is two-dimensional, and its y holds the lane z coordinate.
				Point optimal = ((SplitBall) physics).getOptimalSplitLocation();
				float dx = tempPoint.x - optimal.x;
				float dz = tempPoint.z - optimal.y;
				float distSquared = dx * dx + dz * dz;
				if (distSquared > MAX_DISTANCE_SQUARED) {
					distSquared = MAX_DISTANCE_SQUARED;
				}
				// The squared distance is clamped to MAX_DISTANCE_SQUARED, so alpha runs from 0 at
				// the target to 1 at 10 units or more. For example, at 5 units alpha is 25/100 =
				// 0.25, which gives opacity 0.75 and a scale a quarter of the way from
				// CLOSEST_SCALE to FARTHEST_SCALE.
				float alpha = distSquared / MAX_DISTANCE_SQUARED;

				setScale(alpha * (FARTHEST_SCALE - CLOSEST_SCALE) + CLOSEST_SCALE);
				setOpacity(alpha * (FARTHEST_OPACITY - CLOSEST_OPACITY) + CLOSEST_OPACITY);

				// The flashing flag ensures the flash is added to the alley once on entering the
				// radius and removed once on leaving it.
				if (distSquared < FLASH_DISTANCE_SQUARED) {
					if (!flashing) {
						flashing = true;
						alley.addObject3D(flash);
					}
					flash.setPosition(tempPoint);
				} else if (flashing) {
					flashing = false;
					alley.removeObject3D(flash);
				}

				// Once the ball is past the end of the lane, the glow and flash take themselves
				// out of the scene.
				if (tempPoint.z < -Lane.LANE_LENGTH) {
					splitTargetGlow.removeFromParent();
					flash.removeFromParent();
				}
			}
		};
		splitTargetGlow.setTexture(Image.getImage("split_ball_glow.ctx").getTexture());
		splitTargetGlow.rotateParentX((float) -Math.PI / 2f);

		flash = new Rectangle(1, 1);
		flash.setTexture(Image.getImage("split_ball_glow.ctx").getTexture());
		// The glow lies flat after its -π/2 turn. This angle, atan(6) - π/2 ≈ -0.165 rad, leaves
		// the flash nearly upright, leaning about 9.5 degrees.
		flash.rotateParentX((float) Math.atan(6) - (float) Math.PI / 2f);
		flash.setScale(FLASH_SCALE);

		// A displayer loaded from saved data that had already split needs its miniballs rebuilt
		// and rebound to the physics bodies.
		if (split) {
			SplitBall splitBall = (SplitBall) getPhysics();
			Asserts.CSAssert(splitBall != null);
			updateDisplayForSplit(splitBall.getMiniball1(), splitBall.getMiniball2());
		}

		NotificationCenter.getDefaultCenter().addObserver(this, "doSplit", "PBASplitBallSplit", null);
	}

	@Override
	public boolean isValid() {
		return (ball.getSpecialType() == BowlingBall.SpecialType.SPLIT);
	}

	void splitTextureChanged(Notification note) {
		if (miniball1 != null) {
			miniball1.setTexture(leftTextureLoader.getResource());
		}
		if (miniball2 != null) {
			miniball2.setTexture(rightTextureLoader.getResource());
		}
	}

	@Override
	protected void stateDidChange(BallState oldState, BallState newState) {
		super.stateDidChange(oldState, newState);
		BallState unhiddenState = newState.getStateHidden(false);
		// A new roll starts unsplit, so the particles move from the miniballs back to the main
		// model.
		if (unhiddenState == BallState.BOWLING && oldState.getStateHidden(false) != BallState.BOWLING) {
			if (split) {
				split = false;
				removeParticleSource(miniball1);
				removeParticleSource(miniball2);
				addParticleSource(model);
			}
		}
		// The target glow is shown only during BOWLING and AFTER_HIT_PINS, and never after a
		// split.
		if (newState == BallState.BOWLING || newState == BallState.AFTER_HIT_PINS) {
			if (!split) {
				alley.addObject3D(splitTargetGlow);
			}
		} else {
			alley.removeObject3D(splitTargetGlow);
		}

		if (newState == BallState.AFTER_FINISH) {
			if (miniball1 != null) {
				miniball1.removeFromParent();
			}
			if (miniball2 != null) {
				miniball2.removeFromParent();
			}
		}

		// This removes every observer registration this displayer made, including the texture and
		// split observers.
		if (newState == BallState.DISPOSED) {
			NotificationCenter.getDefaultCenter().removeObserver(this);
		}

		if (newState == BallState.SETUP) {
			model.setVisible(true);
		}
	}

	@Override
	protected void ballVisibleDidChange(boolean shouldBeVisible) {
		super.ballVisibleDidChange(shouldBeVisible);
		if (shouldBeVisible) {
			BallState state = getState();
			// After a split the main model stays hidden, and the miniballs are shown only while
			// the ball is bound to physics.
			if (split) {
				createMiniballsIfNecessary();
				miniball1.setVisible(isBallBoundToPhysics());
				miniball2.setVisible(isBallBoundToPhysics());
				alley.getReflectedGroup().addObject3D(miniball1);
				alley.getReflectedGroup().addObject3D(miniball2);
				model.setVisible(false);
			} else if (state == BallState.BOWLING || state == BallState.AFTER_HIT_PINS) {
				alley.addObject3D(splitTargetGlow);
			}
		} else {
			if (miniball1 != null) {
				miniball1.setVisible(false);
			}
			if (miniball2 != null) {
				miniball2.setVisible(false);
			}
			splitTargetGlow.removeFromParent();
			flash.removeFromParent();
		}
	}

	void doSplit(Notification note) {
		sounds.playSound(SoundEffect.getSoundEffectNamed("splitball.ogg"));
		Haptics.playGameFeedback(sounds.currentPlayer, Haptics.IMPACT_METAL_66);
		split = true;
		SplitBall splitBall = (SplitBall) physics;
		updateDisplayForSplit(splitBall.getMiniball1(), splitBall.getMiniball2());
	}

	/**
	 * Both miniballs are created together, so checking miniball1 is enough.
	 */
	private void createMiniballsIfNecessary() {
		if (miniball1 == null) {
			miniball1 = new BumpMapPhysicsBoundModel("ball.cmdl");
			miniball2 = new BumpMapPhysicsBoundModel("ball.cmdl");
			miniball1.setTexture(leftTextureLoader.getResource());
			miniball2.setTexture(rightTextureLoader.getResource());
			setupShader(miniball1);
			setupShader(miniball2);
		}
	}

	/**
	 * This runs both on a live split and when restoring a saved split, and it ends by removing the
	 * glow and flash because they no longer apply.
	 */
	private void updateDisplayForSplit(RigidBody split1, RigidBody split2) {
		createMiniballsIfNecessary();
		miniball1.setVisible(isBallVisible());
		miniball2.setVisible(isBallVisible());
		model.setVisible(false);
		miniball1.updateFromPhysics(split1);
		miniball2.updateFromPhysics(split2);

		// From here on the physics engine writes each split body's transform into its miniball's
		// motion state, so the models follow the bodies.
		split1.setMotionState(miniball1.getMotionState(true));
		split2.setMotionState(miniball2.getMotionState(true));

		alley.getReflectedGroup().addObject3D(miniball1);
		alley.getReflectedGroup().addObject3D(miniball2);

		removeParticleSource(model);
		addParticleSource(miniball1);
		addParticleSource(miniball2);

		splitTargetGlow.removeFromParent();
		flash.removeFromParent();
	}

	@Override
	public Point3D getBallLocation(Point3D ballLocation) {
		// When split, x and z are the midpoint of the two miniballs and y is miniball2's. For
		// example, miniballs at x = -0.2 and x = 0.4 give x = 0.1.
		if (!split) {
			model.getWorldPosition(ballLocation);
		} else {
			miniball1.getWorldPosition(ballLocation);
			float x = ballLocation.x;
			float z = ballLocation.z;
			miniball2.getWorldPosition(ballLocation);
			ballLocation.x = (ballLocation.x + x) * .5f;
			ballLocation.z = (ballLocation.z + z) * .5f;
		}
		return ballLocation;
	}

	@Override
	public void saveData(Dictionary dict) {
		super.saveData(dict);
		// The Dictionary constructor reads this back.
		dict.putBoolean("split", split);
	}

}
