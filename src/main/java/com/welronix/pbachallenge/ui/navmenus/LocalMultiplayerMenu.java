/*
 * Quick-play menu variant for local multiplayer that opens a slideout to set up the opponent and
 * keeps the opponent row's subtitle in sync with the entered name. The setup panel is created once
 * in createSetup, which also subscribes to its name-change notification. opponent and showSlideout
 * both use that panel, so createSetup must have run before them. Each appearance reopens the
 * opponent slideout on row 0.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.LocalMultiplayerSetup;
import com.welronix.pbachallenge.ui.navcontent.QuickplaySetup;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class LocalMultiplayerMenu extends QuickPlayMenu
{
	private LocalMultiplayerSetup setup;
	
	public LocalMultiplayerMenu(MenuView view)
	{
		super("Multiplayer", view);
	}
	
	public void menuDidAppear()
	{
		menuOpen();
		setDefaultFocusItem();
	}

	public void menuDidReappear()
	{
		menuOpen();
		
		setDefaultFocusItem();
	}

	private void menuOpen()
	{
		opponent();
	}
	
	/**
	 * Called by name through NotificationCenter when the setup posts
	 * "PBAMultiplayerSetupPlayerNameUpdated".
	 */
	private void opponentNameUpdated(Notification note)
	{
		opponentItem.setSubtitle(setup.getOpponentName());
	}

	protected QuickplaySetup createSetup()
	{
		// Lazily creates a single setup and registers the observer once, so repeated calls neither
		// duplicate the observer nor lose entered data.
		if (setup == null)
		{
			setup = new LocalMultiplayerSetup(view.saveGame, view.getAnimation());
			NotificationCenter.getDefaultCenter().addObserver(
					this, "opponentNameUpdated", "PBAMultiplayerSetupPlayerNameUpdated", setup);
		}
		return setup;
	}

	protected void opponent()
	{
		showSlideoutContent("slideout_localMultiplayer", setup.getDelegate());
		setSelectedItemIndex(0, false);
	}

	protected void showSlideout(QuickplaySetup.Mode mode)
	{
		setup.setMode(view.getAnimation(), mode);
		showSlideoutContent("slideout_quickplay", setup.getDelegate());
	}

	/**
	 * Row 0 (the opponent row) drops its left, right and confirm actions and sends right and
	 * confirm focus to "buttonEnter" in the slideout.
	 */
	public FocusableItem createMenuFocusItem(int index, AnimationButton btn, FocusableItem previousLeaf)
	{
		ButtonFocusLeaf leaf = (ButtonFocusLeaf)super.createMenuFocusItem(index, btn, previousLeaf);
		if (index == 0)
		{
			leaf.setNavigationAction(FocusDisplayer.NavigationType.LEFT, null);
			leaf.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, null);
			leaf.setNavigationAction(FocusDisplayer.NavigationType.CONFIRM, null);
			leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "buttonEnter");
			leaf.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, "buttonEnter");
		}
		return leaf;
	}
}
