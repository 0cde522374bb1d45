/*
 * Checks that bowling the intro tournament's first game to its end leads from the game summary to
 * the tournament result and then to the main menu, in the program the GameProgram rule starts.
 * Values read from the summary's labels (place, score, payout) are carried forward and compared
 * with the result screen and with the save game's currency, experience and best place. Each
 * assertion therefore depends on what the earlier screen showed.
 */
package com.welronix.pbachallenge.game;

import static com.welronix.pbachallenge.game.GameProgram.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The intro tournament's game bowled to its end in the running program: the game's summary, the tournament's
 * result with its rewards in the top bar, the next tournament opened on the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class GameEndTest
{
	@Rule
	public final GameProgram game = new GameProgram();

	@Test
	public void aWholeGameReachesItsResult() throws Exception
	{
		SaveGame saveGame = game.saveGame();
		// The ticket balance is read before the game, so the result's total can be checked as this
		// balance plus the summary's payout; like every save game read here, it goes through
		// onDirector.
		int tickets = game.program.onDirector(() -> saveGame.currency.basic.getBalance());
		String summary = game.bowlToTheEnd(30, 2);
		String place = label(summary, "placeText");
		String score = label(summary, "gameScore");
		// substring(1) drops the label's first character and leaves the digits Integer.parseInt
		// needs; anything else left over fails the test with a NumberFormatException.
		int payout = Integer.parseInt(label(summary, "payoutAmount").substring(1));
		assertTrue(summary, summary.contains("#item2Title \"Round 1 Score\""));
		assertTrue(summary, payout > 0);

		// The summary waits for its continue arrow; then the tournament's result.
		game.tap(">");
		game.program.pass(3);
		String result = game.screen();
		assertTrue(result, result.contains("#tourneyName \"Tournament 1 - The Dive\""));
		assertEquals(result, place + " Place", label(result, "playerPlace"));
		assertTrue(result, result.contains("#bowlerName \"Local Player\" ") && result.contains("#bowlerScore \"" + score + "\""));
		// For example, 100 tickets before the game and a payout of 25 make the expected label
		// "125".
		assertEquals(result, String.valueOf(tickets + payout), label(result, "ticketTotal"));
		assertTrue(result, game.program.onDirector(() -> saveGame.experienceManager.getExperience()) > 0);
		// Every non-digit is stripped, so a place text such as "2nd" gives 2, which must equal the
		// best place stored for t000.
		int placeNumber = Integer.parseInt(place.replaceAll("\\D", ""));
		assertEquals(placeNumber, (int) game.program.onDirector(() -> saveGame.tournamentResults.getBestPlace("t000")));

		// Next: the menu, open at the intro circuit's list when the place was good enough for the next one.
		game.tap("Next <");
		game.program.pass(2);
		String menu = game.screen();
		assertFalse(menu, menu.contains("TournamentOverviewScreen"));
		assertTrue(menu, menu.contains("MainMenuView"));
		// Only a place of 1 to 3 is checked against the intro circuit's list; a worse place leaves
		// the menu checked no further than MainMenuView.
		if (placeNumber <= 3)
			assertTrue(menu, menu.contains("#menuTitle \"Career 1\"") && menu.contains("\"Tournament 2\""));
	}
}
