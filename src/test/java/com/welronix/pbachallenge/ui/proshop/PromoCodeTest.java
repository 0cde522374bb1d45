/*
 * Drives the pro shop's promo dialog through ShopProgram's taps and typing, then reads the pin
 * balance from the save on the director's thread. The program is stopped in finally because it can
 * start only once in a JVM.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Promo codes from the pro shop: an empty one closes, an unknown one is not found, one from the
 * store data (matched without case, 0 as o) gives its pins once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class PromoCodeTest
{
	@Test
	public void promoCodeRedeemedOnce() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.tap("#button_proshop");
			shop.tap("Promo");
			// Submitting with the field still empty must close the dialog without a result, which
			// the next line checks by the dialog's name being gone from the screen text.
			shop.tap("submit");
			assertFalse(shop.screen().contains("PromoCodeEntryDialog"));
			// The second try writes the code in lowercase with an o for its zero, so it redeems
			// STRIKE10. The third, the same code as stored, then gets the already used answer.
			String[][] tries = { { "NOSUCHCODE42", "Code not found" }, { "strike1o", "You won 10 gold pins!" },
					{ "STRIKE10", "You've already used this code" } };
			for (String[] attempt : tries)
			{
				shop.tap("Promo");
				shop.tap("#promoField");
				assertTrue(shop.program.type(attempt[0]));
				shop.tap("submit");
				shop.assertShows("#subtitle \"" + attempt[1] + "\"");
				shop.tap("continue");
			}
			// 5 starting pins plus 10 from the one redemption gives 15. A second payout would have
			// given 25.
			assertEquals(15, shop.pins());
		}
		finally
		{
			shop.stop();
		}
	}
}
