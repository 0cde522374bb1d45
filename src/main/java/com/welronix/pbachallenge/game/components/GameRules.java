/*
 * Base game-rules component that drives a bowling game through controller state transitions,
 * offers a retry of a bad throw (a mulligan), and finishes the game. When the state is about to
 * become PINS_COUNTED, shouldTransition may veto it and show a dialog; the dialog callback then
 * requests PINS_COUNTED again. willTransition then decides which pins stay standing and which are
 * reset, and records stats unless the throw was retried. didTransition moves ADVANCE_AFTER_BOWLING
 * on to SETUP or GAME_OVER, and on GAME_OVER finishGame awards rewards. The challenge and reward
 * hooks return false, null or zero unless a subclass overrides them.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.MulliganDialog;
import com.welronix.pbachallenge.ui.dialogs.MulliganDialog.MulliganDialogCallback;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.GameState.GameFinishReason;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.Date;

public class GameRules extends GameComponentAdapter {
	public static final String CHALLENGE_COMPLETED_NOTIFICATION = "PBAGameRulesChallengeCompleted";

	/**
	 * Pin sets in the same form as the simulation's standing pins, with Pins.ALL_PINS meaning
	 * every pin. They are written in willTransition on entry to PINS_COUNTED and persisted by save
	 * and load.
	 */
	protected int pinsToSave, pinsToReset;
	private GameController controller;
	private MulliganDialog mulliganDialog;
	private int minimumMulliganStrikes;
	private float hoursBetweenPrompts;
	/**
	 * promptedMulligan lets the re-requested PINS_COUNTED pass shouldTransition without a second
	 * prompt, and willTransition clears it. choseMulligan carries the player's acceptance from the
	 * dialog callback to willTransition, which consumes it.
	 */
	private boolean promptedMulligan, choseMulligan;
	private boolean challengeCompleted;

	protected GameController getController() {
		return controller;
	}

	@Override
	public void addedToController(GameController controller) {
		this.controller = controller;

		Dictionary mulliganData = StoreData.getStoreData().getDictionary("mulligan", true);
		// When the store data lacks these keys, the defaults are 5 consecutive strikes and 24
		// hours between prompts.
		minimumMulliganStrikes = mulliganData.getInt("minimumStrikes", 5);
		hoursBetweenPrompts = mulliganData.getFloat("hoursBetweenPrompts", 24);
	}

	@Override
	public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Only the first attempt to enter PINS_COUNTED after a throw is examined. Once a prompt
		// has been shown, the repeated request goes through.
		if (newState == GameControllerState.PINS_COUNTED && !promptedMulligan) {
			if (controller.getBowlingPlayer().isLocalHuman() && canMulliganBadThrow(controller)) {
				choseMulligan = false;
				int standingPins = controller.getSimulation().getSimulation().getStandingPins();

				// Zero standing pins means every pin fell, so there is nothing to retry.
				if (standingPins != 0) {
					Scores playerScores = controller.getGame().getScoresForPlayer(controller.getBowlingPlayer());
					// Eligible when the standing pins will be kept for another ball, or when the
					// second ball of frame index 9 was a strike.
					if (controller.getGame().shouldSavePins() || playerScores.isStrike(9, 1)) {
						// In frame index 9, each ball already thrown counts toward the streak. The
						// loop then walks back over earlier frames' first-ball strikes and stops
						// at the minimum. For example, with a minimum of 5 in frame index 6,
						// strikes in frames 5 down to 1 give 5 and a prompt. A miss in frame 1
						// stops the count at 4, so there is no prompt.
						int previousConsecutiveStrikes = 0;
						if (playerScores.getFrame() == 9)
							previousConsecutiveStrikes = playerScores.getBalls();
						for (int i = playerScores.getFrame() - 1; i >= 0 && previousConsecutiveStrikes < minimumMulliganStrikes
								&& playerScores.isStrike(i,0); i--)
							previousConsecutiveStrikes++;
						if (previousConsecutiveStrikes >= minimumMulliganStrikes) {
							promptMulligan(controller, standingPins);
							// Vetoing keeps the state out of PINS_COUNTED until the dialog
							// callback requests it again.
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	private void promptMulligan(final GameController controller, int standingPins) {
		// The prompt time is stored before the dialog appears, so canMulliganBadThrow waits
		// hoursBetweenPrompts whether or not the player accepts.
		controller.saveGame.gameData.mulligan.lastBadThrowMulliganDate = TimeUtils.currentDate();
		promptedMulligan = true;
		String title;
		// A split takes priority, then all pins standing, then the count of standing pins.
		if (Pins.isSplit(standingPins))
			title = "A Split!";
		else if (standingPins == Pins.ALL_PINS)
			title = "Missed!";
		else {
			int numberOfPinsStanding = Pins.countPins(standingPins);
			if (numberOfPinsStanding == 1)
				title = "One Pin!?";
			else if (numberOfPinsStanding == 2)
				title = "So Close!";
			else if (numberOfPinsStanding == 3)
				title = "Close!";
			else
				title = "Whoops!";

		}

		mulliganDialog = new MulliganDialog(controller.saveGame, title, "...and you were doing so well!",
				"Retry that throw to get a strike!", "No", new MulliganDialogCallback() {
					@Override
					public void run(boolean watched) {
						// Both answers request PINS_COUNTED. That request passes shouldTransition
						// because promptedMulligan is already set.
						if (watched)
							resolveMulligan(controller);
						else
							controller.setState(GameControllerState.PINS_COUNTED);
					}
				});
		mulliganDialog.display();
	}

	private void resolveMulligan(final GameController controller) {
		// Set before changing state so willTransition sees the retry.
		choseMulligan = true;
		controller.setState(GameControllerState.PINS_COUNTED);
	}

	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		if (oldState == GameControllerState.SETUP && newState == GameControllerState.BOWLING) {
			if (controller.getBowlingPlayer() instanceof HumanPlayer) {
				// Records, for human bowlers only, which ball was used for this frame and ball
				// number.
				controller.getGameContext().gameData().setBallUsed(controller.getFrame(), controller.getBall(),
						controller.getBallController().getCurrentBall().getIdentifier());
			}
		} else if (newState == GameControllerState.ADVANCE_AFTER_BOWLING) {
			// ADVANCE_AFTER_BOWLING is passed through at once, to GAME_OVER or back to SETUP.
			if (checkGameOver()) {
				prepareToFinishGame();
				controller.setState(GameControllerState.GAME_OVER);
			} else
				controller.setState(GameControllerState.SETUP);
		} else if (newState == GameControllerState.GAME_OVER) {
			finishGame();
		} else if (newState == GameControllerState.AFTER_GAME_OVER) {
			controller.setState(GameControllerState.DISPOSED);
		} else if (oldState == GameControllerState.AFTER_GAME_OVER && newState == GameControllerState.DISPOSED) {
			// DISPOSED reached from AFTER_GAME_OVER is what triggers leaving the game.
			advanceAfterGameOver();
		} else if (newState == GameControllerState.RAKE_ADDED && oldState == GameControllerState.RAKE_ADDED_PAUSED
				&& promptedMulligan) {
			// If a mulligan prompt was shown, resuming from the rake pause continues straight on
			// to PINS_COUNTED.
			controller.setState(GameControllerState.PINS_COUNTED);
		}
	}

	@Override
	public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Any transition closes a mulligan dialog that is still open.
		if (mulliganDialog != null) {
			mulliganDialog.removeFromParent();
			mulliganDialog = null;
		}
		if (newState == GameControllerState.PINS_COUNTED) {
			// Cleared here so the next throw can be prompted again.
			promptedMulligan = false;
			if (choseMulligan) {
				// A retried throw keeps no pins and resets a full rack. It skips stats, score and
				// pin-result recording, so the throw does not count.
				pinsToSave = 0;
				pinsToReset = Pins.ALL_PINS;
				choseMulligan = false;
			} else {
				boolean savePins = controller.getGame().shouldSavePins();
				int standingPins = controller.getSimulation().getSimulation().getStandingPins();
				if (savePins) {
					// When pins are saved, the standing pins are kept and respotted, for example
					// pins 7 and 10 after a split. If none are standing, a full rack is reset
					// instead.
					pinsToSave = standingPins;
					if (standingPins == 0)
						pinsToReset = Pins.ALL_PINS;
					else
						pinsToReset = pinsToSave;
				} else {
					pinsToSave = 0;
					pinsToReset = Pins.ALL_PINS;
				}

				// Stats, score and the stored pin result are updated only for throws that were not
				// taken back.
				controller.saveGame.gameData.stats.recordStatsForRoll(controller.getGameContext(),
						controller.getBowlingPlayer(), standingPins, controller.getSimulation().getSimulation()
						.getGutterBall());
				controller.getGame().updateGameForPinsStanding(standingPins);

				if (controller.getBowlingPlayer() instanceof HumanPlayer) {
					controller.getGameContext().gameData()
					.setPinConfigurationResult(controller.getFrame(), controller.getBall(), standingPins);
				}
			}

			Log.i("Game updated: (game = %s", controller.getGame());
		}
	}

	/**
	 * Checks whether the challenge has been completed. When it is newly
	 * completed, a notification is posted and the challenge reward is awarded.
	 */
	void doCheckChallengeCompleted() {
		// Once completion is detected the flag stays set, so the notification and reward happen
		// once per rules instance.
		if (!getChallengeCompleted()) {
			challengeCompleted = checkChallengeCompleted();
			if (challengeCompleted) {
				NotificationCenter.getDefaultCenter().postNotification(CHALLENGE_COMPLETED_NOTIFICATION, this);
				awardChallengeReward();
			}
		}
	}

	protected boolean checkChallengeCompleted() {
		return false;
	}

	private void awardChallengeReward() {
		RewardType type = getChallengeRewardType();
		// With no reward type, nothing is awarded.
		if (type != null)
			type.award(controller.saveGame, getChallengeRewardAmount());
	}

	public boolean playerCanEarn300Ring(Player player) {
		return false;
	}

	protected boolean checkGameOver() {
		Game game = controller.getGame();
		return game.isGameOver();
	}

	public boolean hasChallenge() {
		return false;
	}

	public String getChallengeDescription() {
		return null;
	}

	public RewardType getChallengeRewardType() {
		return null;
	}

	public int getChallengeRewardAmount() {
		return 0;
	}

	public boolean getChallengeCompleted() {
		return challengeCompleted;
	}

	public int getPinsToSave() {
		return pinsToSave;
	}

	public int getPinsToReset() {
		return pinsToReset;
	}

	/**
	 * Compares only the first two players' totals through frame index 9. It returns null for a
	 * single player, before the game is over, or on a tie. For example, 210 against 198 returns
	 * the first player.
	 */
	public Player getWinningPlayer() {
		Game game = controller.getGame();
		if (game.getPlayerCount() > 1 && game.isGameOver()) {
			Player player1 = game.getPlayer(0);
			Player player2 = game.getPlayer(1);
			int score1 = game.getScoresForPlayer(player1).getScoreThroughFrame(9);
			int score2 = game.getScoresForPlayer(player2).getScoreThroughFrame(9);
			if (score1 > score2)
				return player1;
			if (score1 < score2)
				return player2;
		}
		return null;
	}

	public RewardType[] getGameOverRewardTypes() {
		return null;
	}

	public int[] getGameOverRewardAmounts() {
		return null;
	}

	public String getGameOverUnlockedTrophy() {
		return null;
	}

	public void advanceAfterGameOver() {
		// Reaching this base implementation raises an assertion, then it still returns to the main
		// menu by showing it and installing a MenuController.
		Asserts.CSAssert(false, "Advancing after game over in a generic GameRules");
		controller.saveGame.gameScene.getMainMenu().setOnScreen(true);
		controller.saveGame.gameScene.setController(new MenuController(controller.saveGame));
	}

	protected void prepareToFinishGame() {
	}

	protected GameFinishReason getFinishReason() {
		return GameFinishReason.COMPLETED;
	}

	protected void finishGame() {
		Game game = controller.getGame();

		for (int i = 0; i < game.getPlayerCount(); i++) {
			Player player = game.getPlayer(i);
			// A 300 counts as a perfect game only when playerCanEarn300Ring allows it, and the
			// base version never does.
			if (game.getScoresForPlayer(player).getScoreThroughFrame(9) == 300 && playerCanEarn300Ring(player)) {
				controller.saveGame.gameData.stats.playedPerfectGame();
			}
		}

		GameState state = controller.getGameState();

		state.finishCurrentGame(getFinishReason());

		RewardType[] rewardTypes = getGameOverRewardTypes();
		int[] rewardAmounts = getGameOverRewardAmounts();
		if (rewardTypes != null && rewardAmounts != null) {
			Asserts.CSAssert(rewardAmounts.length == rewardTypes.length);

			// Using the shorter length keeps indexing in range if the lengths differ and the
			// assertion does not stop execution.
			int max = Math.min(rewardTypes.length, rewardAmounts.length);
			for (int i = 0; i < max; i++) {
				final int amount = rewardAmounts[i];
				final RewardType type = rewardTypes[i];
				// A PINS reward raises an assertion but is still awarded. Null entries are
				// reported and skipped.
				if (type == RewardType.PINS)
					Asserts.CSAssert(false,
							"Before you use this, make sure amount is encoded properly before being fetched");
				if (type == null)
					Asserts.CSAssert(false, "No reward type set (at %d of %d): %s", i, rewardTypes.length, type);
				else
					type.award(controller.saveGame, amount);
			}
		} else
			Asserts.CSAssert(rewardTypes == null && rewardAmounts == null,
					"Only one of Reward Types (%s) and Reward Amounts (%s) is null", rewardTypes, rewardAmounts);
	}

	public boolean getGameOverCrowdIsHappy() {
		return true;
	}

	public boolean getGameEndedWell() {
		return true;
	}

	protected boolean canMulliganBadThrow(final GameController controller) {
		// Without server time a mulligan is never offered.
		if (!TimeUtils.hasServerTime())
			return false;

		Date lastMulliganDate = controller.saveGame.gameData.mulligan.lastBadThrowMulliganDate;
		// A missing or zero date means no prompt has ever been shown.
		if (lastMulliganDate == null || lastMulliganDate.getTime() == 0)
			return true;

		long lastMulliganTime = lastMulliganDate.getTime();
		long currentTime = TimeUtils.currentTime();

		// The hours are converted to milliseconds. For example, 24 hours requires more than
		// 86,400,000 ms since the last prompt.
		return (currentTime - lastMulliganTime > 60 * 60 * 1000 * hoursBetweenPrompts);
	}

	@Override
	public Dictionary save(GameController controller) {
		// Only the two pin sets persist. load falls back to saving nothing and resetting every
		// pin.
		return Dictionary.dictionaryWithObjectsAndKeys(pinsToSave, "pinsToSave", pinsToReset, "pinsToReset");
	}

	@Override
	public void load(GameController controller, Dictionary data) {
		pinsToSave = data.getInt("pinsToSave", 0);
		pinsToReset = data.getInt("pinsToReset", Pins.ALL_PINS);
	}

}
