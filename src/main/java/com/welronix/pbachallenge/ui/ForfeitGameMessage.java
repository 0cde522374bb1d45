/*
 * Decides whether starting a game means abandoning the one in progress, and forfeits that game.
 * For tournaments in hidden circuits it forfeits silently; otherwise it first asks with wording
 * chosen by game type. forfeitGame reads the current state without a null check, so callers should
 * first confirm a game exists, as startingGameRequiresForfeit does.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.control.DialogView;

public class ForfeitGameMessage 
{

	/**
	 * Requires a forfeit only when a game is in progress and the new game is either practice
	 * (null) or a different tournament. For example, while in tournament A, starting A gives
	 * false, and starting B or practice gives true.
	 */
	public static boolean startingGameRequiresForfeit(SaveGame saveGame, Tournament tournament) 
	{
        GameState currentState = saveGame.gameStates.getCurrentState();
        boolean gameIsInProgress = currentState != null;
        
        Tournament currentTournament = saveGame.gameStates.getCurrentTournament();
        return(gameIsInProgress && (currentTournament != tournament || tournament == null));
	}
	
	/** Returns true if the current game was forfeited, either without asking (for tournaments in hidden
	 *  circuits) or after the user confirmed that they want to quit it.
	 */
	public static boolean forfeitGame(SaveGame saveGame) 
	{
		GameState currentState = saveGame.gameStates.getCurrentState();
		boolean result = true;
		
		Tournament currentTournament = currentState.getSeries().getTournament();
		boolean gameInTournament = currentTournament != null;
		// Tournament games whose circuit is hidden skip the dialog and count as confirmed.
		boolean forfeitWithoutAsking = gameInTournament
				&& Circuit.getCircuitContainingTournament(currentTournament).isHidden();
		
		if (forfeitWithoutAsking == false)
		{
	        String forfeitWarning, bigForfeitText, title;
	        
	        // Special cases for OnlineTournament
	        boolean onlineTournamentGame = currentState.getCurrentGameContext() != null 
	        		&& currentState.getCurrentGameContext().game().getGameType() == Game.GameType.OnlineTournament;
	        // Checks for a game context first, because without one the game type cannot be read.
	        if (onlineTournamentGame)
	        {
	        	OnlineTournament onlineTournament = OnlineTournament.getActiveOnlineTournament();
	        	
	        	// If there is no active OnlineTournament, bypass the usual dialog and just forfeit
	        	if (onlineTournament == null)
		        {
		        	// With no active online tournament there is no name to show, so the series is
		        	// finished without asking.
		        	saveGame.gameStates.finishGameSeries(currentState, GameState.GameFinishReason.FORFEITED);
		        	return true;
		        }
	        	
	        	forfeitWarning = "You will forfeit and withdraw from " + onlineTournament.getName() + " and miss out on an extra entry to win the prize!";
	        	bigForfeitText = "Are you sure?";
	        	title= "Forfeit Current Tournament?";
	        	
	        }
	        else if (gameInTournament)
	        {
	            forfeitWarning = "You will forfeit and withdraw from the tournament, \u201C" + currentTournament.getName() + ".\u201D";
	            bigForfeitText = "Forfeit Tournament?";
	            title= "Forfeit Current Tournament?";
	        }
	        else
	        {
	            forfeitWarning = "This will end your current practice game.";
	            bigForfeitText = "End Game?";
	            title = "End Current Game?";
	        }
	
	        // Only OK confirms; Cancel or escape keeps the game running and returns false.
	        result = AnimationDialog.showDialog(saveGame, title, forfeitWarning, bigForfeitText, "OK", "Cancel") == DialogView.DialogResult.OK;
		}
		
		if (result)
			saveGame.gameStates.finishGameSeries(currentState, GameState.GameFinishReason.FORFEITED);
		
		return result;
	}

}
