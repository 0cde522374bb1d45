/*
 * Quick-play game rules. They judge at game end whether the crowd cheers and whether the game
 * ended well, using each side's score through frame index 9. After game over they close the game
 * series, then return to the quick-play menu once the ad point completes. Online tournament games
 * get a separate crowd rule and skip the post-game navigation.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.navmenus.QuickPlayMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.system.crashreport.Asserts;

public class QuickplayGameRules extends GameRules {
	/**
	 * Solo threshold. A solo game ends well only strictly above it: 215 passes, 214 does not.
	 */
	private final int BAD_QUICKPLAY_SCORE = 214;
			
	@Override
	public boolean getGameOverCrowdIsHappy() {
		Game game = getController().getGame();
		Scores humanScores = game.getScoresForPlayer(game.getHumanPlayer());
		int humanTotal = humanScores.getScoreThroughFrame(9);
		// An active online tournament is checked before player count, so the crowd then reacts
		// only to the tournament minimum. With a minimum of 180, a score of 180 counts as happy.
		OnlineTournament tourney = OnlineTournament.getActiveOnlineTournament();
		if (game.getGameType() == Game.GameType.OnlineTournament && tourney != null) {
			return humanTotal >= tourney.getMinimumScore();
		}
		// A solo game always pleases the crowd. Otherwise the human is compared with the non-human
		// player, and a tie counts as happy.
		if (game.getPlayerCount() < 2) {
			return true;
		}
		
		Scores otherScores = game.getScoresForPlayer(game.getNonHumanPlayer());
		int otherTotal = otherScores.getScoreThroughFrame(9);
		return humanTotal >= otherTotal;
	}
	
	@Override
	public boolean getGameEndedWell() {
		Game game = getController().getGame();
		Scores humanScores = game.getScoresForPlayer(game.getHumanPlayer());
		int humanTotal = humanScores.getScoreThroughFrame(9);
		// Unlike the crowd check, a solo game is judged against the fixed threshold. No tournament
		// case is made here.
		if (game.getPlayerCount() < 2) {
			return humanTotal > BAD_QUICKPLAY_SCORE;
		}
		
		Scores otherScores = game.getScoresForPlayer(game.getNonHumanPlayer());
		int otherTotal = otherScores.getScoreThroughFrame(9);
		return humanTotal >= otherTotal;
	}
	
	@Override
	public void advanceAfterGameOver() {
		// Online tournament games do nothing here.
		if (getController().getGame().getGameType() != Game.GameType.OnlineTournament) {
			// The series is marked COMPLETED before the ad point, so the save reflects the
			// finished game while any ad shows.
			getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), GameState.GameFinishReason.COMPLETED);
			// The callback runs once the ad point is handled. It opens the quick-play menu, shows
			// the main menu, hands the scene to a MenuController, and preloads the next ad for
			// this point.
			AdManager.hitAdPoint(getController().saveGame, AdManager.Point.QUICKPLAY_GAME_ENDED, new Runnable() {
				@Override
				public void run() {
					SaveGame saveGame = getController().saveGame;
					QuickPlayMenu.openQuickplayMenu(saveGame);
					
					saveGame.gameScene.getMainMenu().setOnScreen(true);
					saveGame.gameScene.setController(new MenuController(saveGame));
					
					AdManager.preloadAd(getController().saveGame, AdManager.Point.QUICKPLAY_GAME_ENDED);
				}
			});
		}
	}
	
	@Override
	public void canceledTransition(GameController controller, 
			GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// A transition to DISPOSED is never expected to be canceled.
		Asserts.CSAssert(newState != GameController.GameControllerState.DISPOSED);
	}
}
