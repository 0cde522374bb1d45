/*
 * Lowers and raises the alley view's own setter model during the rake-and-setter cycle. The setter
 * is fetched on entering an active state and detached on going inactive or disposed.
 * lowerRakeAndSetter adds it to the reflected group and moves it down; runRakeAndSetter then
 * queues the end of the sweep, the pin reset, the ascent and the removal.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Move3DAction;

/**
 * Special game animations for the Temple Strike alley.
 */
public class GameAnimationsTempleStrike extends GameAnimations {
	/**
	 * The setter moves from y 0 to this value and back, each move taking 1.5 s.
	 */
	private final static float SETTER_DOWN_Y = -1.2681453f;
	private final static float SETTER_DOWN_TIME = 1.5f;

	private final static float SETTER_UP_TIME = 1.5f;

	private Object3D setter;

	@Override
	protected void lowerRakeAndSetter() {
		rakeAnimationsInProgress = true;
		if (setter == null) {
			initializeSetter();
		}
		// Added to the reflected group, the same group to which initializeSetter re-adds it.
		controller.getAlley().getAlleyView().getReflectedGroup().addObject3D(setter);
		animations.addAction(new Move3DAction(setter, SETTER_DOWN_TIME, 0.0f, 0.0f, 0.0f, 0.0f, SETTER_DOWN_Y, 0.0f).easeInEaseOut());
	}

	@Override
	protected void runRakeAndSetter() {
		// The reset happens one second in, before the 1.5 s ascent starts.
		animations.addWaitAction(1.0f);
		animations.addRunnableAction(controller.getSimulation().getSimulation(), "endRakeSweep");
		animations.addRunnableAction(this, "resetPins");
		animations.addAction(new Move3DAction(setter, SETTER_UP_TIME, 0.0f, SETTER_DOWN_Y, 0.0f, 0.0f, 0.0f, 0.0f).easeInEaseOut());
		animations.addRunnableAction(this, "removeRakeAndSetter");
	}

	@Override
	protected void resetPins() {
		// Resets the pins through the alley view directly instead of through the superclass.
		controller.getAlley().getAlleyView().resetPins(controller.getSimulation().getSimulation());
	}

	@Override
	protected void removeRakeAndSetter() {
		setter.removeFromParent();
		super.removeRakeAndSetter();
	}

	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		if (setter == null && !newState.isInactive() && newState != GameController.GameControllerState.DISPOSED) {
			initializeSetter();
		} else if (setter != null && (newState == GameController.GameControllerState.DISPOSED || newState.isInactive())) {
			uninitializeSetter();
		}
		super.didTransition(controller, oldState, newState);
	}

	private void initializeSetter() {
		// Takes the alley view's existing setter rather than creating one, and re-adds it if a
		// sweep was underway when the game went inactive.
		setter = controller.getAlley().getAlleyView().getSetter();
		if (rakeAnimationsInProgress) {
			controller.getAlley().getAlleyView().getReflectedGroup().addObject3D(setter);
		}
	}

	private void uninitializeSetter() {
		setter.removeFromParent();
	}
}
