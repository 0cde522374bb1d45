/*
 * Settings menu shown over the game scene. Its controller's showMenu puts the view on screen.
 * Closing the root menu slides it off, then waits for the PBMainMenuViewDidDisappear notification
 * posted for this view before removing it. It then either runs the one-shot callback from
 * setRunWhenDone or puts the main menu back with a new MenuController.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.navmenus.SettingsMenu;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class SettingsMenuView extends MenuView {
	private class SettingsController extends MenuController {

		public SettingsController(SaveGame saveGame) {
			super(saveGame);
		}
		
		@Override
		public void showMenu() {
			SettingsMenuView.this.setOnScreen(true);
		}
	}
	
	private Runnable runOnClose;
	private MenuController settingsController;
	
	public SettingsMenuView(SaveGame saveGame) {
		super(saveGame);
	}
	
	@Override
	protected Animation loadAnimation() {
		Animation ret = Animation.load("settings.animation", true);
		// Without an inbox, the push-notification text in the notifications slideout is made fully
		// transparent.
		if (!MainApplication.getMainApplication().hasInbox()) {
			AnimationUtils.setProperty(ret, "slideout_settingsNotifications", "pushNotificationText", AnimationSequence.Property.COLOR_ALPHA, 0f);
		}
		
		return ret;
	}
	
	@Override
	protected MainNavMenu getInitialMenu() {
		return new SettingsMenu(this);
	}
	
	@Override
	protected boolean getBackButtonVisibleOnRootMenu() {
		return true;
	}
	
	@Override
	public void setOnScreen(boolean flag) {
		if (flag) {
			Analytics.logEvent("View Shown", "Settings", "view");
		}
		super.setOnScreen(flag);
	}
	
	@Override
	protected void popRootMenu() {
		setOnScreen(false);
		// Registered after hiding starts, with this view as the sender filter, so only its own
		// disappearance triggers the restore.
		NotificationCenter.getDefaultCenter().addObserver(this, "restoreMainMenuAfterDisappear", "PBMainMenuViewDidDisappear", this);
	}
	
	/**
	 * Unsubscribes here so a later hide does not repeat the restore.
	 */
	private void restoreMainMenuAfterDisappear(Notification note) {
		this.removeFromParent();
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", this);
		if (runOnClose != null) {
			// Cleared before running, so the callback fires once and a callback that sets a new
			// one does not have it wiped.
			Runnable runner = runOnClose;
			runOnClose = null;
			runner.run();
		} else {
			saveGame.gameScene.getMainMenu().setOnScreen(true);
			saveGame.gameScene.setController(new MenuController(saveGame));
		}
	}
	
	public void setRunWhenDone(Runnable runWhenDone) {
		this.runOnClose = runWhenDone;
	}
	
	public Runnable getRunWhenDone() {
		return runOnClose;
	}
	
	/**
	 * Built once and cached, so repeated calls return the same controller.
	 */
	public GameScene.Controller getController() {
		if (settingsController == null) {
			settingsController = new SettingsController(saveGame);
		}
		return settingsController;
	}
}
