package com.welronix.pbachallenge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The jobs that need the game's servers, through the running program with the stand-in for them
 * (stubs/server, started by the host): server time and the daily spin, the mulligan offer, the
 * online tournament, the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ServersTest
{
	/**
	 * With the stand-in's time the daily spin opens; a spin adds its prize to the save and the top
	 * bar; opened again the same day, the used spin turns nothing.
	 */
	@Test
	public void dailySpinOncePerDay() throws Exception
	{
		HostedProgram program = toMainMenu();
		try
		{
			assertTrue(program.describe(), program.onDirector(() -> TimeUtils.hasServerTime()));
			int before = program.onDirector(() -> wealth());
			spin(program);
			String screen = program.describe();
			int after = program.onDirector(() -> wealth());
			assertTrue(screen, after > before);
			assertEquals(screen, program.onDirector(() -> SaveManager.getCurrentSaveGameOrNull().currency.basic.getBalance() + " "
					+ SaveManager.getCurrentSaveGameOrNull().currency.premium.getBalance()), labelText(program, "ticketTotal") + " " + labelText(program, "pinTotal"));
			assertNotNull(program.tapText("#button_close"));
			program.pass(2);
			spin(program);
			assertEquals(program.describe(), after, (int) program.onDirector(() -> wealth()));
			assertEquals(1, (int) program.onDirector(() -> SaveManager.getCurrentSaveGameOrNull().gameData.dailySpin.spinCount.get()));
		}
		finally
		{
			program.stop();
		}
	}

	private static void spin(HostedProgram program) throws Exception
	{
		assertNotNull(program.describe(), program.tapText("Daily Spin"));
		program.pass(2);
		program.swipe(560, 300, 720, 420, 0.3);
		program.pass(12);
	}

	/** Tickets, pins and experience of the save. */
	private static int wealth()
	{
		SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
		return saveGame.currency.basic.getBalance() + saveGame.currency.premium.getBalance()
				+ (int) saveGame.experienceManager.getExperience();
	}

	/** A fresh install, through the first game's tutorial to the main menu. */
	private static HostedProgram toMainMenu() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		program.pass(6);
		for (String text : new String[] { "Next", "Next", "OK" })
		{
			assertNotNull(program.describe(), program.tapText(text));
			program.pass(1);
		}
		program.pass(1);
		assertNotNull(program.describe(), program.tapText("#button_pause"));
		program.pass(1);
		assertNotNull(program.describe(), program.tapText("Main Menu"));
		program.pass(3);
		return program;
	}

	private static String labelText(HostedProgram program, String id) throws Exception
	{
		return program.onDirector(() -> ((Label) find(Director.getKeyWindow(), id)).getText().toString());
	}

	private static View find(View view, String id)
	{
		if (id.equals(view.getID()))
			return view;
		for (View subview : view.getSubviews().toArray(new View[0]))
		{
			View found = find(subview, id);
			if (found != null)
				return found;
		}
		return null;
	}
}
