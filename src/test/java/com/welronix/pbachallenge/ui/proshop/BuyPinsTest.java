/*
 * Opens the pin bank and checks the pack prices reported by the billing service, and that billing
 * is supported. Tapping a pack starts the Play Store's PurchaseActivity with that pack's sku, and
 * program.result answers it with RESULT_CANCELED. The first cancel has no data and the second
 * carries a RESPONSE_CODE extra. Pins stay at the fresh save's 5, and the bank is still shown.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.system.purchasing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pin packs in the bank: prices as the billing service gives them; buying starts the store's
 * purchase screen, which the user can only cancel, and grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class BuyPinsTest
{
	@Test
	public void pinPacksShowTheStorePriceAndEndUnpaid() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.tap("#button_pins");
			shop.assertShows("#title1 \"Handful\"", "#price \"$0.99\"", "#price \"$4.99\"");
			assertTrue(shop.read(() -> Purchase.sharedInstance().isBillingSupported()));
			shop.tap("#item0");
			shop.assertShows("started: { cmp=com.android.vending/.billing.PurchaseActivity sku=pins_10 }");
			// The cancel is handed back as the activity's result with no data intent.
			assertTrue(shop.program.result(Activity.RESULT_CANCELED, null));
			shop.tap("#item1");
			shop.assertShows("started: { cmp=com.android.vending/.billing.PurchaseActivity sku=pins_60 }");
			// This cancel carries RESPONSE_CODE 1 in its extras, so both forms of cancel are
			// covered.
			assertTrue(shop.program.result(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)));
			shop.program.pass(1);
			// The extra pass lets the cancelled purchase be handled; no pins were granted.
			assertEquals(5, shop.pins());
			shop.assertShows("#bankTitle");
		}
		finally
		{
			shop.stop();
		}
	}
}
