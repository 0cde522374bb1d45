package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.MoneyTreeManager;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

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
			shop.tap("days");
			shop.assertShows("started: { cmp=com.android.vending/.billing.PurchaseActivity sku=money_tree }");
			assertTrue(shop.program.result(Activity.RESULT_CANCELED, null));
			shop.tap("#button_proshop");
			shop.tap("Play");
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

	private static MergeableData withTree(int daysRemaining)
	{
		MergeableData data = new MergeableData((PLStateLoader) null);
		data.moneyTrees.add(Dictionary.dictionaryWithObjectsAndKeys("g1", MoneyTreeManager.IDENTIFIER_KEY, 10,
				MoneyTreeManager.TOTAL_DAYS_KEY, daysRemaining, MoneyTreeManager.DAYS_REMAINING_KEY, 10, MoneyTreeManager.PINS_PER_DAY_KEY));
		return data;
	}

	/** A tree claimed further on another device merges into one tree; a save without trees takes the other's. */
	@Test
	public void mergedTreeIsKeptOnce()
	{
		MergeableData here = withTree(8), there = withTree(6);
		here.merge(there);
		assertEquals(1, here.moneyTrees.size());
		assertEquals(40, here.getTotalPremiumCurrency());
		here.moneyTrees = null;
		here.merge(there);
		assertEquals(1, here.moneyTrees.size());
	}
}
