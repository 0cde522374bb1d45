/*
 * Reaches the intro game's summary quickly by calling the game's skip to its last frame through
 * onDirector, then bowls the tenth frame. It continues to the tournament overview and taps the two
 * share buttons in turn. The place read from the summary must appear in the text of the send
 * intent the first share starts. The second share must start nothing and leave the overview
 * showing.
 */
package com.welronix.pbachallenge.game;

import static com.welronix.pbachallenge.game.GameProgram.label;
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
 * The tournament's result after a round, shared from its overview in the running program: to Google as a plain
 * text send, to Facebook through its login first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ShareTest
{
	@Rule
	public final GameProgram game = new GameProgram();

	@Test
	public void theResultIsSharedAfterTheRound() throws Exception
	{
		// The game's own skip to its tenth frame (Game.skipToLastFrame) leaves nine open frames; the tenth is bowled.
		SaveGame saveGame = game.saveGame();
		// onDirector takes a lambda that returns a value, so this call returns null only to
		// satisfy it.
		game.program.onDirector(() ->
		{
			saveGame.gameStates.getCurrentGame().skipToLastFrame();
			return null;
		});
		// Six throws cover the tenth frame's three balls at most, with room to spare; one second
		// of running follows each throw.
		String summary = game.bowlToTheEnd(6, 1);
		String place = label(summary, "placeText");
		game.tap(">");
		game.program.pass(3);
		game.screen();

		// Google: a plain text send with the place and the tournament, and the game's link.
		game.tap("Google");
		String shared = game.screen();
		assertTrue(shared, shared.contains("started: { act=android.intent.action.SEND typ=text/plain android.intent.extra.TEXT=I got "
				+ place + " place in Tournament 1 in "));
		assertTrue(shared, shared.contains(" https://share.example/game"));
		// Facebook: its login (the stand-in's ends cancelled) comes first, so nothing is posted or started.
		game.tap("Facebook");
		String after = game.screen();
		assertFalse(after, after.contains("started:"));
		assertTrue(after, after.contains("TournamentOverviewScreen"));
	}
}
