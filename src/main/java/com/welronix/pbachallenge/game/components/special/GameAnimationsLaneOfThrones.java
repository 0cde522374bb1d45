/*
 * Adds fire effects to the alley: flames during the rake-and-setter cycle, plus candelabras and a
 * fireplace that burn while the game is active. didTransition starts the candelabras and fireplace
 * on entering an active state. On going inactive or disposed it stops them and any flame, and the
 * initialized flag tracks which of these has happened. lowerRakeAndSetter queues a flame burst one
 * second in, and runRakeAndSetter queues the end of the sweep, the pin reset, the flame shutdown
 * and the removal at short intervals. cancelRakeAndSetter cuts the flame at once, while endFire
 * lets it die out.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.util.Point3D;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.List;

/**
 * Special game animations for the Lane of Thrones alley.
 */
public class GameAnimationsLaneOfThrones extends GameAnimations {
	/**
	 * Guards didTransition so that setup and teardown each run once per active period.
	 */
	private boolean initialized;
	/**
	 * The flame effect of the current sweep, or null when none is burning.
	 */
	private ParticleProducer flamesProducer;
	/**
	 * Every looping producer that startCandelabras created, or null when they are not running.
	 */
	private List<ParticleProducer> candelabras;

	private void startCandelabras() {
		if (candelabras == null) {
			// Flat x, y, z triples: 60 values give 20 candelabras.
			float[] candelabraData = new float[] { -2.78f, 1.825f, -16.25f, -3.04f, 1.768f, -16.267f,
					-2.78f, 1.768f, -16.507f, -2.563f, 1.756f, -16.192f, -2.835f, 1.768f,
					-16.054f, 2.78f, 1.825f, -16.224f, 2.725f, 1.75f, -16.008f, 2.577f,
					1.768f, -16.274f, 2.802f, 1.768f, -16.487f, 3.034f, 1.796f, -16.229f,
					-2.029f, 3.281f, -27.897f, -1.907f, 3.242f, -27.68f, -1.796f, 3.233f,
					-28.013f, -2.084f, 3.233f, -28.101f, -2.25f, 3.2f, -27.845f, 2.028f,
					3.281f, -27.91f, 1.804f, 3.222f, -27.792f, 1.912f, 3.242f, -28.118f,
					2.249f, 3.2f, -27.956f, 2.087f, 3.225f, -27.697f };

			// The capacity fits the 20 candelabras; the fireplace added afterward makes 21
			// entries.
			candelabras = new ArrayList<ParticleProducer>(candelabraData.length / 3);
			// The same 500 factor that playFire applies to its position in metres.
			float scale = 500.0f;
			for (int i = 0; i < candelabraData.length; i += 3) {
				ParticleProducer candelabra = new ParticleProducer("candelabra.particle");
				candelabra.setLoops(true);
				candelabra.setPosition(candelabraData[i + 0] * scale, candelabraData[i + 1] * scale, candelabraData[i + 2] * scale);
				// Separate seeds keep the candelabras from flickering in step.
				candelabra.setRandomSeed(Random.sharedRandom.nextInt());

				controller.getAlley().getAlleyView().getAdditiveParticles().addProducer(candelabra);
				candelabras.add(candelabra);
			}

			// create the giant fireplace
			ParticleProducer fireplace = new ParticleProducer("thrones_fireplace.particle");
			fireplace.setLoops(true);
			fireplace.setPosition(0.0f, -75.0f, -9825.0f);
			controller.getAlley().getAlleyView().getAdditiveParticles().addProducer(fireplace);
			// Kept in the same list so that endCandelabras stops it along with the rest.
			candelabras.add(fireplace);
		}
	}

	private void endCandelabras() {
		if (candelabras != null) {
			for (ParticleProducer producer : candelabras) {
				// Stopping the loop lets each effect finish rather than vanish; the list is cleared,
				// so candelabras are recreated on a later activation.
				producer.setLoops(false);
			}
			candelabras = null;
		}
	}

	@Override
	protected void lowerRakeAndSetter() {
		rakeAnimationsInProgress = true;
		// The flame starts one second in; playFire skips it if the sweep was cancelled before
		// then.
		animations.addWaitAction(1.0f);
		animations.addRunnableAction(this, "playFire");
	}

	@Override
	protected void runRakeAndSetter() {
		// Timeline: the sweep ends, the pins reset 0.125 s later, the flame begins dying 0.125 s
		// after that, and removal follows 0.5 s later.
		animations.addRunnableAction(controller.getSimulation().getSimulation(), "endRakeSweep");
		animations.addWaitAction(0.125f);
		animations.addRunnableAction(this, "doResetPins");
		animations.addWaitAction(0.125f);
		animations.addRunnableAction(this, "endFire");
		animations.addWaitAction(0.5f);
		animations.addRunnableAction(this, "removeRakeAndSetter");
	}

	@Override
	protected void cancelRakeAndSetter() {
		rakeAnimationsInProgress = false;
		if (flamesProducer != null) {
			// A zero sequence length with looping off ends the flame at once, unlike the
			// two-second tail that endFire leaves.
			flamesProducer.setSequenceLength(0.0f);
			flamesProducer.setLoops(false);
			flamesProducer = null;
		}
		super.cancelRakeAndSetter();
	}

	private void doResetPins() {
		// Resets the pins through the alley view directly instead of calling resetPins.
		controller.getAlley().getAlleyView().resetPins(controller.getSimulation().getSimulation());
	}

	private void playFire() {
		// Both checks are needed: one keeps a second flame from starting, the other stops a flame
		// from appearing after a cancel.
		if (flamesProducer == null && rakeAnimationsInProgress) {
			flamesProducer = new ParticleProducer("thrones_rake_setter.particle");
			flamesProducer.setLoops(true);
			// Placed 63 feet down the lane along negative z, converted to metres and scaled by
			// 500.
			flamesProducer.setPosition(new Point3D(0, 0, Units.feetToM(-63.0f)).scale(500.0f));
			controller.getAlley().getAlleyView().getAdditiveParticles().addProducer(flamesProducer);
			controller.getSounds().getSounds().playInstance(SoundEffect.getSoundEffectNamed("whoomp.ogg").instantiate());
		}
	}

	private void endFire() {
		if (flamesProducer != null) {
			// Lets the effect run two more seconds with production at zero, so the existing flames
			// burn out instead of vanishing.
			flamesProducer.setSequenceLength(flamesProducer.getCurrentTime() + 2.0f);
			flamesProducer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0.0f, 0.0f);
			flamesProducer.setLoops(false);
			flamesProducer = null;
		}
	}

	@Override
	protected void removeRakeAndSetter() {
		// Normally the queued endFire has already cleared the field, so this call does nothing.
		endFire();
		super.removeRakeAndSetter();
	}

	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		if (!initialized && newState != GameController.GameControllerState.DISPOSED && !newState.isInactive()) {
			initializeLaneOfThrones();
		} else if (initialized && (newState == GameController.GameControllerState.DISPOSED || newState.isInactive())) {
			uninitializeLaneOfThrones();
		}
		super.didTransition(controller, oldState, newState);
	}

	private void initializeLaneOfThrones() {
		startCandelabras();
		initialized = true;
	}

	private void uninitializeLaneOfThrones() {
		// Also stops any burning flame, since a sweep may be in progress when the game goes
		// inactive.
		endFire();
		endCandelabras();
		initialized = false;
	}
}
