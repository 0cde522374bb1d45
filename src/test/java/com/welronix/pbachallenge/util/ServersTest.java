package com.welronix.pbachallenge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Scores;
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

import java.util.function.Predicate;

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

	/**
	 * After five strikes in a row (the store's run) a first ball that leaves pins is offered a
	 * re-throw for a video; no video comes (ads never fill), the code's "Video unavailable" answer
	 * shows, and after "Cancel" the ball counts.
	 */
	@Test
	public void mulliganWithoutVideo() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		try
		{
			program.pass(6);
			for (String text : new String[] { "Next", "Next", "OK" })
			{
				assertNotNull(program.describe(), program.tapText(text));
				program.pass(1);
			}
			program.pass(1);
			// The first five frames were strikes.
			program.onDirector(() ->
			{
				Scores scores = scores();
				for (int frame = 0; frame < 5; frame++)
					scores.setSubscore(frame, 0, 10, false);
				scores.setProgress(5, 0);
				return null;
			});
			// A first ball that leaves pins standing.
			program.pass(2);
			program.swipe(640, 590, 640, 290, 0.2);
			for (int i = 0; i < 30 && labelShown(program, "Watch") == null; i++)
				program.pass(0.5);
			int standing = program.onDirector(() -> Pins.countPins(((GameController) SaveManager.getCurrentSaveGameOrNull().gameScene.getController()).getSimulation().getSimulation().getStandingPins()));
			assertTrue(standing > 0);
			assertNotNull(program.describe(), program.tapText("Watch"));
			program.pass(2);
			assertNotNull(program.describe(), labelShown(program, "Video unavailable"));
			assertNotNull(program.describe(), program.tapText("Cancel"));
			program.pass(6);
			String screen = program.describe();
			assertEquals(screen, 1, (int) program.onDirector(() -> scores().getBalls()));
			assertEquals(screen, 10 - standing, (int) program.onDirector(() -> scores().getSubscore(5, 0)));
		}
		finally
		{
			program.stop();
		}
	}

	private static Scores scores()
	{
		return SaveManager.getCurrentSaveGameOrNull().gameStates.getCurrentGame().getScoresForPlayer(HumanPlayer.getSharedHumanPlayer());
	}

	/** The visible label showing the text, or null. */
	private static String labelShown(HostedProgram program, String text) throws Exception
	{
		return program.onDirector(() -> find(Director.getKeyWindow(), view -> view.isVisible() && view.getOpacity() > 0 && view instanceof Label
				&& text.equals(((Label) view).getText().toString())) != null ? text : null);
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
		return find(view, candidate -> id.equals(candidate.getID()));
	}

	private static View find(View view, Predicate<View> test)
	{
		if (test.test(view))
			return view;
		for (View subview : view.getSubviews().toArray(new View[0]))
		{
			View found = find(subview, test);
			if (found != null)
				return found;
		}
		return null;
	}
}
