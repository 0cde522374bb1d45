/*
 * Builds the main menu screen. It adds a bottom button tab, a logo, a daily spinner button and an
 * online tournament button. It places them using the screen size and the sizes of the animation's
 * sequences, and shows or hides all four together as alternate content. It also runs the online
 * tournament entry flow and the quit-to-home confirmation, and keeps the focus links of the top
 * bar and the spinner pointing at the current items. The button tab must exist before the layout
 * step, because its height and side width feed the logo position.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.gameservices.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.OnlineTournamentEntryDialog;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.navmenus.MainMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.ui.Director;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.welronix.util.Size;

/**
 * The main menu view. Its initial menu is a {@link MainMenu}, one of the
 * {@link MainNavMenu} subclasses.
 */
public class MainMenuView extends MenuView {
	private MainMenuButtonsTab buttonsTab;
	private PBALogoView logoView;
	public final DailySpinnerButton dailySpinButton;
	public OnlineTournamentButton onlineTournamentButton;

	public MainMenuView(SaveGame saveGame) {
		super(saveGame);
		if (MainApplication.getMainApplication().hasFocusNavigation())
			setMenuFocusLayer(FocusManager.getSharedManager().getCurrentLayer());

		buttonsTab = new MainMenuButtonsTab(saveGame);

		logoView = new PBALogoView(saveGame);
		Size menuSize = getAnimation().getSequence("list_static").getSize(null);
		float topBarHeight = TopBar.getSharedTopBar().getHeight();
		float bottomBarHeight = buttonsTab.getTabHeight();
		float rightContentAreaWidth = getButtonTab().getSideWidth();

		int logoX;
		// With no right-hand side area, the logo sits flush with the right screen edge: a 300-wide
		// logo on a 1280 screen gives 980. Otherwise the logo is centred in the gap between the
		// menu list and the side area: menu 400, logo 300 and side 200 give 400 + (1280 − 400 −
		// 300 − 200) × 0.5 = 590.
		if (rightContentAreaWidth == 0) {
			logoX = (int) (Director.screenSize.width - logoView.getWidth());
		} else {
			logoX = (int) ((menuSize.width
					+ (Director.screenSize.width - menuSize.width - logoView.getWidth() - rightContentAreaWidth) * 0.5f));
		}
		// Centres the logo vertically between the top bar and the bottom tab: screen height 720,
		// bars of 60 and 100 and a logo of 200 give (720 − 60 − 100 − 200) × 0.5 + 60 = 240.
		int logoY = (int) ((Director.screenSize.height - topBarHeight - bottomBarHeight - logoView.getHeight()) * 0.5f + topBarHeight);
		logoView.setPosition(logoX, logoY);

		Size navTabSize = getAnimation().getSequence("menuNav").getSize(null);
		float topGap = navTabSize.height;
		float bottomGap = menuSize.height;
		dailySpinButton = new DailySpinnerButton(saveGame);
		// Starts out pointing at the first row's focus leaf; updateAuxiliaryFocusNavigation later
		// repoints it at the current menu's top item.
		dailySpinButton.setNextDownFocus("menuItem0");
		dailySpinButton.setTarget(saveGame.dailySpin, "openDailySpinner");
		saveGame.dailySpin.refreshDailySpinnerAvailable();
		// Takes the screen height minus the top bar, nav tab and menu list heights, halves what is
		// left after the button, then offsets by the top bar: 720, 60, 80, 400 and a 100-high
		// button give (720 − 60 − 80 − 400 − 100) × 0.5 + 60 = 100.
		int spinnerY = (int) ((Director.screenSize.height - topBarHeight - topGap - bottomGap - dailySpinButton
				.getHeight()) * 0.5f + topBarHeight);
		dailySpinButton.setY(spinnerY);
		dailySpinButton.setAnimationTime(logoView.getAnimationTime());
		
		OnlineTournament tourney = OnlineTournament.getActiveOnlineTournament();
		onlineTournamentButton = new OnlineTournamentButton(saveGame, tourney);
		onlineTournamentButton.setY(dailySpinButton.getY());
		onlineTournamentButton.setX(dailySpinButton.getWidth()*.95f);
		onlineTournamentButton.setAnimationTime(logoView.getAnimationTime());	
		onlineTournamentButton.show();
		onlineTournamentButton.addListener(new AnimationButton.Listener() {
			@Override
			public void buttonClicked(AnimationButton button) {

				if(TimeUtils.hasServerTime())	{
					final SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
					Game currGame = saveGame.gameStates.getCurrentGame();
					// A tournament game already in progress is resumed rather than entered again.
					// Menu input is blocked, the scene moves to the game's location and waits for
					// the alley, and the menu then goes off screen; the observer finishes the
					// start once the menu reports it has disappeared.
					if(currGame != null && currGame.getGameType() == Game.GameType.OnlineTournament)	{
						saveGame.gameScene.getMainMenu().setInteractionEnabled(false);
						saveGame.gameScene.setLocation(currGame.getLocation());
						saveGame.gameScene.getAlley().waitAlleyLoaded();
						NotificationCenter.getDefaultCenter().addObserver( MainMenuView.this, "startOnlineTournamentAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
						saveGame.gameScene.getMainMenu().setOnScreen(false);
					}
					else
					{
						OnlineTournamentEntryDialog onlineDialog = new OnlineTournamentEntryDialog( SaveManager.getCurrentSaveGameOrNull(), OnlineTournament.getActiveOnlineTournament());
						onlineDialog.display();
					}
				}
				else	{
					AnimationDialog block = AnimationDialog.createDialog(null, "No internet?", "You must have an internet connection to particpate", "", "OK", null );
					block.show();
				}
			}
		});

	}

	/**
	 * Re-enables menu input and unregisters itself first, so it runs once per resume. It then
	 * hands the scene to the controller for the current game state, or puts the menu back on
	 * screen when no controller exists.
	 */
	private void startOnlineTournamentAfterMenuClosed(Notification notification)	{
		saveGame.gameScene.getMainMenu().setInteractionEnabled(true);
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null );
		GameController controller = GameControllerFactory.getCurrentGameController(saveGame.gameStates.getCurrentState());
		if(controller != null)
			saveGame.gameScene.setController(controller);
		else
			saveGame.gameScene.getMainMenu().setOnScreen(true);
	}
	
	public MainMenuButtonsTab getButtonTab() {
		return buttonsTab;
	}

	@Override
	public String getRightFocusItem() {
		return "button_info";
	}

	@Override
	protected Animation loadAnimation() {
		return Animation.load("menu_main.animation", true);
	}

	@Override
	protected MainNavMenu getInitialMenu() {
		return new MainMenu(this);
	}

	@Override
	public void popMenu() {
		// With only the root menu left and slideout content showing, back closes the content and
		// clears the row selection instead of popping a menu; setting −1 posts the row-changed
		// notification if a row was selected.
		if (getMenus().size() == 1 && getDisplayingContent()) {
			hideSlideoutContent(false);
			((MainNavMenu) getMenus().get(0)).setSelectedItemIndex(-1, true);
		} else {
			super.popMenu();
		}
	}

	@Override
	protected void popRootMenu() {
		// Leaving while in a multiplayer room needs the player's confirmation; declining keeps the
		// menu.
		if (PBARoom.pausingActivityWillLeaveMultiplayerRoom((saveGame))) {
			if (!PBARoom.confirmLeaveGame(""))
				return;

			// Any of the state, the context or the game may be null. Only a live online
			// multiplayer game whose room is still connected is recorded as a forfeited series.
			GameContext context = null;
			GameState state = saveGame.gameData.currentGame;
			if (state != null)
				context = state.getCurrentGameContext();
			Game game = null;
			if (context != null)
				game = context.game();

			if ((game != null) && (game.isOnlineMultiplayer()) && (!game.isGameOver())
					&& (game.getRoom().getRoom().getRoomState() == MultiplayerRoom.State.CONNECTED)) {
				saveGame.gameStates.finishGameSeries(saveGame.gameStates.getCurrentState(),
						GameState.GameFinishReason.FORFEITED);
			}

			// This path quits without the random-message dialog.
			quit();
			return;
		}

		String[] exitMessages = { "Make sure to return all rented shoes and bowling balls before exiting the premises.",
				"If pins fall in a bowling center and no one is around to see it, do they still count?",
				"You know what they say, “All work and no play makes Jack a dull bowler.”",
				"If at first you don't succeed, bowl, bowl, again!",
				"We understand if you want to take a break to improve your bowling game in real life.",
				"What's in a lane? Would an oil pattern, by any other name, roll as many strikes?\n- Bowleo and Juliet Act II Scene II",
				"Life is just a bowling center full of turkeys. Wait...that didn't come out right...",
				"Few can resist the lure of the lanes: The thunder of the pins. The thrill of victory. You'll be back.", };

		// Pushes a focus layer for the dialog; on cancel the layer is removed again so focus
		// returns to the menu.
		FocusLayer dialogLayer = FocusManager.getSharedManager().pushLayer();
		String message = exitMessages[Random.sharedRandom.nextInt(exitMessages.length)];
		DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, "Quit to Home Screen", 
				message, "Quit playing?", "Quit", "Cancel");
		// On the TV variant, the escape result also counts as a choice to quit.
		if (result == DialogView.DialogResult.OK
				|| (result == DialogView.DialogResult.ESCAPE && MainApplication.getMainApplication().isTVVariant())) {
			quit();
		} else {
			FocusManager.getSharedManager().removeLayer(dialogLayer);
		}
	}

	private void quit() {
		Director.popScene();
	}

	@Override
	public void willMoveToWindow(Window newWindow) {
		// Runs only when the view is attached to a window. The top bar's right link follows the
		// logo's visibility and the current menu takes default focus, both before the superclass
		// handles the move.
		if (newWindow != null) {
			TopBar.getSharedTopBar().setFocusNavigationRight(
					getTopBarFocusNavigationRight(logoView.isVisible()));
			getCurrentMenu().setDefaultFocusItem();
		}
		super.willMoveToWindow(newWindow);
	}

	@Override
	protected void setAlternateContentVisible(boolean shouldBeVisible) {
		// Updates the top bar link first, then shows or hides all four pieces of alternate content
		// together; the tournament button field is not final, so it is checked for null.
		TopBar.getSharedTopBar().setFocusNavigationRight(getTopBarFocusNavigationRight(shouldBeVisible));
		if (shouldBeVisible) {
			logoView.show();
			buttonsTab.show();
			dailySpinButton.show();
			if(onlineTournamentButton != null)
				onlineTournamentButton.show();
		} else {
			buttonsTab.hide();
			logoView.hide();
			dailySpinButton.hide();
			if(onlineTournamentButton != null)
				onlineTournamentButton.hide();
		}
	}
		
	@Override
	protected void updateAuxiliaryFocusNavigation() {
		dailySpinButton.setNextDownFocus(getCurrentMenu().getTopMostFocusItem());
	}

	/**
	 * When alternate content is visible, the right link goes to the inbox button if the app has an
	 * inbox, else to the URL button if URLs can be viewed, else to the tab; it is null when the
	 * content is hidden.
	 */
	private String getTopBarFocusNavigationRight(boolean alternateContentVisible) {
		return alternateContentVisible ? (MainApplication.getMainApplication().hasInbox() ? "button_generic_glow":
			(MainApplication.getMainApplication().canViewURLs() ? "button_facebook": "tab")) :
			null;
	}

}
