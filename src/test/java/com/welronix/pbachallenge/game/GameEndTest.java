package com.welronix.pbachallenge.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The intro tournament's game bowled to its end in the running program: the game's summary, the tournament's
 * result with its rewards in the top bar, the next tournament opened on the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class GameEndTest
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

	/** The text of the first label with this identifier on the screen. */
	private static String label(String screen, String id)
	{
		Matcher matcher = Pattern.compile("#" + id + " \"([^\"]*)\"").matcher(screen);
		assertTrue("no #" + id + "\n" + screen, matcher.find());
		return matcher.group(1);
	}

	/** A fresh install, past the controls tutorial, in the intro tournament's first game. */
	private SaveGame startInTheFirstGame() throws Exception
	{
		program = HostedProgram.start();
		program.pass(5);
		tap("Next");
		tap("Next");
		tap("OK");
		program.pass(1);
		return program.onDirector(SaveManager::getCurrentSaveGameOrNull);
	}

	/** Throws (straight, then a little to the right, by turns) until the game's summary shows; returns it played. */
	private String bowlToTheEnd(int mostThrows) throws Exception
	{
		for (int i = 0; i < mostThrows; i++)
		{
			program.swipe(i % 2 == 0 ? 640 : 600, 600, i % 2 == 0 ? 640 : 660, 200, 0.25);
			// The ball rolls, the pins are counted and set: then the next throw, or the game's summary.
			program.pass(8);
			for (int wait = 0; wait < 40; wait++)
			{
				if (screen().contains("#gameOverText"))
				{
					program.pass(3);
					return screen();
				}
				if (program.onDirector(() -> MainApplication.getMainApplication().getCurrentGameController().getState()
						== GameController.GameControllerState.SETUP))
					break;
				program.pass(0.5);
			}
			program.pass(2);
		}
		throw new AssertionError("no game over after " + mostThrows + " throws\n" + program.describe());
	}

	@Test
	public void aWholeGameReachesItsResult() throws Exception
	{
		SaveGame saveGame = startInTheFirstGame();
		int tickets = program.onDirector(() -> saveGame.currency.basic.getBalance());
		String summary = bowlToTheEnd(21);
		String place = label(summary, "placeText");
		String score = label(summary, "gameScore");
		int payout = Integer.parseInt(label(summary, "payoutAmount").substring(1));
		assertTrue(summary, summary.contains("#item2Title \"Round 1 Score\""));
		assertTrue(summary, payout > 0);

		// The summary waits for its continue arrow; then the tournament's result.
		tap(">");
		program.pass(3);
		String result = screen();
		assertTrue(result, result.contains("#tourneyName \"Tournament 1 - The Dive\""));
		assertEquals(result, place + " Place", label(result, "playerPlace"));
		assertTrue(result, result.contains("#bowlerName \"Local Player\" ") && result.contains("#bowlerScore \"" + score + "\""));
		assertEquals(result, String.valueOf(tickets + payout), label(result, "ticketTotal"));
		assertTrue(result, program.onDirector(() -> saveGame.experienceManager.getExperience()) > 0);
		int placeNumber = Integer.parseInt(place.replaceAll("\\D", ""));
		assertEquals(placeNumber, (int) program.onDirector(() -> saveGame.tournamentResults.getBestPlace("t000")));

		// Next: the menu, open at the intro circuit's list when the place was good enough for the next one.
		tap("Next <");
		program.pass(2);
		String menu = screen();
		assertFalse(menu, menu.contains("TournamentOverviewScreen"));
		assertTrue(menu, menu.contains("MainMenuView"));
		if (placeNumber <= 3)
			assertTrue(menu, menu.contains("#menuTitle \"Career 1\"") && menu.contains("\"Tournament 2\""));
	}
}
