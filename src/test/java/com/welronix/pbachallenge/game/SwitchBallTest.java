/*
 * Follows the special-ball row under the lane in the intro game. The row is absent at first and
 * appears once experience is awarded through onDirector; each ball's flyout is then opened by
 * tapping its view id. Every refusal is checked both on screen and in the save: the premium
 * balance stays at 5, and the ball stays unowned or uncharged.
 */
package com.welronix.pbachallenge.game;

import static com.welronix.pbachallenge.game.GameProgram.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The special balls under the lane in the intro game, through the running program: shown from level 2, each one's
 * flyout with its state and price, the one owned bowled, and buying or recharging refused with a new save's pins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class SwitchBallTest
{
	@Rule
	public final GameProgram game = new GameProgram();

	@Test
	public void specialBallsFromLevelTwoAndRefusalsWithFewPins() throws Exception
	{
		SaveGame saveGame = game.saveGame();
		// The screen is read twice: the first reading only feeds the failure message, and the
		// second is the one checked.
		assertFalse(game.screen(), game.screen().contains("#specialball0"));
		// Level 2, as three strikes' experience (15 each) gives it.
		game.program.onDirector(() ->
		{
			// 45 = 3 × 15, the experience the comment above ties to level 2.
			saveGame.experienceManager.awardExperience(45);
			return null;
		});
		// Two seconds let the level change reach the lane's views.
		game.program.pass(2);
		assertShows(game.screen(), "#specialball0", "#specialball1", "#specialball2");

		// The split ball unlocks at level 4 or for 50 pins: a new save's 5 are refused.
		game.tap("#specialball1");
		assertShows(game.screen(), "#ballname \"Split Ball\"", "#wait \"Unlocks at LVL 4\"", "#pins \"50\"");
		game.tap("BUY NOW!");
		assertShows(game.screen(), "#dialogTitle \"Not enough ^\"");
		// Reading the balance after the refusal shows that no pins were taken: it is still 5.
		assertEquals(5, (int) game.program.onDirector(() -> saveGame.currency.premium.getBalance()));
		assertFalse(game.program.onDirector(() -> BowlingBall.getSplitBall().owned(saveGame)));
		// Cancel closes the refusal dialog; the flyout is reached again by tapping its ball.
		game.tap("Cancel");

		// The lightning ball comes with level 2, charged: tapped, it is the ball, and a throw uses its charge.
		game.tap("#specialball1");
		game.tap("#specialball0");
		// assertSame requires the player's current ball to be the very lightning ball object, not
		// just an equal one.
		assertSame(BowlingBall.getLightningBall(), game.program.onDirector(() -> HumanPlayer.getSharedHumanPlayer().getBowlingBall(saveGame)));
		game.tap("OK");
		// A straight throw; thirteen seconds cover the roll, the pin count and the reset before
		// the charge is read.
		game.program.swipe(640, 590, 640, 290, 0.2);
		game.program.pass(13);
		assertFalse(game.program.onDirector(() -> BowlingBall.getLightningBall().isCharged(saveGame)));

		// Used, it waits to recharge, or recharges for pins: 50 are refused too.
		game.tap("#specialball0");
		String flyout = game.screen();
		// Only the start of the wait text, "WAIT ", is checked, because the time it shows varies.
		assertShows(flyout, "#ballname \"Lightning Ball\"", "#wait \"WAIT ", "#pins \"50\"", "\"RECHARGE\"");
		game.tap("RECHARGE");
		assertShows(game.screen(), "#dialogTitle \"Not enough ^\"");
		assertEquals(5, (int) game.program.onDirector(() -> saveGame.currency.premium.getBalance()));
		assertFalse(game.program.onDirector(() -> BowlingBall.getLightningBall().isCharged(saveGame)));
	}
}
