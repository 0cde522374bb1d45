package com.welronix.pbachallenge.ui.navmenus;

import static org.junit.Assert.assertEquals;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A tournament's panel (venue, specs, payouts, challenge) and its entry, refused with too little energy and
 * paying the fee once there is enough; the entered game's challenge info is kept through the game state's save and
 * reload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class TournamentEntryTest
{
	@Test
	public void tournamentPanelThenEntryPaysTheEnergyFee() throws Exception
	{
		CircuitsProgram p = new CircuitsProgram();
		try
		{
			// Out of the intro game, so the tournament is entered anew.
			p.tap("#button_pause");
			p.tap("Forfeit");
			p.tap("OK");
			p.program.pass(3);
			p.tap("Play");
			p.tap("Career 1");
			p.tap("Tournament 1");
			p.assertShows("#tourneyLocation \"The Dive\"", "#tourneySpecs \"1 Game | 4 Bowlers\"", "#placeText \"1st\"",
					"#rewardAmt \"\u00a2300\"", "#challengeDescription \"Score 150 or more\"", "\"ENTER\"");
			p.tap("#buttonEnter");
			p.program.pass(1);
			p.assertShows("\"PLAY*\"");
			p.program.onDirector(() -> p.saveGame.energy.spendEnergy(p.saveGame.energy.getEnergy() - 2));
			p.tap("#button_blue_R");
			p.assertShows("NotEnoughEnergyDialog", "\"You need 5 * to play\"");
			p.tap("Don't play");
			assertEquals(2, p.energy());
			p.program.onDirector(() ->
			{
				p.saveGame.energy.awardEnergy(98);
				return null;
			});
			p.tap("#button_blue_R");
			p.program.pass(1);
			assertEquals(95, p.energy());
			p.tap("OK"); // the energy tutorial
			p.waitFor("#button_pause", 10);
			// A challenge count in the tournament's game outlives the game state's save and reload.
			int reloaded = p.program.onDirector(() ->
			{
				GameState state = p.saveGame.gameStates.getCurrentState();
				state.getCurrentGameContext().gameData().setChallengeInfo("mimickedOpponentBall", 2);
				return new GameState(state.toData()).getSeriesData().getChallengeInfo("mimickedOpponentBall");
			});
			assertEquals(2, reloaded);
		}
		finally
		{
			p.program.stop();
		}
	}
}
