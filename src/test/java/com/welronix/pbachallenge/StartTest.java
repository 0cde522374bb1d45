/*
 * Starts the hosted program and reads, inside onDirector, the scene stack and the current save
 * game in one go. They come back as an array so the checks run on the test side. The dumped screen
 * is every assertion's message, and stop in finally ends the run whatever happens.
 */
package com.welronix.pbachallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.view.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The program started as on a device: after the splash a fresh install shows the game scene of the
 * opened save, which goes straight into the first game of the intro tournament.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class StartTest
{
	@Test
	public void freshInstallOpensOnTheFirstGame() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		try
		{
			String screen = program.describe();
			assertFalse(screen, program.hasEnded());
			Object[] seen = program.onDirector(() ->
			{
				List<Scene> stack = Director.getSceneStack();
				SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
				// Packed as stack size, bottom scene, the save's game scene and its current game
				// state, read at the same moment.
				return new Object[] { stack.size(), stack.get(0), saveGame.gameScene, saveGame.gameStates.getCurrentState() };
			});
			// Exactly one scene on the stack.
			assertEquals(screen, 1, seen[0]);
			// The same object as the save's game scene, not just an equal one.
			assertSame(screen, seen[2], seen[1]);
			// A non-null current state means the first game was already started.
			assertNotNull("no first game started\n" + screen, seen[3]);
		}
		finally
		{
			program.stop();
		}
	}
}
