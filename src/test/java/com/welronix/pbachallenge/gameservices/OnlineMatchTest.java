package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J14: Multiplayer asks once what opponents see; backing out of the services' opponent picker
 * leaves the menu as it was; a quick match creates a room that waits for an opponent (no second
 * device joins), and Back leaves the room and the match menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class OnlineMatchTest
{
	@Test
	public void quickMatchWaitsAndBackLeavesTheRoom() throws Exception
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
		}
		finally
		{
			steps.program.stop();
		}
	}
}
