/*
 * Forwards game lifecycle and per-throw events to the quest progress manager, so quests can react
 * to play. It hooks controller state transitions. For a local human bowler, the SETUP→BOWLING edge
 * records the standing pins and sends THROW, and reaching PINS_COUNTED records them again and
 * sends BOWLED. NEW_GAME and GAME_OVER send GAME_STARTED and GAME_ENDED after the transition.
 * Every event carries a dictionary built from the controller's current state, and the two pin
 * snapshots persist in fields between calls.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.gameservices.questevents.QuestProgressManager;
import com.welronix.util.Dictionary;

public class QuestTrackerComponent extends GameController.GameComponentAdapter {
	
	/**
	 * Standing-pin snapshots from the start and end of the latest human throw. Both are 0 until
	 * the first throw, and both go into every player dictionary, so BOWLED sees before and after
	 * values.
	 */
	private int startConfig;
	private int endConfig;
	
	/**
	 * The dictionary is built for the ball currently held by the ball controller, not a ball
	 * chosen by the caller.
	 */
	private void sendEventToQuests(GameController controller, SpecialTrigger.Event event) {
		QuestProgressManager.getInstance().sendEventToQuests(controller.saveGame, controller.getGameContext(), getSpecialTriggerDictionary(controller, controller.getBallController().getCurrentBall()), event);
	}
	
	@Override
	public void willTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// The bowler must be non-null, human and local, so remote or computer throws never produce
		// THROW or BOWLED.
		boolean humanPlayer = controller.getBowlingPlayer() != null && controller.getBowlingPlayer().isHuman() && controller.getBowlingPlayer().isLocal();
		if (newState == GameController.GameControllerState.PINS_COUNTED && humanPlayer) {
			// The snapshot is taken before sending, so the BOWLED dictionary already holds this
			// throw's result.
			endConfig = controller.getSimulation().getSimulation().getStandingPins();
			sendEventToQuests(controller, SpecialTrigger.Event.BOWLED);
		} else if (oldState == GameController.GameControllerState.SETUP && newState == GameController.GameControllerState.BOWLING && humanPlayer) {
			startConfig = controller.getSimulation().getSimulation().getStandingPins();
			sendEventToQuests(controller, SpecialTrigger.Event.THROW);
		} else if (newState == GameController.GameControllerState.GAME_OVER) {
			// For any bowler, GAME_OVER first sends a null event here, before the transition, and
			// then GAME_ENDED from didTransition.
			sendEventToQuests(controller, null);
		}
	}
	
	private Dictionary getSpecialTriggerDictionary(GameController controller, BowlingBall ball) {
		Game game = controller.getGame();
		Location location = game.getLocation();
		Player player = controller.getBowlingPlayer();
		Dictionary dict;
		// With no bowling player, the dictionary omits scores, frame and pin snapshots, because
		// these are tied to a player.
		if (player != null) {
			Scores scores = game.getScoresForPlayer(player);
			// Arguments alternate value then key, e.g. ball under "ball".
			dict = Dictionary.dictionaryWithObjectsAndKeys(ball, "ball", 
					scores, "scores", controller.getFrame(), "frame", controller.getBall(), "frameball", 
					player, "player", location, "location", controller.getGameContext(), "gameContext", 
					startConfig, "startConfig", endConfig, "endConfig");
		} else {
			dict = Dictionary.dictionaryWithObjectsAndKeys(ball, "ball", location, "location", controller.getGameContext(), "gameContext");
		}
		return dict;
	}
	
	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState,
			GameController.GameControllerState newState) {
		if (newState == GameController.GameControllerState.NEW_GAME) {
			sendEventToQuests(controller, SpecialTrigger.Event.GAME_STARTED);
		} else if (newState == GameController.GameControllerState.GAME_OVER) {
			sendEventToQuests(controller, SpecialTrigger.Event.GAME_ENDED);
		}
	}
	
	
}
