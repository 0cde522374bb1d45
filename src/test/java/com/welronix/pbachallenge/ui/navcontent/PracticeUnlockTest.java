/*
 * Opens practice on a fresh save holding 5 pins. It swipes the oil pattern carousel to its locked
 * last item and the opponent carousel two items on, and checks that each asks to be unlocked for
 * pins. Both cost more than 5, so Unlock brings up NotEnoughPinsDialog, which its grey left button
 * closes. "Later" leaves both the pins and the lock untouched. One item back is a cheaper locked
 * opponent, and unlocking it takes 3 pins.
 */
package com.welronix.pbachallenge.ui.navcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.ui.proshop.ShopProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Locked practice opponents and oil patterns: starting with one asks to unlock it for pins; too
 * dear with a fresh save's 5 pins it is refused and stays locked (also after "Later"), a cheaper
 * one is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class PracticeUnlockTest
{
	@Test
	public void lockedOpponentUnlockedWithPinsOrRefused() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.toPractice();
			// A locked oil pattern, the carousel's last item, is refused the same way.
			shop.tap("Oil Pattern");
			// A right-to-left swipe moves the carousel one item on; one pass lets it come to rest
			// before Play is tapped.
			shop.program.swipe(800, 400, 500, 400, 0.3);
			shop.program.pass(1);
			shop.tap("Play");
			shop.assertShows("\"Shark is locked. Unlock it now for 8 ^");
			shop.tap("Unlock");
			shop.assertShows("NotEnoughPinsDialog");
			shop.tap("#button_grey_L");
			// The left-to-right swipe moves the pattern back, so the opponent checks below are not
			// made with a locked pattern selected.
			shop.program.swipe(500, 400, 800, 400, 0.3);
			shop.program.pass(1);
			shop.tap("Opponent");
			// Two items on from the default "Single Player" is "Bowler 2", priced at 10.
			for (int i = 0; i < 2; i++)
			{
				shop.program.swipe(800, 400, 500, 400, 0.3);
				shop.program.pass(1);
			}
			shop.assertShows("#selectedItemName \"Bowler 2\"", "#itemCost \"^10\"");
			shop.tap("Play");
			shop.assertShows("\"Bowler 2 is locked. Unlock her now for 10 ^, or later by defeating her in head-to-head competition in a tournament.\"");
			shop.tap("Unlock");
			shop.assertShows("NotEnoughPinsDialog");
			shop.tap("#button_grey_L");
			shop.tap("Play");
			shop.tap("Later");
			// Still the fresh save's 5: neither the refused Unlock nor "Later" spent anything.
			assertEquals(5, shop.pins());
			assertFalse(shop.read(() -> Unlockables.isUnlocked(shop.saveGame, Unlockables.Type.OPPONENT, "opponent2")));
			// One item back from "Bowler 2" is the opponent checked below as "opponent1".
			shop.program.swipe(500, 400, 800, 400, 0.3);
			shop.program.pass(1);
			shop.tap("Play");
			shop.tap("Unlock");
			// 5 - 2 = 3, so this opponent cost 3 pins, within what the save held.
			assertEquals(2, shop.pins());
			assertTrue(shop.read(() -> Unlockables.isUnlocked(shop.saveGame, Unlockables.Type.OPPONENT, "opponent1")));
		}
		finally
		{
			shop.stop();
		}
	}
}
