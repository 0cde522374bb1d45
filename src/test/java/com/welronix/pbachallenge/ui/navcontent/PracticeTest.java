/*
 * Drives a fresh ShopProgram through the practice setup and checks the default pick in each of the
 * three carousels. It then starts a game, throws one ball, leaves for the main menu and continues
 * the game from Practice. Afterwards it checks that the continued game is on screen and that the
 * current series is a PracticeGameSeries. Finally it round-trips that series through PLStateSaver
 * and PLStateLoader and checks that it still counts one started game. stop() runs in finally, so
 * it runs whether or not an assertion fails.
 */
package com.welronix.pbachallenge.ui.navcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.ui.proshop.ShopProgram;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Practice from the main menu: the setup shows the opponent, location and oil pattern chosen, a
 * game is played, and back at the menu Practice offers to continue it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class PracticeTest
{
	@Test
	public void practiceGameSetUpPlayedAndContinued() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.toPractice();
			shop.tap("Opponent");
			shop.assertShows("#selectedItemName \"Single Player\"");
			shop.tap("Location");
			shop.assertShows("#selectedItemName \"The Dive\"");
			shop.tap("Oil Pattern");
			shop.assertShows("#selectedItemName \"House Pattern\"");
			shop.tap("Play");
			// The first game's tournament is forfeited for it.
			shop.tap("OK");
			// Four seconds of program time pass, so the game is on screen before the swipe.
			shop.program.pass(4);
			// The upward swipe from (640, 590) to (640, 290) over 0.2 seconds throws the ball;
			// FavouriteBallTest throws the same way.
			shop.program.swipe(640, 590, 640, 290, 0.2);
			// A longer pass lets the throw finish before the test leaves the game.
			shop.program.pass(10);
			shop.toMainMenu();
			shop.tap("Practice");
			shop.tap("Continue");
			shop.program.pass(2);
			// The game goes on with the pins the ball left standing (the corner's rack shows them).
			String screen = shop.screen();
			// split("#pinLight").length - 1 counts the pin lights: with 7 of them the screen
			// splits into 8 pieces, giving 7. Fewer than 10 means the throw knocked pins down, and
			// the first clause fails if the main menu is still showing.
			assertTrue(screen, !screen.contains("MainMenuView") && screen.split("#pinLight").length - 1 < 10);
			assertTrue(shop.read(() -> shop.saveGame.gameStates.getCurrentState().getSeries() instanceof GameSeries.PracticeGameSeries));
			// Saved and loaded again, the series keeps its started game: a second one cannot start in it.
			GameSeries reloaded = shop.read(() -> PLStateLoader.<GameSeries>decodeObjectWithData(
					PLStateSaver.encodedDataWithRootObject(shop.saveGame.gameStates.getCurrentState().getSeries())));
			assertFalse("the reloaded series can start its game again", reloaded.canStartNewGameInSeries());
			// One game started: the one played above, before the main menu.
			assertEquals(1, reloaded.gamesStarted());
		}
		finally
		{
			shop.stop();
		}
	}
}
