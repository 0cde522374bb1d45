/*
 * Builds the top-level menu of Play, Practice, an optional Multiplayer row and the profile row,
 * and keeps each row's pulse highlight in step with the saved game state. Each row's last addItem
 * argument names a private handler in this class, and notification observers and MethodRunner
 * calls also reach methods by name, so renaming any of them breaks the link with no compile error.
 * Pulse state is recomputed on construction, on invitation or boot notifications, and whenever the
 * menu appears or reappears; after appearing, the menu also checks whether an abandoned
 * multiplayer game should be recorded as a forfeit.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.google.InviteManager;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.GameDataBackup;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGameStateManager;
import com.welronix.pbachallenge.util.DeepLinkManager;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

public class MainMenu extends MultiplayerDisplayerMenu {

	MainNavRowItem careerItem;
	MainNavRowItem quickplayItem;

	public MainMenu(MainMenuView initView) {
		super("Main Menu", initView);
		careerItem = addItem("Play", null, null, "career");
		quickplayItem = addItem("Practice", null, null, "quickplay");
		// The Multiplayer row exists only with Google game services, so multiplayerItem stays null
		// otherwise; with focus navigation it opens a submenu instead of an inline slideout.
		if (MainApplication.getMainApplication().hasGoogleGameServices()) {
			boolean inSubmenu = MainApplication.getMainApplication().hasFocusNavigation();
			addOpenMultiplayerContentMenuItem("Multiplayer", null, "google_controller_icon_multiplayer.ctx", inSubmenu);
		}
		addItem("Profile, Stats, Trophies", null, null, "scoreSheet");

		setScrolls(true);
		// Queued on the main thread rather than called directly; the string must match
		// updateMenuState exactly.
		Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "updateMenuState"));
		NotificationCenter.getDefaultCenter().addObserver(this, "bootedFromMultiplayerGame", "PBARemotePlayerBooted", null);
		// Both spinner notifications are observed only when this save game's dailySpin object
		// sends them, and they share one handler.
		NotificationCenter.getDefaultCenter().addObserver(this, "dailySpinnerAvailabilityChanged", "enableDailySpinner", initView.saveGame.dailySpin);
		NotificationCenter.getDefaultCenter().addObserver(this, "dailySpinnerAvailabilityChanged", "disableDailySpinner", initView.saveGame.dailySpin);
	}

	@Override
	protected void invitationsChanged(Notification n) {
		updateMenuState();
	}

	/**
	 * Derives one pulse flag per row from the current tournament and game. Career pulses only for
	 * a tournament whose circuit is available and not expired. Practice pulses only when a game
	 * exists that is not an online tournament, not multiplayer, and has no circuit at all. For
	 * example, a tournament in an expired circuit makes hasCareerGameInProgress false but leaves
	 * currentCircuit non-null, so neither Career nor Practice pulses.
	 */
	public void updateMenuState() {
		SaveGameStateManager gameStates = view.saveGame.gameStates;

		Tournament currentTournament = gameStates.getCurrentTournament();
		Circuit currentCircuit = currentTournament == null ? null : Circuit.getCircuitContainingTournament(currentTournament);
		boolean hasCareerGameInProgress = currentCircuit != null && currentCircuit.isAvailable() && !currentCircuit.isExpired();
		Game currentGame = gameStates.getCurrentGame();
		boolean hasTournamentGameInProgress = currentGame != null && currentGame.getGameType() == Game.GameType.OnlineTournament;
		boolean hasMultiplayerGameInProgress = currentGame != null && (currentGame.isOnlineMultiplayer() || currentGame.isLocalMultiplayer());
		boolean hasQuickplayGameInProgress = !hasTournamentGameInProgress && !hasCareerGameInProgress && currentCircuit == null && currentGame != null && !hasMultiplayerGameInProgress;
		// Invitations count only in submenu mode; otherwise the Multiplayer row pulses only for a
		// multiplayer game in progress.
		boolean invitationAvailable = multiplayerInSubmenu && InviteManager.getInviteManager().invitationsAvailable();

		careerItem.setPulsing(hasCareerGameInProgress);
		quickplayItem.setPulsing(hasQuickplayGameInProgress);
		if (multiplayerItem != null)
			multiplayerItem.setPulsing(hasMultiplayerGameInProgress || invitationAvailable);
	}

	/**
	 * Rewires the focus links around the daily spin button when it is enabled or disabled: the
	 * menu list's up neighbour, the top bar's left target and the button's down target. Nothing
	 * changes when the current focus layer has no menuListGroup.
	 */
	void dailySpinnerAvailabilityChanged(Notification notification) {
		FocusGroup menuListFocus = FocusManager.getSharedManager().getCurrentLayer().getFocusGroup("menuListGroup", false);
		if (menuListFocus != null) {
			menuListFocus.setNextFocus(FocusDisplayer.NavigationType.UP, getUpFocusItem());
			TopBar.getSharedTopBar().setFocusNavigationLeft("button_dailyspinner");
			((MainMenuView) this.view).dailySpinButton.setNextDownFocus(getTopMostFocusItem());
		}
	}

	private void career() {
		// Logged only before the first game has been played.
		if (NewUserHandler.getGamesPlayed() == 0) {
			Analytics.logEvent("Play clicked");
		}
		nonMultiplayerItemClicked();
		// Without login info, the circuit list and the profile score sheet are pushed together in
		// one call.
		if (!HumanPlayer.hasLoginInfo()) {
			view.pushMenus(true, new CircuitList(view, null), new ScoreSheetMenu(view, true));
		} else
			view.pushMenu(new CircuitList(view, null), true);
	}

	private void quickplay() {
		nonMultiplayerItemClicked();
		SaveGameStateManager gameStates = view.saveGame.gameStates;
		// Resume is offered only when a current game exists and the current state belongs to a
		// practice series; otherwise a fresh practice menu opens.
		if (gameStates.getCurrentGame() != null && gameStates.getCurrentState().getSeries() instanceof GameSeries.PracticeGameSeries) {
			view.pushMenu(new NewOrResume(view, true), true);
		} else if (!HumanPlayer.hasLoginInfo()) {
			view.pushMenus(true, new QuickPlayMenu(view), new ScoreSheetMenu(view, true));
		} else
			view.pushMenu(new QuickPlayMenu(view), true);
	}

	private void localMultiplayer() {
		GameState gameState = view.saveGame.gameStates.getCurrentState();
		if (gameState.getCurrentGameContext() != null && gameState.getCurrentGameContext().game() != null && gameState.getTournament() == null
				&& gameState.getCurrentGameContext().game().isLocalMultiplayer()) {
			view.pushMenu(new NewOrResume(view, false), true);
		} else if (!HumanPlayer.hasLoginInfo()) {
			view.pushMenus(true, new LocalMultiplayerMenu(view), new ScoreSheetMenu(view, true));
		} else
			view.pushMenu(new LocalMultiplayerMenu(view), true);
	}

	@Override
	public boolean isExclusiveSelect() {
		return true;
	}

	private void bootedFromMultiplayerGame(Notification n) {
		Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "updateMenuState"));
	}

	private void scoreSheet() {
		nonMultiplayerItemClicked();
		view.pushMenu(new ScoreSheetMenu(view, false), true);
	}

	@Override
	public void menuWillAppear() {
		doLoadGameAndUpdateMenuStateOnMainThread();
	}

	/**
	 * Appear callbacks may arrive off the main thread; in that case the work is queued by method
	 * name, so the target must keep its name.
	 */
	private void doLoadGameAndUpdateMenuStateOnMainThread() {
		if (!Director.isMainThread()) {
			Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "doLoadGameAndUpdateMenuState"));
		} else {
			doLoadGameAndUpdateMenuState();
		}
	}

	private void doLoadGameAndUpdateMenuState() {
		updateMenuState();
		// Index -1 clears the selection, and the superclass override then also clears the right
		// focus item and the visible slideout content.
		setSelectedItemIndex(-1, true);
		GameDataBackup.backupIfNecessary(view.saveGame);
		// The deep-link check is queued with a 1f delay instead of running inline.
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				DeepLinkManager.CheckForMainMenuActions(view.saveGame);
			}
		}, 1f);
	}

	@Override
	public void menuDidAppear() {
		super.menuDidAppear();
		checkForMultiplayerForfeits();
	}

	@Override
	public void menuWillDisappear() {
		super.menuWillDisappear();
	}

	@Override
	public void menuWillReappear() {
		doLoadGameAndUpdateMenuStateOnMainThread();
	}

	@Override
	public void menuDidReappear() {
		super.menuDidReappear();
		checkForMultiplayerForfeits();
	}

	/**
	 * Runs after the menu has appeared or reappeared. A forfeit is applied only when no
	 * multiplayer game is current, and the dialog shows only when the stats call reports that it
	 * recorded one.
	 */
	private void checkForMultiplayerForfeits() {
		SaveGameStateManager gameStates = view.saveGame.gameStates;
		Game currentGame = gameStates.getCurrentGame();
		boolean isInMultiplayerGame;
		isInMultiplayerGame = currentGame != null && (currentGame.isOnlineMultiplayer() || currentGame.isLocalMultiplayer());

		if (!isInMultiplayerGame) {
			if (view.saveGame.gameData.stats.applyForfeitForAbandonedMultiplayerGame()) {
				AnimationDialog.showDialog(view.saveGame, "Multiplayer Game Forfeited",
						"You lost the multiplayer game you were playing because you left during the game.", "Forfeit Recorded", "OK", null);
			}
		}
	}

}
