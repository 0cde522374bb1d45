/*
 * Uses the GameProgram rule for a hosted run: taps and swipes in screen coordinates, and
 * onDirector to read the controller, game and simulation between steps. The helpers poll for the
 * controller state SETUP, which shows both that a swipe was taken as a throw and when the next
 * throw may be made.
 */
package com.welronix.pbachallenge.game;

import static com.welronix.pbachallenge.game.GameProgram.assertShows;
import static com.welronix.pbachallenge.game.GameProgram.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Throws in the intro tournament's first game through the running program: the score card shows what the physics
 * knocked down, a gutter ball counts none, and a held spin button hooks the rolling ball.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class BowlingTest
{
	@Rule
	public final GameProgram game = new GameProgram();

	/** Whether the game waits for a throw, once the events sent so far have reached the program. */
	private boolean inSetup() throws Exception
	{
		game.program.onDirector(() -> null); // the frame that runs this dispatches the events queued before it
		// Compared by identity, which holds for enum constants.
		return game.program.onDirector(() -> MainApplication.getMainApplication().getCurrentGameController().getState())
				== GameController.GameControllerState.SETUP;
	}

	/** Throws up the lane from x, y; a swipe the roll view did not take for a throw (the program busy) is made again. */
	private void throwBall(float x, float y, float toX) throws Exception
	{
		// At most three swipes; a swipe counts once the state has left SETUP, and three misses
		// fail with the screen dump.
		for (int attempt = 0; attempt < 3; attempt++)
		{
			// Every throw ends at y 290 and takes 0.2, so only the start point and the end x
			// differ between throws.
			game.program.swipe(x, y, toX, 290, 0.2);
			if (!inSetup())
				return;
			game.program.pass(1);
		}
		throw new AssertionError("no throw\n" + game.program.describe());
	}

	/** Lets the throw end, the pins be counted and set, until the next throw can be made (at most 60 s). */
	private void awaitTheNextThrow() throws Exception
	{
		game.program.pass(8);
		// Worst case is 8 + 104 × 0.5 = 60, the limit the method's comment gives.
		for (int i = 0; i < 104 && !inSetup(); i++)
			game.program.pass(0.5);
		assertTrue("no next throw\n" + game.program.describe(), inSetup());
		// A further settling pause after SETUP is reached, before the next swipe.
		game.program.pass(2);
	}

	private Scores humanScores() throws Exception
	{
		return game.program.onDirector(() ->
		{
			Game game = MainApplication.getMainApplication().getCurrentGameController().getGame();
			// Read inside onDirector; the returned Scores is kept and queried again later through
			// onDirector.
			return game.getScoresForPlayer(game.getHumanPlayer());
		});
	}

	@Test
	public void twoThrowsOnTheCardAndAHeldSpinButton() throws Exception
	{
		// This device can be turned, so the game hooks by tilt; the settings give it the spin buttons.
		game.tap("#button_pause");
		game.tap("Settings");
		game.program.tap(745, 440); // "Spin buttons"
		game.program.pass(1);
		game.tap("Back");
		// Back in the game, the controls tutorial is shown again for the new way to hook.
		game.program.pass(3);
		game.tap("Next");
		game.tap("Next");
		assertShows(game.screen(), "\"Hold the spin buttons while the ball rolls to hook it left or right.\"");
		game.tap("OK");

		// Ball 1, straight down the middle: the pins the physics left standing are the ones not counted.
		throwBall(640, 590, 640);
		awaitTheNextThrow();
		int standing = game.program.onDirector(() ->
				MainApplication.getMainApplication().getCurrentGameController().getSimulation().getSimulation().getStandingPins());
		// Each set bit in the mask counts as a standing pin, so a mask with three bits set gives
		// 10 − 3 = 7 down.
		int down = 10 - Integer.bitCount(standing);
		Scores scores = humanScores();
		// A strike or a zero would make the later checks meaningless, so ball 1 must knock down
		// between 1 and 9.
		assertTrue("down " + down + "\n" + game.screen(), down > 0 && down < 10);
		// Subscores are indexed by frame, then ball, both from 0.
		assertEquals(down, (int) game.program.onDirector(() -> scores.getSubscore(0, 0)));

		// Ball 2, from the lane's left edge into the left gutter: none.
		game.program.swipe(640, 600, 300, 600, 0.6);
		throwBall(330, 590, 270);
		awaitTheNextThrow();
		// Frame 0's second ball counts nothing.
		assertEquals(0, (int) game.program.onDirector(() -> scores.getSubscore(0, 1)));
		// The gutter throw was made without the spin button, so spin is not yet marked as used.
		assertFalse(game.program.onDirector(() -> MainApplication.getMainApplication().getCurrentGameController().getGameContext().gameData().getSpinUsed()));

		// Frame 2: a straight throw, and the right spin button held while the ball rolls.
		throwBall(640, 590, 640);
		// The button spans x 1160 to 1280 and y 295 to 495, so the next press at 1200,395 lands
		// inside it, held for 1.5 with a 1-pixel move.
		assertShows(game.screen(), "SpinButton 1160,295 120x200");
		game.program.swipe(1200, 395, 1200, 396, 1.5);
		// Checked right after the hold, before the throw ends.
		assertTrue(game.program.onDirector(() -> MainApplication.getMainApplication().getCurrentGameController().getGameContext().gameData().getSpinUsed()));
		awaitTheNextThrow();

		// The score card, shown while paused: frame 1 (its labels come first) as the physics bowled it.
		game.tap("#button_pause");
		String card = game.screen();
		// A gutter second ball appears on the card as "-", and the frame total equals the first
		// ball's count.
		assertEquals(card, String.valueOf(down), label(card, "scoreTurn1"));
		assertEquals(card, "-", label(card, "scoreTurn2"));
		assertEquals(card, String.valueOf(down), label(card, "scoreFrame"));
	}
}
