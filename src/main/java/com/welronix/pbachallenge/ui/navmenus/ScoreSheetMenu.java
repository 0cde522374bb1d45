/*
 * Runs the Profile, Career Stats and Trophy Room menu. Career Stats and Trophy Room stay disabled
 * until HumanPlayer has login info, and the menu refuses to close without it. Profile content is
 * created on the first visit, and its login notifications re-enable those rows or, when
 * popMenuOnLogin is set, pop this menu once the login is confirmed. Opening Stats or Trophies
 * deactivates the profile first.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.Profile;
import com.welronix.pbachallenge.ui.navcontent.Stats;
import com.welronix.pbachallenge.ui.navcontent.TrophyRoom;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class ScoreSheetMenu extends MainNavMenu {

	private Profile profile;
	/**
	 * Set after this menu pops itself on login; from then on profile() ignores calls.
	 */
	private boolean popping;

	private MainNavRowItem stats, trophies;
	/**
	 * Taken from the constructor: when true, a confirmed login pops this menu instead of showing
	 * the profile again.
	 */
	private boolean popMenuOnLogin;

	public ScoreSheetMenu(MenuView view, boolean returnToPreviousMenuOnLogIn) {
		super("Profile, Stats, Trophies", view);
		this.popMenuOnLogin = returnToPreviousMenuOnLogIn;

		// Rows get indices Profile 0, Career Stats 1 and Trophy Room 2, as the
		// setSelectedItemIndex calls below assume. The action strings name the methods.
		addItem("Profile", null, null, "profile").setSelectable(true);
		stats = addItem("Career Stats", null, null, "stats");
		trophies = addItem("Trophy Room", null, null, "trophies");

		stats.setSelectable(true);
		trophies.setSelectable(true);

		if (!HumanPlayer.hasLoginInfo()) {
			stats.setEnabled(false);
			trophies.setEnabled(false);

			setSelectedItemIndex(0, false);
		}
	}

	@Override
	public FocusableItem createMenuFocusItem(int itemIndex, AnimationButton button, FocusableItem previous) {
		ButtonFocusLeaf item = (ButtonFocusLeaf) super.createMenuFocusItem(itemIndex, button,
				previous);
		// Row 0 hands right-navigation to focusProfile so the Profile content picks its own focus
		// target; the other rows move focus to contentGroup.
		if (itemIndex == 0) {
			item.setTarget(this);
			item.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, "focusProfile");
		} else {
			item.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "contentGroup");
		}
		item.setClickOnFocus(true);
		return item;
	}

	private void focusProfile() {
		// Does nothing until profile() has created the Profile.
		if (profile != null) {
			profile.focusFromList();
		}
	}

	@Override
	public void menuDidAppear() {
		super.menuDidAppear();
		// Without login the profile slideout opens at once, since the other rows are disabled.
		if (!HumanPlayer.hasLoginInfo()) {
			profile();
		}

		Analytics.logEvent("View Shown", "Score Sheet", "view");
	}

	@Override
	public void menuWillDisappear() {
		if (profile != null) {
			profile.deactivate();
		}
	}

	@Override
	public boolean menuShouldDisappear() {
		// Leaving is blocked while there is no login info; the dialog text depends on whether
		// Google game services are available.
		if (!HumanPlayer.hasLoginInfo()) {
		    String message;
		    if (MainApplication.getMainApplication().hasGoogleGameServices()) {
			message = "You must sign in to Google Play Games or enter a name to use.";
		    } else {
			message = "You must enter a name to use or connect using Facebook.";
		    }
			AnimationDialog.showDialog(view.saveGame, "Profile Setup Required", message, "", "OK", null);
			return false;
		}
		return true;
	}

	public void profile() {
		if (!popping) {
			setSelectedItemIndex(0, false);
			// The Profile and both observers are set up only once; later calls just activate it
			// and show it again.
			if (profile == null) {
				profile = new Profile(view.getAnimation());
				NotificationCenter.getDefaultCenter().addObserver(this, "loginStatusChanged",
						"PBProfileLoginStatusChanged", profile);
				NotificationCenter.getDefaultCenter().addObserver(this, "loginConfirmed",
						"PBProfileLoginConfirmed", profile);
			}
			profile.activate();
			showSlideoutContent(profile.getSequenceName(), profile.getDelegate());
			Analytics.logEvent("View Shown", "Profile", "view");
		}
	}

	private void loginStatusChanged(Notification note) {
		boolean loggedIn = HumanPlayer.hasLoginInfo();
		stats.setEnabled(loggedIn);
		trophies.setEnabled(loggedIn);
	}

	private void loginConfirmed(Notification note) {
		boolean loggedIn = HumanPlayer.hasLoginInfo();

		if (loggedIn && popMenuOnLogin) {
			// "Signed in" is logged only when no games have been played yet.
			if (NewUserHandler.getGamesPlayed() == 0) {
				Analytics.logEvent("Signed in");
			}
			view.popMenu();
			// Set right after the pop, so any later profile() call on this menu does nothing.
			popping = true;
		} else {
			showSlideoutContent(profile.getSequenceName(), profile.getDelegate());
		}
	}

	private void stats() {
		if (profile != null) {
			profile.deactivate();
		}
		// A new Stats is built on every visit rather than cached, and the same holds for
		// TrophyRoom.
		Stats stats = new Stats(view.saveGame, view.getAnimation());
		Analytics.logEvent("View Shown", "Career Stats", "view");
		showSlideoutContent("slideout_stats", stats.getDelegate());
		setSelectedItemIndex(1, false);
	}

	private void trophies() {
		if (profile != null) {
			profile.deactivate();
		}
		Analytics.logEvent("View Shown", "Trophy Room", "view");
		showSlideoutContent("slideout_trophies", new TrophyRoom(view.saveGame, view.getAnimation())
				.getDelegate());
		setSelectedItemIndex(2, false);
	}
}
