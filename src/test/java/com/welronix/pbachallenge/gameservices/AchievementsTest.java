package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J20: a ball's pinfall reaches the game services as a quest event, which their stand-in records;
 * the main menu tab's Achievements, Leaderboards and Quests open the services' screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class AchievementsTest
{
	@Test
	public void pinfallRecordedAndServicesScreensOpen() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		MultiplayerSteps steps = new MultiplayerSteps(program);
		try
		{
			program.pass(6);
			steps.tap("Next", 1);
			steps.tap("Next", 1);
			steps.tap("OK", 2);
			program.swipe(640, 590, 640, 290, 0.2);
			program.pass(12);
			String recorded = String.join("\n", program.services());
			assertTrue(recorded, recorded.matches("(?s).*event CgkI3Ynrh8ETEAIQ4QE total [1-9].*"));
			steps.tap("#button_pause", 1);
			steps.tap("Main Menu", 2);
			String[][] screens = { { "#button_achievements", "VIEW_ACHIEVEMENTS" }, { "#button_leaderboards", "VIEW_LEADERBOARDS" },
					{ "Quests", "VIEW_QUESTS" } };
			for (String[] screen : screens)
			{
				steps.tap(screen[0], 1);
				String shown = steps.screen();
				assertTrue(shown, shown.contains("started: { act=com.google.android.gms.games." + screen[1] + " }"));
				assertTrue(program.result(Activity.RESULT_CANCELED, null));
			}
		}
		finally
		{
			program.stop();
		}
	}
}
