package com.welronix.pbachallenge.game;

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
 * The tournament's result after a round, shared from its overview in the running program: to Google as a plain
 * text send, to Facebook through its login first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ShareTest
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
			program.pass(1);
		}
		throw new AssertionError("no game over after " + mostThrows + " throws\n" + program.describe());
	}

	@Test
	public void theResultIsSharedAfterTheRound() throws Exception
	{
		// The game's own skip to its tenth frame (Game.skipToLastFrame) leaves nine open frames; the tenth is bowled.
		SaveGame saveGame = startInTheFirstGame();
		program.onDirector(() ->
		{
			saveGame.gameStates.getCurrentGame().skipToLastFrame();
			return null;
		});
		String summary = bowlToTheEnd(3);
		String place = label(summary, "placeText");
		tap(">");
		program.pass(3);
		screen();

		// Google: a plain text send with the place and the tournament, and the game's link.
		tap("Google");
		String shared = screen();
		assertTrue(shared, shared.contains("started: { act=android.intent.action.SEND typ=text/plain android.intent.extra.TEXT=I got "
				+ place + " place in Tournament 1 in "));
		assertTrue(shared, shared.contains(" https://share.example/game"));
		// Facebook: its login (the stand-in's ends cancelled) comes first, so nothing is posted or started.
		tap("Facebook");
		String after = screen();
		assertFalse(after, after.contains("started:"));
		assertTrue(after, after.contains("TournamentOverviewScreen"));
	}
}
