/*
 * Starts a HostedProgram and taps past the intro screens (Next, Next, OK), then keeps the current
 * SaveGame for the circuits' tests. It gives them taps, screen assertions, bounded waits and an
 * energy reading. Game state is always read through program.onDirector. Each test builds one
 * CircuitsProgram and must call program.stop() in finally.
 */
package com.welronix.pbachallenge.ui.navmenus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;

/**
 * A fresh install in the intro tournament's game, past the controls tutorial (100 tickets, 5 pins, energy 100/100),
 * with the inputs and readings the circuits' tests use. The program starts once in a JVM: each test is a class.
 */
class CircuitsProgram
{
	/**
	 * Started once in the constructor; every input and reading goes through it.
	 */
	final HostedProgram program;
	/**
	 * Taken after the intro taps, so it is the save the intro game runs in.
	 */
	final SaveGame saveGame;

	CircuitsProgram() throws Exception
	{
		program = HostedProgram.start();
		// Five seconds let the first intro screen appear before the first tap.
		program.pass(5);
		tap("Next");
		tap("Next");
		tap("OK");
		saveGame = program.onDirector(SaveManager::getCurrentSaveGameOrNull);
	}

	/** Taps the text (or "#id") shown, then lets a second pass. */
	void tap(String text) throws Exception
	{
		program.tap(text, 1);
	}

	/**
	 * All texts are checked against one screen snapshot; a failure shows the missing text followed
	 * by the whole screen.
	 */
	void assertShows(String... texts) throws Exception
	{
		String screen = program.screen();
		for (String text : texts)
			assertTrue(text + "\n" + screen, screen.contains(text));
	}

	/** Lets the program run until the screen shows the text, at most the given time. */
	void waitFor(String text, double seconds) throws Exception
	{
		// Polls every half second: a limit of 10 seconds allows at most 20 passes, and the final
		// assertShows fails if the text never appeared.
		for (double t = 0; t < seconds && !program.describe().contains(text); t += 0.5)
			program.pass(0.5);
		assertShows(text);
	}

	/** Lets the program run until the screen no longer shows the text, at most the given time. */
	void waitGone(String text, double seconds) throws Exception
	{
		for (double t = 0; t < seconds && program.describe().contains(text); t += 0.5)
			program.pass(0.5);
		// Fails with the text and the current description if the text is still there after the
		// limit.
		assertFalse(text + "\n" + program.describe(), program.describe().contains(text));
	}

	int energy() throws Exception
	{
		// Read on the director from the kept save, so it reflects spending done there.
		return program.onDirector(() -> saveGame.energy.getEnergy());
	}
}
