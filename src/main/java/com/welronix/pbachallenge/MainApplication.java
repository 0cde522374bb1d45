/*
 * Starts the game from the Android activity. It reads the build flags, sets up strings, the
 * director, analytics, purchasing, ads and game services, and shows a splash scene. Finally it
 * reopens the save on a background thread. When the save manager's reload notification arrives,
 * saveGameReloaded disposes any running GameController and replaces the whole scene stack with a
 * GameScene for the new save game. Store callbacks may come on any thread, so they queue purchases
 * under a lock; the purchases are credited on the main thread once a save game exists. Multiplayer
 * invitations and player selection arrive as notifications and end in openMultiplayerMenu.
 */
package com.welronix.pbachallenge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.game.stores.BundlePurchasableItem;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gameservices.MultiplayerManager;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.GameHelper;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.scene.CloudSaveNotReadyScene;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.GameSplashScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.navmenus.MultiplayerMenu;
import com.welronix.pbachallenge.ui.navmenus.ScoreSheetMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.DeepLinkManager;
import com.welronix.pbachallenge.util.LocalNotificationsManager;
import com.welronix.pbachallenge.util.MarketingDelegate;
import com.welronix.pbachallenge.util.PerformanceTuning;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.InterstitialAdPoint;
import com.welronix.sauron.ads.adapters.TapjoyInterstitialAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.CompoundAnalytics;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.layout.Layout;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The game's Activity. It starts the engine and the game's services behind a splash scene, opens
 * the save game and shows it in a GameScene, again each time another save game becomes current.
 * The build's variant (store, game services, offers, superclean) comes from build.plist; the
 * device's capabilities come from ApplicationWrapper.
 */
public class MainApplication extends ConcreteApplication implements Purchase.PurchaseDelegate
{
	private static final String TAG = "MainApplication";

	/**
	 * Created on the first call to getPerformanceTuning and shared by every caller for the life of
	 * the process.
	 */
	private static PerformanceTuning performanceTuning;

	/**
	 * The game being played, if any. It is disposed and cleared whenever the save game changes or
	 * a multiplayer menu opens. GameController.dispose also clears it when that controller is
	 * still the current one.
	 */
	private GameController currentGameController;
	/**
	 * One-shot flag that the next saveGameReloaded reads and resets.
	 */
	private boolean returnToProfilePage;
	/**
	 * Buttons whose clicks buttonClicked skips. Entries stay until removeIgnoredHapticButton is
	 * called, so each add needs a matching remove.
	 */
	private final Set<AbstractButton<?>> ignoredHapticButtons = new HashSet<AbstractButton<?>>();
	/**
	 * Guarded by synchronizing on the list itself. The store adds to it from any thread while
	 * consumeCompletedPurchases drains it on the main thread.
	 */
	private final List<CompletedPurchase> completedPurchases = new ArrayList<CompletedPurchase>();
	/**
	 * Created and first requested on the main thread during start-up. showRateInterstitial
	 * requests again after every call, so an ad can be ready next time.
	 */
	private InterstitialAdPoint rateAdPoint;
	/**
	 * The alley of the last venue, loaded during the splash and held until the GameScene has its
	 * own.
	 */
	private Object preloadedAlley;

	/**
	 * A purchase the store reported, waiting to be credited to a save game.
	 */
	private static class CompletedPurchase
	{
		final String productID;
		final String orderID;
		final Dictionary info;

		CompletedPurchase(String productID, String orderID, Dictionary info)
		{
			this.productID = productID;
			this.orderID = orderID;
			this.info = info;
		}
	}

	/**
	 * Game services of a build without Google's: nobody ever signs in and the game is saved on the
	 * file system.
	 */
	private static class LocalServicesManager extends ServicesManager
	{
		public void promptSignIn(Runnable callback) {}
		public void signOut() {}
		public void signIn() {}
		public void reconnect() {}
		public boolean getSignsInAutomatically() { return false; }
		public boolean getSigningIn() { return false; }
		public boolean getSignedIn() { return false; }
		public void lockConnection(Object connector) {}
		public void unlockConnection(Object connector) {}
		public void uiAvailable() {}
		public boolean isSigningUserBackIn() { return false; }
	}

	public static MainApplication getMainApplication()
	{
		return (MainApplication) getConcreteApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A native library that failed to load leaves nothing to run the game with.
		if (initializationError != null)
		{
			// The dialog cannot be cancelled, so OK and its terminate() call are the only way out.
			// The return skips every other start-up step.
			new AlertDialog.Builder(this).setMessage(initializationError).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							terminate();
						}
					}).show();
			return;
		}

		initAllStatics();
		DialogView.setDialogViewFactory(AnimationDialog.FACTORY);
		// One string table serves both the application's own lookups and Sauron's.
		StringFetcher strings = StringFetcher.getStringFetcher("messages");
		setStrings(strings);
		Sauron.setStringFetcher(strings);

		// The analytics read the screen size, so the director comes first.
		Director.initializeWithApplication(this);

		// Every build-time switch comes from this buildflags dictionary. hasGoogleGameServices,
		// getStore and the other flag getters read the same dictionary again.
		Dictionary buildFlags = Layout.getBuild().getDictionary("buildflags");
		// getStore() may pass null here if the store flag names no known store.
		Analytics.setAnalytics(new CompoundAnalytics(buildFlags.getString("analyticsAppID"), Layout.getBuild().getString("buildversion"),
				(short) buildFlags.getInt("analyticsGameID"), getStore(), buildFlags.getString("flurryID"), buildFlags.getString("googleAnalyticsID"),
				buildFlags.getString("adjustID"), buildFlags.getBoolean("facebookAnalytics")));
		// The store comes from the analytics just set up.
		Purchase.initialize(this);
		Sauron.initialize(buildFlags.getString("sauronKey"), buildFlags.getString("sauronDefaultConfig"));
		MarketingDelegate.initialize();

		// These observers are registered before the save is reopened at the end of start-up, so
		// the first SaveManagerDataDidReload already reaches saveGameReloaded.
		NotificationCenter.getDefaultCenter().addObserver(this, "saveGameReloaded", "SaveManagerDataDidReload", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "playerSelectFinished", MultiplayerManager.PLAYER_SELECT_FINISHED_NOTIFICATION, null);
		// A build with Google game services gets their interface and the launch-invitation
		// observer. Any other build installs LocalServicesManager, so
		// ServicesManager.getInstance() still returns an object.
		if (hasGoogleGameServices())
		{
			NotificationCenter.getDefaultCenter().addObserver(this, "invitedOnLaunch", GoogleGameServicesInterface.MULTIPLAYER_INVITATION_RECEIVED_ON_LAUNCH, null);
			GoogleGameServicesInterface.initialize(GameHelper.CLIENT_ALL);
		}
		else
		{
			ServicesManager.setInstance(new LocalServicesManager());
		}
		// The offer wall is offered where no video is (AdManager), with or without Tapjoy's offers.
		TapjoyInterstitialAdapter.setOfferWallPlacement(buildFlags.getString("tapjoyOfferwallPlacement"));
		// Only builds flagged for offers connect. The callback rechecks the offer point only when
		// the connection did not fail.
		if (hasTapjoyOffers())
		{
			TapjoyInterstitialAdapter.initializeTapjoy(buildFlags.getString("tapjoyAppID"), new Runnable()
			{
				public void run()
				{
					if (!TapjoyInterstitialAdapter.failedToConnect)
						TapjoyManager.recheckTapjoyPoint();
				}
			});
		}

		// The splash stays up while the rest of start-up runs.
		Director.replaceScene(new GameSplashScene());
		Director.start();

		// The rest needs the director's thread; the save is opened once it is set up.
		Director.runOnMainThread(new Runnable()
		{
			public void run()
			{
				// These steps run in order on the director's main thread. The save is reopened
				// last and on a background thread, so the main thread is not held by it.
				Haptics.initialize();
				// Registered here rather than with the other observers, so buttonClicked can only
				// run once Haptics has been initialized.
				NotificationCenter.getDefaultCenter().addObserver(MainApplication.this, "buttonClicked", AbstractButton.BUTTON_CLICKED_NOTIFICATION, null);
				SoundManager.initializeSoundStates();
				TimeUtils.initialize();
				AdManager.initializeAdManager();
				LocalNotificationsManager.initializeLocalNotifications();
				rateAdPoint = new InterstitialAdPoint("rate_interstitial", false);
				rateAdPoint.requestInterstitialAd();
				// Keeps the last venue's alley resources referenced until saveGameReloaded builds
				// the GameScene and clears this field.
				preloadedAlley = AlleyView.preloadResources(Location.getLastLocation());
				Director.runOnBackgroundThread(new Runnable()
				{
					public void run()
					{
						// Reopening is what makes a save game current at launch; saveGameReloaded
						// then builds the first GameScene.
						SaveManager.getInstance().reopen();
					}
				});
			}
		});

		// Handles the intent that started the activity; later intents come through onNewIntent.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent instead of the launch one.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * The app is opened by a local notification or by a deep link.
	 */
	private void handleIntent(Intent intent)
	{
		// Every intent goes to the local-notifications manager. Only an intent that carries a data
		// URL also goes to the deep-link handler.
		LocalNotificationsManager.launchedFromNotification(intent);
		final String url = intent.getDataString();
		// On the engine's thread, as the link's handling (a recovery's server request) expects.
		if (url != null)
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					DeepLinkManager.HandleURL(url);
				}
			});
	}

	/**
	 * Another save game became current (at launch, after a sign-in, a sign-out or a conflict):
	 * the scene is rebuilt around it.
	 */
	@SuppressWarnings("unused")
	private void saveGameReloaded(Notification note)
	{
		// The old controller is disposed first, so it detaches from its scene and lets its
		// components go before that scene is thrown away.
		if (currentGameController != null)
		{
			currentGameController.setState(GameController.GameControllerState.DISPOSED);
			currentGameController = null;
		}
		SaveGame saveGame = SaveManager.getInstance().getCurrentSaveGame();
		GameScene scene = new GameScene(saveGame);
		// Replacing the whole stack removes the splash, any CloudSaveNotReadyScene and every other
		// pushed scene in one step.
		Director.setSceneStack(Collections.<Scene>singletonList(scene));
		// The new GameScene is up, so the preloaded alley no longer has to be held.
		preloadedAlley = null;
		// The flag is reset before the menus are built, so it applies to one reload only.
		if (returnToProfilePage)
		{
			returnToProfilePage = false;
			MainMenuView mainMenu = scene.getMainMenu();
			ScoreSheetMenu scoreSheet = new ScoreSheetMenu(mainMenu, false);
			mainMenu.pushMenu(scoreSheet, false);
			scoreSheet.profile();
		}
		// The services manager is told only after the new scene is in place.
		ServicesManager.getInstance().uiAvailable();
	}

	/**
	 * The next save game made current opens on the profile page.
	 */
	public void returnToProfilePageOnReload()
	{
		returnToProfilePage = true;
	}

	/**
	 * Blocks the game until the save is ready again.
	 */
	public void pushCloudSaveNotReadyScene()
	{
		// Only one blocking scene at a time: if it is already on top, nothing is pushed and no
		// second callback is queued.
		if (Director.getCurrentScene() instanceof CloudSaveNotReadyScene)
			return;
		final CloudSaveNotReadyScene scene = new CloudSaveNotReadyScene();
		Director.pushScene(scene);
		// When the save is ready, only this scene is taken out and any scenes pushed above it
		// stay. If a reload has already replaced the stack, the scene is gone and nothing changes.
		SaveManager.runWhenReady(new Runnable()
		{
			public void run()
			{
				if (Director.isSceneOnStack(scene))
				{
					List<Scene> stack = new ArrayList<Scene>(Director.getSceneStack());
					stack.remove(scene);
					Director.setSceneStack(stack);
				}
			}
		});
	}

	public boolean isTVVariant()
	{
		return ApplicationWrapper.isTVVariant();
	}

	public boolean hasFocusNavigation()
	{
		return ApplicationWrapper.hasFocusNavigation();
	}

	public boolean hasTouchNavigation()
	{
		return ApplicationWrapper.hasTouchNavigation();
	}

	public boolean hasInbox()
	{
		return ApplicationWrapper.hasInbox();
	}

	public boolean hasGoogleGameServices()
	{
		return Layout.getBuild().getDictionary("buildflags").getBoolean("googleGameServices");
	}

	public boolean hasTapjoyOffers()
	{
		return Layout.getBuild().getDictionary("buildflags").getBoolean("tapjoyOffers");
	}

	public boolean hasIAP()
	{
		return Layout.getBuild().getDictionary("buildflags").getBoolean("inAppPurchases");
	}

	/**
	 * A superclean build has no social features.
	 */
	public boolean isSuperclean()
	{
		return Layout.getBuild().getDictionary("buildflags").getBoolean("superclean");
	}

	/**
	 * The store the build is made for, named in build.plist as the store's name (google, amazon,
	 * ...); null if it names none.
	 */
	public AppStore getStore()
	{
		// A missing flag gives a null name, which equals no store's name.
		String name = Layout.getBuild().getDictionary("buildflags").getString("store");
		for (AppStore store : AppStore.values())
		{
			if (store.getStoreName().equals(name))
				return store;
		}
		return null;
	}

	public boolean isAmazonBuild()
	{
		return getStore() == AppStore.AMAZON;
	}

	public static Date getBuildDate()
	{
		return Layout.getBuild().getDate("builddate");
	}

	public static PerformanceTuning getPerformanceTuning()
	{
		// Created lazily on the first call; the same instance is then returned for the whole
		// process.
		if (performanceTuning == null)
			performanceTuning = new PerformanceTuning();
		return performanceTuning;
	}

	public boolean isControllerPresent()
	{
		return GamePad.hasGamePad();
	}

	public GameController getCurrentGameController()
	{
		return currentGameController;
	}

	public void setCurrentGameController(GameController controller)
	{
		currentGameController = controller;
	}

	/**
	 * Clicks of these buttons give no haptic feedback (they give their own).
	 */
	public void addIgnoredHapticButton(AbstractButton<?> button)
	{
		ignoredHapticButtons.add(button);
	}

	public void removeIgnoredHapticButton(AbstractButton<?> button)
	{
		ignoredHapticButtons.remove(button);
	}

	@SuppressWarnings("unused")
	private void buttonClicked(Notification note)
	{
		// The notification's object is the clicked button; a button in the ignored set plays no
		// click.
		if (!ignoredHapticButtons.contains(note.getObject()))
			Haptics.play(Haptics.SHARP_CLICK_33);
	}

	/**
	 * The rate prompt, where the ad configuration has one and it is ready.
	 */
	public void showRateInterstitial()
	{
		// A new ad is requested whether or not one was shown, so the point is refilled for the
		// next call.
		if (rateAdPoint.isInterstitialAdReady())
			rateAdPoint.showInterstitialAd(null);
		rateAdPoint.requestInterstitialAd();
	}

	public void showAcknowledgments()
	{
		gotoURL("file:///android_asset/acknowledgments.html", true);
	}

	/**
	 * Accepts a multiplayer invitation and opens the multiplayer menu on its room. A game in
	 * progress has to be forfeited first; if the player keeps it, the invitation stays pending.
	 * 
	 * @param animated whether the menu slides in
	 * @param onLaunch the invitation came with the launch: it is accepted once the save game is
	 *            ready, in the save game current then
	 */
	public void acceptMultiplayerGameInvite(SaveGame saveGame, final String inviteID, final boolean animated, boolean onLaunch)
	{
		// From a launch, the saveGame argument is ignored. The call is repeated once the save
		// manager is ready, with its current save game and onLaunch false, so it does not queue a
		// second time.
		if (onLaunch)
		{
			SaveManager.runWhenReady(new Runnable()
			{
				public void run()
				{
					acceptMultiplayerGameInvite(SaveManager.getCurrentSaveGameOrNull(), inviteID, animated, false);
				}
			});
			return;
		}
		// Returns only when a forfeit is required and the player declines it. A game that need not
		// be forfeited goes straight on to accepting.
		if (ForfeitGameMessage.startingGameRequiresForfeit(saveGame, null) && !ForfeitGameMessage.forfeitGame(saveGame))
			return;
		PBARoom room = MultiplayerManager.getMultiplayerManager().acceptInvitation(saveGame, inviteID);
		openMultiplayerMenu(saveGame, room, animated);
	}

	@SuppressWarnings("unused")
	private void invitedOnLaunch(Notification note)
	{
		// No save game is passed and onLaunch is true, so acceptMultiplayerGameInvite waits for
		// the save before using one.
		acceptMultiplayerGameInvite(null, (String) note.getUserInfo().get(GoogleGameServicesInterface.ROOM_INVITE_ID_KEY), false, true);
	}

	/**
	 * The player picked opponents (or automatch) in the game services' UI.
	 */
	@SuppressWarnings("unused")
	private void playerSelectFinished(Notification note)
	{
		PBARoom room = (PBARoom) note.getUserInfo().get(MultiplayerManager.ROOM_KEY);
		// The room carries the save game it belongs to, so the menu opens in that save game's
		// scene.
		openMultiplayerMenu(room.saveGame, room, true);
	}

	/**
	 * Leaves any game being played for the main menu, on a multiplayer menu for the room.
	 */
	private void openMultiplayerMenu(SaveGame saveGame, PBARoom room, boolean animated)
	{
		// Any game in play is disposed first, as in saveGameReloaded, because the menu replaces it
		// as the scene's controller.
		if (currentGameController != null)
		{
			currentGameController.setState(GameController.GameControllerState.DISPOSED);
			currentGameController = null;
		}
		MainMenuView mainMenu = saveGame.gameScene.getMainMenu();
		mainMenu.popToRoot();
		// Challenge expiry is switched on only around this one validity check and switched off
		// again right after it.
		saveGame.multiplayer.setChallengeExpirationAllowed(true);
		saveGame.multiplayer.checkChallengeValidity();
		saveGame.multiplayer.setChallengeExpirationAllowed(false);
		// The menu works on a fresh GameState whose series is the multiplayer room.
		GameState gameState = new GameState(saveGame, new GameSeries.MultiplayerGameSeries(room));
		mainMenu.pushMenu(new MultiplayerMenu(mainMenu, gameState), animated);
		mainMenu.setOnScreen(true);
		// A MenuController takes over the scene in place of the disposed game controller.
		saveGame.gameScene.setController(new MenuController(saveGame));
	}

	/**
	 * Called by the store, on any thread. The purchase is credited to the current save game on the
	 * main thread, or to the next one to appear.
	 */
	public void completedPurchase(String productID, Consts.PurchaseState purchaseState, String orderID, Dictionary info)
	{
		// Queued under the list's lock because the store may call from any thread.
		synchronized (completedPurchases)
		{
			completedPurchases.add(new CompletedPurchase(productID, orderID, info));
		}
		Director.runOnMainThread(new Runnable()
		{
			public void run()
			{
				// With no save game yet, the purchase stays queued for the next
				// consumeCompletedPurchases call.
				SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
				if (saveGame != null)
					consumeCompletedPurchases(saveGame);
			}
		});
	}

	/**
	 * Credits the purchases reported so far to the save game as transactions, saves it, and only
	 * then tells the store that the consumable ones are used up. A product the store data does not
	 * know is left unconsumed, so the store reports it again.
	 */
	public void consumeCompletedPurchases(SaveGame saveGame)
	{
		List<CompletedPurchase> purchases;
		// Snapshot and clear happen in one locked step. A purchase added meanwhile lands in the
		// next batch, and none is credited twice.
		synchronized (completedPurchases)
		{
			purchases = new ArrayList<CompletedPurchase>(completedPurchases);
			completedPurchases.clear();
		}
		if (purchases.isEmpty())
			return;
		final List<String> tokensToConsume = new ArrayList<String>();
		for (CompletedPurchase purchase : purchases)
		{
			// The consume token comes from the store's info. Without info or a token, the pins are
			// still credited but nothing is queued for consuming.
			String token = purchase.info == null ? null : purchase.info.getString(Purchase.CONSUMABLE_TOKEN_KEY);
			PinStore.PinStoreItem pins = PinStore.sharedPinStore().getStoreItem(saveGame, purchase.productID);
			if (pins != null)
			{
				creditPins(saveGame, pins, purchase.orderID);
				if (token != null)
					tokensToConsume.add(token);
				continue;
			}
			// A bundle is credited through its own contents; its token is not added to the consume
			// list.
			BundlePurchasableItem bundle = BundlePurchasableItem.getBundlePurchasableItem(saveGame, purchase.productID);
			if (bundle != null)
			{
				// The recorded amount is the item's currency amount divided by 100, e.g. 499
				// becomes 4.99.
				TransactionData transaction = new TransactionData(purchase.orderID, new Date(), bundle.getCurrencyAmount(saveGame) / 100f);
				bundle.giveContents(saveGame, transaction);
				saveGame.mergeableData.addTransaction(transaction);
				continue;
			}
			// The unknown product has already left the queue, so it is only seen again if the
			// store reports it again.
			Log.tagW(TAG, "Purchased product %s is not in the store data", purchase.productID);
		}
		// The balance is refreshed and the data saved once for the whole batch, before any token
		// is consumed.
		saveGame.currency.premium.balanceMayHaveChanged();
		SaveManager.getInstance().saveData();
		if (!tokensToConsume.isEmpty())
		{
			// Consuming runs on a background thread; the token list is not changed after this
			// point.
			Director.runOnBackgroundThread(new Runnable()
			{
				public void run()
				{
					for (String token : tokensToConsume)
						Purchase.sharedInstance().consume(token);
				}
			});
		}
	}

	/**
	 * A pin pack gives its pins (a money tree gives them day by day instead) and its gift ball if
	 * not owned yet. A transaction already credited (the same order) gives nothing again.
	 */
	private void creditPins(SaveGame saveGame, PinStore.PinStoreItem pins, String orderID)
	{
		PurchasableItem item = pins.getPurchasableItem();
		Dictionary definition = pins.getItemDefinition();
		// For a money tree the transaction records 0 premium currency; the pins come later from
		// the money tree manager.
		boolean moneyTree = definition.getBoolean("moneyTree");
		TransactionData transaction = new TransactionData(orderID, new Date(), item.getCurrencyAmount(saveGame) / 100f);
		transaction.addContents(TransactionData.PREMIUM_CURRENCY_ITEM_ID, moneyTree ? 0 : item.getQuantity(saveGame));
		PurchasableItem gift = item.getGift();
		if (gift != null)
		{
			BowlingBall ball = BowlingBall.getBowlingBall(gift.getIdentifierInsideCategory());
			// The gift ball is added only if it is not owned, so a second pack does not give a
			// duplicate ball.
			if (!ball.owned(saveGame))
				transaction.addContents(ball.getNumericIdentifier(), 1);
		}
		// The money tree is added only when addTransaction accepts the transaction, so a repeated
		// order does not start a second tree.
		if (saveGame.mergeableData.addTransaction(transaction) && moneyTree)
			saveGame.moneyTreeManager.AddMoneyTree(definition.getInt("moneyTreePins"), definition.getInt("moneyTreeDays"), orderID);
	}

	public void completedAsCanceledOrRefunded(String productID, Consts.PurchaseState purchaseState, String orderID)
	{
		Log.tagI(TAG, "Purchase of %s %s (order %s)", productID, purchaseState, orderID);
	}

	public void failedPurchase(String productID, Object info)
	{
		Log.tagI(TAG, "Purchase of %s failed: %s", productID, info);
	}

	/**
	 * The store's public key that purchases are checked against.
	 */
	public String getSecretSauce()
	{
		return Layout.getBuild().getDictionary("buildflags").getString("billingPublicKey");
	}

	/**
	 * Pin packs are bought again and again.
	 */
	public boolean consumesItems()
	{
		return true;
	}
}
