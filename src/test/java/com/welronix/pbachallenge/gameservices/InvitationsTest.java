/*
 * Runs two invitation flows on one hosted program. First, the Multiplayer menu's Enter opens the
 * opponent picker, which is answered with RESULT_OK and a "players" list of one id; the room then
 * lists that id as invited, and Back drops the room. Then OtherDevice delivers an invitation,
 * which shows by the inviter's name. Accepting it forfeits the game in progress, and the joined
 * room stays JOINED until OpponentDevice plays the inviter's join, after which it is CONNECTED and
 * names the inviter.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.OpponentDevice;
import com.welronix.pbachallenge.host.OtherDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A friend invited through the services' opponent picker gets a room that waits for them;
 * an invitation from another player shows under the top bar, and accepting it joins the inviter's
 * room (after the game in progress is forfeited), which waits for the inviter's device until it
 * connects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class InvitationsTest
{
	@Test
	public void invitedFriendAndAcceptedInvitation() throws Exception
	{
		MultiplayerSteps steps = new MultiplayerSteps();
		try
		{
			steps.tap("Multiplayer", 2);
			steps.tap("Full Name and Picture", 2);
			steps.tap("#buttonEnter", 1);
			// result answers the activity that the Enter tap started, sending the invited id
			// "friend_1" in the "players" extra.
			assertTrue(steps.program.result(Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("friend_1")))));
			steps.program.pass(3);
			String screen = steps.screen();
			MultiplayerRoom invited = steps.room();
			assertNotNull(screen, invited);
			assertEquals(screen, Arrays.asList("friend_1"), invited.getInvitedPlayers());
			assertTrue(screen, screen.contains("#opponentName \"Waiting For Opponent...\""));
			steps.tap("Back", 2);
			// Back from the waiting room leaves it, so the manager has no current room afterwards.
			assertNull(steps.screen(), steps.room());

			// The returned text confirms the delivery before the program runs one second to show
			// the invitation.
			assertEquals("(invitation from Alice delivered)", OtherDevice.invite("Alice"));
			steps.program.pass(1);
			screen = steps.screen();
			assertTrue(screen, screen.contains("#multiplayerInviteName \"Alice\""));
			steps.tap("Accept", 1);
			steps.tap("OK", 3); // the intro tournament's game is forfeited, as the code asks
			screen = steps.screen();
			MultiplayerRoom joined = steps.room();
			assertNotNull(screen, joined);
			// A room joined by accepting an invitation was not created here, unlike the picker's
			// room above.
			assertFalse(screen, joined.createdLocally());
			assertEquals(screen, MultiplayerRoom.State.JOINED, joined.getRoomState());
			assertTrue(screen, screen.contains("#opponentName \"Waiting For Opponent...\""));
			// Once the invitation is accepted, it no longer shows under the top bar.
			assertFalse(screen, screen.contains("#multiplayerInviteName"));
			assertEquals("(Alice joined the room)", OpponentDevice.play("join Alice"));
			steps.program.pass(2);
			screen = steps.screen();
			// The same room object is read again after the join; its state has moved from JOINED
			// to CONNECTED.
			assertEquals(screen, MultiplayerRoom.State.CONNECTED, joined.getRoomState());
			assertTrue(screen, screen.contains("#opponentName \"Alice\""));
			steps.tap("Back", 2);
			screen = steps.screen();
			assertNull(screen, steps.room());
			assertTrue(screen, screen.contains("#menuTitle \"Main Menu\""));
		}
		finally
		{
			steps.program.stop();
		}
	}
}
