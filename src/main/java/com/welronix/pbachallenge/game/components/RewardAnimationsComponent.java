/*
 * Queues and shows reward animations in a RewardView during a bowling game: strikes, spares, 300
 * rings, level-ups, completed challenges, unlocked balls, bonus payouts and the game-over summary.
 * It listens for notifications about completed challenges, awarded bonuses and finished
 * animations, and it reacts to controller state changes. The view is displayed only while the
 * component wants it shown and the controller is in a sweep-pins state or GAME_OVER. While queued
 * animations are showing, shouldTransition holds the controller back from ADVANCE_AFTER_BOWLING
 * and AFTER_GAME_OVER until rewardAnimationsFinished moves the state on. Level-up progress lives
 * in a static field shared by all instances.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.LocalPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.pbachallenge.views.RewardView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;

import java.util.List;
import java.util.Map;

public class RewardAnimationsComponent extends GameComponentAdapter {
	/**
	 * Last level for which a level-up animation was queued, shared by every instance so it carries
	 * across games. The value -1 means it is not yet set, and the first queue call then adopts the
	 * current level without animating.
	 */
	private static int lastRewardedLevel = -1;

	private GameController controller;
	private RewardView rewardView;
	/**
	 * What the component wants; refreshRewardViewVisible combines it with the controller state to
	 * decide whether the view is really displayed.
	 */
	private boolean rewardViewShouldBeVisible;
	/**
	 * Set by the challenge notification and cleared once the challenge animation is queued, so
	 * each completion is shown once.
	 */
	private boolean challengeCompletedNeedsDisplay;
	/**
	 * Best tournament place recorded before this game, read in addedToController so this game's
	 * own result cannot change it; queueGameOverAnimation compares the new place against it.
	 */
	private int previousBestPlace;

	public RewardAnimationsComponent(SaveGame saveGame) {
		rewardView = new RewardView(saveGame);
		// Unlike the other observers this one is registered in the constructor, and
		// removeObserver(this) in removedFromController drops it along with the rest.
		NotificationCenter.getDefaultCenter().addObserver(this, "rewardAnimationsFinished", "PBRewardViewAnimationsFinished", null);
	}

	@Override
	public void addedToController(GameController controller) {
		this.controller = controller;
		// Only challenge notifications sent by this controller's rules object arrive here, while
		// bonus notifications are accepted from any sender.
		NotificationCenter.getDefaultCenter().addObserver(this, "challengeCompleted", "PBAGameRulesChallengeCompleted", controller.getRules());
		NotificationCenter.getDefaultCenter().addObserver(this, "bonusAwarded", "PBBonusAwarded", null);

		Tournament t = controller.getGameContext().tournament();
		if (t != null) {
			previousBestPlace = controller.saveGame.tournamentResults.getBestPlace(t.getIdentifier());
		}
	}

	@Override
	public void removedFromController(GameController controller) {
		NotificationCenter.getDefaultCenter().removeObserver(this);
		// Hides and detaches the view so it does not stay on screen after the game.
		setRewardViewShouldBeVisible(false);
	}

	void challengeCompleted(Notification note) {
		challengeCompletedNeedsDisplay = true;
	}

	@Override
	public void skipAnimations(GameController controller) {
		if (rewardView.isVisibleOnScreen()) {
			rewardView.skipAnimation();
		}
	}

	/**
	 * Returns false only when the target is ADVANCE_AFTER_BOWLING or AFTER_GAME_OVER and the view
	 * is both visible and has animations queued; moving to GAME_OVER, for example, is never
	 * blocked here.
	 */
	@Override
	public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Hold back these states while queued reward animations are still showing
		return (newState != GameControllerState.ADVANCE_AFTER_BOWLING && newState != GameControllerState.AFTER_GAME_OVER)
				|| !rewardView.hasAnimationsQueued() || !rewardView.isVisible();
	}

	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Game-over rewards are queued only on the ADVANCE_AFTER_BOWLING to GAME_OVER step, so
		// other ways of reaching GAME_OVER queue nothing.
		if (oldState == GameControllerState.ADVANCE_AFTER_BOWLING && newState == GameControllerState.GAME_OVER) {
			GameSeries series = controller.getGameState().getSeries();
			boolean isOnlineTournament = series instanceof GameSeries.OnlineTournamentGameSeries;
			if (!isOnlineTournament) {
				queueCommonRewardAnimations();
				queueGameOverAnimation();

				setRewardViewShouldBeVisible(rewardView.hasAnimationsQueued());
			} else {
				// Online tournament games show no rewards here
				setRewardViewShouldBeVisible(false);
			}
		} else if (newState == GameControllerState.DISPOSED) {
			setRewardViewShouldBeVisible(false);
		}

		rewardView.setPaused(newState.isInactive() || newState.isPaused());
		// The refresh runs on every transition because the new state alone can show or hide the
		// view even when the wanted flag is unchanged.
		refreshRewardViewVisible();
	}

	void bonusAwarded(Notification note) {
		Map<String, ?> info = note.getUserInfo();
		// The payload is read by key: a missing amount becomes 0, and a missing style or fortune
		// becomes the string "null" through String.valueOf.
		RewardType type = (RewardType) info.get("bonusType");
		int amount = PropertyListFetcher.convertToInt(info.get("amount"), 0);
		String style = String.valueOf(info.get("style"));
		String fortune = String.valueOf(info.get("fortune"));
		rewardView.queuePayoutAnimation(type, amount, style, fortune);

		GameControllerState state = controller.getState();
		// Outside sweep or game over the payout only stays queued, and it appears the next time
		// the view is displayed.
		if (state.getStatePaused(false) == GameControllerState.SWEEP_PINS || state == GameControllerState.GAME_OVER) {
			setRewardViewShouldBeVisible(true);
			refreshRewardViewVisible();
		}
	}

	private void queueCommonRewardAnimations() {
		int level = controller.saveGame.experienceManager.getLevel();
		// The first call only records the current level, so no level-ups are animated for levels
		// reached earlier.
		if (lastRewardedLevel == -1) {
			lastRewardedLevel = level;
		}
		// This caps the catch-up. With last 3 and level 7, 3 < 5, so last becomes 6 and one
		// animation is queued. With last 5 and level 7, last stays 5 and two are queued. A single
		// call never queues more than two.
		if (lastRewardedLevel < level - 2) {
			lastRewardedLevel = level - 1;
		}

		while (lastRewardedLevel < level) {
			lastRewardedLevel++;
			rewardView.queueLevelUpAnimation();
		}

		if (challengeCompletedNeedsDisplay) {
			challengeCompletedNeedsDisplay = false;
			GameRules rules = controller.getRules();
			rewardView.queueChallengeCompleted(rules.getChallengeDescription(), rules.getChallengeRewardType(), rules.getChallengeRewardAmount());
		}

		List<BowlingBall> newBalls = controller.getBallController().getUnlockedBowlingBallsNeedingDisplay();
		// A null list means there are no unlocked balls to show.
		if (newBalls != null) {
			for (BowlingBall b : newBalls) {
				rewardView.queueUnlockAnimation(b.getName(), b.getIconName(), false, true, true);
			}
		}
	}

	public static void resetLastRewardedLevel(int newLevel) {
		lastRewardedLevel = newLevel;
	}

	public void queueRewardsForCurrentPlayer() {
		Player player = controller.getBowlingPlayer();
		if (player == null) {
			Asserts.CSAssert(false, "current player null");
			return;
		}

		int ball = controller.getBall();
		int frame = controller.getFrame();
		Scores s = controller.getGame().getScoresForPlayer(player);
		if (s == null) {
			Asserts.CSAssert(false, "No scores in game %s for player %s", controller.getGame(), player);
			return;
		}

		// A strike streak takes precedence over a spare for the same ball.
		int strikeCount = s.countConsecutiveStrikesThrough(frame, ball);
		if (strikeCount > 0) {
			rewardView.queueStrikeAnimation(strikeCount, controller.getBallController().getCurrentBall()
					.getStrikeText(controller.getGameContext()), controller.getGame().getLocation().getStrikeSounds());
		} else if (s.isSpare(frame, ball)) {
			rewardView.queueSpareAnimation(controller.getBallController().getCurrentBall().getSpareText(controller.getGameContext()));
		}
		// Twelve consecutive strikes make a perfect game, and the rules must also allow this
		// player to earn the ring.
		if (strikeCount == 12 && controller.getRules().playerCanEarn300Ring(player)) {
			int previous300Games = controller.saveGame.gameData.stats.getPBA300Games();
			// With 13 earlier 300 games: rings = ceil(13/13) = 1 and diamonds = 12 % 13 = 12, so
			// the unlock path runs with icon 300ring1.ctx. With 5: rings 1 and diamonds 4, so
			// queueRingAnimation(5) runs. With 0 the zero check picks 300ring.ctx. ringNumber
			// cycles 0 to 5 for the icon name.
			int previous300Rings = (int) Math.ceil(previous300Games / 13f);
			int previousDiamonds = Math.max(0, previous300Games - 1) % 13;
			int ringNumber = previous300Rings % 6;
			if (previousDiamonds == 12 || previous300Games == 0) {
				rewardView.queueUnlockAnimation("300 Ring", ringNumber == 0 ? "300ring.ctx" : "300ring" + ringNumber + ".ctx",
						false, false, false);
			} else {
				rewardView.queueRingAnimation(previous300Games);
			}
		}

		// Common rewards are queued after the strike or spare animation for this ball.
		queueCommonRewardAnimations();
		setRewardViewShouldBeVisible(rewardView.hasAnimationsQueued());
	}

	private void queueGameOverAnimation() {
		Game game = controller.getGame();

		Tournament t = controller.getGameContext().tournament();
		TournamentResult r = controller.getGameContext().tournamentResult();

		String title = null, trophy = null, scoreName = null, scoreName2 = null, bottomText = null;
		int place = 0;
		// The human player's score through frame index 9 is shown in every mode, and score2 stays
		// -1 unless a second local player is scored.
		int score = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9), score2 = -1;
		RGBAColor titleColor;
		boolean goodGameOver = false;
		boolean badGameOver = false;

		if (t != null) {
			// The place comes from the result entry keyed "human".
			place = r.getPlaceForPlayer(r.getPlayerIndex("human"));
			if (r.finished()) {
				int advance = t.getNumberOfAdvancedPlayers();
				// Advancement wording is used only while an earlier best has not already reached
				// the advancing places. With advance 4 and a previous best of 6 or 0, the advance
				// text is shown, and place 3 counts as good. With a previous best of 2, or with
				// advance 0, plain good or bad wording applies, and when advance is 0 a place in
				// the top 3 counts as good.
				if (advance > 0 && (previousBestPlace > advance || previousBestPlace == 0)) {
					if (place <= advance) {
						goodGameOver = true;
						bottomText = "You advance to the next tournament!";
					} else {
						badGameOver = true;
						bottomText = "Place " + advance + StringUtils.getOrdinalSuffix(advance) + " to advance to the next tournament";
					}
				} else {
					int goodPlace;
					if (advance == 0) {
						goodPlace = 3;
					} else {
						goodPlace = advance;
					}
					if (place <= goodPlace) {
						goodGameOver = true;
						bottomText = "Well done!";
					} else {
						badGameOver = true;
						bottomText = "Better luck next time!";
					}
				}
				// A trophy is shown for a first result, or when the place beats the previous best
				// and the trophy is not for participation. For example, a previous best of 3 and a
				// place of 2 shows the place-2 trophy.
				if (t.hasTrophyForPlace(place) && (previousBestPlace == 0 || (place < previousBestPlace && !t.isTrophyForParticipation()))) {
					trophy = t.getTrophyImage(place);
				}
			} else {
				// With 2 of 5 rounds played the title is "Round 2 Over" and the text ends "3
				// rounds left"; exactly one remaining round uses the singular.
				title = "Round " + r.getRoundsPlayed() + " Over";
				int remainingRounds = r.getTotalRounds() - r.getRoundsPlayed();
				bottomText = place + StringUtils.getOrdinalSuffix(place) + " Place - " + remainingRounds
						+ (remainingRounds == 1 ? " round left" : " rounds left");
			}
			scoreName = "Round " + r.getRoundsPlayed() + " Score";
		} else if (game.isOnlineMultiplayer()) {
			title = "Game Over";
			scoreName = "Score";
			bottomText = "Unlock more options in career mode.";
		} else if (game.isLocalMultiplayer()) {
			title = "Game Over";
			scoreName = "P1 Score";
			scoreName2 = "P2 Score";
			score2 = game.getScoresForPlayer(LocalPlayer.getSharedLocalPlayer()).getScoreThroughFrame(9);
			bottomText = "Unlock more options in career mode.";
		} else {
			title = "Game Over";
			scoreName = "Score";
			bottomText = "Unlock more options in career mode.";
		}

		// A good or bad outcome overrides any title set above. Only finished tournaments set
		// either flag, so other modes keep "Game Over" in white (all components 1.0).
		if (goodGameOver) {
			title = "Congratulations";
			titleColor = new RGBAColor(0xfffbbe00);
		} else if (badGameOver) {
			title = "Try Again";
			titleColor = new RGBAColor(0xffff1600);
		} else {
			titleColor = new RGBAColor(1.0f, 1.0f, 1.0f, 1.0f);
		}

		int payoutAmount = 0;
		RewardType payoutType = null;
		// Picks the single highest-ranked reward by rewardValue, and a strict > keeps the first of
		// equal types. Types EXP, PINS, TICKETS with amounts 10, 5, 20 yield PINS and 5. If the
		// arrays differ in length, only their common prefix is scanned.
		int[] rewardAmounts = controller.getRules().getGameOverRewardAmounts();
		RewardType[] rewardTypes = controller.getRules().getGameOverRewardTypes();
		if (rewardAmounts != null && rewardTypes != null) {
			Asserts.CSAssert(rewardAmounts.length == rewardTypes.length);
			int max = Math.min(rewardAmounts.length, rewardTypes.length);
			for (int i = 0; i < max; i++) {
				RewardType thisRewardType = rewardTypes[i];
				if (rewardValue(thisRewardType) > rewardValue(payoutType)) {
					payoutType = thisRewardType;
					payoutAmount = rewardAmounts[i];
				}
			}
		}

		// The payout is shown as the chosen payoutType, or as TICKETS when none was chosen.
		rewardView.queueGameOverAnimation(title, titleColor, bottomText, place, scoreName, score, scoreName2, score2,
				payoutType != null ? payoutType : RewardType.TICKETS, payoutAmount, trophy);
	}

	/**
	 * Ranks reward types for the game-over payout: PINS 4, TICKETS 3, ENERGY 2, EXP 1. Null and
	 * any other type rank 0, so they can never be chosen.
	 */
	private int rewardValue(RewardType type) {
		int ret = 0;
		if (type != null) {
			switch (type) {
			case TICKETS:
				ret = 3;
				break;
			case PINS:
				ret = 4;
				break;
			case ENERGY:
				ret = 2;
				break;
			case EXP:
				ret = 1;
				break;
			}
		}
		return ret;
	}

	void rewardAnimationsFinished(Notification note) {
		// The view is hidden before the state advances. SWEEP_PINS then moves to
		// ADVANCE_AFTER_BOWLING, and GAME_OVER moves to AFTER_GAME_OVER, the two targets that
		// shouldTransition held back. Any other state, a paused one included, is left as it is.
		setRewardViewShouldBeVisible(false);
		if (controller.getState() == GameControllerState.SWEEP_PINS) {
			controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
		}
		if (controller.getState() == GameControllerState.GAME_OVER) {
			controller.setState(GameControllerState.AFTER_GAME_OVER);
		}
	}

	private void setRewardViewShouldBeVisible(boolean shouldBeVisible) {
		// The view is refreshed only when the flag changes; callers that need a refresh for a new
		// state call refreshRewardViewVisible directly.
		if (shouldBeVisible != rewardViewShouldBeVisible) {
			rewardViewShouldBeVisible = shouldBeVisible;
			refreshRewardViewVisible();
		}
	}

	private void refreshRewardViewVisible() {
		boolean visible = false;
		GameControllerState state = controller.getState();
		// Counts any state that getStatePaused(false) maps to SWEEP_PINS, as well as GAME_OVER.
		if (rewardViewShouldBeVisible
				&& (state.getStatePaused(false) == GameControllerState.SWEEP_PINS || state == GameControllerState.GAME_OVER)) {
			visible = true;
		}

		if (visible) {
			// The view is displayed in the game scene together with the shared top bar and the
			// score card component's card.
			rewardView.display(controller.saveGame.gameScene, TopBar.getSharedTopBar(), controller.getScoreCard().getScoreCard());
		} else {
			rewardView.removeFromParent();
		}
	}

	public boolean getHasAnimationsQueued() {
		return rewardView.hasAnimationsQueued();
	}
}
