/*
 * Scripts the run through the host. pass lets the program advance, tapText must return non-null
 * for a step to count, and describe dumps the screen as text that serves as each failure message.
 * stop in finally ends the program even after a failed check.
 */
package com.welronix.pbachallenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Quitting: BACK on the main menu asks "Quit to Home Screen"; Cancel keeps the menu, Quit ends
 * the program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class QuitTest
{
	@Test
	public void backOnTheMainMenuAsksBeforeQuitting() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		try
		{
			program.pass(6);
			// The taps that lead from the opening game to the main menu, in order, with a short
			// pass before each so the screen can settle.
			for (String text : new String[] { "Next", "Next", "OK", "#button_pause", "Main Menu" })
			{
				program.pass(1);
				assertTrue(text + "\n" + program.describe(), program.tapText(text) != null);
			}
			program.pass(2);

			program.key("BACK");
			program.pass(1);
			String screen = program.describe();
			// The label is matched with its quotes so that only that exact text counts, not a
			// longer one containing it.
			assertTrue(screen, screen.contains("\"Quit to Home Screen\""));
			program.tapText("Cancel");
			program.pass(1);
			screen = program.describe();
			assertFalse(screen, screen.contains("\"Quit to Home Screen\""));
			// After Cancel the question is gone and the main menu is still showing.
			assertTrue(screen, screen.contains("\"Main Menu\""));

			program.key("BACK");
			program.pass(1);
			// Asking a second time must offer Quit again, and only tapping it ends the program.
			assertTrue(program.tapText("Quit") != null);
			program.pass(1);
			assertTrue(program.describe(), program.hasEnded());
		}
		finally
		{
			program.stop();
		}
	}
}
