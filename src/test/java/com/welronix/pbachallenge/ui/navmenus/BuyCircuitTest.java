/*
 * Leaves the intro game for the main menu and tries to buy Career 2, which is refused for too few
 * tickets. "Yes" leads to converting pins, after which the purchase goes through, checked both on
 * screen and with Circuit.isUnlocked on the director. The Bonus tab then lists three circuits.
 * Bonus 1, at 7,000, is refused too and stays locked after "Later".
 */
package com.welronix.pbachallenge.ui.navmenus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A locked circuit refused for want of tickets, bought once pins are converted, and the Bonus tab's circuits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class BuyCircuitTest
{
	@Test
	public void circuitRefusedThenBoughtAndTheBonusTabListsItsCircuits() throws Exception
	{
		CircuitsProgram circuits = new CircuitsProgram();
		try
		{
			circuits.tap("#button_pause");
			circuits.tap("Main Menu");
			circuits.tap("Play");
			circuits.tap("Career 2");
			circuits.tap("#button_buyCircuit");
			circuits.assertShows("\"You don't have enough \u00a2\"");
			// "Yes" takes the refusal's offer and opens the conversion, which "Convert" completes
			// with its default amount.
			circuits.tap("Yes");
			circuits.tap("Convert");
			circuits.tap("#button_buyCircuit");
			// A ticket total of 0 means this purchase used every ticket the save held after the
			// conversion.
			circuits.assertShows("#menuTitle \"Career 2\"", "\"Tournament 8\"", "#ticketTotal \"0\"");
			// The unlock is read on the director, where the save game lives, not only from the
			// screen.
			assertTrue(circuits.program.onDirector(() -> Circuit.getCircuitByName("Career 2").isUnlocked(circuits.saveGame)));
			circuits.tap("Back");
			circuits.tap("Career 4"); // its panel left open across the tab switch
			circuits.tap("Bonus");
			circuits.assertShows("\"Bonus 1\"", "\"Bonus 2\"", "\"Bonus 3\"");
			circuits.tap("Bonus 1");
			circuits.assertShows("#amount \"7,000\"");
			circuits.tap("#button_buyCircuit");
			circuits.assertShows("\"You don't have enough \u00a2\"");
			circuits.tap("Later");
			// The refusal and "Later" leave Bonus 1 locked.
			assertFalse(circuits.program.onDirector(() -> Circuit.getCircuitByName("Bonus 1").isUnlocked(circuits.saveGame)));
		}
		finally
		{
			circuits.program.stop();
		}
	}
}
