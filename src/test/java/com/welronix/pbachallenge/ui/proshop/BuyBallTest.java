/*
 * Buys balls from the ball screen of a fresh save holding 100 tickets and 5 pins. ball1 ("blue")
 * costs 50 tickets and ball2 ("green") costs 3 pins. ball3 ("gold") then costs more than the 2
 * pins left, so NotEnoughPinsDialog refuses it. The balance and ownership are read through
 * shop.read after each step.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Balls bought in the ball screen: one with tickets, one with pins, and one dearer than the pins
 * left, which the code refuses with its not-enough-pins dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class BuyBallTest
{
	@Test
	public void ballsBoughtWithTicketsAndPinsUntilTooDear() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.toBallScreen();
			shop.tap("#ball1");
			shop.assertShows("\"Blue Streak (14 lbs )\"", "#tickets \"50\"");
			shop.tap("#tickets");
			// 100 - 50 = 50 tickets left.
			assertEquals(50, shop.tickets());
			shop.tap("#ball2");
			shop.tap("#pins");
			// 5 - 2 = 3, so the green ball cost 3 pins.
			assertEquals(2, shop.pins());
			assertTrue(shop.read(() -> BowlingBall.getBowlingBall("blue").owned(shop.saveGame) && BowlingBall.getBowlingBall("green").owned(shop.saveGame)));
			shop.tap("#ball3");
			shop.tap("#pins");
			shop.assertShows("NotEnoughPinsDialog", "\"Not enough ^\"");
			// The refusal spent nothing, and the gold ball is not owned.
			assertEquals(2, shop.pins());
			assertFalse(shop.read(() -> BowlingBall.getBowlingBall("gold").owned(shop.saveGame)));
		}
		finally
		{
			shop.stop();
		}
	}
}
