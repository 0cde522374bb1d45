/*
 * Shows the in-game ball picker: the player's favorite balls, a fixed row of three special balls,
 * and a "more balls" button that advertises regular balls whose viewing state has advanced since
 * the pro shop last showed them. Tapping a special ball that is owned and charged selects it.
 * Otherwise it opens a flyout that shows the ball's lock level, the time left to charge and the
 * pin price, and buying or recharging from it selects the ball. While the flyout is open,
 * tappedSpecial holds its index, ball updates are paused, and a one-second updater keeps the
 * flyout text current. Level, pro-shop and store notifications re-run the visibility rules and
 * refresh the special buttons and the "more balls" button.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.Tutorials.Message;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.ui.proshop.ProShopTask.TaskType;
import com.welronix.pbachallenge.ui.proshop.screens.AnimationViewScreen;
import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData.ViewingState;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewCreator;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils.MethodRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View to select the player's bowling ball during the game, by displaying favorite balls as well as special balls.
 * This also includes a flyout to view information about, and purchase/charge, special balls.
 */
public class QuickBallSelector extends FavoriteBallsView implements GameScene.GameSceneView {
	/**
	 * Special buttons, their cached animations and displayingSpecialAsUnlocked are all indexed
	 * 0..NUMBER_OF_SPECIALS-1, matching the order of BowlingBall.getSpecialBalls().
	 */
	private static final int NUMBER_OF_SPECIALS = 3;
	private static final String SPECIAL_BUTTON_PREFIX = "specialball";
	/**
	 * These three views are handed to the animation through the view creators registered in
	 * configureContent.
	 */
	private AnimationView newBallNotification;
	private AnimationView specialFlyout;
	private PBAAnimationButton moreButton;

	/**
	 * Filled by setButton as the animation builds its indexed "specialball" buttons, so entries
	 * stay null until then.
	 */
	private PBAAnimationButton[] specialButton = new PBAAnimationButton[NUMBER_OF_SPECIALS];
	/**
	 * Lazily loaded per special and set back to null to force a reload when the locked or unlocked
	 * style must change.
	 */
	private Animation[] specialAnimation = new Animation[NUMBER_OF_SPECIALS];
	/** Keeps track of whether each special is displaying as locked or unlocked */
	private boolean[] displayingSpecialAsUnlocked = new boolean[NUMBER_OF_SPECIALS];

	/**
	 * Assigned before configureContent runs in the constructor, because the visibility and style
	 * logic reads it.
	 */
	public final SaveGame saveGame;

	/**
	 * Shared by the flyout view and updateFlyoutTime; configureFlyoutForSpecialBall and
	 * configureFlyoutForTutorial rewrite its properties before each display.
	 */
	private Animation flyoutAnimation;
	/**
	 * Identifier of the ball whose icon the "more" button shows; it is the last entry of the
	 * sorted new-ball list, or null when there are none.
	 */
	private String featuredNewBall;
	/**
	 * Identifiers that were new at the previous refresh; the sort uses them to keep the featured
	 * ball stable between refreshes.
	 */
	private Set<String> lastNewBalls;
	/**
	 * Index of the special whose flyout is open, or -1 when none is open; closeFlyout resets it,
	 * which also stops updateFlyoutTime.
	 */
	private int tappedSpecial;

	/** Updates the flyout's wait text and price for the tapped special ball. Selects the ball once it is owned and
	 * charged; otherwise it reschedules itself every second. */
	private Runnable updateFlyoutTime;

	/**
	 * Set by hideOrShowItemsBasedOnLevel and also applied in setButton, because buttons may be
	 * created after the flags are computed.
	 */
	private boolean hideFavorites;
	private boolean hideSpecials;
	private boolean hideMoreBalls;

	public QuickBallSelector(SaveGame rSaveGame, Player player) {
		// Only "favorites.animation" is loaded here; the flyout animation is loaded after
		// configureContent, before any tap can use it.
		super(rSaveGame, Animation.load("favorites.animation", true, ProShopScene.ANIMATION_SCALE_FACTOR), "balls",
				player, "gameScreen", false);

		saveGame = rSaveGame;
		AnimationSequence sequence = getAnimation().getSequence("balls");
		AnimationViewScreen.stretchAnimation(getAnimation(), sequence, null);
		// configureContent is called here directly, after saveGame is set, because its visibility
		// logic and special-ball styles read saveGame.
		configureContent();
		AnimationViewScreen.positionView(this);

		flyoutAnimation = Animation.load("ballflyout.animation", true, ProShopScene.ANIMATION_SCALE_FACTOR);

		lastNewBalls = new HashSet<>();
		// Binding is queued, so it runs after construction finishes, when the special buttons
		// should exist.
		rebindSpecialBallCharges();

		tappedSpecial = -1;
		updateFlyoutTime = new Runnable() {

			@Override
			public void run() {
				// The index is read again on every run, so once closeFlyout sets it to -1 any
				// pending run does nothing and stops rescheduling.
				int index = tappedSpecial;
				if (index >= 0) {
					SpecialBall ball = BowlingBall.getSpecialBalls()[index];

					Animation ani = flyoutAnimation;
					AnimationSequence recharge = ani.getSequence("recharge");
					AnimatedViewInfo rechargeButtonView = ani.getView("recharge");
					Dictionary rechargeConfig = recharge.getStaticConfig(rechargeButtonView);

					String waitText;
					int cost;
					// The button title changes only in the buy and recharge cases; a charged,
					// owned ball keeps whatever title was set last, with cost 0.
					if (!ball.owned(saveGame)) {
						waitText = "Unlocks at LVL " + ball.getLevel();
						rechargeConfig.put("title", "BUY NOW!");
						recharge.setStaticConfig(rechargeConfig, rechargeButtonView);
						cost = ball.getPinPrice();
					} else if (ball.isCharged(saveGame)) {
						waitText = "FULL";
						cost = 0;
					} else {
						waitText = "WAIT " + StringUtils.formatTime(ball.getTimeToCharge(saveGame), false);
						cost = ball.getChargeCost(saveGame);
						rechargeConfig.put("title", "RECHARGE");
						recharge.setStaticConfig(rechargeConfig, rechargeButtonView);
					}

					AnimationUtils.setProperty(ani, recharge, "wait", Property.TEXT, waitText);
					AnimationUtils.setProperty(ani, recharge, "pins", Property.TEXT, String.valueOf(cost));

					// An owned, charged ball is selected, and selecting closes the flyout, which
					// ends the loop. An unowned ball keeps polling even when charged, because it
					// still has to be bought.
					if (ball.isCharged(saveGame)) {
						if (ball.owned(saveGame)) {
							selectSpecial(index);
						} else {
							Director.runOnMainThread(this, 1);
						}
					} else {
						Director.runOnMainThread(this, 1);
					}
				}
			}
		};

		// Observer callbacks are given by method name as strings, so renaming levelChanged,
		// closeFlyoutForChangingBall, proShopClosed or storeDataChanged requires changing these
		// strings too.
		NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged", "playerLevelChanged",
				rSaveGame.experienceManager);
		NotificationCenter.getDefaultCenter().addObserver(this, "closeFlyoutForChangingBall",
				"PBAPlayerBallChanged", player);
		NotificationCenter.getDefaultCenter().addObserver(this, "proShopClosed",
				"PBAProShopDidDisappear", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "storeDataChanged",
				"StoreDataChanged", null);
	}

	@Override
	protected void configureContent() {
		addIndexedButton(SPECIAL_BUTTON_PREFIX);

		AnimationDelegate delegate = getDelegate();
		// Each creator returns the field as it is when the creator is called. The fields are
		// created below, before super.configureContent runs, so creators called from there get
		// real views.
		delegate.setViewCreator("flyout", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary properties,
					AnimationView animationView, AnimatedViewInfo view) {
				return specialFlyout;
			}
		});

		delegate.setViewCreator("notification", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary properties,
					AnimationView animationView, AnimatedViewInfo view) {
				return newBallNotification;
			}
		});

		delegate.setViewCreator("button_more", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary properties,
					AnimationView animationView, AnimatedViewInfo view) {
				return moreButton;
			}
		});

		specialFlyout = new AnimationView();
		specialFlyout.setDelegate(delegate);
		specialFlyout.setPassThroughTouches(true);

		newBallNotification = new AnimationView();
		newBallNotification.setDelegate(delegate);
		newBallNotification.setInteractionEnabled(false);

		moreButton = new PBAAnimationButton();

		// Runs before the buttons exist, which is why it null-checks them; setButton applies the
		// same flags to buttons created later.
		hideOrShowItemsBasedOnLevel();

		super.configureContent();

		// Anchors the selector's bottom-center to the bottom-center of the screen.
		setPosition(AnchorAlignment.align(AnchorAlignment.BOTTOM_CENTER, getSize(), Director.screenSize));
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.FAVORITES_BUTTONS;
	}

	@Override
	protected void setButton(PBAAnimationButton b, int i, String buttonPrefix) {
		if (buttonPrefix.equals(SPECIAL_BUTTON_PREFIX)) {
			// An out-of-range index asserts and is not stored, but the button's visibility is
			// still set.
			if (i >= NUMBER_OF_SPECIALS) {
				Asserts.CSAssert(false, "invalid index " + i);
			} else {
				specialButton[i] = b;
			}
			b.setVisible(!hideSpecials);
		} else {
			super.setButton(b, i, buttonPrefix);
			getFavoriteButton(i).setVisible(!hideFavorites);
		}
	}

	/**
	 * Has a side effect: it records which style was chosen, so levelChanged can later detect that
	 * ownership has changed.
	 */
	private String getStyleForSpecial(int i) {
		SpecialBall ball = BowlingBall.getSpecialBalls()[i];
		boolean unlocked = ball.owned(saveGame);
		displayingSpecialAsUnlocked[i] = unlocked;
		return unlocked ? "button_special_unlocked.animation"
				: "button_special_locked.animation";
	}

	@Override
	protected boolean disableButton(int i, String buttonPrefix) {
		// Special buttons are never disabled, because a locked or uncharged special must stay
		// tappable to open its flyout.
		if (buttonPrefix.equals(SPECIAL_BUTTON_PREFIX)) {
			return false;
		}

		return super.disableButton(i, buttonPrefix);
	}

	@Override
	protected BowlingBall getBowlingBall(int i, String buttonPrefix) {
		if (buttonPrefix.equals(SPECIAL_BUTTON_PREFIX)) {
			return BowlingBall.getSpecialBalls()[i];
		} else {
			return super.getBowlingBall(i, buttonPrefix);
		}
	}

	// called via touch
	void tapSpecial(AbstractButton<?> button) {
		// button.tag is the special's index, 0 to 2.
		SpecialBall ball = BowlingBall.getSpecialBalls()[button.tag];
		if (ball.isCharged(saveGame) && ball.owned(saveGame)) {
			// If the flyout is mid-fade, closeFlyout refuses and the tap does nothing.
			if (closeFlyout()) {
				FocusManager.getSharedManager().getCurrentLayer()
						.navigate(NavigationType.CANCEL);

				if (getPlayer().getBowlingBall(saveGame) != ball) {
					getPlayer().setBowlingBall(saveGame, ball);
					// Picks the tutorial by offset from LIGHTNING_BALL, so the three special-ball
					// messages must stay consecutive in the enum. For example, tag 2 shows the
					// message at LIGHTNING_BALL.ordinal() + 2.
					Tutorials.display(saveGame, Tutorials.Message.values()[Tutorials.Message.LIGHTNING_BALL
							.ordinal()
							+ button.tag], false);
				} else {
					// Tapping the special that is already selected switches back to the player's
					// regular, non-special ball.
					getPlayer().setBowlingBall(saveGame, ((HumanPlayer)getPlayer()).getNonspecialBowlingBall(saveGame));
				}
			}
		} else {
			if (tappedSpecial == button.tag) {
				// Close out flyout entirely
				closeFlyout();
			} else {
				// Open flyout
				tappedSpecial = button.tag;
				configureFlyoutForSpecialBall(ball, tappedSpecial);
				specialFlyout.setSequence(flyoutAnimation.getSequence("flyout"));
				FocusManager.getSharedManager().getCurrentLayer()
				.setFocus("recharge", NavigationType.PROGRAMMATIC);

				// Ball updates stay paused under this key until closeFlyout re-enables them.
				// Blocking pass-through sends the next outside touch to touchBegan, which closes
				// the flyout.
				BowlingBall.setUpdatesAllowed(false, "PBAQuickBallSelector");
				setPassThroughTouches(false);
				specialFlyout.setPassThroughTouches(false);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// / Tutorial
	// ////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void didMoveFromWindow(Window window) {
		// Acts only when the view is attached to a window.
		if (getWindow() != null) {
			AnimationDelegate.updateAllFocusItems(this);
			TopBar.getSharedTopBar().setFocusNavigationLeft("left");
			TopBar.getSharedTopBar().setFocusNavigationMiddle("hud");
			TopBar.getSharedTopBar().setFocusNavigationRight("right");
			showTutorial();
		}
	}

	/**
	 * Displays the tutorial (depending on the player's current level)
	 */
	private void showTutorial() {
		// Nothing is shown until the CONTROLS tutorial has been displayed.
		if (!Message.CONTROLS.needsDisplay()) {
			if (!hideSpecials && Message.SPECIAL_BALLS.needsDisplay()) {
				// Pushes a focus layer for the tutorial flyout; dismiss pops it. tappedSpecial
				// stays -1, so the flyout updater never runs for this flyout.
				FocusLayer myTutorialLayer = FocusManager.getSharedManager().pushLayer();
				getDelegate().setFocusLayer(myTutorialLayer);
				configureFlyoutForTutorial();
				specialFlyout.setSequence(flyoutAnimation.getSequence("flyout"));
				setPassThroughTouches(false);
				specialFlyout.setPassThroughTouches(false);

				Tutorials.Message.SPECIAL_BALLS.setDisplayed(true);
			} else if (!hideFavorites) {
				Tutorials.display(saveGame, Tutorials.Message.FAVORITES, false);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// / BEGIN - Menu Interaction
	// ////////////////////////////////////////////////////////////////////////////////////////

	// called via touch
	void recharge() {
		if (tappedSpecial >= 0) {
			// The index is kept because selectSpecial, called below, closes the flyout and resets
			// tappedSpecial.
			int purchaseIndex = tappedSpecial;
			SpecialBall ball = BowlingBall.getSpecialBalls()[tappedSpecial];
			int pinCost;
			String goodType;
			// An unowned ball is charged its full pin price; an owned one is charged the current
			// recharge cost.
			if (!ball.owned(saveGame)) {
				pinCost = ball.getPinPrice();
				goodType = "ball";
			} else {
				pinCost = ball.getChargeCost(saveGame);
				goodType = "ballCharge";
			}
			CurrencyResult result = saveGame.currency.premium.spend(pinCost, goodType, ball.getIdentifier(),
					"gameScreen");

			if (result == CurrencyResult.SUCCESS) {
				// A purchase also charges the ball at once, and its button animation is reloaded
				// with the unlocked style before the power bars are rebound.
				if (!ball.owned(saveGame)) {
					ball.setOwned(saveGame, true);
					specialAnimation[purchaseIndex] = null;
					specialButton[purchaseIndex].setAnimation(getAnimationForSpecialButton(purchaseIndex));
					rebindSpecialBallCharges();
				}
				ball.charge(saveGame);
				selectSpecial(tappedSpecial);
				FocusManager.getSharedManager().getCurrentLayer()
						.setFocus("ballRollView", NavigationType.CONFIRM);
			} else {
				// Any result other than SUCCESS goes to the currency error handler with the
				// attempted cost.
				result.handlePurchaseError(saveGame, pinCost, 0, null);
			}
		}
	}

	private void configureFlyoutForSpecialBall(SpecialBall ball, int index) {
		AnimationSequence sequence = flyoutAnimation.getSequence("flyoutbuy");
		AnimationUtils.setProperty(flyoutAnimation, "flyout", "flyoutbuy", Property.SEQUENCE_NAME, "flyoutbuy");
		AnimationUtils.setProperty(flyoutAnimation, sequence, "ballname", Property.TEXT, ball.getName());
		AnimationUtils.setProperty(flyoutAnimation, sequence, "bonus", Property.TEXT, ball.getBonusDescription(saveGame));

		String icon = ball.getIconName();
		AnimationUtils.addSubstituteImage(flyoutAnimation, "ballicon_house.ctx", icon);
		AnimationUtils.setProperty(flyoutAnimation, sequence, "ballimage", Property.IMAGE_NAME, icon);

		String tab;
		// Index 0 maps to the top tab, 1 to the middle and any other index to the bottom, matching
		// the button's position.
		if (index == 0) {
			tab = "top";
		} else if (index == 1) {
			tab = "middle";
		} else {
			tab = "bottom";
		}

		AnimationUtils.setProperty(flyoutAnimation, "flyout", "tabDisplayer", Property.SEQUENCE_NAME, tab);
		// Runs the updater once now so the text is filled before the flyout shows, and also queues
		// a run one second later.
		updateFlyoutTime.run();
		Director.runOnMainThread(updateFlyoutTime, 1);
	}

	private void configureFlyoutForTutorial() {
		AnimationUtils.setProperty(flyoutAnimation, "flyout", "flyoutbuy", Property.SEQUENCE_NAME, "flyoutspecials");
		AnimationUtils.setProperty(flyoutAnimation, "flyout", "tabDisplayer", Property.SEQUENCE_NAME, "all3");
	}

	/**
	 * Hides the special ball flyout.
	 *
	 * @return false if the dismiss button is nearly transparent and nothing was done, true otherwise
	 */
	private boolean closeFlyout() {
		// Do nothing while the dismiss button is nearly transparent
		View dismissButton = specialFlyout.getViewWithID("buttonDismiss");
		// A dismiss button below 0.1 opacity is taken to mean the flyout is still animating, so
		// closing is refused and callers skip their action.
		if (dismissButton != null && dismissButton.getOpacity() < 0.1f) {
			return false;
		}

		// Undoes what tapSpecial set up: ball updates resume, the flyout clears, the updater
		// stops, and touches pass through again.
		BowlingBall.setUpdatesAllowed(true, "PBAQuickBallSelector");
		specialFlyout.setSequence(null);
		tappedSpecial = -1;

		setPassThroughTouches(true);
		specialFlyout.setPassThroughTouches(true);
		return true;
	}

	// called via touch
	void dismiss() {
		// Pops the current focus layer only if the flyout actually closed.
		if (closeFlyout()) {
			getDelegate().setFocusLayer(null);
			FocusManager.getSharedManager().popLayer();
		}
	}

	private void selectSpecial(int index) {
		if (closeFlyout()) {
			getPlayer().setBowlingBall(saveGame, BowlingBall.getSpecialBalls()[index]);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// / END - Menu Interaction
	// ////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////////
	// / BEGIN - Looking up info about Balls
	// ////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Animation getAnimationForButton(int i, String buttonPrefix) {
		if (buttonPrefix.equals(SPECIAL_BUTTON_PREFIX)) {
			return getAnimationForSpecialButton(i);
		}

		return super.getAnimationForButton(i, buttonPrefix);
	}

	/**
	 * Returns the cached animation, or loads it on first use or after the cache entry was cleared.
	 * An out-of-range index asserts and returns null.
	 */
	private Animation getAnimationForSpecialButton(int i) {
		if (i >= NUMBER_OF_SPECIALS) {
			Asserts.CSAssert(false, "invalid index " + i);
			return null;
		}
		if (specialAnimation[i] == null) {
			String aniFile = getStyleForSpecial(i);
			Animation result = Animation.load(aniFile, true, ProShopScene.ANIMATION_SCALE_FACTOR);
			specialAnimation[i] = result;

			configureSpecialAnimation(i);
		}
		return specialAnimation[i];
	}

	private void configureSpecialAnimation(int i) {
		Animation ani = specialAnimation[i];
		SpecialBall ball = BowlingBall.getSpecialBalls()[i];

		boolean unlocked = ball.owned(saveGame);

		// Only locked specials show their unlock level; both styles get the ball icon in place of
		// the placeholder image.
		if (!unlocked) {
			int level = ball.getLevel();
			AnimationUtils.setPropertyInAllSequences(ani, "level", Property.TEXT, "LVL " + level);
		}

		AnimationUtils.addSubstituteImage(ani, "ballicon_house.ctx", ball.getIconName());
		AnimationUtils.setPropertyInAllSequences(ani, "ballimage", Property.IMAGE_NAME, ball.getIconName());
	}

	@Override
	protected void resetSelectedBall() {
		// Assumes all special buttons exist by the time this runs.
		for (int i = 0; i < NUMBER_OF_SPECIALS; i++) {
			specialButton[i].setSelected(selectButton(i, SPECIAL_BUTTON_PREFIX));
		}
		super.resetSelectedBall();
	}

	// Preview the ball without actually selecting it.
	protected void previewBall(BowlingBall ball) {
		if (closeFlyout()) {
			getPlayer().previewBowlingBall(ball);
		}
	}

	@Override
	protected void tapFavoriteBall(int i, BowlingBall ball) {
		// Focus navigation is cancelled even when the flyout refuses to close.
		if (closeFlyout()) {
			getPlayer().setBowlingBall(saveGame, ball);
		}
		FocusManager.getSharedManager().getCurrentLayer()
				.navigate(NavigationType.CANCEL);
	}

	@Override
	protected void tapFavoriteSlot(int i) {
		if (closeFlyout()) {
			// Opens the pro shop's ball screen with the tapped slot index so the chosen ball fills
			// that slot.
			saveGame.getProShop().openToTask(
					new ProShopTask(TaskType.VIEW_SCREEN, null, "ball", "emptyFavoriteSlot", Dictionary
							.wrap(Collections.singletonMap("fillSlotIndex", i))));
		}
	}

	// called via touch
	void more() {
		Analytics.logEvent("Button Tapped", "More Balls", "identifier",
				String.valueOf(lastNewBalls.size()), "displayedBallCount", featuredNewBall != null ? featuredNewBall : "none",
				"displayedBall");
		// With no new balls, the shop opens on the current ball. Otherwise it opens on the
		// featured ball, falling back to the last new ball if the featured one can no longer be
		// found.
		if (lastNewBalls.size() == 0) {
			openProShopToView(getPlayer().getBowlingBall(saveGame));
		} else {
			moreButton.setSelected(false);
			BowlingBall ball = BowlingBall.getBowlingBall(featuredNewBall);
			if (ball == null) {
				Asserts.CSAssert(false, "Ball removed? Couldn't find featured ball %s", featuredNewBall);
				List<BowlingBall> newBalls = findNewBalls();
				if (newBalls.size() > 0) {
					ball = newBalls.get(newBalls.size() - 1);
				}
			}
			openProShopToView(ball);
			moreButton.setSelected(false);
		}
	}

	private void openProShopToView(BowlingBall ball) {
		// Only regular balls can be opened as an item; a special ball or null opens the general
		// ball screen instead.
		if (ball != null && CollectionUtilities.arrayContainsInstance(BowlingBall.getRegularBalls(), ball)) {
			saveGame.getProShop()
					.openToViewItem(ball.getPurchasableItem(saveGame, ball.purchasableWithTickets(saveGame)),
							"moreBallsButton");
		} else {
			saveGame.getProShop().openToScreen("ball", "moreBallsButton");
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// / END - Looking up info about Balls
	// ////////////////////////////////////////////////////////////////////////////////////////

	void closeFlyoutForChangingBall(Notification note) {
		closeFlyout();
	}

	private void hideOrShowItemsBasedOnLevel() {
		// For example, at level 2 with favorite slot 0 locked, specials are shown but favorites
		// and "more" are hidden. At level 3 "more" is shown even if favorites stay hidden.
		int level = saveGame.experienceManager.getLevel();
		hideFavorites = !saveGame.favorites.isSlotUnlocked(0);
		hideSpecials = level < 2;
		hideMoreBalls = level < 3 && hideFavorites;

		for (int i = 0; i < NUMBER_OF_SPECIALS; i++) {
			AnimationUtils.setStaticProperty(getAnimation(), "balls", SPECIAL_BUTTON_PREFIX + i, "focusable", hideSpecials ? "false" : "true");
		}
		int i;
		for (i = 0; i < 5; i++) {
			AnimationUtils.setStaticProperty(getAnimation(), "balls", "favorite" + i, "focusable", hideFavorites ? "false" : "true");
		}
		AnimationUtils.setStaticProperty(getAnimation(), "balls", "button_more", "focusable", hideMoreBalls ? "false" : "true");
		AnimationDelegate.updateAllFocusItems(this);

		moreButton.setVisible(!hideMoreBalls);

		// Buttons may not exist yet when this runs from configureContent.
		if (specialButton[0] != null) {
			for (i = 0; i < NUMBER_OF_SPECIALS; i++) {
				specialButton[i].setVisible(!hideSpecials);
			}
		}
		if (getFavoriteButton(0) != null) {
			for (i = 0; i < 5; i++) {
				getFavoriteButton(i).setVisible(!hideFavorites);
			}
		}
	}

	void levelChanged(Notification note) {
		boolean needRebind = false;

		hideOrShowItemsBasedOnLevel();

		for (int i = 0; i < NUMBER_OF_SPECIALS; i++) {
			SpecialBall ball = BowlingBall.getSpecialBalls()[i];
			// A special whose ownership no longer matches its displayed style gets a fresh
			// animation; power bars are rebound only if any button was reloaded.
			if (displayingSpecialAsUnlocked[i] != ball.owned(saveGame)) {
				// Reload the button animation so it matches the new locked/unlocked state.
				specialAnimation[i] = null;
				specialButton[i].setAnimation(getAnimationForSpecialButton(i));
				needRebind = true;
			}
		}
		if (needRebind) {
			rebindSpecialBallCharges();
		}
		updateMoreBallsButton();
	}

	private void rebindSpecialBallCharges() {
		// Binding is deferred to the main thread instead of being done immediately.
		Director.runOnMainThread(new MethodRunner(this, "bindSpecialBallCharges"));
	}

	void bindSpecialBallCharges() {
		for (int i = 0; i < NUMBER_OF_SPECIALS; i++) {
			SpecialBall ball = BowlingBall.getSpecialBalls()[i];
			// Each special button's animation must contain a PowerBar with ID "specialBar0". It is
			// bound to that ball's charge energy, scaled by the ball's total charge time.
			PowerBar powerbar = (PowerBar)specialButton[i].getViewWithID("specialBar0");
			powerbar.bindToObject(saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(ball.getNumericIdentifier()).charge, "getEnergy",
					"EnergyDataChanged", ball.getTotalChargeTime());
		}
	}

	public boolean isDisplayingSpecialBallFlyout() {
		return tappedSpecial >= 0;
	}

	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		// Any touch that reaches the selector itself closes the flyout and is consumed.
		closeFlyout();

		return true;
	}

	void proShopClosed(Notification note) {
		updateMoreBallsButton();
	}

	void storeDataChanged(Notification note) {
		updateMoreBallsButton();
	}

	@Override
	public void willMoveToWindow(Window newWindow) {
		if (newWindow != null) {
			updateMoreBallsButton();
		}
	}

	private void updateMoreBallsButton() {
		List<BowlingBall> newBalls = findNewBalls();

		// Balls that were already new last time sort after newly appeared ones, and the featured
		// ball sorts last among ties, so the featured ball stays the same while it remains new.
		// For example, with last new = {A, B}, featured B and found [C, A, B], the order stays C,
		// A, B and B remains featured.
		Collections.sort(newBalls, new Comparator<BowlingBall>() {

			@Override
			public int compare(BowlingBall ball1, BowlingBall ball2) {
				int result = 0;
				String id1 = ball1.getIdentifier();
				String id2 = ball2.getIdentifier();
				boolean new1 = lastNewBalls.contains(id1);
				boolean new2 = lastNewBalls.contains(id2);

				if (new1 && !new2) {
					result = 1;
				} else if (new2 && !new1) {
					result = -1;
				} else if (id1.equals(featuredNewBall)) {
					result = 1;
				} else if (id2.equals(featuredNewBall)) {
					result = -1;
				}

				return result;
			}
		});

		// Must run after the sort, because the comparator reads the previous set.
		lastNewBalls.clear();
		for (BowlingBall ball : newBalls) {
			lastNewBalls.add(ball.getIdentifier());
		}

		if (newBalls.size() > 0) {
			BowlingBall featuredBall = newBalls.get(newBalls.size() - 1);
			featuredNewBall = featuredBall.getIdentifier();

			Animation animation = moreButton.getAnimation();
			String newImage = featuredBall.getIconName();
			AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", newImage);
			AnimationUtils.setPropertyInAllSequences(animation, "ballimage", Property.IMAGE_NAME, newImage);

			String title;
			if (newBalls.size() == 1) {
				title = "NEW BOWLING BALL";
			} else {
				title = newBalls.size() + " NEW BOWLING BALLS";
			}

			AnimationUtils.setPropertyInAllSequences(animation, "notificationTitle", Property.TEXT, title);

			moreButton.setSelected(true);

			// Pad the touch area by how far the selected animation extends past the button's width
			float extraSpaceOnRight = AnimationUtils.getBoundingBox(animation, "selected", "static", null)
					.rightEdge()
					- moreButton.getWidth();
			moreButton.setTouchAreaPadding(0, 0, 0, extraSpaceOnRight);
		} else {
			featuredNewBall = null;
			moreButton.setSelected(false);
			moreButton.setTouchAreaPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Returns a list of regular balls which should be considered "new."
	 *
	 * A ball is new if its state has advanced past the state it had when the pro shop last showed it.
	 */
	private List<BowlingBall> findNewBalls() {
		List<BowlingBall> allNewBalls = null;

		// Each state's list is inserted at the front, so balls from states later in the enum come
		// first. An empty result is an immutable empty list.
		for (ViewingState state : ViewingState.values()) {
			List<BowlingBall> newBalls = findNewBallsWithOldState(state);
			if (newBalls.size() > 0) {
				if (allNewBalls == null) {
					allNewBalls = new ArrayList<>(newBalls);
				} else {
					allNewBalls.addAll(0, newBalls);
				}
			}
		}

		if (allNewBalls == null) {
			allNewBalls = Collections.emptyList();
		}

		return allNewBalls;
	}

	private List<BowlingBall> findNewBallsWithOldState(ViewingState oldState) {
		List<BowlingBall> result = null;
		for (BowlingBall ball : BowlingBall.getRegularBalls()) {
			int idNumber = ball.getNumericIdentifier();
			ViewingState lastState = saveGame.bowlingBalls.getBallStateOnProShopLastViewed(idNumber);
			ViewingState state = saveGame.bowlingBalls.getBallState(idNumber);

			// Balls that are now OWNED are not counted as new
			if (lastState == oldState && (state.compareTo(oldState) > 0) && state != ViewingState.OWNED) {
				if (result == null) {
					result = new ArrayList<>();
				}
				result.add(ball);
			}
		}

		if (result == null) {
			result = Collections.emptyList();
		}

		return result;
	}

	@Override
	protected FavoriteBallsAnimationDelegate createDelegate() {
		return new FavoriteBallsAnimationDelegate() {
			// Only when focus navigation is active: a focused special or filled favorite slot is
			// previewed, and an empty slot previews the current ball. When focus leaves for the
			// "more" button, the current ball is previewed again.
			private void preview(FocusNavigationItem item) {
				if (MainApplication.getMainApplication().hasFocusNavigation()) {
					if (item.getHasFocus()) {
						ButtonFocusLeaf buttonItem = (ButtonFocusLeaf)item;
						AbstractButton<?> button = buttonItem.getButton();
						if (button.getID().startsWith(SPECIAL_BUTTON_PREFIX)) {
							previewBall(BowlingBall.getSpecialBalls()[button.tag]);
						} else {
							BowlingBall ball = saveGame.favorites.getBallForSlot(button.tag);
							if (ball != null) {
								previewBall(ball);
							} else {
								previewBall(getPlayer().getBowlingBall(saveGame));
							}
						}
					} else {
						FocusableItem newItem = FocusManager.getSharedManager().getCurrentLayer().getFocus();
						if (newItem instanceof ButtonFocusLeaf) {
							ButtonFocusLeaf newFocusButton = (ButtonFocusLeaf)newItem;
							if (newFocusButton.getIdentifier().equals("button_more")) {
								previewBall(getPlayer().getBowlingBall(saveGame));
							}
						}
					}
				}
			}

		};
	}
}
