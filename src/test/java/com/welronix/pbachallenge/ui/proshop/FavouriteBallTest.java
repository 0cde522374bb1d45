/*
 * Buys ball1 ("blue") with tickets, then unlocks favourite slot 0 with all 5 pins. It checks the
 * empty slot's drag tip and that slot 1, at 10 pins, is refused. Dragging ball1 onto slot 0 puts
 * blue there. The test then closes the shop, starts a practice game and picks slot 0 in the ball
 * selector. HumanPlayer now holds blue, and after a throw the BallController's physics ball
 * carries the same BowlingBall object.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.components.BallController;
import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A bought ball dragged onto the favourite slot unlocked for pins (the empty slot shows the drag
 * tip, the next slot is too dear); the next game's ball selector shows the slot, and the ball
 * picked there is the one thrown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class FavouriteBallTest
{
	@Test
	public void favouriteBallShowsInTheGameSelectorAndIsThrown() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.toBallScreen();
			shop.tap("#ball1");
			shop.tap("#tickets");
			shop.tap("#favorite0");
			shop.tap("Unlock");
			shop.tap("OK");
			// Slot 0 took all 5 pins, so the next slot is out of reach.
			assertEquals(0, shop.pins());
			// The empty slot shows the drag tip; the next slot asks for its own price, refused with no pins left.
			shop.tap("#favorite0");
			shop.assertShows("#prompt \"Drag a ball here\"");
			shop.tap("#favorite1");
			shop.assertShows("use 10 ^ to unlock it now");
			shop.tap("Unlock");
			shop.assertShows("NotEnoughPinsDialog");
			shop.tap("#button_grey_L");
			// drag takes the ids without the "#" that tap uses.
			shop.drag("ball1", "favorite0");
			BowlingBall blue = shop.read(() -> BowlingBall.getBowlingBall("blue"));
			assertSame(blue, shop.read(() -> shop.saveGame.favorites.getBallForSlot(0)));
			// The first tap goes from the ball screen back to the shop's main screen; the second
			// closes the shop.
			shop.tap("#button_proshop");
			shop.tap("#button_proshop");
			// The next game: a practice game.
			shop.toPractice();
			shop.tap("Play");
			// As in PracticeTest, "OK" forfeits the intro game's tournament.
			shop.tap("OK");
			shop.tap("#favorite0");
			// assertSame checks identity: picking slot 0 gave the player the very ball stored in
			// the slot.
			assertSame(blue, shop.read(() -> HumanPlayer.getSharedHumanPlayer().getBowlingBall(shop.saveGame)));
			shop.program.swipe(640, 590, 640, 290, 0.2);
			shop.program.pass(1);
			assertSame(blue, shop.read(() ->
			{
				// The first BallController among the game's components gives the thrown ball; null
				// is returned if there is none, and assertSame then fails.
				for (GameController.GameComponent component : ((GameController) shop.saveGame.gameScene.getController()).getComponents())
				{
					if (component instanceof BallController)
						return ((BallController) component).getPhysicsBall().getBowlingBall();
				}
				return null;
			}));
		}
		finally
		{
			shop.stop();
		}
	}
}
