/*
 * A JUnit rule that starts the hosted program, taps past the opening screens into the intro
 * tournament's first game, runs the test and always stops the program afterwards. Its helpers wrap
 * the program field: screen readings, taps followed by one second of running, label extraction by
 * regular expression, and a bowling loop. That loop swipes, then polls the game controller's state
 * until the game summary appears. The field is set only inside the rule's statement, so the
 * helpers work only from within a test.
 */
package com.welronix.pbachallenge.game;

import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A test's rule: a fresh install, past the controls tutorial, in the intro tournament's first game, stopped after the
 * test; with the inputs and readings the game's tests use. The program starts once in a JVM: each test is a class.
 */
class GameProgram implements TestRule
{
	HostedProgram program;

	@Override
	public Statement apply(Statement test, Description description)
	{
		return new Statement()
		{
			@Override
			public void evaluate() throws Throwable
			{
				try
				{
					// Five seconds reach the first screens; then two Next taps and an OK dismiss
					// the controls tutorial, and one more second lets the game settle before the
					// test looks at it.
					program = HostedProgram.start();
					program.pass(5);
					tap("Next");
					tap("Next");
					tap("OK");
					program.pass(1);
					test.evaluate();
				}
				finally
				{
					// The program is still null when start threw, so stop is skipped in that case.
					if (program != null)
						program.stop();
				}
			}
		};
	}

	SaveGame saveGame() throws Exception
	{
		return program.onDirector(SaveManager::getCurrentSaveGameOrNull);
	}

	String screen() throws Exception
	{
		return program.screen();
	}

	void tap(String text) throws Exception
	{
		program.tap(text, 1);
	}

	static void assertShows(String screen, String... shown)
	{
		for (String text : shown)
			assertTrue(text + "\n" + screen, screen.contains(text));
	}

	/** The text of the first label with this identifier on the screen. */
	static String label(String screen, String id)
	{
		// Captures everything between the quotes after "#id "; find takes the first match, so an
		// id that appears twice yields its first label.
		Matcher matcher = Pattern.compile("#" + id + " \"([^\"]*)\"").matcher(screen);
		assertTrue("no #" + id + "\n" + screen, matcher.find());
		return matcher.group(1);
	}

	/**
	 * Throws (straight, then a little to the right, by turns) until the game's summary shows; returns it played.
	 * After each throw that did not end the game, the program runs the given seconds more.
	 */
	String bowlToTheEnd(int mostThrows, double afterThrow) throws Exception
	{
		for (int i = 0; i < mostThrows; i++)
		{
			// Even throws go straight up from x 640; odd throws start at 600 and end at 660,
			// angling right. For i = 3, the swipe runs from (600,600) to (660,200) in 0.25
			// seconds.
			program.swipe(i % 2 == 0 ? 640 : 600, 600, i % 2 == 0 ? 640 : 660, 200, 0.25);
			// The ball rolls, the pins are counted and set: then the next throw, or the game's summary.
			program.pass(8);
			// Polls every half second for up to 20 seconds. The summary returns at once, after
			// three seconds for its items to come in; the controller back in SETUP means the next
			// throw can go.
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
			// Also reached when all 40 polls pass without either sign; the loop then moves on to
			// the next throw.
			program.pass(afterThrow);
		}
		// Reached only when mostThrows swipes pass without a summary; describe adds the program's
		// state to the failure.
		throw new AssertionError("no game over after " + mostThrows + " throws\n" + program.describe());
	}
}
