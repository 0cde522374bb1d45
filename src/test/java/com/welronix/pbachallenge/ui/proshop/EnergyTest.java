/*
 * Upgrading with item0 raises maximum and current energy to 110 for 3 pins, taking 5 down to 2.
 * Upgrading with item1 is refused with NotEnoughPinsDialog. Spending 20 energy sets the refill
 * price to 2 pins, and paying it leaves 0 pins and energy back at 110.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Energy bought with pins: a max energy upgrade, one refused for too few pins, and a refill priced
 * by the energy missing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class EnergyTest
{
	@Test
	public void energyUpgradedAndRefilledWithPins() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.tap("#button_energy");
			shop.tap("#item0");
			shop.tap("Upgrade");
			shop.assertShows("\"Maximum * increased to 110.\"");
			// Current energy is 110 too, so the upgrade also fills the new maximum.
			assertEquals(110, (int) shop.read(() -> shop.saveGame.energy.getEnergy()));
			shop.tap("OK");
			// 5 - 2 = 3 pins for the first upgrade.
			assertEquals(2, shop.pins());
			shop.tap("#item1");
			shop.tap("Upgrade");
			shop.assertShows("NotEnoughPinsDialog");
			shop.tap("#button_grey_L");
			assertEquals(2, shop.pins());
			// Energy as a tournament's fee takes it: the refill costs a pin for each 10 missing.
			shop.read(() -> shop.saveGame.energy.spendEnergy(20));
			// Half a second lets the energy screen show the new refill price.
			shop.program.pass(0.5);
			// 20 missing / 10 = 2 pins.
			shop.assertShows("#price \"2\"");
			shop.tap("#button_refill1");
			shop.tap("Yes");
			assertEquals(0, shop.pins());
			// 2 - 2 = 0 pins, and energy is full at the raised maximum.
			assertEquals(110, (int) shop.read(() -> shop.saveGame.energy.getEnergy()));
		}
		finally
		{
			shop.stop();
		}
	}
}
