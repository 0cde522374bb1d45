/*
 * Opens the pin bank and taps "Watch a video" twice, each time seeing that no videos are available
 * and cancelling. The third tap offers the offer wall, which is opened. The test then checks that
 * the program has not ended and that "Failed to retrieve offers" was logged. It also checks that
 * pins are still 5.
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
import org.robolectric.shadows.ShadowLog;

/**
 * The bank's free pin video: ads never fill, so the code says no video is available, twice; the third time the
 * offer wall it offers instead has no offers either, and the program goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class FreePinsTest
{
	@Test
	public void freePinVideoHasNoOffer() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.tap("#button_pins");
			for (int i = 0; i < 2; i++)
			{
				shop.tap("Watch a video");
				shop.assertShows("\"No videos are available right now.\"");
				shop.tap("Cancel");
			}
			shop.tap("Watch a video");
			// On the third try the offer wall is offered instead of the message, and this tap
			// opens it.
			shop.tap("View<");
			assertFalse(shop.program.hasEnded());
			// ShadowLog holds the log lines Robolectric captured during the run.
			assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> "Failed to retrieve offers".equals(item.msg)));
			assertEquals(5, shop.pins());
		}
		finally
		{
			shop.stop();
		}
	}
}
