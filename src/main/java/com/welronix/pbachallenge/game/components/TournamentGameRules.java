/*
 * Applies tournament rules to one bowling game. When the game finishes, it writes each player's
 * score into the tournament's round result and lets the tournament simulate the round. Once the
 * tournament is over, it saves results, unlocks content, logs completion and works out the rewards
 * and any trophy. prepareToFinishGame must run before the game-over getters, because it fills the
 * fields they return; advanceAfterGameOver then passes control to the ad flow and afterwards to
 * the overview screen. The tournament is read from game state in addedToController, and every
 * other method depends on that.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.ui.TournamentOverviewScreen;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.CollectionUtilities;

public class TournamentGameRules extends GameRules
{
	/**
	 * Cached in addedToController and null until then.
	 */
	Tournament tournament;
	
	private boolean gameOverCrowdIsHappy;
	private boolean gameEndedWell;
	/**
	 * Parallel arrays of equal length, built only when the tournament finishes with a non-null
	 * reward; left untouched otherwise, so they are null on a fresh instance.
	 */
	private RewardType gameOverRewardTypes[];
	private int gameOverRewardAmounts[];
	/**
	 * Set only when this result earns a new trophy; otherwise it keeps its previous value, which
	 * is null on a fresh instance.
	 */
	private String gameOverUnlockedTrophy;

	@Override
	public void addedToController(GameController controller)
	{
		// Must be cached first, because the ad call below and every rules query read it.
		tournament = controller.getGameState().getTournament();
		AdManager.startedTournamentGame(controller.saveGame, tournament.getName());
		super.addedToController(controller);
	}
	
	@Override
	public boolean hasChallenge()
	{
		// True only when the tournament offers a positive reward amount of a known type.
		return (tournament.getChallengeRewardAmount() > 0 & tournament.getChallengeRewardType() != null);
	}
	
	@Override
	public boolean getChallengeCompleted()
	{
		return getController().saveGame.tournamentResults.getChallengeComplete(tournament.getIdentifier());
	}
	
	@Override
	public String getChallengeDescription()
	{
		return tournament.getChallengeDescription();
	}
	
	@Override
	public RewardType getChallengeRewardType()
	{
		return tournament.getChallengeRewardType();
	}
	
	@Override
	public int getChallengeRewardAmount()
	{
		return tournament.getChallengeRewardAmount();
	}
	
	@Override
	protected boolean checkChallengeCompleted()
	{
		return tournament.checkChallengeCompleted(getController().getGameContext());
	}
	
	@Override
	protected void prepareToFinishGame()
	{
		Game game = getController().getGame();
		TournamentResult result = getController().getGameContext().tournamentResult();

		int numberOfPlayers = game.getPlayerCount();
		
		int playerScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
		// Stays 0 in a solo game, where the branches below never compare against it.
		int opponentScore = 0;
		
		boolean makingProgress = true;
		if (numberOfPlayers > 1)
		{
			ComputerPlayer opponent = game.getComputerPlayer();
			opponentScore = game.getScoresForPlayer(opponent).getScoreThroughFrame(9);
			// A tie counts as progress; in a solo game progress is assumed, though it only drives
			// the opponent unlock below.
			makingProgress = (playerScore >= opponentScore);
			
			// Opponents with a negative quickplay order are never unlocked here, even on a win.
			if (makingProgress && opponent.getQuickplayOrder() >= 0)
			{
				Unlockables.setLocked(getController().saveGame, Unlockables.Type.OPPONENT, opponent.getPlayerID(), false, "earned");
			}
		}

		// Read before simulateRound so the scores below land in this game's round; totalRounds is
		// read after it, but before the closing rounds are simulated.
		int completedRounds = result.getRoundsPlayed();
		tournament.simulateRound(result);
		
		String[] playerList = tournament.getPlayerList(getController().saveGame);
		int totalRounds = result.getRoundsPlayed();
		
		for (int i = 0; i < game.getPlayerCount(); i++)
		{
			Player player = game.getPlayer(i);
			// Finds the player's slot in the tournament's ordering by matching player IDs.
			int playerIndex = CollectionUtilities.indexOfObjectEqualTo(playerList, player.getPlayerID());
			result.setScoreForPlayer(game.getScoresForPlayer(player).getScoreThroughFrame(9), playerIndex, completedRounds);
		}
		if(result.finished())
		{
			// Read before saveResults so it reflects earlier attempts only; 0 means no earlier
			// placement.
			int previousBestPlace = getController().saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());

			// Plays out the remaining rounds so that places are final before saving.
			while (result.getRoundsPlayed() < result.getTotalRounds())
			{
				tournament.simulateRound(result);
			}

			GameSeries series = getController().getGameState().getSeries();
			if ( series instanceof GameSeries.TournamentGameSeries)
				((GameSeries.TournamentGameSeries)series).tournamentFinished();
			else
				Asserts.CSAssert(false, "Tournament game rules in use with non-tournament series: %s", series);
			
			// Saved with totalRounds, the count taken before the closing simulation, not the full
			// total.
			tournament.saveResults(getController().saveGame, result, totalRounds);
			
			int place = result.getPlaceForPlayer(result.getPlayerIndex("human"));
			// Top-three finishers unlock the tournament's oil pattern and venue.
			boolean unlockReward = (place <= 3);
			
			if (unlockReward)
			{
				Unlockables.setLocked(getController().saveGame, Unlockables.Type.OIL_PATTERN, tournament.getOilPattern().getName(), false, "earned");
				Unlockables.setLocked(getController().saveGame, Unlockables.Type.LOCATION, tournament.getVenue(), false, "earned");
			}
			
			Analytics.logEvent("Tournament Completed", tournament.getIdentifier(), "tournament", String.valueOf(place), "place");
			
			// Head to head, the crowd reacts to this game's result; solo, it reacts to the overall
			// place.
			if (game.getPlayerCount() > 1)
				gameOverCrowdIsHappy = (playerScore >= opponentScore);
			else
			{
				Asserts.CSAssert(result.finished());

				// Zero means the tournament sets no cut, so three is used instead: place 3 still
				// pleases the crowd and place 4 does not.
				int advancedPlayers = tournament.getNumberOfAdvancedPlayers();
				if (advancedPlayers == 0)
					advancedPlayers = 3; // default
				gameOverCrowdIsHappy = place <= advancedPlayers;
			}
			gameEndedWell = tournament.didHumanPlayerDoWellInLastGame(getController().getGameContext().tournamentResult());
			
			Tournament.Reward reward = tournament.getAppropriateReward(result);
			if(reward != null )
			{
				int ticketCount = reward.getTickets(tournament);
				int xpCount = reward.getExperience(tournament);
				// Keeps only the positive rewards, in matching order: 0 tickets and 50 experience
				// gives amounts {50} and types {EXP}, and both zero gives empty arrays.
				if(ticketCount > 0 && xpCount > 0)
				{
					gameOverRewardAmounts = new int[]{ticketCount, xpCount};
					gameOverRewardTypes = new RewardType[]{RewardType.TICKETS, RewardType.EXP};					
				}
				else if(ticketCount > 0 || xpCount > 0)
				{
					gameOverRewardAmounts = new int[]{ticketCount > 0 ? ticketCount : xpCount};	
					gameOverRewardTypes = new RewardType[]{ticketCount > 0 ? RewardType.TICKETS : RewardType.EXP};					
				}
				else
				{
					gameOverRewardAmounts = new int[]{};	
					gameOverRewardTypes = new RewardType[]{};					
				}
			}

			if (tournament.hasTrophyForPlace(place))
			{
				// A previous best of 0 makes any trophy place count as new; otherwise the place
				// must beat it (previous 3, now 1), and participation trophies are never awarded
				// again for a better place.
				boolean isFirstWin = (previousBestPlace == 0);
				boolean betterResult = (place < previousBestPlace) && (!tournament.isTrophyForParticipation());
				
				if (isFirstWin || betterResult)
				{
					gameOverUnlockedTrophy = tournament.getTrophyImage(place);
				}
			}
		}
		else
		{
			// Mid-tournament games always please the crowd, whatever the score.
			gameOverCrowdIsHappy = true;
			gameEndedWell = tournament.didHumanPlayerDoWellInLastGame(getController().getGameContext().tournamentResult());
		}	
	}
	
	@Override
	public boolean playerCanEarn300Ring(Player player)
	{
		// Computer opponents never earn it.
		return player instanceof HumanPlayer;
	}
	
	@Override
	public void advanceAfterGameOver()
	{
		// Deferred so that it runs only when the ad flow invokes the completion callback passed
		// below.
		final Runnable showOverview = new Runnable(){
			public void run()
				{
					TournamentOverviewScreen tournamentOverview = new TournamentOverviewScreen(getController().getGameState());
					getController().saveGame.gameScene.addSubview(tournamentOverview);
				}
		};
		AdManager.endedTournamentGame(getController().saveGame, tournament.getName(), gameEndedWell, new Runnable(){
			public void run()
			{
				showOverview.run();
			}
		});
	}

	@Override
	public RewardType[] getGameOverRewardTypes() {
		// Filled by prepareToFinishGame; stays null if that has not run or the tournament is
		// unfinished.
		return gameOverRewardTypes;
	}
	
	@Override
	public int[] getGameOverRewardAmounts() {
		return gameOverRewardAmounts;
	}

	@Override
	public String getGameOverUnlockedTrophy()
	{
		return gameOverUnlockedTrophy;
	}
	
	@Override
	public boolean getGameOverCrowdIsHappy()
	{
		return gameOverCrowdIsHappy;
	}
	
	@Override
	public boolean getGameEndedWell()
	{
		return gameEndedWell;
	}
}
