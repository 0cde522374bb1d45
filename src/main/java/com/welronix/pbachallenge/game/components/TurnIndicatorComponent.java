/*
 * Shows whose turn it is during a game. With a remote player it drives a taunts view; otherwise it
 * drives a turn-indicator view, used only with more than one player. displayYourTurn and
 * displayOpponentTurn record the mode and player. didTransition then uses that state to show or
 * hide the opponent banner in each controller state, and removes both views when the game goes
 * inactive, ends or restarts.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.ui.TauntsView;
import com.welronix.pbachallenge.ui.TurnIndicatorsView;

public class TurnIndicatorComponent extends GameController.GameComponentAdapter
{
	private TurnIndicatorsView indicator;
	private GameController controller;
	private TauntsView taunts;

	/**
	 * Set once when added, so single-player games never show indicators.
	 */
	private boolean turnIndicatorsDisabled;
	/**
	 * Tracks whether the opponent banner is up, so didTransition only toggles it when that
	 * changes.
	 */
	private boolean opponentTurnShowing;
	private boolean yourTurnMode;
	/**
	 * The opponent being shown; null during the local player's turn or before any turn has been
	 * shown.
	 */
	private Player displayedPlayer;
	
	@Override
	public void addedToController(GameController controller)
	{
		this.controller = controller;
		this.turnIndicatorsDisabled = controller.getGame().getPlayerCount() <= 1;
		
		if (controller.getGame().getRemotePlayer() != null)
			taunts = new TauntsView(controller.getGame().getHumanPlayer(), controller.getGame().getRemotePlayer());
	}

	private TurnIndicatorsView getIndicator()
	{
		// Created lazily on first use, which can be the first removal call.
		if (indicator == null)
		{
			indicator = new TurnIndicatorsView(controller.saveGame);
		}
		
		return indicator;
	}

	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
	{
		// Applies only to an opponent turn without taunts: the banner shows while the opponent
		// sets up, bowls or rakes, and is hidden in any other state.
		if (yourTurnMode == false && displayedPlayer != null && taunts == null)
		{
			boolean shouldShow = (newState == GameController.GameControllerState.SETUP || newState == GameController.GameControllerState.BOWLING || newState == GameController.GameControllerState.RAKE_ADDED) && !turnIndicatorsDisabled;
			if (opponentTurnShowing != shouldShow)
			{
				opponentTurnShowing = shouldShow;
				
				if (shouldShow)
					getIndicator().displayOpponentTurn(displayedPlayer);
				else
					getIndicator().finishOpponentTurn();
			}
		}
		
		if (newState == GameController.GameControllerState.DISPOSED || newState.isInactive() || newState == GameController.GameControllerState.GAME_OVER || 
				newState == GameController.GameControllerState.AFTER_GAME_OVER || newState.getStateBasic() == GameController.GameControllerState.NEW_GAME)
		{
			getIndicator().removeFromParent();
			if (taunts != null)
				taunts.removeFromParent();
		} 
		else if(taunts != null)
		{
			if(taunts.getSuperview() == null)
				controller.saveGame.gameScene.addSubview(taunts);

			// The quick ball selector is offered only on the local player's turn, while setting up
			// or paused in setup.
			taunts.setBallQuickSelectorVisible(displayedPlayer == null && (newState == GameController.GameControllerState.SETUP || newState == GameController.GameControllerState.SETUP_PAUSED));
		}
	}

	public void displayYourTurn()
	{
		if(taunts != null)
			taunts.setLocalPlayerTurn(true);
		// Repeat calls are ignored until an opponent turn resets the mode, though taunts are
		// updated every time.
		if (yourTurnMode == false)
		{
			yourTurnMode = true;
			displayedPlayer = null;
			opponentTurnShowing = false;
			
			if (!turnIndicatorsDisabled)
				getIndicator().displayYourTurn();
		}
	}
	public void stopDisplayingYourTurn()
	{
		getIndicator().removeFromParent();
	}
	
	public void displayOpponentTurn(Player player)
	{
		// Unlike displayYourTurn, this always re-displays, and taunts take precedence over the
		// indicator.
		yourTurnMode = false;
		displayedPlayer = player;
		if(taunts != null)
			taunts.setLocalPlayerTurn(false);
		else if (!turnIndicatorsDisabled)
			getIndicator().displayOpponentTurn(player);
	}
}
