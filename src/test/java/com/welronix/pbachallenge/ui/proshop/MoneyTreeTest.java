/*
 * From the main menu, opens the pin bank and taps the money tree offer, which starts the Play
 * Store purchase with sku money_tree. That purchase is then cancelled. The test leaves the shop
 * and returns to the main menu by Play and back, where a claim dialog would show for a grown tree.
 * There is none, pins are still 5, and the save holds no money trees.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bank's money tree bought for money ends unpaid (the store's purchase screen cancelled): no pins, no tree, and the main menu has none
 * to harvest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class MoneyTreeTest
{
	@Test
	public void moneyTreeUnpaidGrowsNoTree() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.toMainMenu();
			shop.tap("#button_pins");
			shop.assertShows("#title2 \"100 Pins over 10 days\"");
			// "days" matches the offer's title "100 Pins over 10 days", so this tap picks the
			// money tree.
			shop.tap("days");
			shop.assertShows("started: { cmp=com.android.vending/.billing.PurchaseActivity sku=money_tree }");
			// Cancelled with no data intent.
			assertTrue(shop.program.result(Activity.RESULT_CANCELED, null));
			shop.tap("#button_proshop");
			shop.tap("Play");
			// Play and then back bring the main menu up again, which is where MoneyTreeClaimDialog
			// would appear.
			shop.tap("#button_back");
			assertFalse(shop.screen().contains("MoneyTreeClaimDialog"));
			assertEquals(5, shop.pins());
			assertTrue(shop.read(() -> shop.saveGame.mergeableData.moneyTrees.isEmpty()));
		}
		finally
		{
			shop.stop();
		}
	}
}
