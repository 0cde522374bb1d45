/*
 * Asks the game rules to check for challenge completion just before the controller enters
 * PINS_COUNTED or GAME_OVER, so the check runs each time a ball is counted and once more when the
 * game ends.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;

public class ChallengeCompletionComponent extends GameComponentAdapter {
	@Override
	public void willTransition(GameController controller,
			GameController.GameControllerState oldState,
			GameController.GameControllerState newState) {
		if( newState == GameControllerState.PINS_COUNTED || newState == GameControllerState.GAME_OVER ) {
			controller.getRules().doCheckChallengeCompleted();
		}
	}
}
