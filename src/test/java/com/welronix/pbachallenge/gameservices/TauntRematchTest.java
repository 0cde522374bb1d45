/*
 * Drives one hosted program through a two-game quick match against a scripted opponent device,
 * checking Bowl's disabled flag, taunts in both directions, the rematch handshake and the averaged
 * result. MultiplayerSteps owns the HostedProgram, and each step taps a text or "#id" and then
 * lets time pass. OpponentDevice.play injects the other side's messages, and sentToOpponent reads
 * back what the program sent. The finally block stops the program, so the activity is paused and
 * the server stopped even when an assertion fails.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.OpponentDevice;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.control.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * While the room waits for an opponent, Bowl stays disabled; once the opponent's device has
 * joined, Bowl starts the match, taunts go both ways (TauntsView), and after the result a rematch
 * asked by both sides settles the players' order again and Bowl starts the next game, whose result
 * gives the opponent's average over both games.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class TauntRematchTest
{
	@Test
	public void tauntsAndRematch() throws Exception
	{
		MultiplayerSteps steps = new MultiplayerSteps();
		try
		{
			steps.tap("Multiplayer", 2);
			steps.tap("Anonymous", 2);
			steps.quickMatch();
			steps.tap("#button_multiplayerBowl", 3);
			String screen = steps.screen();
			// The screen description is each assertion's message, so a failure prints what was
			// shown at that moment.
			assertTrue(screen, bowlDisabled(steps));
			assertFalse(screen, screen.contains("TauntsView"));

			OpponentDevice.play("join Zed");
			// The opponent's join reaches the program only while time passes, so the two seconds
			// come before Bowl is tapped again.
			steps.program.pass(2);
			steps.tap("#button_multiplayerBowl", 5);
			OpponentDevice.play("taunt 2");
			steps.program.pass(0.5);
			screen = steps.screen();
			assertTrue(screen, screen.contains("#opponentEmoteAnimation"));
			steps.tap("#ShowEmotesButton", 1);
			steps.tap("#emoteButton1", 1);
			assertTrue(OpponentDevice.sentToOpponent().contains("TAUNT 1"));

			steps.playToTheResult(0);
			// Asking for a rematch must send WANT_REMATCH and return to the Multiplayer menu with
			// Bowl disabled until the opponent answers.
			steps.tap("Rematch", 3);
			assertTrue(OpponentDevice.sentToOpponent().contains("WANT_REMATCH"));
			screen = steps.screen();
			assertTrue(screen, screen.contains("#menuTitle \"Multiplayer\"") && bowlDisabled(steps));
			OpponentDevice.play("rematch");
			steps.program.pass(2);
			List<String> sent = OpponentDevice.sentToOpponent();
			// Only the first message sent after the opponent's rematch is checked, and it must
			// open the order exchange.
			assertTrue(sent.toString(), sent.get(0).startsWith("DETERMINE_ORDER "));
			assertFalse(steps.screen(), bowlDisabled(steps));
			steps.tap("#button_multiplayerBowl", 5);
			screen = steps.screen();
			assertTrue(screen, screen.contains("TauntsView"));
			// The second game runs in the same room, which must still report CONNECTED.
			assertEquals(screen, MultiplayerRoom.State.CONNECTED, steps.room().getRoomState());
			// the opponent's average over the two games (300 each)
			screen = steps.playToTheResult(0);
			assertTrue(screen, screen.contains("#player2avgNum \"300.0 AVG\""));
		}
		finally
		{
			steps.program.stop();
		}
	}

	/**
	 * Reads the Bowl control's flag on the director thread, where the scene's views are read,
	 * through the current save game's main menu.
	 */
	private static boolean bowlDisabled(MultiplayerSteps steps) throws Exception
	{
		return steps.program.onDirector(() -> ((Control) SaveManager.getCurrentSaveGameOrNull().gameScene.getMainMenu()
				.getViewWithID("button_multiplayerBowl")).getDisabled());
	}
}
