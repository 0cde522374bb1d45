package com.welronix.pbachallenge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.RemotePackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Career circuits through the running program, the jobs one after the other from a fresh install in one run (the
 * program starts once in a JVM, and the test runner resets the clock between tests): buying a circuit and the Bonus
 * tab, a tournament's panel and its entry fee, and a venue downloaded from the server stand-in and played there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class CircuitsTest
{
	private HostedProgram program;
	private SaveGame saveGame;

	@Test
	public void careerCircuits() throws Exception
	{
		program = HostedProgram.start();
		try
		{
			circuitRefusedThenBoughtAndTheBonusTabListsItsCircuits();
			tournamentPanelThenEntryPaysTheEnergyFee();
			venueDownloadedFromTheStandInThenPlayedThere();
		}
		finally
		{
			program.stop();
		}
	}

	/** Taps the text (or "#id") shown, then lets a second pass. */
	private void tap(String text) throws Exception
	{
		assertNotNull("no \"" + text + "\" on the screen\n" + program.describe(), program.tapText(text));
		program.pass(1);
	}

	private String screen() throws Exception
	{
		String screen = program.describe();
		assertFalse(screen, program.hasEnded());
		return screen;
	}

	private void assertShows(String... texts) throws Exception
	{
		String screen = screen();
		for (String text : texts)
			assertTrue(text + "\n" + screen, screen.contains(text));
	}

	/** Lets the program run until the screen shows the text, at most the given time. */
	private void waitFor(String text, double seconds) throws Exception
	{
		for (double t = 0; t < seconds && !program.describe().contains(text); t += 0.5)
			program.pass(0.5);
		assertShows(text);
	}

	private int energy() throws Exception
	{
		return program.onDirector(() -> saveGame.energy.getEnergy());
	}

	/** J09, from a fresh install past the intro game's tutorial, paused to the main menu. */
	private void circuitRefusedThenBoughtAndTheBonusTabListsItsCircuits() throws Exception
	{
		program.pass(5);
		tap("Next");
		tap("Next");
		tap("OK");
		tap("#button_pause");
		tap("Main Menu");
		saveGame = program.onDirector(SaveManager::getCurrentSaveGameOrNull);
		tap("Play");
		tap("Career 2");
		tap("#button_buyCircuit");
		assertShows("\"You don't have enough \u00a2\"");
		tap("Yes");
		tap("Convert");
		tap("#button_buyCircuit");
		assertShows("#menuTitle \"Career 2\"", "\"Tournament 8\"", "#ticketTotal \"0\"");
		assertTrue(program.onDirector(() -> Circuit.getCircuitByName("Career 2").isUnlocked(saveGame)));
		tap("Back");
		tap("Bonus");
		assertShows("\"Bonus 1\"", "\"Bonus 2\"", "\"Bonus 3\"");
		tap("Bonus 1");
		tap("#button_buyCircuit");
		assertShows("\"You don't have enough \u00a2\"");
		tap("Later");
		assertFalse(program.onDirector(() -> Circuit.getCircuitByName("Bonus 1").isUnlocked(saveGame)));
	}

	/** J08 from the Bonus tab. */
	private void tournamentPanelThenEntryPaysTheEnergyFee() throws Exception
	{
		tap("Career");
		tap("Career 1");
		tap("Tournament 1");
		assertShows("#tourneyLocation \"The Dive\"", "#tourneySpecs \"1 Game | 4 Bowlers\"", "#placeText \"1st\"",
				"#rewardAmt \"\u00a2300\"", "#challengeDescription \"Score 150 or more\"", "\"RESUME\"");
		// The intro game is the one in progress: leave it to enter the tournament anew.
		tap("#buttonEnter");
		program.pass(3);
		tap("#button_pause");
		tap("Forfeit");
		tap("OK");
		program.pass(4);
		tap("Play");
		tap("Career 1");
		tap("Tournament 1");
		tap("#buttonEnter");
		program.pass(2);
		assertShows("\"PLAY*\"");
		program.onDirector(() -> saveGame.energy.spendEnergy(saveGame.energy.getEnergy() - 2));
		tap("#button_blue_R");
		assertShows("NotEnoughEnergyDialog", "\"You need 5 * to play\"");
		tap("Don't play");
		assertEquals(2, energy());
		program.onDirector(() ->
		{
			saveGame.energy.awardEnergy(98);
			return null;
		});
		tap("#button_blue_R");
		program.pass(2);
		assertEquals(95, energy());
		tap("OK"); // the energy tutorial
		waitFor("#button_pause", 10);
	}

	/** J10 from the game J08 started. */
	private void venueDownloadedFromTheStandInThenPlayedThere() throws Exception
	{
		tap("#button_pause");
		tap("Main Menu");
		program.onDirector(() ->
		{
			Circuit.getCircuitByName("Career 3").unlock(saveGame);
			return null;
		});
		tap("Play");
		tap("Career 3");
		tap("Tournament 18");
		assertShows("#venuename \"Harbor Lanes\"");
		tap("Download");
		program.pass(2); // "Complete", then the download dialog closes
		assertShows("#tourneyLocation \"Harbor Lanes\"");
		tap("#buttonEnter");
		tap("OK"); // forfeit the game in progress
		program.pass(2);
		tap("#button_blue_R");
		waitFor("#button_pause", 10);
		Location location = Location.getLocation("harbor_lanes");
		assertSame(location, program.onDirector(() -> saveGame.gameScene.getAlley().getAlleyLocation()));
		assertNotNull(RemotePackageManager.getSharedManager().localFileForRemotePackageResource(location.getInfo().getString("texture")));
	}
}
