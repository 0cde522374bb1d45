package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.OpponentDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * J14: Multiplayer asks once what opponents see; backing out of the services' opponent picker
 * leaves the menu as it was; a quick match creates a room that waits for an opponent, and Back
 * leaves the room and the match menu. Another quick match: an opponent's device joins, the
 * players' order is settled, Bowl starts the game, each side's throws reach the other, and the
 * game ends on the match's result with the winner the scores give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class OnlineMatchTest
{
	@Test
	public void quickMatchToTheResult() throws Exception
	{
		MultiplayerSteps steps = new MultiplayerSteps();
		try
		{
			steps.tap("Multiplayer", 2);
			assertTrue(steps.screen(), steps.identityQuestionShown());
			steps.tap("Anonymous", 2);
			assertFalse(steps.screen(), steps.identityQuestionShown());
			steps.tap("#buttonEnter", 1);
			String screen = steps.screen();
			assertTrue(screen, screen.contains("started: { act=com.google.android.gms.games.SHOW_SELECT_OPPONENTS }"));
			assertTrue(steps.program.result(Activity.RESULT_CANCELED, null));
			steps.program.pass(1);
			screen = steps.screen();
			assertNull(screen, steps.room());
			assertTrue(screen, screen.contains("#menuTitle \"Main Menu\""));

			steps.quickMatch();
			steps.program.pass(5);
			screen = steps.screen();
			assertEquals(screen, MultiplayerRoom.State.JOINED, steps.room().getRoomState());
			assertTrue(screen, screen.contains("#menuTitle \"Multiplayer\""));
			assertTrue(screen, screen.contains("#opponentName \"Waiting For Opponent...\""));

			MultiplayerRoom room = steps.room();
			steps.tap("Back", 2);
			screen = steps.screen();
			assertEquals(screen, MultiplayerRoom.State.LEFT, room.getRoomState());
			assertNull(screen, steps.room());
			assertTrue(screen, screen.contains("#menuTitle \"Main Menu\""));

			steps.tap("Multiplayer", 2);
			steps.quickMatch();
			assertEquals("(Zed joined the room)", OpponentDevice.play("join Zed"));
			steps.program.pass(2);
			screen = steps.screen();
			assertEquals(screen, MultiplayerRoom.State.CONNECTED, steps.room().getRoomState());
			assertTrue(screen, screen.contains("#opponentName \"Anonymous Player\""));
			List<String> sent = OpponentDevice.sentToOpponent();
			assertTrue(sent.toString(), sent.get(0).startsWith("DETERMINE_ORDER ") && sent.contains("PLAYER_INFO"));
			steps.tap("#button_multiplayerBowl", 5);
			screen = steps.playToTheResult(0);
			// The opponent's ten strikes, scored on this side's card, beat this player's game.
			for (String shown : new String[] { "#mpResultsTitle \"DEFEAT\"", "#player1winLose \"LOSE\"", "#player2avgNum \"300.0 AVG\"", "#ticketTotal \"115\"", "#button_rematch" })
				assertTrue(shown + "\n" + screen, screen.contains(shown));
			sent = OpponentDevice.sentToOpponent();
			assertTrue(sent.toString(), sent.contains("CONFIGURE_GAME the_dive oil 0") && sent.stream().filter(line -> line.startsWith("FINISH_TURN ")).count() >= 10);
		}
		finally
		{
			steps.program.stop();
		}
	}
}
