/*
 * Replaces the rake-and-setter cycle with a beam that comes down over the lane and pulls the pins
 * that are not being saved up toward a point above it, using the physics world. lowerRakeAndSetter
 * shows the beam and queues its delayed descent. runRakeAndSetter picks the pins to lift and
 * installs a per-step physics action that pushes them, then queues the pin reset, the beam's
 * ascent, its removal and the cleanup. didTransition creates or tears down the beam as the
 * controller turns active or inactive, and restores a sweep that was in progress.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.pbachallenge.object.decorations.Lane51Beam;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Point3D;

public class GameAnimationsLane51 extends GameAnimations {
	/**
	 * Created lazily by lowerRakeAndSetter or initializeBeam; it sits in the alley view from
	 * lowerRakeAndSetter until removeRakeAndSetter.
	 */
	private Lane51Beam beam;

	/**
	 * Endpoints for both beam moves: down from y 4.65 to y -0.5 and back, always at x 0 and z
	 * BEAM_Z.
	 */
	private final Point3D BEAM_UP_POSITION = new Point3D(0.0f, BEAM_UP_Y, BEAM_Z);
	private final Point3D BEAM_DOWN_POSITION = new Point3D(0.0f, BEAM_DOWN_Y, BEAM_Z);

	private final static float BEAM_LOWER_TIME = 1.0f;
	private final static float BEAM_LOWER_WAIT_TIME = 2.0f;
	private final static float BEAM_UP_Y = 4.65f;
	private final static float BEAM_DOWN_Y = -0.5f;
	private final static float BEAM_Z = -18.81862f;

	/**
	 * Scaled by the physics step, so with a 1/60 s step each lifted pin gets an impulse of 0.3
	 * toward the target on every step.
	 */
	private final static float ABDUCTION_FORCE = 18.0f;

	// Don't try to abduct pins that are already below this Y coordinate
	private final static float MIN_Y_FOR_ABDUCTION = -1.0f;

	/**
	 * Kept so runRakeAndSetter can finish a descent that is still pending.
	 */
	private Action lowerBeamAction;
	private Vector3 temp = new Vector3();
	/**
	 * The pull action registered with the physics world, or null; it is set only through
	 * setAbductPinsAction, so at most one is registered at a time.
	 */
	private DiscreteDynamicsWorld.Action _abductPinsAction;

	@Override
	protected void lowerRakeAndSetter() {
		rakeAnimationsInProgress = true;
		if (beam == null) {
			initializeBeam();
		}

		// Reset to the raised position so that every descent starts from the same place.
		beam.setPosition(0.0f, BEAM_UP_Y, BEAM_Z);
		controller.getAlley().getAlleyView().addObject3D(beam);

		lowerBeamAction = createLowerBeamAction();
		animations.addAction(lowerBeamAction);
	}

	/**
	 * Waits 2 s, then makes a 1 s eased-out move from raised to lowered.
	 */
	private Action createLowerBeamAction() {
		return new WaitAction(BEAM_LOWER_WAIT_TIME).then(new Move3DAction(beam, BEAM_LOWER_TIME, BEAM_UP_POSITION, BEAM_DOWN_POSITION).easeOut());
	}

	@Override
	protected void runRakeAndSetter() {
		// Ends a descent that is still pending before the rest of the sequence is queued.
		if (lowerBeamAction != null) {
			lowerBeamAction.finish();
			lowerBeamAction = null;
		}

		final BowlingSimulation simulation = controller.getSimulation().getSimulation();
		// Complement of the mask of saved pins, so the flag is set for every pin that is not being
		// saved; for example, saving pins 0 and 2 leaves the other eight flagged.
		int pinsToAbduct = ~controller.getRules().getPinsToSave();
		for (int i = 0; i < 10; ++i) {
			if (Pins.getPin(pinsToAbduct, i)) {
				Pin pin = simulation.getBowlingPin(i);
				pin.getCenterOfMassPosition(temp);

				// Don't abduct pins with a Y below the threshold.
				if (temp.components[1] < MIN_Y_FOR_ABDUCTION) {
					// Clearing the flag keeps the step action from pulling this pin.
					pinsToAbduct = Pins.setPin(pinsToAbduct, i, false);
				} else {
					// Light linear damping softens the climb. Activating the pin wakes it even if
					// the physics world has put it to sleep, so the impulses move it.
					pin.setDamping(0.2f, 0.0f);
					pin.activate(true);
				}
			}
		}

		// Final copy so the anonymous action can read the mask; the mask stays fixed for the whole
		// sweep.
		final int abductedPins = pinsToAbduct;
		setAbductPinsAction(new DiscreteDynamicsWorld.Action() {
			private final Vector3 ABDUCTION_TARGET = new Vector3(0.0f, 25.0f, BEAM_Z);
			private final Vector3 FORCE_LOCATION = new Vector3(0.0f, 0.01f, 0.0f);

			private Vector3 tempVector = new Vector3();
			private Vector3 tempVector2 = new Vector3();
			private Quaternion tempQuaternion = new Quaternion();

			@Override
			public void updateAction(DiscreteDynamicsWorld world, float dt) {
				for (int i = 0; i < 10; ++i) {
					if (Pins.getPin(abductedPins, i)) {
						Pin pin = simulation.getBowlingPin(i);
						pin.getCenterOfMassPosition(tempVector);

						// Direction from the pin to a point 25 units up, above the beam. It is
						// normalized so that only ABDUCTION_FORCE and dt set the strength of the
						// pull.
						Vector3.subtract(ABDUCTION_TARGET, tempVector, tempVector2);
						tempVector2.normalize();

						pin.getOrientation(tempQuaternion);
						// Offset of 0.01 along the pin's own up axis, rotated into world space. It
						// is used as the impulse point relative to the center of mass, so the pull
						// acts just above it.
						tempQuaternion.rotate(FORCE_LOCATION, tempVector);

						tempVector2.scale(ABDUCTION_FORCE * dt);
						pin.applyImpulse(tempVector2, tempVector);
					}
				}
			}
		});

		controller.getSounds().getSounds().playInstance(SoundEffect.getSoundEffectNamed("package://lane51_v2.tar.gz:lane51rake.ogg").instantiate());

		// The pull runs during this 2 s wait; the pins are reset only afterward.
		animations.addWaitAction(BEAM_LOWER_WAIT_TIME);
		animations.addRunnableAction(controller.getSimulation().getSimulation(), "endRakeSweep");
		animations.addRunnableAction(this, "resetPins");
		animations.addAction(createLiftBeamAction());
		animations.addRunnableAction(this, "removeRakeAndSetter");

		// Final step: unregisters the pull and clears the damping on all ten pins, including pins
		// that were never lifted.
		animations.addRunnableAction(new Runnable() {
			@Override
			public void run() {
				setAbductPinsAction(null);
				for (int i = 0; i < 10; ++i) {
					simulation.getBowlingPin(i).setDamping(0.0f, 0.0f);
				}
			}
		});
	}

	@Override
	protected void resetPins() {
		// A zero save mask means no pins are kept, so the whole rack reappears and the
		// materialization sound plays.
		if (controller.getRules().getPinsToSave() == 0) {
			controller.getSounds().getSounds().playInstance(SoundEffect.getSoundEffectNamed("package://lane51_v2.tar.gz:lane51materialization.ogg").instantiate());
		}
		super.resetPins();
	}

	private Action createLiftBeamAction() {
		return new Move3DAction(beam, BEAM_LOWER_TIME, BEAM_DOWN_POSITION, BEAM_UP_POSITION).easeIn();
	}

	@Override
	protected void removeRakeAndSetter() {
		beam.removeFromParent();
		super.removeRakeAndSetter();
	}

	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// Creates the beam on entering an active state and tears it down on going inactive or
		// disposed; other transitions leave it alone.
		if (beam == null && !newState.isInactive() && newState != GameController.GameControllerState.DISPOSED) {
			initializeBeam();
		} else if (beam != null && (newState == GameController.GameControllerState.DISPOSED || newState.isInactive())) {
			uninitializeBeam();
		}
		super.didTransition(controller, oldState, newState);
	}

	private void initializeBeam() {
		beam = new Lane51Beam("package://lane51_v2.tar.gz:lane51_setter.cmdl");
		// A sweep interrupted by inactivity resumes here: the beam and the pull action are
		// re-added, because uninitializeBeam removed both.
		if (rakeAnimationsInProgress) {
			controller.getAlley().getAlleyView().addObject3D(beam);
			if (_abductPinsAction != null) {
				controller.getSimulation().getSimulation().getWorld().addAction(_abductPinsAction);
			}
		}
	}

	private void uninitializeBeam() {
		beam.removeFromParent();
		if (_abductPinsAction != null) {
			controller.getSimulation().getSimulation().getWorld().removeAction(_abductPinsAction);
		}
	}

	private void setAbductPinsAction(DiscreteDynamicsWorld.Action abductPinsAction) {
		// Removing the old action first keeps only one registered; passing null just clears it.
		if (_abductPinsAction != null) {
			controller.getSimulation().getSimulation().getWorld().removeAction(_abductPinsAction);
		}
		_abductPinsAction = abductPinsAction;
		if (abductPinsAction != null) {
			controller.getSimulation().getSimulation().getWorld().addAction(_abductPinsAction);
		}
	}
}
