/*
 * Opens the conversion from the top bar, which starts at 1 pin for 100 tickets. Five taps of #more
 * end at 5 pins for 500 tickets. Converting leaves 0 pins and 100 + 500 = 600 tickets. A second
 * conversion with no pins is refused, and the tickets stay at 600.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pins converted to tickets from the top bar at the store's rate; with no pins left the code refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ConvertTest
{
	@Test
	public void pinsConvertToTicketsUntilNoneAreLeft() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.tap("#button_tickets");
			shop.assertShows("#fromAmount \"1 ^\"", "#toAmount \"100 \u00a2\"");
			// Five taps from 1 show 5, not 6: the amount stops at the 5 pins held.
			for (int i = 0; i < 5; i++)
				shop.tap("#more");
			shop.assertShows("#fromAmount \"5 ^\"", "#toAmount \"500 \u00a2\"");
			shop.tap("Convert");
			assertEquals(0, shop.pins());
			assertEquals(600, shop.tickets());
			shop.tap("#button_tickets");
			shop.tap("Convert");
			shop.assertShows("NotEnoughPinsDialog");
			// The refused conversion changed nothing.
			assertEquals(600, shop.tickets());
		}
		finally
		{
			shop.stop();
		}
	}
}
