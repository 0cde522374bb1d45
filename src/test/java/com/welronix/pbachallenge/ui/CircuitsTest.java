package com.welronix.pbachallenge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Career circuits through the running program: a tournament's panel and its entry fee, buying a circuit and the
 * Bonus tab, and a venue downloaded from the server stand-in before its tournament is played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class CircuitsTest
{
	private HostedProgram program;

	/** Taps the text (or "#id") shown and lets a second pass. */
	private String tap(String text) throws Exception
	{
		String tapped = program.tapText(text);
		assertNotNull("no \"" + text + "\" on the screen\n" + program.describe(), tapped);
		program.pass(1);
		return tapped;
	}

	private String screen() throws Exception
	{
		String screen = program.describe();
		assertFalse(screen, program.hasEnded());
		return screen;
	}

	/** A fresh install, past the intro game's tutorial, paused to the main menu's Play list. */
	private SaveGame startAtPlay() throws Exception
	{
		program = HostedProgram.start();
		program.pass(5);
		tap("Next");
		tap("Next");
		tap("OK");
		program.pass(1);
		tap("#button_pause");
		tap("Main Menu");
		program.pass(1);
		tap("Play");
		return program.onDirector(SaveManager::getCurrentSaveGameOrNull);
	}

	@Test
	public void tournamentPanelThenEntryPaysTheEnergyFee() throws Exception
	{
		try
		{
			SaveGame saveGame = startAtPlay();
			tap("Career 1");
			tap("Tournament 1");
			program.pass(1);
			String screen = screen();
			for (String shown : new String[] { "#tourneyLocation \"The Dive\"", "#tourneySpecs \"1 Game | 4 Bowlers\"",
					"#placeText \"1st\"", "#rewardAmt \"\u00a2300\"", "#challengeDescription \"Score 150 or more\"", "\"RESUME\"" })
				assertTrue(shown + "\n" + screen, screen.contains(shown));
			// TODO
		}
		finally
		{
			if (program != null)
				program.stop();
		}
	}

	@Test
	public void circuitBoughtWhenTheTicketsSufficeAndBonusTabListsItsCircuits() throws Exception
	{
		try
		{
			SaveGame saveGame = startAtPlay();
			tap("Career 2");
			tap("500");
			String screen = screen();
			assertTrue(screen, screen.contains("\"You don't have enough \u00a2\""));
			tap("Later");
			// TODO convert
			tap("Bonus");
			program.pass(1);
			screen = screen();
			for (int i = 1; i <= 3; i++)
				assertTrue(screen, screen.contains("\"Bonus " + i + "\""));
			assertFalse(screen, screen.contains("\"Career 2\""));
		}
		finally
		{
			if (program != null)
				program.stop();
		}
	}

	@Test
	public void venueDownloadedFromTheStandInThenPlayed() throws Exception
	{
		try
		{
			SaveGame saveGame = startAtPlay();
			program.onDirector(() ->
			{
				Circuit.getCircuitByName("Career 3").unlock(saveGame);
				return null;
			});
			tap("Career 3");
			tap("Tournament 18");
			program.pass(1);
			tap("Download");
			program.pass(3);
			String screen = screen();
			assertTrue(screen, screen.contains("#tourneyLocation \"Harbor Lanes\""));
			assertTrue(program.onDirector(() -> VenuePackageLoader.getInstance().canLoadLocation(Location.getLocation("harbor_lanes"))));
			// TODO enter and play
		}
		finally
		{
			if (program != null)
				program.stop();
		}
	}
}
