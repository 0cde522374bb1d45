package com.welronix.pbachallenge.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;

import org.junit.After;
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
	private HostedProgram program;

	@After
	public void stop()
	{
		if (program != null)
			program.stop();
	}

	private String screen() throws Exception
	{
		String screen = program.describe();
		assertFalse(screen, program.hasEnded());
		return screen;
	}

	private void tap(String text) throws Exception
	{
		assertNotNull("no \"" + text + "\" on the screen\n" + program.describe(), program.tapText(text));
		program.pass(1);
	}

	private void assertShows(String screen, String... shown)
	{
		for (String text : shown)
			assertTrue(text + "\n" + screen, screen.contains(text));
	}

	@Test
	public void specialBallsFromLevelTwoAndRefusalsWithFewPins() throws Exception
	{
		program = HostedProgram.start();
		program.pass(5);
		tap("Next");
		tap("Next");
		tap("OK");
		program.pass(1);
		SaveGame saveGame = program.onDirector(SaveManager::getCurrentSaveGameOrNull);
		assertFalse(screen(), screen().contains("#specialball0"));
		// Level 2, as three strikes' experience (15 each) gives it.
		program.onDirector(() ->
		{
			saveGame.experienceManager.awardExperience(45);
			return null;
		});
		program.pass(2);
		assertShows(screen(), "#specialball0", "#specialball1", "#specialball2");

		// The split ball unlocks at level 4 or for 50 pins: a new save's 5 are refused.
		tap("#specialball1");
		assertShows(screen(), "#ballname \"Split Ball\"", "#wait \"Unlocks at LVL 4\"", "#pins \"50\"");
		tap("BUY NOW!");
		assertShows(screen(), "#dialogTitle \"Not enough ^\"");
		assertEquals(5, (int) program.onDirector(() -> saveGame.currency.premium.getBalance()));
		assertFalse(program.onDirector(() -> BowlingBall.getSplitBall().owned(saveGame)));
		tap("Cancel");

		// The lightning ball comes with level 2, charged: tapped, it is the ball, and a throw uses its charge.
		tap("#specialball1");
		tap("#specialball0");
		assertSame(BowlingBall.getLightningBall(), program.onDirector(() -> HumanPlayer.getSharedHumanPlayer().getBowlingBall(saveGame)));
		tap("OK");
		program.swipe(640, 590, 640, 290, 0.2);
		program.pass(13);
		assertFalse(program.onDirector(() -> BowlingBall.getLightningBall().isCharged(saveGame)));

		// Used, it waits to recharge, or recharges for pins: 50 are refused too.
		tap("#specialball0");
		String flyout = screen();
		assertShows(flyout, "#ballname \"Lightning Ball\"", "#wait \"WAIT ", "#pins \"50\"", "\"RECHARGE\"");
		tap("RECHARGE");
		assertShows(screen(), "#dialogTitle \"Not enough ^\"");
		assertEquals(5, (int) program.onDirector(() -> saveGame.currency.premium.getBalance()));
		assertFalse(program.onDirector(() -> BowlingBall.getLightningBall().isCharged(saveGame)));
	}
}
