/*
 * Base for menus that carry a Multiplayer row. It routes taps on that row through sign-in and a
 * one-time identification prompt, and then either to an inline info slideout or to a pushed
 * invitation submenu. A subclass calls addOpenMultiplayerContentMenuItem once to add the row and
 * to subscribe to invite notifications, which arrive at its invitationsChanged. The authentication
 * and view-disappeared observers remove themselves when they fire, and nonMultiplayerItemClicked
 * also drops the authentication observer.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.MultiplayerIdentificationDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.navcontent.MultiplayerInfo;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

public abstract class MultiplayerDisplayerMenu extends MainNavMenu {

	MultiplayerInfo multiplayerInfo;

	MainNavRowItem multiplayerItem;
	/**
	 * Position of the Multiplayer row, read from getItemCount() just before the row is added;
	 * multiplayer() selects the row by this index.
	 */
	int multiplayerItemIndex;
	boolean multiplayerInSubmenu;

	public MultiplayerDisplayerMenu(String title, MenuView view) {
		super(title, view);
	}

	protected void addOpenMultiplayerContentMenuItem(String title, String subtitle, String icon, boolean inSubmenu) {
		multiplayerInSubmenu = inSubmenu;
		multiplayerItemIndex = getItemCount();
		multiplayerItem = addItem(title, subtitle, icon, "multiplayer");
		// In submenu mode the row is not left selected, because tapping it pushes a new menu.
		multiplayerItem.setSelectable(!inSubmenu);
		NotificationCenter.getDefaultCenter().addObserver(this, "invitationsChanged", "PBAInviteManagerAdded", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "invitationsChanged", "PBAInviteManagerRemoved", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "invitationsChanged", "PBAInviteManagerCleared", null);
	}

	@Override
	public void setSelectedItemIndex(int selectedItemIndex, boolean animated) {
		super.setSelectedItemIndex(selectedItemIndex, animated);

		// Index -1 means no selection; clearing visibleContent makes multiplayer() show the
		// slideout again instead of only refocusing it.
		if (selectedItemIndex == -1) {
			setRightFocusItem(null);
			visibleContent = null;
		}

	}

	protected void nonMultiplayerItemClicked() {
		setSelectedItemIndex(-1, true);
		showSlideoutContent(null, null);
		// Choosing another row also drops the authentication observer, so a later sign-out no
		// longer pops this menu.
		view.saveGame.multiplayer.resetChallengeExpirationAllowed();
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
	}

	@Override
	public void slideoutDidAppear() {
		FocusManager.getSharedManager().getCurrentLayer().setFocus("buttonEnter", FocusDisplayer.NavigationType.PROGRAMMATIC);
	}

	/**
	 * Called when the row is tapped, and again by name as the sign-in callback, so this method
	 * must stay named multiplayer.
	 */
	protected void multiplayer() {
		if (!multiplayerInSubmenu)
			setSelectedItemIndex(multiplayerItemIndex, false);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
		// When the user is signed out, the selection is cleared and sign-in is prompted with this
		// method as the callback.
		if (!ServicesManager.getInstance().getSignedIn()) {
			setSelectedItemIndex(-1, true);
			ServicesManager.getInstance().promptSignIn(new ReflectionUtils.MethodRunner(this, "multiplayer"));
		} else {
			Game currentGame = view.saveGame.gameStates.getCurrentGame();
			// A running online multiplayer game outside submenu mode is resumed directly in the
			// else branch; every other case goes through the identification step.
			if (multiplayerInSubmenu || currentGame == null || !currentGame.isOnlineMultiplayer()) {

				if (!Preferences.getSharedPreferences().getBoolean("promptedAutomatchIdentification")) {
					new MultiplayerIdentificationDialog(view.saveGame).display();
				}

				// The preference is read again when the queued runnable runs; if it is still
				// false, the selection is cleared and nothing opens.
				Director.runOnMainThread(new Runnable() {
					@Override
					public void run() {

						if (!Preferences.getSharedPreferences().getBoolean("promptedAutomatchIdentification")) {
							setSelectedItemIndex(-1, true);
							return;
						}

						if (multiplayerInSubmenu) {
							view.pushMenu(new MultiplayerInvitationMenu(view), true);
						} else {

							SaveGame saveGame = view.saveGame;

							// Expiry is allowed only for the length of this validity check and is
							// switched off again right after it.
							saveGame.multiplayer.setChallengeExpirationAllowed(true);
							saveGame.multiplayer.checkChallengeValidity();
							saveGame.multiplayer.setChallengeExpirationAllowed(false);

							// Created on first use and then reused; setupMultiplayerInfo refreshes
							// it on every call.
							if (multiplayerInfo == null)
								multiplayerInfo = new MultiplayerInfo(view);

							multiplayerInfo.setupMultiplayerInfo();

							if ("slideout_multiplayerInfo".equals(visibleContent)) {
								FocusManager.getSharedManager().getCurrentLayer().setFocus("buttonEnter", FocusDisplayer.NavigationType.PROGRAMMATIC);
							} else
								showSlideoutContent("slideout_multiplayerInfo", multiplayerInfo.getDelegate());
							Analytics.logEvent("View Shown", "Multiplayer Info", "view");
							setRightFocusItem("buttonEnter");
						}
					}
				});
			} else {
				// Hides the menu view; the game controller is attached only when the
				// view-disappeared notification arrives.
				view.setOnScreen(false);
				NotificationCenter.getDefaultCenter().addObserver(this, "resumeGameAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
			}
		}
	}

	/**
	 * Acts once: it removes itself after the first authentication change, and pops the menu only
	 * if the user is signed out and this menu is still the current one.
	 */
	private void authenticationChanged(Notification n) {
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!ServicesManager.getInstance().getSignedIn() && view.getCurrentMenu() == MultiplayerDisplayerMenu.this) {
					view.popMenu();
				}
			}
		});
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
	}

	/**
	 * Acts once, handing the current game controller from MainApplication to the game scene.
	 */
	private void resumeGameAfterMenuClosed(Notification n) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
		view.saveGame.gameScene.setController(MainApplication.getMainApplication().getCurrentGameController());
	}

	protected abstract void invitationsChanged(Notification n);

}
