/*
 * The test drives the running program through MultiplayerSteps. It picks Anonymous under Settings
 * > Multiplayer, goes back, and reopens Multiplayer, expecting the entry button rather than the
 * identity question. It then reads the two stored preferences that record the choice. Finally, on
 * the director's thread, it round-trips MultiplayerData through a fresh ChangeTracker twice.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.data.MultiplayerData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.Preferences;
import com.welronix.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * What automatched opponents see, chosen in Settings > Multiplayer, is kept, and Multiplayer
 * then opens without asking. The day's multiplayer wins, saved again after loading, stay as
 * they were.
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
			// Anonymous shown as selected confirms the tap took effect before the screen is left.
			assertTrue(screen, screen.contains("#button_anon (selected)"));
			steps.tap("Back", 2);
			steps.tap("Multiplayer", 2);
			screen = steps.screen();
			assertFalse(screen, steps.identityQuestionShown());
			assertTrue(screen, screen.contains("#buttonEnter"));
			// promptedAutomatchIdentification being true is what lets Multiplayer open without
			// asking, and automatchIdentification being false is the anonymous choice.
			assertTrue(steps.program.onDirector(() -> Preferences.getSharedPreferences().getBoolean("promptedAutomatchIdentification")));
			assertFalse(steps.program.onDirector(() -> Preferences.getSharedPreferences().getBoolean("automatchIdentification")));
			assertEquals(2, (int) steps.program.onDirector(() ->
			{
				// The tracker is built over new, empty dictionaries, so each load reads back only
				// what this block saved.
				ChangeTracker tracker = new ChangeTracker(new Dictionary(), new ChangeTracker.ChangeSet(), new Dictionary(), null).getChangeTracker("multiplayerData");
				MultiplayerData.loadData(tracker);
				// The daily challenge expires an hour (3600000 ms) from now, so the stored wins
				// belong to a challenge still running.
				MultiplayerData.dailyChallengeExpireTime = TimeUtils.currentTime() + 3600000;
				Arrays.fill(MultiplayerData.challengeRewardTypes, RewardType.EXP);
				MultiplayerData.challengeData = new Dictionary();
				MultiplayerData.multiplayerWinsToday = 2;
				MultiplayerData.saveAll(tracker);
				// Two save-and-load rounds: a value kept by one save but changed by a reload and a
				// second save would no longer read 2.
				MultiplayerData.loadData(tracker);
				MultiplayerData.saveAll(tracker);
				MultiplayerData.loadData(tracker);
				return MultiplayerData.multiplayerWinsToday;
			}));
		}
		finally
		{
			steps.program.stop();
		}
	}
}
