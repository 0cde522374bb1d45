/*
 * Implements a developer cheat console for the bowling game, registering text commands that change
 * save data, rendering, camera, networking and test settings. Three gestures push a CheatScene
 * once cheats are enabled: a tap in the top-left corner, a long press of the menu key, or two
 * quick menu presses. Typed text reaches doCheat, which tries a "name=value" or "name:value"
 * variable command first and then an exact simple command, both found through lower-cased names in
 * two maps filled once by the constructor. Most commands act on the current save game or the
 * topmost GameScene. Static fields pass the resulting flags to other code, alongside a cheated
 * flag and a step-by-step venue test loop.
 */
package com.welronix.pbachallenge.game;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.components.LuckySlotsComponent;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.stores.BundlePurchasableItem;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.MultiplayerManager;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.object.decorations.Water;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.scene.CheatScene;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.dialogs.AboutView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadingDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.GameDataBackup;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.TournamentResultManager;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.Scene;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.games.Games;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton event handler holding the command tables, the gesture detection that opens the
 * console, and the static switches that other game code reads.
 */
@SuppressLint("DefaultLocale")
public class CheatCodes extends EventHandlerAdapter
{
	/**
	 * Simple commands keyed by lower-cased name; each value is a wrapper that runs the command,
	 * catches any exception and then signals activation.
	 */
	private Map<String, Runnable> simpleCommands = new HashMap<String, Runnable>();
	/**
	 * Commands that take a value, keyed and wrapped the same way as simpleCommands.
	 */
	private Map<String, VariableRunnable> variableCommands = new HashMap<String, VariableRunnable>();

	/**
	 * Timestamp of the previous menu press, kept so menuPressed can measure the gap between two
	 * presses.
	 */
	private long lastMenuTimestamp;
	/**
	 * Runs after the menu key has been held for the delay set in keyDown; clearing the receipt
	 * first lets the next key press schedule again.
	 */
	private Runnable showCheatsRunnable = new Runnable()
	{
		public void run()
		{
			showCheatsRunnableReceipt = null;
			// The console opens only if there is no save game, or if the pro shop's visibility
			// still matches what keyDown recorded, so a pro shop that opened or closed during the
			// hold suppresses it.
			if(getSaveGame() == null || getSaveGame().getProShop().isProShopVisible() == scheduledShowing)
				showCheatConsole();
		}
	};
	/**
	 * Handle from Director.runOnMainThread for the pending delayed show; non-null means a long
	 * press is being timed, and it is cleared when the press ends or the runnable fires.
	 */
	private Object showCheatsRunnableReceipt;
	/**
	 * Whether the pro shop was visible when the long press began, compared in showCheatsRunnable.
	 */
	private boolean scheduledShowing;
	/**
	 * Global time scale set by the "tdf" and "timeDistortionFactor" commands and put back to 1 by
	 * resetCheatsAndClearCheatedFlag.
	 */
	public static float timeDistortionFactor = 1;
	/**
	 * Set by any command registered with setsCheated true and by the public cheatActivated();
	 * cleared only through setCheated(false).
	 */
	private static boolean cheated = false;
	/**
	 * Gates every console-opening gesture; the constructor replaces the value read in the static
	 * block with the build check.
	 */
	private static boolean cheatsEnabled;
	
	public static boolean startOnLastFrame;
	public static boolean allStrikesForSkippedFrames;
	public static boolean reflectionsEnabled = true;
	public static boolean reflectionsOnly;
	public static boolean amateurBowlersInQuickplay;
	public static boolean noLockedTournaments;
	/**
	 * These four switches are read from persisted preferences when the class loads, so the
	 * commands that also write the preference keep their effect after a restart.
	 */
	public static boolean tonsOfAds = Preferences.getSharedPreferences().getBoolean("showTonsOfAds");
	public static boolean disableDirectInteraction = Preferences.getSharedPreferences().getBoolean("disableDirectInteraction");
	public static boolean rewardsInQuickplay;
    public static boolean useLocalTime = Preferences.getSharedPreferences().getBoolean("useLocalTime");
	public static boolean facilitateResettingData = Preferences.getSharedPreferences().getBoolean("allowDataResetting");
	public static boolean forceDataUpgrade;
	public static boolean testGoogleConfig;
	public static boolean discardIncompatibleDataOnSignIn;
	public static boolean slowCloudSaving;
	/**
	 * Bounds set by setCloudSavingDelay; both take the same value when only one number is given.
	 */
	public static float minCloudSavingDelay;
	public static float maxCloudSavingDelay;
	/**
	 * The single overlay created by showSafeRegion; null while the overlay is off, which keeps
	 * turning it on twice from adding a second one.
	 */
	private static View safeRegionDisplayer;
	
	public static boolean treatInvitedPlayersAsAutomatched;
	public static boolean showAllBalls;
	/**
	 * Offset in milliseconds set by setMoonOffset from a value given in days.
	 */
	public static long offsetMoonTime;
	
	/**
	 * Static fields initialise in source order, so this block runs before SHARED_INSTANCE is
	 * built; the focus-displayer change is posted to the main thread rather than applied during
	 * class loading.
	 */
	static 
	{
		if (CheatCodes.disableDirectInteraction) {
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					CheatCodes.setDisableDirectInteraction(true);
				}
			});
		}
		cheatsEnabled = Preferences.getSharedPreferences().getBoolean("cheatsEnabled");
	}
	
	/**
	 * Built after the static block, so its constructor sees the preference-backed switches already
	 * loaded.
	 */
	public final static CheatCodes SHARED_INSTANCE = new CheatCodes();
	
	/**
	 * Cheats stay on only while the stored build marker is at least the current build number plus
	 * one, the value setCheatsEnabled stores. Enabling on build 100 stores 101; a relaunch of
	 * build 100 gives 101 >= 101 and keeps cheats on, while build 101 gives 101 >= 102 and turns
	 * them off.
	 */
	private CheatCodes()
	{
		int prevBuild = Preferences.getSharedPreferences().getInt("cheatsEnabledBuild");
		int thisBuild = MainApplication.getMainApplication().getBuildNumberInt() + 1;
		cheatsEnabled = prevBuild >= thisBuild;
		setupCheats();
	}

	/**
	 * A touch beginning within 80 units of the top-left corner (both coordinates 0 to 80
	 * inclusive) opens the console and consumes the touch; any other touch falls through.
	 */
	@Override
	public boolean touchBegan(Touch touch, TouchEvent event)
	{
		if(cheatsEnabled)
		{
			Point where = touch.getPosition();
			int x = (int)where.x;
			int y = (int)where.y;
			if(x >= 0 && y >= 0 && x <= 80 && y <= 80)
			{
				showCheatConsole();
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts timing a long press: the console is scheduled rather than shown, and keyUp or
	 * keyCanceled undo it if the key is released first. The receipt check prevents key repeats
	 * from scheduling it more than once.
	 */
	@Override
	public boolean keyDown(KeyEvent event)
	{
		// 82 is the menu key code
		if(cheatsEnabled && showCheatsRunnableReceipt == null && KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode()) == 82)
		{
			// The console appears only if the key is still down when this 0.7 delay elapses.
			showCheatsRunnableReceipt = Director.runOnMainThread(showCheatsRunnable, 0.7f);
			SaveGame saveGame = getSaveGame();
			// Recorded after scheduling; the runnable cannot run in between because it is posted
			// to the main thread with a delay.
			scheduledShowing = saveGame != null && saveGame.getProShop().isProShopVisible();
		}
		return super.keyDown(event);
	}

	/**
	 * Releasing the menu key before the delay ends cancels the pending console.
	 */
	@Override
	public boolean keyUp(KeyEvent event)
	{
		cancelCheatMenu(event) ;
		return super.keyUp(event);
	}

	@Override
	public boolean keyCanceled(KeyEvent event)
	{
		cancelCheatMenu(event) ;
		return super.keyCanceled(event);
	}
	
	/**
	 * Both the key code and its KEY_MAP translation are checked, matching keyDown, so only the
	 * menu key cancels a pending show.
	 */
	private void cancelCheatMenu(KeyEvent event)
	{
		if(showCheatsRunnableReceipt != null && KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode()) == 82)
		{
			Director.cancelRunOnMainThread(showCheatsRunnableReceipt);
			showCheatsRunnableReceipt = null;
		}
	}
	
	/**
	 * Cancels a pending long-press show and clears the receipt, so a console scheduled during a
	 * press does not appear while the pro shop is opening.
	 */
	private void proShopWillOpen(Notification note)
	{
		Director.cancelRunOnMainThread(showCheatsRunnableReceipt);
		showCheatsRunnableReceipt = null;
	}
	
	/**
	 * A second menu press soon after the first opens the console directly; every press updates the
	 * stored timestamp, so three quick presses open it on the second and third.
	 */
	@Override
	public boolean menuPressed(KeyEvent event)
	{
		boolean result = false;
		long newTimestamp = event.getTimestamp();
		// A gap of exactly zero, such as a duplicate event with the same timestamp, is rejected by
		// the dt > 0 test below.
		long dt = newTimestamp-lastMenuTimestamp;
		lastMenuTimestamp = newTimestamp;
		
		// The gap is compared in the units of the event timestamps; with presses at 1000 and 1300
		// the gap of 300 opens the console.
		if(cheatsEnabled && dt < 500 && dt > 0)
		{
			showCheatConsole();
			result = true;
		}
		
		return result;
	}
	
	private void showCheatConsole()
	{
		Director.pushScene(new CheatScene());
	}
	
	/**
	 * Entry point for console text: returns true if either a variable command or a simple command
	 * matched. A recognised variable command is logged here with the whole text as well as the
	 * name/value event parseCommand already logged; simple commands are not logged in this method.
	 */
	public static boolean doCheat(String cheat)
	{
		boolean result = true;
		Log.d("CHEAT: " + cheat);
		// Text containing a separator whose name is not registered is then looked up whole as a
		// simple command, so "foo=1" searches for "foo=1".
		if(!SHARED_INSTANCE.parseCommand(cheat))
			result = SHARED_INSTANCE.processSimpleCommand(cheat);
		else
			Analytics.logEvent("Cheat Used", cheat, "cheatName");
		
		return result;
	}
	
	/**
	 * Splits at the first '=' or, when there is none, the first ':'; both halves are trimmed. "tdf
	 * = 0.5" gives name "tdf" and value "0.5".
	 */
	private boolean parseCommand(String command)
	{
		boolean parsed = false;
		
		int eqLocation = command.indexOf('=');
		// '=' takes priority, so "a:b=c" splits into "a:b" and "c".
		if(eqLocation == -1) eqLocation = command.indexOf(':');
	
		// Requires a non-empty name and at least one character after the separator; "tdf=" is not
		// parsed. A value of only spaces passes this test and becomes an empty string after
		// trimming.
		if(eqLocation > 0 && command.length() > eqLocation + 1)
		{
			String commandName = command.substring(0, eqLocation).trim();
			String value = command.substring(eqLocation+1).trim();
			Analytics.logEvent("Cheat Used", commandName, "cheatName", value, "value");
			parsed = performSet(commandName, value);
		}
		
		return parsed;
	}
	
	/**
	 * Names are stored lower-cased, so lookups ignore case. The wrapper catches exceptions from
	 * the command, logs them, and skips the activation beep and the cheated flag, while
	 * processSimpleCommand still reports the command as handled.
	 */
	public void addSimpleCommand(final String command, final boolean setsCheated, final Runnable toRun)
	{
		// Registering the same name twice, in any letter case, trips this assertion.
		Asserts.CSAssert(!simpleCommands.containsKey(command.toLowerCase()), "%s inserted twice", command);
		simpleCommands.put(command.toLowerCase(), new Runnable()
		{
			
			public void run()
			{
				try
				{
					// Activation is signalled only after the command returns without throwing.
					toRun.run();
					cheatActivated(setsCheated);
				}
				catch(Exception e)
				{
					Log.e("Error activating cheat %s", e, command);				
				}
			}
		});
	}
	
	/**
	 * Same wrapping as addSimpleCommand, passing the already trimmed value through to the command
	 * and including it in the error log.
	 */
	public void addVariableCommand(final String command, final boolean setsCheated, final VariableRunnable toRun)
	{
		Asserts.CSAssert(!variableCommands.containsKey(command.toLowerCase()), "%s inserted twice", command);
		variableCommands.put(command.toLowerCase(), new VariableRunnable()
		{
			
			public void run(String value)
			{
				try
				{
					toRun.run(value);
					cheatActivated(setsCheated);
				}
				catch(Exception e)
				{
					Log.e("Error activating cheat %s=%s", e, command, value);				
				}
			}
		});
	}
	
	/**
	 * Removes the name from both tables, so one call clears a simple and a variable command
	 * sharing that name.
	 */
	public void removeCommand(String command)
	{
		simpleCommands.remove(command.toLowerCase());
		variableCommands.remove(command.toLowerCase());
	}
	
	/**
	 * Only an exact match of the whole lower-cased text finds a command; extra spaces inside or
	 * around it prevent a match.
	 */
	private boolean processSimpleCommand(String cheat)
	{
		Runnable cheatCode;
		boolean processed = false;
		
		cheatCode = simpleCommands.get(cheat.toLowerCase());
		if(cheatCode != null)
		{
			cheatCode.run();
			processed = true;
		}
		
		return processed;
	}
	
	/**
	 * Returns true whenever a command is registered under the name, even if that command then
	 * threw inside its wrapper.
	 */
	private boolean performSet(String variable, String value)
	{
		VariableRunnable cheatCode = variableCommands.get(variable.toLowerCase());
		boolean processed = false;
		
		if(cheatCode != null)
		{
			cheatCode.run(value);
			processed = true;
		}
		
		return processed;
	}
	
	/**
	 * Only "true", "on" and "yes" in any case and "1" count as true; every other value, including
	 * "2" or "enabled", means false.
	 */
	private static boolean getBooleanValue(String value)
	{
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("yes");
	}
	
	/**
	 * Fills both tables once from the constructor. Many commands call getSaveGame() or
	 * getGameScene() without a null check; a missing save or scene throws inside the wrapper,
	 * which logs it and plays no beep.
	 */
	private void setupCheats()
	{
		// Places the camera 56.5 feet down the lane at 7.5 inches height and aims it 3.5 feet
		// further at the same height, looking level at the pin deck.
		addSimpleCommand("admirePins", false, new Runnable()
			{										
				public void run()
				{
					GameScene scene = getGameScene();
					if(scene != null)
					{
						AlleyView alley = scene.getAlley();
						alley.setCameraLocation(0, Units.inchToM(7.5f), Units.feetToM(-56.5f));
						alley.setCameraTarget(0, Units.inchToM(7.5f), Units.feetToM(-60), false);
					}
				}
			});
		
		addSimpleCommand("topBar", false, new Runnable()
		{										
			public void run()
			{
				// The toggle is posted to the main thread instead of running immediately.
				Director.runOnMainThread(new Runnable()
				{
					
					public void run()
					{
						TopBar.setTopBarShowing(!TopBar.isTopBarShowing());
					}
				});
			}
		});
		
		addSimpleCommand("skipToLastFrame", true, new Runnable()
		{										
			public void run()
			{
				Game currentGame = getSaveGame().gameStates.getCurrentGame();
				if(currentGame != null)
					currentGame.skipToLastFrame();
			}
		});
		
		// Toggles startOnLastFrame, the same flag the startOnLastFrame variable command sets
		// explicitly.
		addSimpleCommand("lflf", true, new Runnable()
		{										
			public void run()
			{
				startOnLastFrame = !startOnLastFrame;
			}
		});
		
		addSimpleCommand("lockQuickplayItems", false, new Runnable()
			{										
				public void run()
				{
					Unlockables.lockAll(getSaveGame());
				}
			});
		
		addSimpleCommand("unlockAmateurQuickplayPlayers", false, new Runnable()
		{										
			public void run()
			{
				// Only opponents not already available in quickplay are unlocked, each with the
				// reason "Cheated".
				for(Iterator<String> it = ComputerPlayer.getPlayerIdentifierIterator(); it.hasNext(); )
				{
					String identifier = it.next();
					if(!ComputerPlayer.isPlayerAvailableForQuickplay(identifier))
						Unlockables.setLocked(getSaveGame(), Unlockables.Type.OPPONENT, identifier, false, "Cheated");
				}
			}
		});
		
		addSimpleCommand("resetLogin", false, new Runnable()
			{										
				public void run()
				{
					Preferences.getSharedPreferences().remove("profileName");
				}
			});

		addSimpleCommand("uncompleteChallenge", true, new Runnable()
			{										
				public void run()
				{
					// With an active tournament its challenge is cleared; otherwise the current
					// game is checked for online multiplayer, which throws when there is no
					// current game.
					Tournament currentTournament = getSaveGame().gameStates.getCurrentTournament();
					if(currentTournament != null)
					{
						getSaveGame().tournamentResults.setChallengeComplete(currentTournament.getIdentifier(), false);
					}
					else if(getSaveGame().gameStates.getCurrentGame().isOnlineMultiplayer())
					{
						getSaveGame().multiplayer.uncompleteChallenge();
					}
				}
			});
		
		addSimpleCommand("reset300ring", false, new Runnable()
			{										
				public void run()
				{
					getSaveGame().gameData.stats.resetPBA300Games();
				}
			});
		
		addSimpleCommand("hidePins", false, new Runnable()
			{										
				public void run()
				{
					AlleyView alley = getSaveGame().gameScene.getAlley();
					// Indices 0 to 9 cover the ten pins.
					for(int i = 0; i < 10; i++)
						alley.getPin(i).setVisible(false);
				}
			});

		addSimpleCommand("gild", true, new Runnable()
			{										
				public void run()
				{
					BowlingSimulationComponent.simulation.setPinsGold(Pins.ALL_PINS, true);
				}
			});
		
		// Drives the premium balance to 5 and the basic balance to 100 by spending the excess or
		// awarding the shortfall. A premium balance of 12 gives extraPremium 7 and spends 7; a
		// balance of 3 gives -2 and awards 2.
		addSimpleCommand("resetCurrency", true, new Runnable()
			{										
				public void run()
				{
					SaveGame saveGame = getSaveGame();
					int extraPremium = saveGame.currency.premium.getBalance() - 5;
					if(extraPremium > 0)
						saveGame.currency.premium.spend(extraPremium, null, null, null);
					else
						saveGame.currency.premium.awardInGame(-extraPremium);
					
					int extraBasic = saveGame.currency.basic.getBalance() - 100;
					if(extraBasic > 0)
						saveGame.currency.basic.spend(extraBasic, null, null, null);
					else
						saveGame.currency.basic.awardInGame(-extraBasic);
				}
			});

        addSimpleCommand("resetBalls", false, new Runnable()
            {                                       
                public void run()
                {
                    SaveGame saveGame = getSaveGame();
                    // For each ball the whole inventory count is spent, then its current state is
                    // recorded as both last-viewed states so no new-item marker remains.
                    for (BowlingBall ball : BowlingBall.getBowlingBalls()) {
                    	int identifier = ball.getNumericIdentifier();
						saveGame.inventory.spend(identifier, saveGame.inventory.get(identifier));
						saveGame.bowlingBalls.setBallStateOnDetailLastViewed(identifier, saveGame.bowlingBalls.getBallState(identifier));
						saveGame.bowlingBalls.setBallStateOnProShopLastViewed(identifier, saveGame.bowlingBalls.getBallState(identifier));
					}
                }
            });
        
		addSimpleCommand("goAnywhere", true, new Runnable()
			{										
				public void run()
				{
					noLockedTournaments = true;
				}
			});
		
		addSimpleCommand("zapzap", true, new Runnable()
			{										
				public void run()
				{
					getSaveGame().energy.awardEnergy(20000);
				}
			});
		
		addSimpleCommand("resetTutorials", false, new Runnable()
			{										
				public void run()
				{
					Tutorials.resetTutorials();
				}
			});
		
		addSimpleCommand("about", false, new Runnable()
			{										
				public void run()
				{
					AboutView about = new AboutView(getSaveGame());
					about.display();
				}
			});
		
		addSimpleCommand("refreshStore", true, new Runnable()
			{										
				public void run()
				{
					StoreData.refreshDataNow();
				}
			});
		
		addSimpleCommand("refreshStoreLocal", true, new Runnable()
			{										
				public void run()
				{
					StoreData.refreshStoreFromBuiltInData();
				}
			});
		
		addSimpleCommand("resetLevel", false, new Runnable()
			{										
				public void run()
				{
					// Awards the negative of the current experience, bringing it to zero.
					SaveGame saveGame = getSaveGame();
					long exp = saveGame.experienceManager.getExperience();
					saveGame.experienceManager.awardExperience(-exp, false);
				}
			});
		
		addSimpleCommand("resetUniqueLockedBalls", false, new Runnable()
			{										
				public void run()
				{
					for (BowlingBall ball : BowlingBall.getBowlingBalls()) {
						ball.setSpecialUnlockConditionSatisfied(getSaveGame(), false);
					}
				}
			});
		
		addSimpleCommand("debugScene", true, new Runnable()
			{										
				public void run()
				{
          DialogView.showDialog(DialogView.DialogType.OK, "Debug Scene Not Included.");
				}
			});
		
		addSimpleCommand("disableMusic", false, new Runnable()
			{										
				public void run()
				{
					SoundManager.disableMusic();
				}
			});
		
		addSimpleCommand("googleSignIn", false, new Runnable()
		{										
			public void run()
			{
				ServicesManager.getInstance().signIn();
			}
		});

		addSimpleCommand("googleSignOut", false, new Runnable()
		{										
			public void run()
			{
				ServicesManager.getInstance().signOut();
			}
		});

		addSimpleCommand("startMultiplayerGame", false, new Runnable()
		{										
			public void run()
			{
				MultiplayerManager.getMultiplayerManager().showSelectPlayersUI();
			}
		});

		// Throws if there is no current game, because getCurrentGame() is dereferenced directly.
		addSimpleCommand("makeBombBall", true, new Runnable()
		{										
			public void run()
			{
				SaveGame saveGame = getSaveGame();
				HumanPlayer humanPlayer = saveGame.gameStates.getCurrentGame().getHumanPlayer();
				BowlingBall ball = humanPlayer.getBowlingBall(saveGame);
				ball.forceSpecialType(BowlingBall.SpecialType.BOMB);
			}
		});
		
		// Walks every tournament of every circuit, clearing best place, best score, challenge
		// completion and the most recent result.
		addSimpleCommand("resetProgress", false, new Runnable()
			{										
				public void run()
				{
					int circuitCount = Circuit.getCircuitCount();
					SaveGame saveGame = getSaveGame();
					for(int i = 0; i < circuitCount; i++)
					{
						Circuit curCircuit = Circuit.getCircuit(i);
						int tourneyCount = curCircuit.getTournamentCount();
						for(int j = 0; j < tourneyCount; j++)
						{
							Tournament curTournament = curCircuit.getTournament(j);
							String id = curTournament.getIdentifier();
							saveGame.tournamentResults.setBestPlace(id, 0);
							saveGame.tournamentResults.setBestScore(id, 0, 0);
							saveGame.tournamentResults.setChallengeComplete(id, false);
							saveGame.tournamentResults.setMostRecentResult(id, null);
						}
					}
				}
			});
		
		addSimpleCommand("showImageAd", false, new Runnable()
			{										
				public void run()
				{
					AdManager.hitAdPoint(getSaveGame(), AdManager.Point.TOURNAMENT_GAME_ENDED, null);
				}
			});
		
		addSimpleCommand("showNewUserBundle", false, new Runnable()
			{										
				public void run()
				{
					AdManager.hitAdPoint(getSaveGame(), AdManager.Point.NEW_USER_PROMO, null);
				}
			});
		
		addSimpleCommand("showAppLaunchAd", false, new Runnable()
			{										
				public void run()
				{
					AdManager.hitAdPoint(getSaveGame(), AdManager.Point.APP_LAUNCH, null);
				}
			});

		// These two cloud-data commands exist only on builds that report game services support.
		if(MainApplication.getMainApplication().hasGoogleGameServices())
		{
			addSimpleCommand("resetCloudData", false, new Runnable()
			{										
				public void run()
				{
					// The flag is set in memory and in preferences before the reset, so the reset
					// is allowed both now and after the restart.
					facilitateResettingData = true;
					Preferences.getSharedPreferences().set("allowDataResetting", true);
					SaveManager.getInstance().resetCloudData();
					// The dialog's OK button calls the private method exit by name through
					// ReflectionUtils.MethodRunner, so renaming that method breaks the exit step.
					AnimationDialog.createDialog(null, "Resetting cloud data", "Resetting cloud data. App will exit when you hit OK.", "Reset!", "OK", null)
					.showNonModal(new ReflectionUtils.MethodRunner(this, "exit"));
				}
				
				@SuppressWarnings("unused")
				private void exit()
				{
					// Signs out before terminating the application.
					ServicesManager.getInstance().signOut();
					ConcreteApplication.getConcreteApplication().terminate();
				}
			});
		
			addSimpleCommand("reupgradeCloudData", false, new Runnable()
			{										
				public void run()
				{
					SaveManager.getInstance().forceDataUpgrade();
				}
			});
		}
    
		addSimpleCommand("resetMultiplayerStats", true, new Runnable()
		{										
			public void run()
			{
				getSaveGame().gameData.stats.resetMultiplayerStats();
			}
		});
		
		addSimpleCommand("quickplayScreenshot", false, new Runnable()
			{										
				public void run()
				{
					// Sets a fixed field of view and camera, then hides the ball, the top bar and
					// the hook indicator for a clean frame; a current game controller is required.
					AlleyView alley = getSaveGame().gameScene.getAlley();
					alley.setFieldOfViewAngle(Units.degreesToRadians(26.212f));
					alley.setCameraLocation(Units.feetToM(0), Units.feetToM(5.073f), Units.feetToM(31.637f));
					alley.setCameraTarget(0, 0, -1, true);
					MainApplication.getMainApplication().getCurrentGameController().getBallController().getBallDisplayer().setBallVisible(false);
					TopBar.setTopBarShowing(false);
					MainApplication.getMainApplication().getCurrentGameController().getHook().setHookIndicatorVisible(false);
				}
			});


    addSimpleCommand("time", false, new Runnable()
      {
        public void run()
        {
          // Elapsed realtime and app running time are divided by 1000 to show whole seconds next
          // to the date values.
          String times = String.format("\n\n\nDevice clock: %s\nHas Server Time: %s\nGuess time: %s\nBoot time: %s\nUptime: %s seconds\nApp Running Time: %s seconds\nBuild Time: %s\n",
              new Date(),
              TimeUtils.hasServerTime() ? "Yes" : "No",
              new Date(TimeUtils.bestGuessCurrentTimestamp()),
              new Date(TimeUtils.getBootTime()),
              SystemClock.elapsedRealtime() / 1000L,
              TimeUtils.appRunningTime() / 1000L,
              MainApplication.getBuildDate());
          AnimationDialog.showDialog(null, "Time", times, null, "OK", null);
        }
      });


    addSimpleCommand("showPins", false, new Runnable()
      {
                        
        public void run()
        {
          SaveGame saveGame = getSaveGame();

          // The second line is the merged offer-wall total minus this device's share; the last
          // line is the live premium balance, not a sum of the lines above.
          String purchased = String.format("\n\nTapjoy Pins (this device): +%s\nTapjoy Pins (other devices): +%s\nIAP Pins: +%s\nIn-Game Pins: +%s\nSpent pins: -%s\nGRAND TOTAL: %s",
              saveGame.mergeableData.getLocalTapjoyCurrency(),
              saveGame.mergeableData.getTapjoyMergedCurrency() - saveGame.mergeableData.getLocalTapjoyCurrency(),
              saveGame.mergeableData.getInventory(-1),
              saveGame.gameData.currency.premiumEarned,
              saveGame.gameData.currency.premiumSpent,
              saveGame.currency.premium.getBalance());
          AnimationDialog.showDialog(null, "Pins", purchased, null, "OK", null);



        }
      });
    
		addSimpleCommand("winAllTournaments", true, new Runnable()
			{										
				public void run()
				{
					// Sets best place 1 on every tournament identifier without touching scores or
					// challenge state.
					TournamentResultManager tournaments = getSaveGame().tournamentResults;
					
					for(String tournamentKey : Tournament.getTournamentIdentifiers())
						tournaments.setBestPlace(tournamentKey, 1);
				}
			});
		
		addSimpleCommand("kickRemotePlayer", false, new Runnable()
			{										
				public void run()
				{
					// Posts the notification with no object; whatever handles the multiplayer
					// synchronisation observes it.
					NotificationCenter.getDefaultCenter().postNotification("PBAMultiplayerSynchronizationBootRemote", null);	
				}
			});
		
		addSimpleCommand("unloadVenues", false, new Runnable()
			{										
				public void run()
				{
					VenuePackageLoader.getInstance().unloadAll();
				}
			});
		
		addSimpleCommand("showSnapshotsUI", false, new Runnable()
			{										
				public void run()
				{
					// Opens the snapshot picker from the games API for a result, with no add
					// button, deletion allowed and no display limit (-1).
					ConcreteApplication.getConcreteApplication().startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(
						GoogleGameServicesInterface.getApiClient(), "isn't it pretty?", false, true, -1), 182731);	
				}
			});
		
		addSimpleCommand("UploadGameDataWithSupportEmail", true, new Runnable()
			{										
				public void run()
				{
					// The third argument is the only difference from UploadGameData below.
					GameDataBackup.backupNow(getSaveGame(), null, true);
				}
			});

		addSimpleCommand("UploadGameData", true, new Runnable()
    {                                       
      public void run()
      {
        GameDataBackup.backupNow(getSaveGame(), null, false);
      }
    });
		
		// Starts the venue test loop: curLocation starts at -1 because testNextVenue increments
		// before use, giving location 0 with oil pattern 0 first.
		addSimpleCommand("testVenues", false, new Runnable()
			{										
				public void run()
				{
					AnimationDialog.showDialog(null, "Test Venues", "Will now test each venue with each oil pattern. Ensure your device is plugged in and the screen won't turn off.", null, "OK", null);
					// Stored in static fields declared beside testNextVenue so the loop can
					// continue across callbacks.
					locations = Location.getAllLocations();
					patterns = OilPattern.getAllOilPatterns();
					curLocation = -1;
					curOilPattern = 0;
					testingVenues = true;
					testNextVenue();
				}
			});
		
    // Unlocks ten named bonus circuits with the reason "other"; a name that differs from a circuit
    // identifier does nothing useful.
    addSimpleCommand("unlockOldBonusCircuits", true, new Runnable()
      {                       
        public void run()
        {
          SaveGame saveGame = getSaveGame();
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Tropical Invitational", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Pinstrike Invitational", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Gridiron Bowl", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Android Alley", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "North Pole Invitational", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Zero-G Invitational", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "High Rollers Invitational", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Jurassic Classic", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Xolotl Invitational", false, "other");
          Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Blackbeard's Cove", false, "other");
        }
      });
    
    addSimpleCommand("autotune", true, new Runnable()
      {                                       
        public void run() {
          // Automatic tuning is switched on before the tune call so that call runs with it
          // enabled.
          MainApplication.getPerformanceTuning().setAutomaticTuningEnabled(true);
          MainApplication.getPerformanceTuning().tunePerformance(getGameScene());
        }
      });

    addSimpleCommand("crash", false, new Runnable()
      {
        public void run() 
        {
          // Builds a real rigid body with a unit sphere and mass 1 so the native object exists
          // before its handle is overwritten.
          MotionState ms = new MotionState(new Transform(null, null));
          SphereShape shape = new SphereShape(1);
          RigidBody validRigidBody = new RigidBody(new RigidBody.ConstructionInfo(1, ms, shape));

          try
          {
            // point the native handle at an invalid address so the next native call crashes
            Field bulletCollisionObjectField = CollisionObject.class.getDeclaredField("collisionObject");
            bulletCollisionObjectField.setAccessible(true);
            bulletCollisionObjectField.set(validRigidBody, (long)1);
          }
          catch(Exception e)
          {
            // If the reflection step fails, only the stack trace is printed, and the activation
            // call below runs on the unmodified body.
            e.printStackTrace();
          }
          
          validRigidBody.forceActivationState(CollisionObject.ACTIVE_TAG);
        }
      });

    addSimpleCommand("crash2", false, new Runnable()
      {
        public void run() 
        {
          // Declared native; its behaviour lives outside the Java code.
          crashOnBackgroundThread();
        }
      });
    
    addSimpleCommand("reloadWaterShader", false, new Runnable()
      {
        public void run()
        {
          // Visits every node of the current game scene and reloads the shader on each Water node;
          // without a GameScene on the stack getGameScene() returns null and the call throws
          // inside the wrapper.
          getGameScene().iterateNodes(new Node.NodeIterator()
            {
              public int iterateNode(Node node)
              {
                if (node instanceof Water)
                  ((Water)node).reloadWaterShader();
                return 0;
              }
            });
        }
      });
    
		addVariableCommand("DownloadGameData", true, new VariableRunnable()
		{										
			public void run(String value)
			{
				// The value was already trimmed by parseCommand; trimming again is harmless.
				GameDataBackup.loadGameData(value.trim());
			}
		});
	
		// One runnable is registered under two names, so "tdf" and "timeDistortionFactor" behave
		// the same; a value Float.parseFloat rejects throws and is logged by the wrapper.
		VariableRunnable setTDF = new VariableRunnable()
		{										
			public void run(String value)
			{
				timeDistortionFactor = Float.parseFloat(value);
			}
		};
		
		addVariableCommand("timeDistortionFactor", false, setTDF);
		addVariableCommand("tdf", false, setTDF);
		
		addVariableCommand("showfps", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean shouldShowFPS = getBooleanValue(value);
					Director.setShowFPS(shouldShowFPS);
				}
			});
		
		addVariableCommand("testGoogleConfig", false, new VariableRunnable()
		{										
			public void run(String value)
			{
				testGoogleConfig = getBooleanValue(value);
			}
		});
		
		addVariableCommand("setSamsungTestIAP", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean testPurchase = getBooleanValue(value);
					Purchase.sharedInstance().setTestPurchases(testPurchase);
				}
			});
		
		addVariableCommand("reflections", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					reflectionsEnabled = getBooleanValue(value);
				}
			});
		
		addVariableCommand("reflectionsonly", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					reflectionsOnly = getBooleanValue(value);
				}
			});
		
		addVariableCommand("floor", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					// 0.9 is the fallback passed to convertToFloat when the value does not
					// convert; nothing happens when no GameScene is on the stack.
					float opacity = PropertyListFetcher.convertToFloat(value, 0.9f);
					GameScene scene = getGameScene();
					if(scene != null)
					{
						scene.getAlley().translucentFloor.setOpacity(opacity);
					}
				}
			});
		
		addVariableCommand("lanes", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Same as "floor" for the lane surface, with 0.8 as the fallback opacity.
					float opacity = PropertyListFetcher.convertToFloat(value, 0.8f);
					GameScene scene = getGameScene();
					if(scene != null)
					{
						scene.getAlley().translucentLanes.setOpacity(opacity);
					}
				}
			});
		
		// Switches the alley to a named location. The fields carry the scene and location from run
		// to the deferred loadLocation call, and a later run replaces them.
		addVariableCommand("bc", false, new VariableRunnable()
			{										
				private Location location;
				private GameScene scene;
				
				public void run(String value)
				{
					String alleyName = value.trim();
					scene = getGameScene();
					location = Location.getLocation(alleyName);
					// promptToDownloadIfRequiredThenCall returns false when no download prompt is
					// needed, and the location is then loaded immediately; otherwise loadLocation
					// is invoked later by name, so the method name must stay as it is.
					if(scene != null && location != null && 
							!VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(getSaveGame(), location, this, "loadLocation"))
						loadLocation();
				}

				// Called directly from run or by name after a download; waits until the alley
				// finishes loading.
				@SuppressWarnings("unused")
				private void loadLocation()
				{
					scene.getAlley().setAlleyLocation(location);
					scene.getAlley().waitAlleyLoaded();
				}
			});
		
		addVariableCommand("pinLights", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Ambient brightness is the intensity and diffuse is its complement: the 0.35
					// fallback gives ambient 0.35 grey and diffuse 0.65 grey.
					float intensity = PropertyListFetcher.convertToFloat(value, 0.35f);
					float diffuseColor = 1f - intensity;
					GameScene scene = getGameScene();
					if(scene != null)
					{
						scene.getAlley().pinLightingConfig.setDiffuseColor(new RGBAColor(diffuseColor, diffuseColor, diffuseColor, 1));
						scene.getAlley().pinLightingConfig.setAmbientColor(new RGBAColor(intensity, intensity, intensity, 1));
					}
				}
			});
		
		addVariableCommand("startOnLastFrame", true, new VariableRunnable()
		{										
			public void run(String value)
			{
				startOnLastFrame = getBooleanValue(value);
			}
		});
		
		addVariableCommand("allStrikesForSkippedFrames", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					allStrikesForSkippedFrames = getBooleanValue(value);
				}
			});
		
		addVariableCommand("quickplayAmateurs", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					amateurBowlersInQuickplay = getBooleanValue(value);
				}
			});
		
		// Comma-separated values in feet: three set the camera location, six also set the target,
		// and a seventh gives the relative flag, which defaults to true. "0,5,30,0,0,-1" places
		// the camera 5 feet up and 30 feet along z, each converted to metres.
		addVariableCommand("setCamera", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					String components[] = value.split(",");
					AlleyView alley = getSaveGame().gameScene.getAlley();
					// Fewer than three values change nothing; four or five values set only the
					// location.
					if(components.length >= 3)
					{
						alley.setCameraLocation(Units.feetToM(Float.parseFloat(components[0].trim())), 
							Units.feetToM(Float.parseFloat(components[1].trim())),
							Units.feetToM(Float.parseFloat(components[2].trim())));
						if(components.length >= 6)
						{
							boolean relative = true;
							if(components.length >= 7)
							{
								relative = PropertyListFetcher.convertToBoolean(components[6].trim(), true);
							}
							alley.setCameraTarget(Units.feetToM(Float.parseFloat(components[3].trim())), 
								Units.feetToM(Float.parseFloat(components[4].trim())),
								Units.feetToM(Float.parseFloat(components[5].trim())),
								relative);
						}
					}
				}
			});
		
		// Same layout as setCamera, but the numbers are used as metres without conversion.
		addVariableCommand("setCameraM", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					String components[] = value.split(",");
					AlleyView alley = getSaveGame().gameScene.getAlley();
					if(components.length >= 3)
					{
						alley.setCameraLocation(Float.parseFloat(components[0].trim()), 
							Float.parseFloat(components[1].trim()),
							Float.parseFloat(components[2].trim()));
						if(components.length >= 6)
						{
							boolean relative = true;
							if(components.length >= 7)
							{
								relative = PropertyListFetcher.convertToBoolean(components[6].trim(), true);
							}
							alley.setCameraTarget(Float.parseFloat(components[3].trim()), 
								Float.parseFloat(components[4].trim()),
								Float.parseFloat(components[5].trim()),
								relative);
						}
					}
				}
			});
		
		addVariableCommand("setFOV", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					AlleyView alley = getSaveGame().gameScene.getAlley();
					// The value is in degrees and converted to radians for the alley; a value
					// Float.parseFloat rejects throws inside the wrapper.
					alley.setFieldOfViewAngle(Units.degreesToRadians(Float.parseFloat(value)));
				}
			});
		
		addVariableCommand("pba300Games", true, new VariableRunnable()
		{										
			public void run(String value)
			{
				StatsData stats = getSaveGame().gameData.stats;
				// A value that does not convert keeps the current count, since it is passed as the
				// fallback.
				stats.setPBA300Games(PropertyListFetcher.convertToInt(value, stats.getPBA300Games()));
			}
		});
		
		// Sets the premium balance to the given value by spending the difference or awarding it.
		// With 50 held, "20" spends 30 and "80" awards 30; a value that does not convert equals
		// the balance and awards 0.
		addVariableCommand("pins", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					SaveGame saveGame = getSaveGame();
					int currentPins = saveGame.currency.premium.getBalance();
					int newPins = PropertyListFetcher.convertToInt(value, currentPins);
					int extraPins = currentPins - newPins;
					if(extraPins > 0)
						saveGame.currency.premium.spend(extraPins, null, null, null);
					else
						saveGame.currency.premium.awardInGame(-extraPins);
				}
			});
		
		// Same algorithm as "pins", applied to the basic currency.
		addVariableCommand("tickets", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					SaveGame saveGame = getSaveGame();
					int currentTickets = saveGame.currency.basic.getBalance();
					int newTickets = PropertyListFetcher.convertToInt(value, currentTickets);
					int extraTickets = currentTickets - newTickets;
					if(extraTickets > 0)
						saveGame.currency.basic.spend(extraTickets, null, null, null);
					else
						saveGame.currency.basic.awardInGame(-extraTickets);
				}
			});
		
		// One of the two max() terms is always zero, so only a spend or only an award takes
		// effect: with 10 held, "25" spends 0 and awards 15.
		addVariableCommand("energy", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					int requestedEnergy = Integer.parseInt(value);
					SaveGame saveGame = getSaveGame();
					int currentEnergy = saveGame.energy.getEnergy();
					saveGame.energy.spendEnergy(Math.max(currentEnergy-requestedEnergy, 0));
					saveGame.energy.awardEnergy(Math.max(requestedEnergy - currentEnergy, 0));
				}
			});
		
		addVariableCommand("loadStore", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					StoreData.refreshData(value);
				}
			});
		
		addVariableCommand("buyBall", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					// The value becomes a "ball:" item code for the pro shop purchase, with
					// "cheat" as the source.
					getSaveGame().getProShop().buyItem(PurchasableItem.createPurchasableItem(getSaveGame(), "ball:" + value.trim()), "cheat");
				}
			});
		
		addVariableCommand("giveBundle", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Builds a "bundle:" item; an item code that yields a non-bundle item fails
					// this cast, which the wrapper catches.
					BundlePurchasableItem bundle = (BundlePurchasableItem)PurchasableItem.createPurchasableItem(getSaveGame(), "bundle:" + value.trim());
					bundle.giveContents(getSaveGame(), null);
				}
			});
		
    addVariableCommand("setDaysWhereAllVideoAdsHaveBeenViewed", false, new VariableRunnable()
      {                                       
        public void run(String value)
        {
          // The day count is set directly, then the fourth light is unlocked or locked to match it
          // against the store's threshold, 5 if the store data lacks one.
          getSaveGame().gameData.dailySpin.daysThatAllAdsWereViewed = Integer.parseInt(value);
          
          int requiredDays = StoreData.getStoreData().getDictionary("dailyRewards").getInt("fourthDailySpinDays", 5);
          if (getSaveGame().gameData.dailySpin.daysThatAllAdsWereViewed >= requiredDays) {
            getSaveGame().gameData.dailySpin.unlockedFourthLight = true;
            // The unlock date is the start of today.
            getSaveGame().gameData.dailySpin.unlockedFourthLightDate = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
          } else {
            getSaveGame().gameData.dailySpin.unlockedFourthLight = false;
            getSaveGame().gameData.dailySpin.unlockedFourthLightDate = null;
          }
        }
      });
		
		addVariableCommand("tonsOfAds", false, new VariableRunnable()
		{										
			public void run(String value)
			{
				// Persisted so the field initialiser picks the value up again on the next launch.
				tonsOfAds = getBooleanValue(value);
				Preferences.getSharedPreferences().set("showTonsOfAds", tonsOfAds);
			}
		});
		
		addVariableCommand("useTestSauronServer", false, new VariableRunnable()
		{										
			public void run(String value)
			{
				boolean val = getBooleanValue(value);
				
				// Saves the host preference and clears the stored user ID.
				Preferences.getSharedPreferences().set("useTestHost", val);
				AppInstanceInfo.getCurrentAppInstanceInfo().ClearUserID();
			}
		});
		
		addVariableCommand("ballVisible", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean visible = getBooleanValue(value);
					MainApplication.getMainApplication().getCurrentGameController().getBallController().getBallDisplayer().setBallVisible(visible);
				}
			});
		
		addVariableCommand("hookIndicatorVisible", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean visible = getBooleanValue(value);
					MainApplication.getMainApplication().getCurrentGameController().getHook().setHookIndicatorVisible(visible);
				}
			});
		
		addVariableCommand("venueVisible", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean visible = getBooleanValue(value);
					getSaveGame().gameScene.getAlley().setVisible(visible);
				}
			});
		
		addVariableCommand("iap_revenue", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					Analytics.setVariable("iap_revenue", PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("offerwall_revenue", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					Analytics.setVariable("offerwall_revenue", PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("addEXP", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					long expToAdd = PropertyListFetcher.convertToLong(value, 0);
					// A negative amount is limited to the current experience, so experience cannot
					// go below zero: with 300 held, -500 becomes -300.
					if(expToAdd < 0)
					{
						expToAdd = Math.max(expToAdd, -getSaveGame().experienceManager.getExperience());
					}
					getSaveGame().experienceManager.awardExperience(expToAdd);
				}
			});
		
		addVariableCommand("setPins", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// The simulation's standing pins are reset first so the alley rebuilds its
					// pins from the new simulation state; a value that does not convert stands all
					// pins.
					BowlingSimulation sim = BowlingSimulationComponent.simulation;
					sim.resetStandingPins(PropertyListFetcher.convertToInt(value, Pins.ALL_PINS), true);
					getSaveGame().gameScene.getAlley().resetPins(sim);
				}
			});
		
		addVariableCommand("setMultiplayerWinsToday", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					getSaveGame().multiplayer.setMultiplayerWins(PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("setMultiplayerGamesExplicitlyWon", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					getSaveGame().gameData.stats.setMultiplayerGamesExplicitlyWon(PropertyListFetcher.convertToInt(value, 0), true);
				}
			});
		
		addVariableCommand("setMultiplayerGamesWonByforfeit", true, new VariableRunnable()
		{										
			public void run(String value)
				{
					getSaveGame().gameData.stats.setMultiplayerGamesWonByforfeit(PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("setMultiplayerGamesExplicitlyLost", true, new VariableRunnable()
		{										
			public void run(String value)
				{
					getSaveGame().gameData.stats.setMultiplayerGamesExplicitlyLost(PropertyListFetcher.convertToInt(value, 0), true);
				}
			});
		
		addVariableCommand("setMultiplayerGamesForfeit", true, new VariableRunnable()
		{										
			public void run(String value)
				{
					getSaveGame().gameData.stats.setMultiplayerGamesForfeit(PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("setMultiplayerGamesTied", true, new VariableRunnable()
		{										
			public void run(String value)
				{
					getSaveGame().gameData.stats.setMultiplayerGamesTied(PropertyListFetcher.convertToInt(value, 0), true);
				}
			});
		
		addVariableCommand("setMultiplayerMaxConsecutiveChallengesCompleted", true, new VariableRunnable()
		{										
			public void run(String value)
				{
					getSaveGame().gameData.stats.setMultiplayerMaxConsecutiveChallengesCompleted(PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("setDailyChallengeIndex", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					getSaveGame().multiplayer.setDailyChallengeIndex(PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("setDailyChallengeDay", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					getSaveGame().multiplayer.setDailyChallengeDay(PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("treatInvitedPlayersAsAutomatched", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					treatInvitedPlayersAsAutomatched = getBooleanValue(value);
				}
			});

		addVariableCommand("fakePurchase", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Reports a purchased product to the application with a token made of "fake"
					// and the current date text, without going through the store.
					MainApplication.getMainApplication().completedPurchase(value, Consts.PurchaseState.PURCHASED, "fake" + new Date(), null);
				}
			});

		addVariableCommand("purchase", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Starts a real purchase flow for the product identifier given.
					Purchase.sharedInstance().purchase(value);
				}
			});
		
		addVariableCommand("unownBall", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					BowlingBall ball = BowlingBall.getBowlingBall(value.trim());
					if(ball != null)
						ball.setOwned(getSaveGame(), false);
				}
			});
		
		addVariableCommand("ownBall", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					BowlingBall ball = BowlingBall.getBowlingBall(value.trim());
					if(ball != null)
						ball.setOwned(getSaveGame(), true);
				}
			});
		
		addVariableCommand("useBall", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					BowlingBall ball = BowlingBall.getBowlingBall(value.trim());
					if(ball != null)
						HumanPlayer.getSharedHumanPlayer().setBowlingBall(getSaveGame(), ball);
				}
			});
		
		addVariableCommand("openTask", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					// A missing result shows the error in a dialog; a result with an error only
					// logs a warning; any result then opens the pro shop at that task.
					ProShopTask.ProShopTaskResult result = ProShopTask.createTaskFromTaskCode(getSaveGame(), value, "cheat");
					if(!result.hasResult())
						AnimationDialog.showDialog(null, "ERROR", result.error, "", "OK", null);
					else if(result.hasError())
						Log.w("error creating task from %@ = %@", value, result.error);
					
					if(result.hasResult())
						getSaveGame().getProShop().openToTask(result.result);
				}
			});
		
		addVariableCommand("haptics", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean hapticsEnabled = getBooleanValue(value);
					Haptics.setHapticsEnabled(hapticsEnabled);
				}
			});
		
		addVariableCommand("showAllBalls", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					showAllBalls = getBooleanValue(value);
				}
			});

		addVariableCommand("setBonusEnergy", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					getSaveGame().energy.setBonusMaxEnergy(PropertyListFetcher.convertToInt(value, 0));
				}
			});

		addVariableCommand("setMoonOffset", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Converts days to milliseconds: 1.5 gives 129,600,000.
					offsetMoonTime = (long)(PropertyListFetcher.convertToDouble(value, 0) * 24 * 60*60*1000); //value is entered in days, convert to milliseconds
				}
			});

		addVariableCommand("setContestExpiration", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Converts seconds to milliseconds and sets the active contest's end that far
					// from the best-guess current time; "60" ends it one minute from now and
					// negative values put the end in the past.
					long dateOffset = (long)(PropertyListFetcher.convertToDouble(value, 0) * 1000); //value is entered in seconds, convert to milliseconds
					OnlineTournament.getActiveOnlineTournament().setEndDate(TimeUtils.bestGuessCurrentTimestamp() + dateOffset);
				}
			});

		addVariableCommand("useTestServerForOnlineContest", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					OnlineTournament.getActiveOnlineTournament().switchToTestServer(getBooleanValue(value));
				}
			});

		
		// Toggles a flashing red frame marking a 5% margin on each edge of the screen; turning it
		// on while it is shown, or off while it is hidden, does nothing.
		addVariableCommand("showSafeRegion", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean showSafeRegion = getBooleanValue(value);
					if(showSafeRegion)
					{
						if(safeRegionDisplayer == null)
						{
							safeRegionDisplayer = new View()
							{
								{
									// Four strips: a full-width top band and bottom band 5% high,
									// and left and right bands 5% wide covering the 90% of height
									// between them.
									setupView(0,0,Director.screenSize.width, Director.screenSize.height * 0.05f);
									setupView(0,Director.screenSize.height * 0.05f,Director.screenSize.width * 0.05f, Director.screenSize.height * 0.90f);
									setupView(Director.screenSize.width * 0.95f,Director.screenSize.height * 0.05f,Director.screenSize.width * 0.05f, Director.screenSize.height * 0.90f);
									setupView(0,Director.screenSize.height * 0.95f,Director.screenSize.width, Director.screenSize.height * 0.05f);
									
									// Fades out and back in over one unit each, repeating forever.
									addAction(new FadeAction(this, 1.0f, 0).then(new FadeAction(this, 1.0f, 1.0f)).repeatForever());
								}
								
								// Each frame checks whether the overlay is still the last subview
								// of its window; if not, the reorder is posted to the main thread
								// instead of changing the subview list while rendering.
								public void render()
								{
									Window window = getWindow();
									@SuppressWarnings("unchecked")
									IterableList<View> siblings = window.getSubviews();
									
									if(siblings.get(siblings.size() - 1) != this)
									{
										final View thisView = this;
										Director.runOnMainThread(new Runnable() 
										{
											public void run() 
											{
												// The window is fetched again because the overlay
												// may have been removed before the posted runnable
												// runs.
												Window window = getWindow();
												if(window != null)
												{
													window.bringSubviewToFront(thisView);
												}
											}
										});
									}
									super.render();
								}
								
								// Adds one opaque red child view with its rectangle rounded to
								// whole units.
								void setupView(float x, float y, float width, float height)
								{
									View view = new View();
									addSubview(view);
									view.setRect(Math.round(x), Math.round(y), Math.round(width), Math.round(height));
									view.setBackgroundColor(1, 0, 0, 1);
								}
							};
							// Attached to the key window current at the moment the overlay is
							// created.
							Director.getKeyWindow().addSubview(safeRegionDisplayer);
						}
					}
					else
					{
						if(safeRegionDisplayer != null)
						{
							// Removed and the field cleared so the next "on" builds a fresh
							// overlay.
							safeRegionDisplayer.removeFromParent();
							safeRegionDisplayer = null;
						}
					}
				}
			});

		addVariableCommand("disableDirectInteraction", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					boolean disableDirectInteraction = getBooleanValue(value);
					setDisableDirectInteraction(disableDirectInteraction);
				}
			});
		
		addVariableCommand("forceConsole", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Only writes the two preferences; disableDirectInteraction is read at class
					// load, so that part applies on the next launch.
					boolean forceConsole = getBooleanValue(value);
					Preferences.getSharedPreferences().set("cheatForceConsole", forceConsole);
					Preferences.getSharedPreferences().set("disableDirectInteraction", forceConsole);
				}
			});
		
		addVariableCommand("unseeBall", false, new VariableRunnable()
			{										
				public void run(String value)
				{
					BowlingBall ball = BowlingBall.getBowlingBall(value);
					if(ball != null) {
						// Both last-viewed states become NOT_PRESENT for the named ball.
						getSaveGame().bowlingBalls.setBallStateOnDetailLastViewed(ball.getNumericIdentifier(), BowlingBallData.ViewingState.NOT_PRESENT);
						getSaveGame().bowlingBalls.setBallStateOnProShopLastViewed(ball.getNumericIdentifier(), BowlingBallData.ViewingState.NOT_PRESENT);
					}
				}
			});
		
		addVariableCommand("sendEventPins", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					QuestManager.submitEvent(QuestManager.getPinfallEventId(), PropertyListFetcher.convertToInt(value, 0));
				}
			});
		
		addVariableCommand("setLastSpinDayOffsetBy", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Sets the last spin to the start of the day that many days from today;
					// negative values move it into the past.
					Date newLastSpinDate = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), Integer.parseInt(value));
					getSaveGame().gameData.dailySpin.lastSpunDay = newLastSpinDate;
					getSaveGame().dailySpin.refreshDailySpinnerAvailable();
				}
			});
		
		addVariableCommand("setDailySpinDays", true, new VariableRunnable()
			{										
				public void run(String value)
				{
					// Stores the day count minus two, never below -1: "5" stores 3, and "0" or "1"
					// store -1. The spin count is zeroed and the last spin placed at the start of
					// yesterday before availability is refreshed.
					SecureValue consecutiveSpunDays = new SecureValue(Math.max(Integer.parseInt(value) - 2, -1));
					getSaveGame().gameData.dailySpin.consecutiveSpunDays = consecutiveSpunDays;
          getSaveGame().gameData.dailySpin.spinCount = new SecureValue(0);
          Date newLastSpinDate = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), -1);
          getSaveGame().gameData.dailySpin.lastSpunDay = newLastSpinDate;
					getSaveGame().dailySpin.refreshDailySpinnerAvailable();
				}
			});

    addVariableCommand("useLocalTime", true, new VariableRunnable()
		{										
			public void run(String value)
			{
				useLocalTime = getBooleanValue(value);
				Preferences.getSharedPreferences().set("useLocalTime", useLocalTime);
			}
		});
    
    addVariableCommand("setJackpotWeight", true, new VariableRunnable()
		{										
			public void run(String value)
			{
				// Only the first LuckySlotsComponent of the current controller is changed; the
				// fallback weight is 1.
				for (GameController.GameComponent component : MainApplication.getMainApplication().getCurrentGameController().getComponents()) {
					if (component instanceof LuckySlotsComponent) {
						((LuckySlotsComponent)component).setJackpotWeight(PropertyListFetcher.convertToInt(value, 1));
						break;
					}
				}
			}
		});
    
    addVariableCommand("setCloudSavingDelay", true, new VariableRunnable()
		{										
			public void run(String value)
			{
				// "2,5" sets minimum 2 and maximum 5, and "3" sets both to 3; slow saving is on
				// only when the maximum is above zero. getDoubleValue tolerates units, so "3s"
				// reads as 3.
				boolean slow = true;
				String[] components = value.split(",");
				if (components.length > 1) {
					minCloudSavingDelay = (float)getDoubleValue(components[0]);
					maxCloudSavingDelay = (float)getDoubleValue(components[1]);
				} else {
					minCloudSavingDelay = maxCloudSavingDelay = (float)getDoubleValue(value);
				}
				slow = maxCloudSavingDelay > 0;
				slowCloudSaving = slow;
			}
		});
    
    addVariableCommand("discardIncompatibleData", false, new VariableRunnable()
		{										
			public void run(String value)
			{
				discardIncompatibleDataOnSignIn = getBooleanValue(value);
			}
		});
    
    addVariableCommand("setReflectionBufferSize", false, new VariableRunnable()
		{										
			public void run(String value)
			{
				// The number is truncated to an int; automatic tuning is then switched off after
				// the manual size is applied.
				int bufferSize = (int)getDoubleValue(value);
				MainApplication.getPerformanceTuning().setReflectionBufferSize(getGameScene(), bufferSize);
				MainApplication.getPerformanceTuning().setAutomaticTuningEnabled(false);
			}
		});

    addVariableCommand("setBufferedReflectionsEnabled", false, new VariableRunnable()
		{										
			public void run(String value)
			{
				// Applies the choice to the current scene and then turns automatic tuning off, in
				// the same order as setReflectionBufferSize.
				boolean newEnabled = CheatCodes.getBooleanValue(value);
				MainApplication.getPerformanceTuning().setBufferedReflectionsEnabled(CheatCodes.getGameScene(), newEnabled);
				MainApplication.getPerformanceTuning().setAutomaticTuningEnabled(false);
			}
		});
		
		addVariableCommand("enableSandboxModeForAdjust", false, new VariableRunnable() {										
			public void run(String value)
			{
				boolean enabled = getBooleanValue(value);
				// Stores the preference, then shows a dialog whose OK button terminates the
				// application by calling terminate by name.
				Preferences.getSharedPreferences().set("adjustSandbox", enabled);
				AnimationDialog.createDialog(null, "Restart required", "Restart required for chnage to take affect", "Reset!", "OK", null)
				.showNonModal(new ReflectionUtils.MethodRunner(ConcreteApplication.getConcreteApplication(), "terminate"));
			}
		});
	}
	
	// pulls out the first set of number-related characters it can see
	private double getDoubleValue(String toParse)
	{
		// An input with no digits reduces to an empty string, which is passed to convertToDouble
		// with 0 as its fallback.
		toParse = numbersOnly(toParse);
		return PropertyListFetcher.convertToDouble(toParse, 0);
	}
	
	/**
	 * Returns the first run made of digits, '-' and '.' that contains at least one digit.
	 * "abc-12.5xyz" gives "-12.5"; "--x3" gives "3" because the run "--" has no digit and is
	 * dropped when 'x' ends it.
	 */
	private String numbersOnly(String toTrim)
	{
		boolean valid = false;
		boolean hasNumbers = false;
		int start = 0;
		for (int idx = 0; idx < toTrim.length(); ++idx) {
			char c = toTrim.charAt(idx);
			boolean isNumber = c >= '0' && c <= '9';
			boolean thisCharacterValid = c == '-' || c == '.' || isNumber;
			// A run that ends without a digit is abandoned and scanning continues for the next
			// one.
			if (valid && !thisCharacterValid) {
				if (hasNumbers) {
					return toTrim.substring(start, idx);
				} else {
					valid = false;
				}
			}
			// A new run starts, and its digit flag is reset before this character is examined.
			if (!valid && thisCharacterValid) {
				valid = true;
				start = idx;
				hasNumbers = false;
			}
			// Once a digit appears in the current run the flag stays true until the run ends.
			if (hasNumbers || isNumber) {
				hasNumbers = true;
			} else {
				hasNumbers = false;
			}
		}
		// Handles a run that reaches the end of the string.
		if (valid && hasNumbers)
			return toTrim.substring(start);
		return "";
	}
	
	private static SaveGame getSaveGame()
	{
		return SaveManager.getCurrentSaveGameOrNull();
	}
	
	/**
	 * Full-screen size for the focus displayer when disabling direct interaction, zero size
	 * otherwise; the choice is persisted even when there is no displayer yet.
	 */
	private static void setDisableDirectInteraction(boolean disableDirectInteraction) 
	{
		FocusDisplayer displayer = FocusManager.getSharedManager().getDisplayer();
		if(displayer != null) {
			
			if(disableDirectInteraction) displayer.setSize(Director.screenSize);
			else displayer.setSize(0, 0);
		}
		Preferences.getSharedPreferences().set("disableDirectInteraction", disableDirectInteraction);
	}
	
	/**
	 * Searches from the top of the scene stack, so the GameScene nearest the top wins even when
	 * other scenes, such as the cheat console, sit above it; returns null when none is on the
	 * stack.
	 */
	private static GameScene getGameScene()
	{
		List<Scene> stack = Director.getSceneStack();
		for(int i = stack.size()-1; i >= 0; i--)
			if(stack.get(i) instanceof GameScene) return (GameScene)stack.get(i);
		
		return null;
	}

	/**
	 * Callback for commands that take the text after the separator.
	 */
	public static interface VariableRunnable
	{
		public void run(String value);
	}
	
	/**
	 * Public path for other code to mark the session as cheated and play the cheat sound.
	 */
	public static void cheatActivated()
	{
		cheatActivated(true);
	}
	
	/**
	 * The sound plays whether or not the cheated flag is set.
	 */
	private static void cheatActivated(boolean setCheated)
	{
		if(setCheated)
			setCheated(true);
		
		SoundEffect.getSoundEffectNamed("cheatbeep.ogg").play();
	}
	
	/**
	 * Resets only the time scale and the cheated flag; every other switch in this class keeps its
	 * value.
	 */
	public static void resetCheatsAndClearCheatedFlag()
	{
		timeDistortionFactor = 1;
		setCheated(false);
	}

	public static boolean getCheated()
	{
		return cheated;
	}

	public static void setCheated(boolean cheated)
	{
		CheatCodes.cheated = cheated;
	}

	public static boolean getCheatsEnabled()
	{
		return cheatsEnabled;
	}

	/**
	 * Enabling plays the cheat sound without setting the cheated flag and stores the build number
	 * plus one that the constructor compares against; disabling removes that marker, so the next
	 * launch starts with cheats off.
	 */
	public static void setCheatsEnabled(boolean cheatsEnabled_)
	{
		if(cheatsEnabled_) {
			cheatActivated(false);
			Analytics.logEvent("Cheats Enabled");

			int thisBuild = MainApplication.getMainApplication().getBuildNumberInt() + 1;
			Preferences.getSharedPreferences().set("cheatsEnabledBuild", thisBuild);
		}
		else {
			Preferences.getSharedPreferences().remove("cheatsEnabledBuild");
		}
		cheatsEnabled = cheatsEnabled_;
	}
	
	private native static void crashOnBackgroundThread();
	
	/**
	 * State for the venue test loop started by the testVenues command.
	 */
	public static boolean testingVenues;
	private static Location locations[];
	private static OilPattern patterns[];
	private static int curLocation, curOilPattern;
	/**
	 * Advances to the next venue: locations form the inner loop and oil patterns the outer one, so
	 * 3 locations and 2 patterns give 6 test games before the completion dialog. Requires
	 * testVenues to have set up the arrays first.
	 */
	public static void testNextVenue()
	{
		Asserts.CSAssert(testingVenues);
		curLocation++;
		if(curLocation == locations.length)
		{
			curLocation = 0;
			curOilPattern++;
			if(curOilPattern == patterns.length)
			{
				AnimationDialog.showDialog(null, "Tested Venues", "All venues tested successfully", null, "OK", null);
				testingVenues = false;
				return;
			}
		}
		
		
		final SaveGame saveGame = getSaveGame();
		if(ForfeitGameMessage.startingGameRequiresForfeit(saveGame, null))
		{
			// A game that would need forfeiting before a new one starts is finished as forfeited.
			saveGame.gameStates.finishGameSeries(saveGame.gameStates.getCurrentState(), GameState.GameFinishReason.FORFEITED);				
		}
		
		final Location location = locations[curLocation];
		// A venue that cannot load yet is downloaded first, and the dialog's completion callback
		// plays it; the method returns so it does not also play now.
		if(!VenuePackageLoader.getInstance().canLoadLocation(location))
		{
			VenuePackageLoader.getInstance().download(location);
			new VenueDownloadingDialog(saveGame, location, null, new Runnable()
			{
				public void run()
				{
					playTestVenue();
				}
			}).display();
			return;
		}
		
		playTestVenue();
	}
	
	/**
	 * Loads the current test venue and waits for the alley, then on the main thread hides the main
	 * menu and starts a practice game with the current oil pattern.
	 */
	private static void playTestVenue()
	{
		final SaveGame saveGame = getSaveGame();
		final Location location = locations[curLocation];
		saveGame.gameScene.setLocation(location);
		saveGame.gameScene.getAlley().waitAlleyLoaded();
		Director.runOnMainThread(new Runnable()
		{
			public void run()
			{
				saveGame.gameScene.getMainMenu().setOnScreen(false);
				OilPattern pattern = patterns[curOilPattern];
				android.util.Log.i("testVenues", "Testing " + location.getName() + " with oil pattern " + pattern.getDisplayName());
				GameSeries series = new GameSeries.PracticeGameSeries(null, pattern, location, false);
				GameState gameState = new GameState(saveGame, series);
				gameState.startNextGame();
				// The new state must be accepted as the current one; a rejection trips this
				// assertion before the controller is attached.
				Asserts.CSAssert(saveGame.gameStates.addCurrentState(gameState));

				GameController controller = GameControllerFactory.makeController(gameState);
				saveGame.gameScene.setController(controller);
			}
		});
	}
}
