/*
 * Runs a rake-and-setter cycle with no visible props: after a one-second wait it ends the sweep,
 * resets the pins and removes the setter.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.game.components.GameAnimations;

public class GameAnimationsSpace extends GameAnimations {
	@Override
	protected void lowerRakeAndSetter() {
		rakeAnimationsInProgress = true;
	}

	@Override
	protected void runRakeAndSetter() {
		animations.addWaitAction(1.0f);
		animations.addRunnableAction(controller.getSimulation().getSimulation(), "endRakeSweep");
		animations.addRunnableAction(this, "resetPins");
		animations.addRunnableAction(this, "removeRakeAndSetter");
	}
}
