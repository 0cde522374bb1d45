/*
 * Keeps a ScoreCard in step with the controller's state: it highlights the current bowler's frame
 * while pins are swept, shows the card at the bottom of the scene while paused, sweeping or at
 * game over, and at game over sets the winner banner and the tournament star image.
 * addedToController stores the controller, and that must happen before any transition because
 * showing the card reads the controller's scene.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.ScoreCard;

public class ScoreCardComponent extends GameComponentAdapter {
	private GameController controller;
	private ScoreCard scoreCard = new ScoreCard();
	private boolean scoreCardVisible;

	@Override
	public void addedToController(GameController controller) {
		scoreCard.setGameContext(controller.getGameContext());
		this.controller = controller;
	}

	public ScoreCard getScoreCard() {
		return scoreCard;
	}

	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Both the paused and unpaused sweep states keep the highlight, and any other state clears
		// it with -1, -1.
		if (newState == GameControllerState.SWEEP_PINS || newState == GameControllerState.SWEEP_PINS_PAUSED) {
			int playerIndex = controller.getGame().getPlayerIndex(controller.getBowlingPlayer());
			int frame = controller.getFrame();
			scoreCard.setFlashyScore(playerIndex, frame);
		} else {
			scoreCard.setFlashyScore(-1, -1);
		}

		setScoreCardVisible(newState.isPaused() || newState == GameControllerState.SWEEP_PINS || newState == GameControllerState.GAME_OVER);
		// The standings button appears only in a tournament and only while paused.
		scoreCard.setTournamentStandingsButtonVisible(controller.getGameContext().tournament() != null && newState.isPaused());
		if (newState == GameControllerState.GAME_OVER) {
			scoreCard.setYouWinVisible(controller.getRules().getWinningPlayer() == controller.getGame().getHumanPlayer());
			scoreCard.updateStarImage(controller.getGameContext().tournament());
		}
	}

	private void setScoreCardVisible(boolean visible) {
		// The card is added or removed only when visibility changes, so repeated transitions do
		// not display it twice.
		if (scoreCardVisible != visible) {
			scoreCardVisible = visible;
			if (scoreCardVisible) {
				scoreCard.displayAtBottom(controller.saveGame.gameScene);
			} else {
				scoreCard.removeFromParent();
			}
		}
	}
}
