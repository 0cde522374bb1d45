/*
 * Drives the quick-play setup screen: three rows (opponent, location, oil pattern) each open a
 * shared slideout whose content comes from one QuickplaySetup, chosen by createSetup. Row actions
 * and focus navigation call into setup (switch mode, scroll the selection, move focus into the
 * content), and setup posts notifications back that refresh row subtitles or force a mode change
 * with refocusing. Row indices 0, 1 and 2 are tied to the three modes and are hard-coded in
 * several methods, so the order in which rows are added matters.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.QuickplaySetup;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class QuickPlayMenu extends MainNavMenu {

	/**
	 * Field initializers run after the super constructor returns, so createSetup can already read
	 * view. This field must stay declared above the row fields, whose initializers read setup.
	 */
	private QuickplaySetup setup = createSetup();

	/**
	 * Rows are added in declaration order, giving Opponent index 0, Location 1 and Oil Pattern 2,
	 * which changeMode and the opponent, location and oil methods hard-code. The last argument is
	 * the action name, matching those methods.
	 */
	protected MainNavRowItem  opponentItem = addItem("Opponent", setup.getSelectedItemName(QuickplaySetup.Mode.OPPONENT), "opponent"), 
	locationItem = addItem("Location", setup.getSelectedItemName(QuickplaySetup.Mode.LOCATION), "location"),
	oilItem = addItem("Oil Pattern", setup.getSelectedItemName(QuickplaySetup.Mode.OIL_PATTERN), "oil");

	protected QuickPlayMenu(MenuView view) {
		this("Practice", view);
	}

	public QuickPlayMenu(String title, MenuView view) {
		super(title, view);

		// Oil Pattern is enabled only if setup currently allows choosing oil; settingsChanged
		// checks this again after every location change.
		oilItem.setEnabled(setup.canSelectOil());

		// The second argument names the handler method, so renaming settingsChanged or changeMode
		// breaks the link.
		NotificationCenter.getDefaultCenter().addObserver(this, "settingsChanged", "PBQuickplaySettingsChanged", setup);
		NotificationCenter.getDefaultCenter().addObserver(this, "changeMode", "PBQuickplayModeNeedsChange", setup);
		setSelectedItemIndex(0, false);
	}

	/**
	 * Called from a field initializer, so an override runs before the subclass's own fields are
	 * set.
	 */
	protected QuickplaySetup createSetup() {
		return new QuickplaySetup(view.saveGame);
	}
	
	/**
	 * Refreshes only the subtitle of the row for setup's current mode, using that mode's selected
	 * item name.
	 */
	private void settingsChanged(Notification note) {
		QuickplaySetup.Mode mode = setup.getMode();
		String newName = setup.getSelectedItemName(mode);
		MainNavRowItem changedItem;
		switch (mode) {
		case LOCATION:
			changedItem = locationItem;
			break;
		case OIL_PATTERN:
			changedItem = oilItem;
			break;
		case OPPONENT:
			changedItem = opponentItem;
			break;
		default:
			changedItem = null;
			break;
		}
		changedItem.setSubtitle(newName);
		
		// A location change can change whether oil is selectable and which oil name applies, so
		// the Oil row is refreshed as well.
		if (mode == QuickplaySetup.Mode.LOCATION) {
			oilItem.setEnabled(setup.canSelectOil());
			oilItem.setSubtitle(setup.getSelectedItemName(QuickplaySetup.Mode.OIL_PATTERN));
		}
	}
	
	private void changeMode(Notification note) {
		final QuickplaySetup.Mode mode = (QuickplaySetup.Mode) note.getUserInfo().get("mode");
		int index = 0;
		switch (mode) {
		case LOCATION:
			index = 1;
			break;
		case OIL_PATTERN:
			index = 2;
			break;
		case OPPONENT:
			index = 0;
			break;
		}
		setSelectedItemIndex(index, true);
		
		final int finalIndex = index;
		// Example: mode LOCATION with setup's selection at 3 records menuItem1 as the list group's
		// last focus and then focuses shopItem3.
		Director.runOnMainThread(new Runnable() {
			public void run() {
				showSlideout(mode);
				FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
				// Recording the row as last focused means navigating back to the list lands on
				// this mode's row, not on the one focused before.
				layer.getFocusGroup("menuListGroup", true).setLastFocused(layer.getFocusItem("menuItem"+finalIndex));
				String select = "shopItem"+setup.getSelectedItemIndex(mode);
				layer.setFocus(select, FocusDisplayer.NavigationType.PROGRAMMATIC);
			}
		});
	}

	private MainNavRowItem addItem(String title, String subtitle, String action) {
		MainNavRowItem item = new MainNavRowItem(title, subtitle, null, action);
		item.setSelectable(true);
		addItem(item);
		return item;
	}

	@Override
	public void menuDidAppear() {
		super.menuDidAppear();
		Analytics.logEvent("View Shown", "Quickplay", "view");
		showSlideout(QuickplaySetup.Mode.OPPONENT);
	}

	@Override
	public void slideoutDidAppear() {
		// The exact class check keeps subclasses from showing the quick-play tutorial.
		if (this.getClass() == QuickPlayMenu.class) {
			Tutorials.display(view.saveGame, Tutorials.Message.QUICKPLAY_MENU, false);
		}
	}

	@Override
	public void menuDidReappear() {
		super.menuDidReappear();
		QuickplaySetup.Mode mode = setup.getMode();
		if (mode == null)
			mode = QuickplaySetup.Mode.OPPONENT;
		showSlideout(mode);
	}

	@Override
	public FocusableItem createMenuFocusItem(int itemIndex, AnimationButton button, FocusableItem previous) {
		// On every row, left and right step setup's selection by -1 and +1, confirm calls
		// focusRightContent, and clickOnFocus runs the row's action as soon as it gains focus.
		ButtonFocusLeaf leaf = (ButtonFocusLeaf) super.createMenuFocusItem(itemIndex, button, previous);
		leaf.setTarget(this);
		leaf.setNavigationAction(FocusDisplayer.NavigationType.LEFT, "scrollLeft");
		leaf.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, "scrollRight");
		leaf.setNavigationAction(FocusDisplayer.NavigationType.CONFIRM, "focusRightContent");
		leaf.setClickOnFocus(true);
		return leaf;
	}

	protected void opponent() {
		showSlideout(QuickplaySetup.Mode.OPPONENT);
		setSelectedItemIndex(0, false);
	}

	private void location() {
		showSlideout(QuickplaySetup.Mode.LOCATION);
		setSelectedItemIndex(1, false);
	}

	private void oil() {
		showSlideout(QuickplaySetup.Mode.OIL_PATTERN);
		setSelectedItemIndex(2, false);
	}
	
	private void scrollLeft() {
		setup.scroll(-1);
	}
	
	private void scrollRight() {
		setup.scroll(1);
	}
	
	protected void focusRightContent() {
		String nextFocus;
		// If the current mode's selected item is locked, focus goes to that shop item (for example
		// shopItem2); otherwise it goes to the enter button.
		if (setup.isSelectedItemLocked(setup.getMode())) {
			nextFocus = "shopItem"+setup.getSelectedItemIndex(setup.getMode());
		} else {
			nextFocus = "buttonEnter";
		}
		FocusManager.getSharedManager().getCurrentLayer().setFocus(nextFocus, FocusDisplayer.NavigationType.CONFIRM);
	}

	protected void showSlideout(QuickplaySetup.Mode mode) {
		// setMode runs only on a real change, so selecting the current row again just shows the
		// content again.
		if (setup.getMode() != mode) {
			setup.setMode(view.getAnimation(), mode);
		}
		showSlideoutContent("slideout_quickplay", setup.getDelegate());
	}

	public static void openQuickplayMenu(SaveGame saveGame) {
		MainMenuView view = saveGame.gameScene.getMainMenu();
		// Popping to the root first puts the new menu directly above it; the push is not animated.
		view.popToRoot();
		view.pushMenu(new QuickPlayMenu(view), false);
	}
}
