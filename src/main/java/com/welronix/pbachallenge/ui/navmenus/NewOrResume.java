/*
 * Two-row menu that offers to continue the saved game or start a new one. It uses a practice
 * flavour when quickplay is true and a local multiplayer flavour otherwise. Continue hides the
 * menu view and resumes only once the view-disappeared notification arrives, while New pushes the
 * matching setup menu.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class NewOrResume extends MainNavMenu {

	private boolean quickplay;

	protected NewOrResume(MenuView view, boolean quickplay) {
		super(quickplay ? "Practice" : "Multiplayer", view);
		this.quickplay = quickplay;

		addItem("Continue", null, null, "continueGame").setPulsing(true);
		addItem("New", null, null, "newGame");
		setScrolls(true);

	}

	private void continueGame() {
		view.setOnScreen(false);
		// The handler name must match resumeGameAfterMenuClosed below, which removes this observer
		// on its first call.
		NotificationCenter.getDefaultCenter().addObserver(this, "resumeGameAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
	}

	private void newGame() {
		view.pushMenu(quickplay ? new QuickPlayMenu(view) : new LocalMultiplayerMenu(view), true);
	}

	private void resumeGameAfterMenuClosed(Notification n) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
		GameController gameController = null;
		GameState stateToResume = view.saveGame.gameStates.getCurrentState();
		// Quickplay resuming accepts only practice series; any other state reaches the assertion
		// and, with no controller, falls back below.
		if (!quickplay || stateToResume.getSeries() instanceof GameSeries.PracticeGameSeries) {
			gameController = GameControllerFactory.getCurrentGameController(stateToResume);
		} else {
			Asserts.CSAssert(false, "Expected to be resuming a practice game, but instead the current state was %s", stateToResume);
		}
		// With no controller, the menu stack returns to its root and the view is shown again, so
		// the hidden menu comes back instead of leaving nothing on screen.
		if (gameController != null)
			view.saveGame.gameScene.setController(gameController);
		else {
			Log.w("Unable to resume practice game");
			view.popToRoot();
			view.setOnScreen(true);
		}
	}
}
