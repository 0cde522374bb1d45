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
		CircuitsProgram p = new CircuitsProgram();
		try
		{
			p.tap("#button_pause");
			p.tap("Main Menu");
			p.tap("Play");
			p.tap("Career 2");
			p.tap("#button_buyCircuit");
			p.assertShows("\"You don't have enough \u00a2\"");
			p.tap("Yes");
			p.tap("Convert");
			p.tap("#button_buyCircuit");
			p.assertShows("#menuTitle \"Career 2\"", "\"Tournament 8\"", "#ticketTotal \"0\"");
			assertTrue(p.program.onDirector(() -> Circuit.getCircuitByName("Career 2").isUnlocked(p.saveGame)));
			p.tap("Back");
			p.tap("Career 4"); // its panel left open across the tab switch
			p.tap("Bonus");
			p.assertShows("\"Bonus 1\"", "\"Bonus 2\"", "\"Bonus 3\"");
			p.tap("Bonus 1");
			p.assertShows("#amount \"7,000\"");
			p.tap("#button_buyCircuit");
			p.assertShows("\"You don't have enough \u00a2\"");
			p.tap("Later");
			assertFalse(p.program.onDirector(() -> Circuit.getCircuitByName("Bonus 1").isUnlocked(p.saveGame)));
		}
		finally
		{
			p.program.stop();
		}
	}
}
