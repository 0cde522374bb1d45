/*
 * Controls the on-screen hook indicator during a throw. On each transition it adds or removes the
 * indicator from the scene and arms it in bowling states. While bowling with no gutter ball, the
 * controller polls update, which shows the delegate's hook input and ball speed. A gutter-ball
 * notification stops those updates for the rest of the throw, and entering SETUP clears that flag
 * and the maximum-speed readout. Without a delegate, the displayed values are left unchanged.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.HookIndicator;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class HookIndicatorComponent extends GameComponentAdapter {

	public static interface Delegate {
		public float getHookRating();

		public float getCurrentHookInput();

		public float getCurrentBallSpeed();

		public boolean isHookActive();
	}

	/**
	 * Set in addedToController. gutterBallBowled and setHookIndicatorVisible use it, so they need
	 * that call to have happened first.
	 */
	private GameController controller;
	private HookIndicator hookIndicator = new HookIndicator();
	private boolean hookIndicatorVisible;
	private boolean gutterBall;
	private Delegate delegate;

	@Override
	public void addedToController(GameController controller) {
		this.controller = controller;
		// Registers gutterBallBowled, by name, for the simulation's gutter-ball notification.
		NotificationCenter.getDefaultCenter().addObserver(this, "gutterBallBowled",
				"PBBowlingSimulationGutterBall", null);
	}

	@Override
	public void removedFromController(GameController controller) {
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	void gutterBallBowled(Notification note) {
		gutterBall = true;
		// Asks the controller to re-check needsUpdates, which becomes false once gutterBall is
		// set.
		controller.refreshComponentNeedsUpdates(this);
	}

	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Refreshed on every transition because needsUpdates depends on the current state.
		controller.refreshComponentNeedsUpdates(this);
		if (newState == GameControllerState.SETUP) {
			gutterBall = false;
			hookIndicator.clearMaxSpeed();
		} else if (newState == GameControllerState.DISPOSED) {
			// The observer is also removed here on DISPOSED, not only in removedFromController.
			NotificationCenter.getDefaultCenter().removeObserver(this);
		}
		
		// Active in any state whose basic state is BOWLING. Visibility below covers a wider set of
		// states.
		hookIndicator.setActive(newState.getStateBasic() == GameControllerState.BOWLING);
		
		setHookIndicatorVisible(!newState.isInactive() 
				&& newState.getStateBasic() != GameControllerState.NEW_GAME
				&& newState != GameControllerState.GAME_OVER
				&& newState != GameControllerState.DISPOSED);
	}

	public void updateHookRatingDisplay() {
		if (delegate != null) {
			hookIndicator.configureArrows(delegate.getHookRating());
		}
	}

	@Override
	public boolean needsUpdates(GameController controller) {
		// With a null delegate this returns true while bowling. update skips the display until a
		// delegate is set.
		return controller.getState() == GameControllerState.BOWLING && !gutterBall && (delegate == null || delegate.isHookActive());
	}

	@Override
	public void update(GameController controller, float dt) {
		if (delegate != null) {
			hookIndicator.setDisplayedProperties(delegate.getCurrentHookInput(), delegate.getCurrentBallSpeed());
		}
	}

	public void setDelegate(Delegate newDelegate) {
		// Setting the same delegate again does nothing. A new one immediately redraws the
		// hook-rating arrows.
		if (delegate != newDelegate) {
			delegate = newDelegate;
			this.updateHookRatingDisplay();
		}
	}

	public Delegate getDelegate() {
		return delegate;
	}

	public boolean isHookIndicatorVisible() {
		return hookIndicatorVisible;
	}

	public void setHookIndicatorVisible(boolean visible) {
		if (hookIndicatorVisible != visible) {
			hookIndicatorVisible = visible;
			if (visible) {
				controller.saveGame.gameScene.addSubview(hookIndicator);
			} else {
				hookIndicator.removeFromParent();
			}
		}
	}

}
