package com.welronix.pbachallenge.ui.navmenus;

import static org.junit.Assert.assertEquals;

import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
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
		CircuitsProgram circuits = new CircuitsProgram();
		try
		{
			// Out of the intro game, so the tournament is entered anew.
			circuits.tap("#button_pause");
			circuits.tap("Forfeit");
			circuits.tap("OK");
			circuits.program.pass(3);
			circuits.tap("Play");
			circuits.tap("Career 1");
			circuits.tap("Tournament 1");
			circuits.assertShows("#tourneyLocation \"The Dive\"", "#tourneySpecs \"1 Game | 4 Bowlers\"", "#placeText \"1st\"",
					"#rewardAmt \"\u00a2300\"", "#challengeDescription \"Score 150 or more\"", "\"ENTER\"");
			circuits.tap("#buttonEnter");
			circuits.program.pass(1);
			circuits.assertShows("\"PLAY*\"");
			circuits.program.onDirector(() -> circuits.saveGame.energy.spendEnergy(circuits.saveGame.energy.getEnergy() - 2));
			circuits.tap("#button_blue_R");
			circuits.assertShows("NotEnoughEnergyDialog", "\"You need 5 * to play\"");
			circuits.tap("Don't play");
			assertEquals(2, circuits.energy());
			circuits.program.onDirector(() ->
			{
				circuits.saveGame.energy.awardEnergy(98);
				return null;
			});
			circuits.tap("#button_blue_R");
			circuits.program.pass(1);
			assertEquals(95, circuits.energy());
			circuits.tap("OK"); // the energy tutorial
			circuits.waitFor("#button_pause", 10);
			// A challenge count in the tournament's game outlives the game state's save and reload.
			int reloaded = circuits.program.onDirector(() ->
			{
				GameState state = circuits.saveGame.gameStates.getCurrentState();
				state.getCurrentGameContext().gameData().setChallengeInfo("mimickedOpponentBall", 2);
				return new GameState(state.toData()).getSeriesData().getChallengeInfo("mimickedOpponentBall");
			});
			assertEquals(2, reloaded);
		}
		finally
		{
			circuits.program.stop();
		}
	}

	@Test
	public void humanWinsATieOnTotalAmongThoseKnockedOutTogether()
	{
		// Round one pairs seat 0 with 3 and seat 1 with 2; the human and seat 2 both go out on 150.
		TournamentResult result = new TournamentResult(2, new String[] { "human", "a", "b", "c" }, Tournament.Type.ELIMINATION);
		int[] scores = { 150, 200, 150, 200 };
		for (int player = 0; player < 4; player++)
			result.setScoreForPlayer(scores[player], player, 0);
		result.setRoundsPlayed(1);
		assertEquals(3, result.getPlaceForPlayer(0));
	}
}
