/*
 * Shows a menu-layer button for the active online tournament, with a countdown label that
 * refreshes while the button is on screen. show() picks up the current active tournament, adds the
 * button to the game scene if needed, fades it in, and starts a repeating half-second refresh.
 * hide() stops that refresh and fades the button out before removing it from its parent. The
 * onScreen flag keeps repeated show or hide calls from stacking actions.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;

public class OnlineTournamentButton extends PBAAnimationButton implements GameScene.GameSceneView {
	ButtonFocusLeaf focusableItem;
	public final SaveGame saveGame;
	OnlineTournament tournament;
	/**
	 * Duration for both fades. It stays 0 until setAnimationTime is called.
	 */
	float animationTime;
	boolean onScreen;
	String nextDownFocus;
	
	public OnlineTournamentButton(SaveGame saveGame, OnlineTournament tournament) {
		super("button_online_tournament.animation");
		this.saveGame = saveGame;
		this.tournament = tournament;
	}
	
	public void setNextDownFocus(String nextDownFocusIdentifer) {
		this.nextDownFocus = nextDownFocusIdentifer;
	}
	
	/**
	 * Ignores the notification argument and only toggles the disabled state.
	 */
	void enableButton(Notification notification) {
		setDisabled(false);
	}
	
	void disableButton(Notification notification) {
		setDisabled(true);
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.MENU;
	}

	public void show() {
		OnlineTournament active = OnlineTournament.getActiveOnlineTournament();
		// The button keeps its last tournament when none is active, but the check below still
		// requires an active one before showing.
		if (active != null)
			tournament = active;
		if (!onScreen && active != null && tournament.getTimeRemainingInSeconds() > 0) {
			if (getSuperview() == null) {
				// Adding to the scene is posted to the main thread, so onScreen becomes true
				// before the button is actually attached.
				Director.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						saveGame.gameScene.addSubview(OnlineTournamentButton.this);	
					}
				});
			}
			onScreen = true;
			
			// Clears any running fade-out and remove action from hide(), so a quick hide then show
			// does not remove the button again.
			removeAllActions();
			addAction(new FadeAction(this, animationTime, 1));
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "timer", AnimationSequence.Property.TEXT, tournament.getTimeRemainingString() + " LEFT");
			addAction(new RepeatForeverAction(new SequenceAction(new WaitAction(0.5f), new CallFunctionAction(new Runnable() {
				
				@Override
				public void run() {
					AnimationUtils.setPropertyInAllSequences(getAnimation(), "timer", AnimationSequence.Property.TEXT, tournament.getTimeRemainingString() + " LEFT");
					// Once the countdown reaches zero, the button hides itself. hide() also
					// cancels this repeating action.
					if (tournament.getTimeRemainingInSeconds() <= 0)
						hide();
				}
			}))));
		}
	}

	public void hide() {
		if (onScreen) {
			onScreen = false;
		
			removeAllActions();
			addAction(new FadeAction(this, animationTime, 0).then(new CommonAction.RemoveFromParentAction(this)));
		}
	}

	public void setAnimationTime(float animationTime) {
		this.animationTime = animationTime;
	}
}
