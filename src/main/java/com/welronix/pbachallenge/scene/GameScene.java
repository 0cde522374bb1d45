/*
 * Hosts the bowling screen: the alley, its reflection buffer, a fader that hides the alley while a
 * venue loads, and menu and controller views, all kept in draw order by GameSceneLayers. One
 * Controller drives the scene at a time, and it is activated only after the scene has first
 * appeared. A location change fades the fader in, loads the venue into the alley or waits for its
 * download, and fades the fader out when the alley reports it has loaded. A stack of key views
 * decides which view receives key events. On the first appearance per process the launch ad runs,
 * and then a player with no placement in the opening tournament is sent straight into it.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.object.ReflectionBuffer;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.IntroDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.RecoveryManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

import java.util.ArrayList;
import java.util.List;

public class GameScene extends Scene implements TopBar.TopBarDisplayingScene, AnimationDialog.KeyViewResetter
{
	/**
	 * Time for a full fade between opacity 0 and 1; a partial fade-in in setLocation uses only the
	 * remaining fraction of it.
	 */
	private static final float ALLEY_FADE_DURATION = 0.25f;
	
	/**
	 * Scene and save point at each other: the constructor sets saveGame.gameScene to this scene,
	 * and firstTimeGame and MenuController reach the scene through that link.
	 */
	public final SaveGame saveGame;

	/**
	 * Created on the first location change; it covers the alley while a venue loads and is hidden
	 * again once loading ends.
	 */
	private View alleyFader;
	private Controller controller;
	private FocusDisplayer focusDisplayer;
	private AlleyView alley;
	private ReflectionBuffer reflection;
	private MainMenuView mainMenuView;
	/**
	 * Stack of views wanting key events; the last entry receives them. The constructor pushes the
	 * scene itself first.
	 */
	private List<View> keyViews;
	
	/**
	 * Static, so it outlives this scene: once the post-launch flow has run, later GameScene
	 * instances skip the ad and the first-game check, and restore the last location on
	 * construction.
	 */
	private static boolean launched;
	
	private Location currentLocation;
	/**
	 * Set when the current location's venue package is not available yet; locationLoaded then
	 * applies the location when PBAVenueLoadFinished names it, and a later location change clears
	 * it.
	 */
	private boolean cantLoadCurrentLocationBecauseItIsntDownloadedYet;
	
	/**
	 * Becomes true on the first sceneDidAppear; until then setController stores controllers
	 * without activating them.
	 */
	private boolean shown;
	Vector3 tempVector = new Vector3();
	Point3D tempPoint = new Point3D();
	
	public static interface GameSceneView
	{
		public GameSceneLayers getGameSceneLayer();
	}

	/**
	 * When focus navigation is used, focus is reset to a root layer whose only valid root is this
	 * scene. The MenuController is stored but not activated, since shown is still false. The last
	 * location is restored only if the launch flow already ran or the opening tournament has a
	 * placement; otherwise skipToFirstGame picks the venue later.
	 */
	public GameScene(SaveGame saveGameToUse)
	{
		saveGame = saveGameToUse;
		saveGame.gameScene = this;
		
		if (MainApplication.getMainApplication().hasFocusNavigation())
		{
			focusDisplayer = FocusManager.getSharedManager().getDisplayer();
			FocusManager.getSharedManager().popToRootLayer();
			FocusManager.getSharedManager().getCurrentLayer().clearValidRootViews();
			FocusManager.getSharedManager().getCurrentLayer().addValidRootView(this);
			FocusManager.getSharedManager().getCurrentLayer().setFocus((String)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
		}
		
		alley = new AlleyView(this);
		alley.setSize(Director.screenSize);
		addSubview(alley);
		
		reflection = new ReflectionBuffer(alley);
		addSubview(reflection);
		alley.setReflectionBuffer(reflection);
		
		keyViews = new ArrayList<View>();
		pushKeyView(this);
		
		addSubview(getMainMenu());
		
		setController(new MenuController(saveGame));
		
		Circuit introCircuit = Circuit.getCircuit(0);
		Tournament openBowling = introCircuit.getTournament(0);
		int placement = saveGame.tournamentResults.getBestPlace(openBowling.getIdentifier());
		if (launched || placement > 0)
		{
			setLocation(Location.getLastLocation());
		}
		
		// inboxClosed gives key events back once the inbox view has gone; locationLoaded finishes
		// a venue load that was waiting on a download.
		NotificationCenter.getDefaultCenter().addObserver(this, "inboxClosed", "CSInboxManagerInboxViewDidDisappearNotification", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "locationLoaded", "PBAVenueLoadFinished", null);
	}
	
	
	/**
	 * Identity check against the current location, so a download that finishes for a location the
	 * player has since left is ignored.
	 */
	private void locationLoaded(Notification note){
		Location loaded = (Location) note.getUserInfo().get("location");
		if(loaded == currentLocation && cantLoadCurrentLocationBecauseItIsntDownloadedYet){
			cantLoadCurrentLocationBecauseItIsntDownloadedYet = false;
			alley.setAlleyLocation(currentLocation);
		}
	}

	/**
	 * Makes the view the key-event receiver at once and records it, so popKeyView can hand control
	 * back to the view beneath it.
	 */
	public void pushKeyView(View aView)
	{
		setKeyView(aView);
		keyViews.add(aView);
	}
	
	/**
	 * With focus navigation the focus displayer takes the key events and passes them to the given
	 * view as its next key view. Without a window nothing is sent; sceneDidAppear and resetKeyView
	 * apply the top view again later.
	 */
	private void setKeyView(View aView)
	{
		View keyView = aView;
		if (focusDisplayer != null)
		{
			focusDisplayer.setNextKeyView(aView);
			keyView = focusDisplayer;
		}
		Window window = getWindow();
		if (window != null)
		{
			window.setSendKeyEvents(keyView, true);
		}
	}
	
	/**
	 * Removes the last occurrence of the view wherever it sits in the stack, then applies the
	 * current top again, so popping an inner view leaves the receiver unchanged. When the stack
	 * becomes empty, the previous receiver is left as it is.
	 */
	public void popKeyView(View aView)
	{
		int index = keyViews.lastIndexOf(aView);
		if (index == -1)
		{
			Log.w("Popped view not pushed: poppedView=%s, stack=%s", aView, keyViews);
		}
		else
		{
			keyViews.remove(index);
			if (keyViews.size() > 0)
			{
				setKeyView(keyViews.get(keyViews.size() - 1));
			}
		}
	}

	public void inboxClosed(Notification notification)
	{
		resetKeyView();
	}

	/**
	 * Applies the top of the key-view stack again after something else, such as the inbox view,
	 * has taken key events; does nothing without a window or with an empty stack.
	 */
	synchronized public void resetKeyView()
	{
		int count = keyViews.size();
		if (count > 0)
		{
			Window window = getWindow();
			if (window != null)
			{
				setKeyView(keyViews.get(count - 1));
			}
		}
	}

	/**
	 * Keeps subviews ordered from the bottom layer to the top one; enum constants listed earlier
	 * sit higher. The new view goes before the first scene view whose layer has a lower ordinal.
	 * Example: adding a HUD view (ordinal 10) to [ALLEY, MENU] passes ALLEY (14) and stops at MENU
	 * (1), so it is inserted at index 1. Views of the same layer are passed, so a newer view lands
	 * above older ones; existing views that are not GameSceneViews are skipped in the scan.
	 */
	public boolean addSubview(View subview)
	{
		if (subview instanceof GameSceneView)
		{
			GameSceneLayers layer = ((GameSceneView) subview).getGameSceneLayer();
			List<View> subviews = getSubviews();
			int max = subviews.size();
			int i;
			for (i = 0; i < max; i++)
			{
				View otherView = subviews.get(i);
				if (otherView instanceof GameSceneView)
				{
					GameSceneLayers otherLayer = ((GameSceneView) otherView).getGameSceneLayer();
					if (otherLayer.compareTo(layer) < 0)
					{
						break;
					}
				}
			}
			return insertSubview(subview, i);
		}
		else
		{
			// Views outside the layer scheme are appended by the base class with no layer
			// placement.
			return super.addSubview(subview);
		}
	}

	/**
	 * Every insertion, including the index computed by addSubview and the alley fader's, is
	 * asserted to be a GameSceneView.
	 */
	public boolean insertSubview(View subview, int index)
	{
		Asserts.CSAssert(subview instanceof GameSceneView, "Game Scene subviews must all be Game Scene Views, %s is not.", subview);
		return super.insertSubview(subview, index);
	}

	/**
	 * Runs on every appearance, but only the first one activates the controller and, once per
	 * process, runs the launch flow. It needs the key-view stack to be non-empty.
	 */
	public void sceneDidAppear(boolean animated)
	{
		if (focusDisplayer != null)
		{
			Director.getKeyWindow().addSubview(focusDisplayer);
		}
		setKeyView(keyViews.get(keyViews.size() - 1));
		
		if (!shown)
		{
			// Set before the ad point runs, so any setController call from here on activates its
			// controller immediately.
			shown = true;
			if (!launched)
			{
				// Marks the launch done, activates the stored controller, shows quests in
				// progress, then checks whether the player must be sent to the first game.
				Runnable runAfterAd = new Runnable() {
					public void run(){
						launched = true;
						
						if (controller != null)
						{
							controller.activate(GameScene.this);
						}
				        QuestManager.showQuestsInProgress();
						skipToFirstGame();
					}
				};
				
				// While recovery data is loading, the launch ad point is skipped and the flow runs
				// at once.
				if(!RecoveryManager.attemptingToLoadRecoveryData){
					AdManager.hitAdPoint(saveGame, AdManager.Point.APP_LAUNCH, runAfterAd);
				}
				else {
					runAfterAd.run();
				}
			}
			else if (controller != null)
			{
				controller.activate(this);
			}

		}
		
		MainApplication.getMainApplication().consumeCompletedPurchases(saveGame);

	}

	public boolean shouldShowTopBar()
	{
		return true;
	}

	public AlleyView getAlley()
	{
		return alley;
	}

	/**
	 * Game time is scaled by the cheat factor before it reaches the base update; with a factor of
	 * 0.5 this scene's updates see half the elapsed time.
	 */
	public void update(float dt)
	{
		super.update(dt * CheatCodes.timeDistortionFactor);
	}

	/**
	 * Created on first use and then reused, so the constructor, MenuController and the first-game
	 * flow all share one menu view.
	 */
	public MainMenuView getMainMenu()
	{
		if (mainMenuView == null)
		{
			mainMenuView = new MainMenuView(saveGame);
		}
		return mainMenuView;
	}

	/**
	 * Does nothing while the services manager is signing the user back in, or once the opening
	 * tournament has a best place above 0. Otherwise it moves to that tournament's venue and hides
	 * the menu. It then resumes the saved game's controller, or shows the menu if the saved state
	 * has no game context. For a brand-new player it starts the first game when signed in and
	 * shows the intro dialog otherwise. Returns whether this path was taken.
	 */
	private boolean skipToFirstGame()
	{
		boolean skipped = false;

		if (!ServicesManager.getInstance().isSigningUserBackIn())
		{
			Circuit introCircuit = Circuit.getCircuit(0);
			Tournament openBowling = introCircuit.getTournament(0);
			int placement = saveGame.tournamentResults.getBestPlace(openBowling.getIdentifier());
			if (placement <= 0)
			{
				Log.d("skippingToFirstGame!");

				Location loc = Location.getLocation(openBowling.getVenue());
				Asserts.CSAssert(loc != null, "getLocation(%s) == null", openBowling.getVenue());
				if(loc != null){
					setLocation(loc);	
				}

				getMainMenu().setOnScreen(false);
				GameState currentGame = saveGame.gameStates.getCurrentState();
				if (currentGame != null)
				{
					if (currentGame.getCurrentGameContext() == null)
					{
						// this gameState has no context for its current
						// gameSeries, so just show the menu
						getMainMenu().setOnScreen(true);
					}
					else
					{
						GameController resumedGameController = GameControllerFactory.getCurrentGameController(currentGame);
						if (resumedGameController != null)
						{
							setController(resumedGameController);
						}
						else
						{
							Log.w("resumed game controller is null!!!");
						}
					}
				}
				else
				{
					// this is first time ever bowling, start over..
					if (ServicesManager.getInstance().getSignedIn())
					{
						firstTimeGame(null);
					}
					else
					{
						IntroDialog introDialog = new IntroDialog(saveGame, this);
						introDialog.display();
					}
				}

				skipped = true;
			}
		}
		return skipped;
	}

	/**
	 * Signs in, then waits until the cloud save is ready before firstTimeGame runs.
	 */
	public void firstTimeSignin()
	{
		ServicesManager.getInstance().signIn();

		NotificationCenter.getDefaultCenter().addObserver(this, "firstTimeGame", "SaveManagerCloudSaveReady", null);
	}

	/**
	 * Unregisters first, so this registration starts at most one game. The save is fetched again
	 * from SaveManager, since the cloud save may have replaced this scene's save; if that save
	 * belongs to another scene, the choice is handed to that scene's skipToFirstGame. Otherwise an
	 * opening-tournament game is registered as the current state; if addCurrentState refuses it,
	 * the menu is shown and the state is discarded.
	 */
	public void firstTimeGame(Notification note)
	{
		NotificationCenter.getDefaultCenter().removeObserver(this, "SaveManagerCloudSaveReady", null);
		Circuit introCircuit = Circuit.getCircuit(0);
		Tournament openBowling = introCircuit.getTournament(0);
		// Shadows the saveGame field; from here on the current save from SaveManager is used.
		SaveGame saveGame = SaveManager.getInstance().getCurrentSaveGame();

		if (saveGame.gameScene != this)
		{
			saveGame.gameScene.skipToFirstGame();
		}
		else
		{
			GameState gameToStart = new GameState(saveGame, new GameSeries.TournamentGameSeries(saveGame, openBowling));

			if (saveGame.gameStates.addCurrentState(gameToStart))
			{
				saveGame.gameScene.getMainMenu().setOnScreen(false);
				gameToStart.startNextGame();
				setController(GameControllerFactory.makeController(gameToStart));
			}
			else
			{
				saveGame.gameScene.getMainMenu().setOnScreen(true);
				gameToStart.discardWithoutUsing(saveGame);
			}
		}
	}

	/**
	 * The very first location is applied with no fade. A later change to a different location
	 * fades the fader in from its present opacity and then loads the venue; setting the current
	 * location again does nothing.
	 */
	public void setLocation(Location location)
	{
		if (currentLocation == null)
		{
			setLocationImmediately(location);
		}
		else
		{
			if (location != currentLocation)
			{
				cantLoadCurrentLocationBecauseItIsntDownloadedYet = false;
				createAlleyFaderIfNecessary();

				// If a fade is already running, it continues from its present opacity instead of
				// jumping back to transparent.
				float startOpacity;
				if (alleyFader.isVisible())
				{
					startOpacity = alleyFader.getOpacity();
				}
				else
				{
					alleyFader.setVisible(true);
					alleyFader.setOpacity(0);
					startOpacity = 0;
				}
				alleyFader.removeAllActions();
				currentLocation = location;

				// Scaled by the distance still to cover: from opacity 0.6 the fade-in takes 0.25 *
				// 0.4 = 0.1.
				float duration = ALLEY_FADE_DURATION * (1.0f - startOpacity);

				// updateLoadedAlley runs only after the alley is fully covered.
				alleyFader.addAction(new SequenceAction(new FadeAction(alleyFader, duration, startOpacity, 1), new CallFunctionAction(this, "updateLoadedAlley")));
			}
		}
	}

	/**
	 * Covers the alley fully without a fade and loads the venue at once; ignored when the location
	 * is already current.
	 */
	public void setLocationImmediately(Location location)
	{
		if (location != currentLocation)
		{
			createAlleyFaderIfNecessary();
			alleyFader.removeAllActions();

			currentLocation = location;

			alleyFader.setOpacity(1);
			alleyFader.setVisible(true);

			updateLoadedAlley();
		}
	}

	/**
	 * Built once, on the first location change. The fader sits directly above the alley in the
	 * child list and holds a grey-tinted tile stretched over the screen. The alley's load-finished
	 * observer is registered here, so it exists whenever the fader does.
	 */
	private void createAlleyFaderIfNecessary()
	{
		if (alleyFader == null)
		{
			class AlleyFaderView extends View implements GameSceneView
			{
				@Override
				public GameSceneLayers getGameSceneLayer()
				{
					return GameSceneLayers.ALLEY_FADER;
				}
			}
			alleyFader = new AlleyFaderView();
			alleyFader.setSize(alley.getWidth(), alley.getHeight());
			insertSubview(alleyFader, getChildren().indexOf(alley) + 1);
			alleyFader.setOpacity(0);
			ImageView background = new ImageView("store_background_tile.ctx");
			background.setDrawMode(ImageView.DrawMode.TILE);
			background.setWidth(Director.screenSize.width);
			// Stretches the tile vertically to screen height: a 256-high tile on a 1024-high
			// screen gets scaleY 4.
			background.setScaleY(Director.screenSize.height / background.getHeight());
			background.setColor(0.6f, 0.6f, 0.6f, 1);
			alleyFader.addSubview(background);
			
			NotificationCenter.getDefaultCenter().addObserver(this, "alleyDidFinishLoading", "PBAlleyViewDidLoad",
					alley);
		}
	}

	public Location getLocation()
	{
		return currentLocation;
	}

	/**
	 * Hides the alley until alleyDidFinishLoading shows it again. If the venue package is not
	 * available yet, the flag passes the load on to locationLoaded.
	 */
	private void updateLoadedAlley()
	{
		alley.setVisible(false);
		if(VenuePackageLoader.getInstance().canLoadLocation(currentLocation)){
			if (!alley.setAlleyLocation(currentLocation))
			{
				alleyDidFinishLoading(null);// if we don't need to load anything,
									// then just trigger this
			}
		}
		else {
			cantLoadCurrentLocationBecauseItIsntDownloadedYet = true;
		}
	}

	/**
	 * Ignores a load for a location that has since been replaced, so after a quick second change
	 * the fader stays up until the newer venue loads. Otherwise it shows the alley, fades the
	 * fader out over the full duration and then hides it.
	 */
	private void alleyDidFinishLoading(Notification note)
	{
		if (alley.getAlleyLocation() == currentLocation)
		{
			alley.setVisible(true);
			alleyFader.addAction(new SequenceAction(new FadeAction(alleyFader, ALLEY_FADE_DURATION, 1, 0),
					new CommonAction.ChangeVisibilityAction(alleyFader, false)));
			MainApplication.getPerformanceTuning().tunePerformance(this);
		}
	}

	/**
	 * Deactivates the old controller before storing the new one. Activation waits for the scene's
	 * first appearance, where sceneDidAppear activates whatever controller is stored then. Passing
	 * the current controller again does nothing; passing null only deactivates.
	 */
	public void setController(Controller newController)
	{
		if (controller != newController)
		{
			if (controller != null)
			{
				controller.deactivate(this);
			}
			controller = newController;
			if (newController != null && shown)
			{
				newController.activate(this);
			}
		}
	}

	public static interface Controller
	{
		public void activate(GameScene scene);

		public void deactivate(GameScene scene);
	}

	public boolean popScene()
	{
		return false;
	}

	public Controller getController()
	{
		return controller;
	}

	/**
	 * Constants run from the top of the draw order to the bottom; addSubview treats a lower
	 * ordinal as drawn above.
	 */
	public enum GameSceneLayers
	{
		DIALOG, // Dialogs go on top of everything
		MENU,
		PAUSE_SCREEN, // Pause screen goes on top of everything except dialogs
		SCORE_CARD,
		REWARD_ANIMATIONS,
		SPIN_BUTTONS,
		TURN_INDICATOR,
		INTERACTIVE_TUTORIALS,
		FAVORITES_BUTTONS,
		SPEED_HOOK_INDICATOR,
		HUD,
		PAUSE_BUTTON,
		BALL_ROLL_VIEW,
		ALLEY_FADER, // Alley Fader goes on top of the alley
		ALLEY // Alley is usually opaque, so everything should go on top of it.
	}
}
