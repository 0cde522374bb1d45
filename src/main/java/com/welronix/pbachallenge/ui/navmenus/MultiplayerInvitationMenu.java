/*
 * Multiplayer submenu that MainMenu pushes in focus-navigation mode. Its first row is added with
 * inSubmenu false, so the inherited multiplayer() uses the inline slideout path. The View
 * Invitations row is enabled and pulsing only while invitations exist.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.gameservices.InviteManager;
import com.welronix.pbachallenge.gameservices.MultiplayerManager;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.userdata.SaveGameStateManager;
import com.welronix.util.Notification;

public class MultiplayerInvitationMenu extends MultiplayerDisplayerMenu {

	private static final String NEW_GAME = "New Game";
	private static final String RESUME = "Resume Game";

	private MainNavRowItem invitationItem;

	public MultiplayerInvitationMenu(MenuView view) {
		super("Multiplayer", view);
		
		addOpenMultiplayerContentMenuItem(NEW_GAME, null, null, false);
		invitationItem = addItem("View Invitations", null, null, "invitations");
		invitationItem.setEnabled(InviteManager.getInviteManager().invitationsAvailable());
		setScrolls(true);
		// invitationsChanged ignores its argument, so passing null is fine; these two calls set
		// the initial row state, which later notifications and reappearances keep current.
		invitationsChanged(null);
		menuWillReappear();
	}

	@Override
	public void menuWillReappear() {
		SaveGameStateManager gameStates = view.saveGame.gameStates;
		Game currentGame = gameStates.getCurrentGame();
		boolean resume = currentGame != null && (currentGame.isOnlineMultiplayer() || currentGame.isLocalMultiplayer());
		multiplayerItem.setPulsing(resume);
		multiplayerItem.setTitle(resume ? RESUME : NEW_GAME);

	}
	
	void invitations() {
		MultiplayerManager.getMultiplayerManager().showInvitationInboxUI();
	}

	@Override
	protected void invitationsChanged(Notification n) {
		boolean available = InviteManager.getInviteManager().invitationsAvailable();
		invitationItem.setEnabled(available);
		invitationItem.setPulsing(available);
	}
}
