/*
 * Drives the hosted program directly instead of through a rule. It starts the program, taps past
 * the tutorial with MultiplayerSteps, then bowls until the game summary appears, checking what
 * program.services() recorded. The recording is checked right after the first ball and again after
 * the game, so the order of these checks matters. After that, each of the main menu's three
 * services buttons must start its intent, and each is answered with RESULT_CANCELED before the
 * next tap. The program is stopped in the finally block whatever fails.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The intro tournament's game reaches the game services: the first ball, a strike, as its pinfall quest
 * event; the finished game as the tournament's leaderboard score and, when its challenge (150 or more) is
 * met, the challenge's achievement; then the main menu tab's Achievements, Leaderboards and Quests open the
 * services' screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class AchievementsTest
{
	@Test
	public void strikeAndGameRecordedAndServicesScreensOpen() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		MultiplayerSteps steps = new MultiplayerSteps(program);
		try
		{
			program.pass(6);
			steps.tap("Next", 1);
			steps.tap("Next", 1);
			steps.tap("OK", 2);
			String summary = null;
			for (int ball = 0; summary == null; ball++)
			{
				// Allows ball indexes 0 to 21, one more than the 21 balls a ten-frame game can
				// take.
				assertTrue("no game over after " + ball + " balls\n" + steps.screen(), ball < 22);
				// A throw up the lane a little right of the middle: the first one, on a full rack, is a strike.
				program.swipe(670, 590, 670, 290, 0.2);
				program.pass(8);
				// The same polling as GameProgram.bowlToTheEnd, but SETUP is checked first, so a
				// controller already reset for the next ball is taken before the summary is looked
				// for.
				for (int wait = 0; wait < 40; wait++)
				{
					if (program.onDirector(() -> MainApplication.getMainApplication().getCurrentGameController().getState()
							== GameController.GameControllerState.SETUP))
						break;
					if (steps.screen().contains("#gameOverText"))
					{
						program.pass(3); // the summary's items come in
						summary = steps.screen();
						break;
					}
					program.pass(0.5);
				}
				// After the first ball only the single quest event may be recorded; its total of
				// 10 is the strike's pinfall.
				if (ball == 0)
				{
					String recorded = String.join("\n", program.services());
					assertEquals(recorded, "event CgkI3Ynrh8ETEAIQ4QE total 10", recorded);
				}
				program.tapText("OK"); // a level's or a tutorial's message, if one shows
				program.pass(1);
			}
			Matcher score = Pattern.compile("#gameScore \"(\\d+)\"").matcher(summary);
			assertTrue(summary, score.find());
			int points = Integer.parseInt(score.group(1));
			String recorded = String.join("\n", program.services());
			// The leaderboard value is the score times 100, so a 150 game is recorded as best
			// 15000.
			assertTrue(recorded, recorded.contains("leaderboard lb_t000 best " + points * 100 + "\n"));
			// Ties the achievement to the score both ways: it is unlocked at 150 or more and
			// absent below.
			assertEquals(recorded, points >= 150, recorded.contains("achievement ach_t000 unlocked"));

			steps.tap(">", 3);
			steps.tap("Next <", 2);
			// Each pair holds the text to tap and the games action it must start; Quests is found
			// by its label, the other two by their view ids.
			String[][] screens = { { "#button_achievements", "VIEW_ACHIEVEMENTS" }, { "#button_leaderboards", "VIEW_LEADERBOARDS" },
					{ "Quests", "VIEW_QUESTS" } };
			for (String[] screen : screens)
			{
				steps.tap(screen[0], 1);
				String shown = steps.screen();
				assertTrue(shown, shown.contains("started: { act=com.google.android.gms.games." + screen[1] + " }"));
				// Answers the started services screen as cancelled, so the menu is back for the
				// next button.
				assertTrue(program.result(Activity.RESULT_CANCELED, null));
			}
		}
		finally
		{
			program.stop();
		}
	}
}
