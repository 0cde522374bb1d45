package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.control.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J16: taunts and the rematch live inside a match, which needs the opponent's device; while the
 * room waits for one, Bowl stays disabled (it waits for the players' order) and starts no game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class TauntRematchTest
{
	@Test
	public void bowlWaitsForTheOpponent() throws Exception
	{
		MultiplayerSteps steps = new MultiplayerSteps();
		try
		{
			steps.tap("Multiplayer", 2);
			steps.tap("Anonymous", 2);
			steps.quickMatch();
			steps.tap("#button_multiplayerBowl", 3);
			String screen = steps.screen();
			assertTrue(screen, steps.program.onDirector(() -> ((Control) SaveManager.getCurrentSaveGameOrNull().gameScene.getMainMenu()
					.getViewWithID("button_multiplayerBowl")).getDisabled()));
			assertFalse(screen, steps.program.onDirector(() -> SaveManager.getCurrentSaveGameOrNull().gameStates.getCurrentGame() != null
					&& SaveManager.getCurrentSaveGameOrNull().gameStates.getCurrentGame().isOnlineMultiplayer()));
			assertEquals(screen, MultiplayerRoom.State.JOINED, steps.room().getRoomState());
			assertTrue(screen, screen.contains("#menuTitle \"Multiplayer\""));
			assertFalse(screen, screen.contains("TauntsView"));
		}
		finally
		{
			steps.program.stop();
		}
	}
}
