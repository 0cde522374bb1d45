/*
 * Opens each pro shop screen from the top bar and checks a few of its ids: the main screen, the
 * ball screen, the pin bank and the energy screen. From the ball screen the shop button goes back
 * to the main screen. On the other screens the shop button closes the shop, which is checked by
 * the absence of ProShopScene from the screen.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertFalse;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The pro shop opened from the top bar: its main screen, the ball screen and back, the pin bank and
 * the energy screen; the top bar's shop button (back while the shop is open) closes each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ProShopScreensTest
{
	@Test
	public void screensOpenAndCloseFromTheTopBar() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.tap("#button_proshop");
			shop.assertShows("#button_balls", "#button_promo");
			shop.tap("Balls");
			// The ball list is checked only after this OK.
			shop.tap("OK");
			shop.assertShows("#balllist", "#tab0", "#ball3", "#favorite4");
			// Here the button goes back from the ball screen to the shop's main screen instead of
			// closing.
			shop.tap("#button_proshop");
			shop.assertShows("#button_balls");
			shop.tap("#button_proshop");
			// The second tap closes the shop.
			assertFalse(shop.screen().contains("ProShopScene"));
			shop.tap("#button_pins");
			shop.assertShows("#bankTitle", "#item3", "#button_convert");
			shop.tap("#button_proshop");
			assertFalse(shop.screen().contains("ProShopScene"));
			shop.tap("#button_energy");
			shop.assertShows("#button_refill1", "#item1");
			shop.tap("#button_proshop");
			assertFalse(shop.screen().contains("ProShopScene"));
		}
		finally
		{
			shop.stop();
		}
	}
}
