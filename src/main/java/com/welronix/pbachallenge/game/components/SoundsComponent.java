/*
 * Owns the game's GameSoundsContext and acts before each state change takes effect: on disposal it
 * calls stopAll, and for any other state it pauses sound when that state is inactive or paused and
 * unpauses it otherwise.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.sounds.GameSoundsContext;

public class SoundsComponent extends GameComponentAdapter {
	private GameSoundsContext sounds = new GameSoundsContext();

	public GameSoundsContext getSounds() {
		return sounds;
	}

	@Override
	public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		if (newState == GameControllerState.DISPOSED) {
			sounds.stopAll();
		} else {
			sounds.setPaused(newState.isInactive() || newState.isPaused());
		}
	}

}
