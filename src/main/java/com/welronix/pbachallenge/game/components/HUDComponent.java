/*
 * Shows or hides the in-game HUD after every controller transition and keeps its pin display
 * matched to the simulation's standing pins.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.HUD;
import com.welronix.pbachallenge.userdata.SaveGame;

public class HUDComponent extends GameComponentAdapter {
	private boolean hudVisible;
	private HUD hud;

	public HUDComponent(SaveGame saveGame) {
		hud = new HUD(saveGame);
	}

	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// The HUD is visible only in active, unpaused states other than NEW_GAME, GAME_OVER and
		// DISPOSED.
		setHudVisible(!newState.isPaused() && !newState.isInactive()
				&& newState != GameControllerState.NEW_GAME
				&& newState != GameControllerState.GAME_OVER
				&& newState != GameControllerState.DISPOSED);

		hud.setPinsDisplayed(controller.getSimulation().getSimulation().getStandingPins());
	}

	private void setHudVisible(boolean visible) {
		// show and hide are called only when visibility actually changes.
		if (hudVisible != visible) {
			hudVisible = visible;
			if (hudVisible)
				hud.show();
			else
				hud.hide();
		}
	}
}
