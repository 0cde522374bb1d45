/*
 * Follows one hosted program through the quick-match flow in order, with each step relying on the
 * state the one before left. The opponent picker is cancelled first; next it is answered as a
 * quick match that waits alone until Back leaves it. The following quick match gets
 * OpponentDevice's join, the lines sent to the opponent are checked, and playToTheResult plays
 * both sides to the result screen. A third match is paused back to the main menu with its room
 * still connected, and the BACK key there leads to leaving, which finishes the activity and ends
 * the program.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.OpponentDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * Multiplayer asks once what opponents see; backing out of the services' opponent picker
 * leaves the menu as it was; a quick match creates a room that waits for an opponent, and Back
 * leaves the room and the match menu. Another quick match: an opponent's device joins, the
 * players' order is settled, Bowl starts the game, each side's throws reach the other, and the
 * game ends on the match's result with the winner the scores give. Back at the main menu while a
 * match's room is connected asks to leave it, and leaving quits the program.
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
			// The Enter tap must start the games services' opponent picker; cancelling the picker
			// right after must leave no room.
			assertTrue(screen, screen.contains("started: { act=com.google.android.gms.games.SHOW_SELECT_OPPONENTS }"));
			assertTrue(steps.program.result(Activity.RESULT_CANCELED, null));
			steps.program.pass(1);
			screen = steps.screen();
			assertNull(screen, steps.room());
			assertTrue(screen, screen.contains("#menuTitle \"Main Menu\""));

			steps.quickMatch();
			// Five more seconds after quickMatch's three before the room state is read.
			steps.program.pass(5);
			screen = steps.screen();
			assertEquals(screen, MultiplayerRoom.State.JOINED, steps.room().getRoomState());
			assertTrue(screen, screen.contains("#menuTitle \"Multiplayer\""));
			assertTrue(screen, screen.contains("#opponentName \"Waiting For Opponent...\""));

			// The room is kept in a local because after Back the manager no longer returns it, but
			// its state can still be read.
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
			// The joined opponent shows as "Anonymous Player" rather than under the name given in
			// the join.
			assertTrue(screen, screen.contains("#opponentName \"Anonymous Player\""));
			List<String> sent = OpponentDevice.sentToOpponent();
			// The first line sent must start with DETERMINE_ORDER, and a PLAYER_INFO line must be
			// among the lines sent.
			assertTrue(sent.toString(), sent.get(0).startsWith("DETERMINE_ORDER ") && sent.contains("PLAYER_INFO"));
			steps.tap("#button_multiplayerBowl", 5);
			// With 0 pins standing every opponent ball is a strike, so their game is 300.
			screen = steps.playToTheResult(0);
			// The opponent's ten strikes, scored on this side's card, beat this player's game.
			for (String shown : new String[] { "#mpResultsTitle \"DEFEAT\"", "#player1winLose \"LOSE\"", "#player2avgNum \"300.0 AVG\"", "#ticketTotal \"115\"", "#button_rematch" })
				assertTrue(shown + "\n" + screen, screen.contains(shown));
			sent = OpponentDevice.sentToOpponent();
			// The game setup sent must match CONFIGURE_GAME the_dive oil 0, and at least ten
			// FINISH_TURN lines must have gone out over the match.
			assertTrue(sent.toString(), sent.contains("CONFIGURE_GAME the_dive oil 0") && sent.stream().filter(line -> line.startsWith("FINISH_TURN ")).count() >= 10);

			// Another match: the pause menu's Main Menu keeps its room connected; Back there asks to
			// leave the match, and Leave quits once, without the main menu's quit dialog as well.
			steps.tap("#button_next", 3);
			steps.tap("Multiplayer", 2);
			steps.quickMatch();
			OpponentDevice.play("join Zed");
			steps.program.pass(2);
			steps.tap("#button_multiplayerBowl", 5);
			steps.tap("#button_pause", 1);
			steps.tap("Main Menu", 2);
			steps.tap("OK", 2); // the menu takes the match as abandoned
			screen = steps.screen();
			assertTrue(screen, screen.contains("#menuTitle \"Main Menu\""));
			// The main menu shows while the room is still CONNECTED, which is the state in which
			// BACK is tried next.
			assertEquals(screen, MultiplayerRoom.State.CONNECTED, steps.room().getRoomState());
			// The device's BACK key, not the on-screen Back button.
			steps.program.key("BACK");
			steps.program.pass(1);
			screen = steps.screen();
			assertTrue(screen, screen.contains("#dialogTitle \"Leaving game\""));
			// Zero seconds after the tap, because the clock is advanced by hand below.
			steps.tap("Leave", 0);
			// The device's clock runs on until the activity finishes; before the OS ends it, the
			// screen shows what the program did after quitting.
			for (int i = 0; i < 250 && !steps.program.getActivity().isFinishing(); i++)
			{
				Thread.sleep(4);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			}
			// Read before the extra pass, so the description shows the program as it was when it
			// quit.
			screen = steps.program.describe();
			assertTrue(screen, steps.program.getActivity().isFinishing());
			// A quit dialog here would mean quitting happened a second time.
			assertFalse(screen, screen.contains("\"Quit to Home Screen\""));
			steps.program.pass(1);
			// After one more pass, the program must report that it has ended.
			assertTrue(screen, steps.program.hasEnded());
		}
		finally
		{
			steps.program.stop();
		}
	}
}
