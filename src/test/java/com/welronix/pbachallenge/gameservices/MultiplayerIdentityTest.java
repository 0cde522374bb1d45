/*
 * Sets the automatch identity to Anonymous from Settings, then opens Multiplayer from the main
 * menu and checks that no identification dialog appears and that Enter is offered at once. The
 * choice is also read back from shared preferences: the prompted flag is true and the
 * identification flag is false.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.system.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What automatched opponents see, chosen in Settings > Multiplayer, is kept, and Multiplayer
 * then opens without asking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class MultiplayerIdentityTest
{
	@Test
	public void choiceInSettingsIsKept() throws Exception
	{
		MultiplayerSteps steps = new MultiplayerSteps();
		try
		{
			steps.tap("Settings", 2);
			steps.tap("Multiplayer", 2);
			steps.tap("Full Name and Picture", 1);
			steps.tap("Anonymous", 1);
			String screen = steps.screen();
			// The screen marks the chosen button with "(selected)".
			assertTrue(screen, screen.contains("#button_anon (selected)"));
			steps.tap("Back", 2);
			steps.tap("Multiplayer", 2);
			screen = steps.screen();
			assertFalse(screen, steps.identityQuestionShown());
			assertTrue(screen, screen.contains("#buttonEnter"));
			// The preferences are read through onDirector, inside the running program.
			assertTrue(steps.program.onDirector(() -> Preferences.getSharedPreferences().getBoolean("promptedAutomatchIdentification")));
			assertFalse(steps.program.onDirector(() -> Preferences.getSharedPreferences().getBoolean("automatchIdentification")));
		}
		finally
		{
			steps.program.stop();
		}
	}
}
