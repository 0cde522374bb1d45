package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bank's free pin video: ads never fill, so the code says no video is available, twice.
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
			assertEquals(5, shop.pins());
		}
		finally
		{
			shop.stop();
		}
	}
}
