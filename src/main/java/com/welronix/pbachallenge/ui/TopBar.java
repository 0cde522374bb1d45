/*
 * Builds one shared top bar view that shows the current save game's energy, tickets, pins and
 * experience level through a loaded animation. The static initializer subscribes the class to
 * scene-appear and data-reload notifications: sceneWillAppear shows or hides the shared instance,
 * and when the out sequence finishes the instance clears its observers and the shared reference.
 * setSaveGame moves the per-save observers, whose handlers feed three AnimatedTextAnimator
 * counters and two PowerBar bars. The inner animation delegate captures the bars and labels as
 * their views are configured, and fills focus navigation slots by each item's focusIndex.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

@SuppressWarnings({ "deprecation", "unchecked" })
public class TopBar extends View {
	// Scenes implement this to ask for the bar; sceneWillAppear shows it only when the appearing
	// scene implements this and returns true.
	public interface TopBarDisplayingScene {
		public boolean shouldShowTopBar();
	}

	private static final String IN_SEQUENCE_NAME = "topBar in";
	private static final String OUT_SEQUENCE_NAME = "topBar out";
	// Starts as the normal resting sequence and is switched in the constructor when the
	// application reports no offers; every later lookup of the resting sequence goes through this
	// field.
	private String mainSequenceName = "topBar";
	// Created on first use by getSharedTopBar and reset to null once the out sequence finishes, so
	// the next show builds a fresh instance.
	private static TopBar sharedTopBar;

	private Animation animation;
	private AnimationView animationView;
	private TopBarAnimationDelegate animationDelegate;
	// Null unless focus navigation is enabled; sized to the number of focusable buttons and filled
	// by updateFocusItem at each item's focusIndex.
	private FocusLeaf[] focusableItems;
	// Requested DOWN targets for the left, middle and right buttons; when one is null the others
	// stand in for it.
	private String nextLeft, nextMiddle, nextRight;

	private SaveGame saveGame;
	private boolean showing;

	// Set by the animation delegate when the matching views are configured, so both stay null
	// until then.
	private PowerBar energyBar;
	private PowerBar experienceBar;
	private AnimatedTextAnimator energyAnimator;
	private AnimatedTextAnimator ticketAnimator;
	private AnimatedTextAnimator pinAnimator;

	// Experience value last shown, used as the starting point when a gain is animated.
	private long currentExperience;
	// Level number written into the level label; compared with the save's level to see whether a
	// level-up display is still pending.
	private int displayedLevel;

	public TopBar() {
		super();
		setSaveGame(SaveManager.getCurrentSaveGameOrNull());
		// The energy label reads current over maximum, for example 40/100, with a maximum of 0
		// when there is no save.
		energyAnimator = new AnimatedTextAnimator() {
			@SuppressWarnings("hiding")
			@Override
			protected String getLabelValue(int currentValue) {
				return new StringBuilder().append(currentValue).append('/').append(saveGame == null ? 0 : saveGame.energy.getMaximumEnergy()).toString();
			}

			@Override
			public void setValue(int newValue, boolean animated) {
				super.setValue(newValue, animated);
			}
		};
		ticketAnimator = new AnimatedTextAnimator();
		pinAnimator = new AnimatedTextAnimator();
		// Counters start at the save's values without animation; with no save they all read 0.
		if (saveGame != null) {
			energyAnimator.setValue(saveGame.energy.getEnergy(), false);
			ticketAnimator.setValue(saveGame.currency.basic.getBalance(), false);
			pinAnimator.setValue(saveGame.currency.premium.getBalance(), false);
			currentExperience = saveGame.experienceManager.getExperience();
		} else {
			energyAnimator.setValue(0, false);
			ticketAnimator.setValue(0, false);
			pinAnimator.setValue(0, false);
			currentExperience = 0;
		}

		// Five focus slots by default; one is dropped when the offers button is left out.
		int numberOfFocusableItems = 5;
		animation = Animation.load("topBar.animation", true);
		// Without offers the alternate resting sequence is used, renamed in every sequence that
		// refers to the normal one.
		if (!MainApplication.getMainApplication().hasTapjoyOffers()) {
			mainSequenceName = "topBarNoTapjoy";
			AnimationUtils.setPropertyInAllSequences(animation, "topBar", AnimationSequence.Property.SEQUENCE_NAME, mainSequenceName);
			numberOfFocusableItems--;
		}

		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			focusableItems = new FocusLeaf[numberOfFocusableItems];
		}

		// The in and out sequences take the resting sequence's height so the view size stays
		// constant across transitions, and the layout is stretched horizontally by the gap between
		// the screen width and the designed width.
		float sequenceHeight = animation.getSequence(mainSequenceName).getHeight();
		animation.getSequence(IN_SEQUENCE_NAME).setHeight(sequenceHeight);
		animation.getSequence(OUT_SEQUENCE_NAME).setHeight(sequenceHeight);
		animation.stretchAnimation(Director.screenSize.width - animation.getSequence(mainSequenceName).getWidth(), 0);
		animationView = new AnimationView();
		animationDelegate = new TopBarAnimationDelegate();
		animationView.setDelegate(animationDelegate);
		// Starts on the in sequence; didFinishSequence switches to the resting sequence when it
		// ends.
		animationView.setSequence(animation.getSequence(IN_SEQUENCE_NAME));
		addSubview(animationView);
		setSize(animationView.getWidth(), animationView.getHeight());

		// Registered once per instance and removed again when the out sequence finishes.
		NotificationCenter.getDefaultCenter().addObserver(this, "proShopDidAppear", "PBAProShopDidAppear", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "proShopDidDisappear", "PBAProShopDidDisappear", null);

		if (saveGame != null) {
			energyAnimator.setValue(saveGame.energy.getEnergy(), false);
			ticketAnimator.setValue(saveGame.currency.basic.getBalance(), false);
			pinAnimator.setValue(saveGame.currency.premium.getBalance(), false);
		}
		// Not animated, so the bar goes straight to the current fill.
		updateExperience(false);
	}

	@Override
	public boolean needsUpdates() {
		// True while the view itself or any of the three counters is still animating.
		return super.needsUpdates() || energyAnimator.needsUpdates() || ticketAnimator.needsUpdates() || pinAnimator.needsUpdates();
	}

	@Override
	public void update(float dt) {
		// Advances each counter by dt, then turns updates off once nothing is animating so the
		// view stops being ticked.
		super.update(dt);
		energyAnimator.update(dt);
		ticketAnimator.update(dt);
		pinAnimator.update(dt);
		if (!needsUpdates()) {
			setNeedsUpdates(false);
		}
	}

	// Null until the animation delegate has configured the energy bar view.
	public PowerBar getEnergyBar() {
		return energyBar;
	}

	public void moveFocusItems() {
		animationDelegate.updateFocusLayer(FocusManager.getSharedManager().getCurrentLayer(), animationView);
	}

	// Each setter stores one side and reapplies all three, so the setters can be called in any
	// order.
	public void setFocusNavigationLeft(String nextLeft) {
		this.nextLeft = nextLeft;
		setFocusNavigation();
	}

	public void setFocusNavigationMiddle(String nextMiddle) {
		this.nextMiddle = nextMiddle;
		setFocusNavigation();
	}

	public void setFocusNavigationRight(String nextRight) {
		this.nextRight = nextRight;
		setFocusNavigation();
	}

	// Unset sides fall back to their neighbours: left prefers middle then right, middle prefers
	// left then right, right prefers middle then left. With only nextMiddle set to a target, all
	// three resolve to that target.
	private void setFocusNavigation() {
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			setFocusNavigation(nextLeft != null ? nextLeft : nextMiddle != null ? nextMiddle : nextRight, nextMiddle != null ? nextMiddle
					: nextLeft != null ? nextLeft : nextRight, nextRight != null ? nextRight : nextMiddle != null ? nextMiddle : nextLeft);
		}
	}

	// Slot 0 takes the left target, the last slot the right target, and every slot between them
	// the middle one; CANCEL on every slot goes to the left target. Every slot must already hold
	// an item.
	private void setFocusNavigation(String nextLeft, String nextMiddle, String nextRight) {
		focusableItems[0].setNextFocus(FocusDisplayer.NavigationType.DOWN, nextLeft);
		int i;
		for (i = 1; i < focusableItems.length - 1; i++) {
			focusableItems[i].setNextFocus(FocusDisplayer.NavigationType.DOWN, nextMiddle);
		}
		focusableItems[focusableItems.length - 1].setNextFocus(FocusDisplayer.NavigationType.DOWN, nextRight);
		for (i = 0; i < focusableItems.length; i++) {
			focusableItems[i].setNextFocus(FocusDisplayer.NavigationType.CANCEL, nextLeft);
		}
	}

	// Runs on the main thread. A null note, as sent by gameDidReload, counts as new data; any
	// reason other than regeneration or new data is treated as a reduction, which animates the bar
	// and counter and switches updates on.
	private void energyChanged(final Notification note) {
		Director.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				Object reason;
				if (note == null) {
					reason = "newData";
				} else {
					reason = note.getUserInfo().get("why");
				}
				boolean isReduction = reason != "regenerated" && reason != "newData";

				int energy = 0;
				// The fallback maximum of 100 avoids dividing by zero with no save, and the ratio
				// is capped at 1, so 150 of 100 shows a full bar.
				int maxEnergy = 100;
				if (saveGame != null) {
					energy = saveGame.energy.getEnergy();
					maxEnergy = saveGame.energy.getMaximumEnergy();
				}
				boolean neededUpdates = needsUpdates();
				energyBar.setValue(Math.min((float) energy / (float) maxEnergy, 1), isReduction);
				energyAnimator.setValue(energy, isReduction);
				if (!neededUpdates && isReduction) {
					setNeedsUpdates(true);
				}
			}
		});
	}

	// Only a multiplied maximum changes the display here, with animation; any other reason,
	// including the null note sent on reload, leaves the bar as it is.
	private void maxEnergyChanged(Notification note) {
		Object reason;
		if (note == null) {
			reason = "loaded";
		} else {
			reason = note.getUserInfo().get("reason");
		}
		boolean isMultiply = (reason == "multiplied");
		if (isMultiply) {
			int energy = 0;
			int maxEnergy = 100;
			if (saveGame != null) {
				energy = saveGame.energy.getEnergy();
				maxEnergy = saveGame.energy.getMaximumEnergy();
			}
			energyBar.setValue(Math.min((float) energy / (float) maxEnergy, 1), true);
			boolean neededUpdates = needsUpdates();
			energyAnimator.setValue(energy, true);
			if (!neededUpdates) {
				setNeedsUpdates(true);
			}
		}
	}

	// Animates the pin counter to the premium balance and switches updates on only if this call
	// started an animation.
	private void pinsChanged(Notification note) {
		boolean neededUpdates = needsUpdates();
		pinAnimator.setValue(saveGame == null ? 0 : saveGame.currency.premium.getBalance(), true);
		if (!neededUpdates && needsUpdates()) {
			setNeedsUpdates(true);
		}
	}

	// Same pattern as pinsChanged, for the basic currency balance.
	private void ticketsChanged(Notification note) {
		boolean neededUpdates = needsUpdates();
		ticketAnimator.setValue(saveGame == null ? 0 : saveGame.currency.basic.getBalance(), true);
		if (!neededUpdates && needsUpdates()) {
			setNeedsUpdates(true);
		}
	}

	private void experienceChanged(Notification note) {
		updateExperience(true);
	}

	// The fill is measured inside the level of the previously shown experience. When an animated
	// gain crosses into the next level, the bar fills to 1 and experienceFillFinished later
	// empties it and calls back here for the rest. Example: level base 1000, 500 to the next
	// level, new value 1300 gives (1300 - 1000) / 500 = 0.6.
	private void updateExperience(boolean animate) {
		long oldExperience = currentExperience;
		currentExperience = saveGame == null ? 0 : saveGame.experienceManager.getExperience();

		if (!animate) {
			// Without animation the old value is dropped, so the fill reflects only the current
			// level.
			oldExperience = currentExperience;
		}

		int level = ExperienceManager.getLevelForExperience(oldExperience);
		long thisLevelBaseExperience = ExperienceManager.getBaseLevelExperience(level);
		long thisLevelExperience = ExperienceManager.getExperienceToNextLevel(level);
		float fillValue;

		// A distance of Long.MAX_VALUE marks a level with no next one, which is never treated as
		// filled past its end.
		if (thisLevelExperience != Long.MAX_VALUE && currentExperience >= thisLevelBaseExperience + thisLevelExperience && animate) {
			fillValue = 1;
		} else {
			fillValue = Math.min(1, (float) ((double) (currentExperience - thisLevelBaseExperience) / thisLevelExperience));
		}

		// experienceFillFinished is registered on this bar's powerBarFillFinished notification.
		if (experienceBar.getValue() != fillValue) {
			experienceBar.setValue(fillValue, animate);
		} else if (displayedLevel == (saveGame == null ? 1 : saveGame.experienceManager.getLevel())) {
			experienceFillFinished(null);
		}
	}

	private void experienceFillFinished(Notification note) {
		// When the shown level lags the save's level, toggles the level number between its glow
		// and static sub-sequences, empties the bar and, when reached through a notification, runs
		// the animated update again to fill the new level's share.
		if (displayedLevel != (saveGame == null ? 1 : saveGame.experienceManager.getLevel())) {
			AnimationSequence sequence = animation.getSequence(mainSequenceName);
			AnimatedViewInfo view = animation.getView("lvlNumber");
			String nextSequence;
			if (sequence.getStringProperty(view, AnimationSequence.Property.SEQUENCE_NAME, 0).equals("lvlGlow")) {
				nextSequence = "lvlStatic";
			} else {
				nextSequence = "lvlGlow";
			}
			sequence.addKeyFrame(view, AnimationSequence.Property.SEQUENCE_NAME, 0, nextSequence);
			experienceBar.setValue(0, false);
			if (note != null) {
				updateExperience(true);
			}
		}
	}

	// Showing inserts the bar at the back of the key window and plays the in sequence; hiding
	// plays the out sequence, whose end removes the view and drops the shared instance. A call
	// with the current state does nothing.
	public void setOnScreen(boolean showing) {
		if (this.showing != showing) {
			this.showing = showing;
			if (showing) {
				Director.getKeyWindow().insertSubview(this, 0);
				animationView.setSequence(animation.getSequence(IN_SEQUENCE_NAME));
			} else {
				animationView.setSequence(animation.getSequence(OUT_SEQUENCE_NAME));
			}
		}
	}

	public float getTouchAreaHeight() {
		AnimatedViewInfo view = animation.getView("button_proshop");
		AnimationSequence sequence = animation.getSequence("topBar");
		// Bottom edge of the pro shop button: its Y position plus the part of its height below the
		// anchor, e.g. y 10, height 40, anchor 0.25 gives 10 + 40 × 0.75 = 40.
		return sequence.getFloatProperty(view, AnimationSequence.Property.POSITION_Y, 0) + sequence.getFloatProperty(view, AnimationSequence.Property.SIZE_Y, 0)
				* (1 - sequence.getFloatProperty(view, AnimationSequence.Property.ANCHOR_Y, 0));
	}

	public static TopBar getSharedTopBar() {
		// Creates the shared instance on first use, and again after the out sequence has cleared
		// it.
		if (sharedTopBar == null) {
			sharedTopBar = new TopBar();
		}
		return sharedTopBar;
	}

	public static void setTopBarShowing(boolean showing) {
		// Showing creates the bar if needed; hiding never creates one.
		if (showing) {
			getSharedTopBar().setOnScreen(true);
		} else if (sharedTopBar != null) {
			sharedTopBar.setOnScreen(false);
		}
	}

	public static boolean isTopBarShowing() {
		return sharedTopBar == null ? false : sharedTopBar.showing;
	}

	@SuppressWarnings("unused")
	void proShopDidAppear(Notification note) {
		// Swaps the pro shop button to its back style, then rebuilds focus items so the changed
		// button is picked up.
		setProShopButtonStyle("button_proshopback");
		moveFocusItems();
	}

	@SuppressWarnings("unused")
	void proShopDidDisappear(Notification note) {
		setProShopButtonStyle("button_proshop");
		moveFocusItems();
	}

	private void setProShopButtonStyle(String buttonStyle) {
		// Writes the style into the button's static config in the resting sequence.
		AnimationSequence sequence = animation.getSequence(mainSequenceName);
		AnimatedViewInfo viewInfo = animation.getView("button_proshop");
		Dictionary config = sequence.getStaticConfig(viewInfo);
		config.put("style", buttonStyle);
		sequence.setStaticConfig(config, viewInfo);
	}

	static void sceneWillAppear(Notification note) {
		// Reached through the class-level observer for every appearing scene; a pro shop scene
		// also switches an existing bar's button to its back style.
		Scene scene = (Scene) note.getObject();
		setTopBarShowing(scene instanceof TopBarDisplayingScene && ((TopBarDisplayingScene) scene).shouldShowTopBar());
		if (sharedTopBar != null && scene instanceof ProShopScene) {
			sharedTopBar.proShopDidAppear(null);
		}
	}

	private static void gameDidReload(Notification note) {
		// Rebinds observers to the reloaded save, then replays every handler with a null note so
		// all displays catch up; this creates the shared bar if there is none.
		TopBar topBar = getSharedTopBar();
		topBar.setSaveGame(SaveManager.getInstance().getCurrentSaveGame());
		topBar.energyChanged(null);
		topBar.maxEnergyChanged(null);
		topBar.pinsChanged(null);
		topBar.ticketsChanged(null);
		topBar.experienceChanged(null);
	}

	private void setSaveGame(SaveGame saveGame) {
		// Moves all five per-save observers from the old save to the new one; passing null only
		// removes them. Both currencies post the same notification name and are told apart by
		// sender.
		NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
		if (this.saveGame != null) {
			noteCenter.removeObserver(this, "playerExperienceChanged", this.saveGame.experienceManager);
			noteCenter.removeObserver(this, "PBAEnergyManagerEnergyChanged", this.saveGame.energy);
			noteCenter.removeObserver(this, "PBAEnergyManagerMaxEnergyChanged", this.saveGame.energy);
			noteCenter.removeObserver(this, "PBACurrencyChanged", this.saveGame.currency.basic);
			noteCenter.removeObserver(this, "PBACurrencyChanged", this.saveGame.currency.premium);
		}

		this.saveGame = saveGame;

		if (this.saveGame != null) {
			noteCenter.addObserver(this, "experienceChanged", "playerExperienceChanged", this.saveGame.experienceManager);
			noteCenter.addObserver(this, "energyChanged", "PBAEnergyManagerEnergyChanged", this.saveGame.energy);
			noteCenter.addObserver(this, "maxEnergyChanged", "PBAEnergyManagerMaxEnergyChanged", this.saveGame.energy);
			noteCenter.addObserver(this, "ticketsChanged", "PBACurrencyChanged", this.saveGame.currency.basic);
			noteCenter.addObserver(this, "pinsChanged", "PBACurrencyChanged", this.saveGame.currency.premium);
		}
	}

	public float getShortHeight() {
		AnimatedViewInfo view = animation.getView("topbar_png");
		return animation.getSequence(mainSequenceName).getFloatProperty(view, AnimationSequence.Property.SIZE_Y, 0);
	}

	public float getTallHeight() {
		return AnimationUtils.getMaxY(animation, mainSequenceName, "topbar_exp_png");
	}

	// Hooks into the animation view's setup to bind views to the bar's state and to serve the
	// buttons' action methods, which nothing in this class calls directly.
	private class TopBarAnimationDelegate extends AnimationDelegate {
		@Override
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
			super.applyStaticConfig(animationView, viewInfo, view);
			String identifier = viewInfo.getIdentifier();
			// Each identifier binds one piece of state to the newly configured view; with no save
			// the energy bar divides 0 by 1 and shows empty.
			if (identifier.equals("powerbarGreen")) {
				energyBar = (PowerBar) view;
				energyBar.setValue(Math.min((float) (saveGame == null ? 0 : saveGame.energy.getEnergy())
						/ (float) (saveGame == null ? 1 : saveGame.energy.getMaximumEnergy()), 1), false);
			} else if (identifier.equals("energyTotal")) {
				energyAnimator.setView(viewInfo, animationView.getSequence());
				energyAnimator.setValue(saveGame == null ? 0 : saveGame.energy.getEnergy(), false);
			} else if (identifier.equals("ticketTotal")) {
				ticketAnimator.setView(viewInfo, animationView.getSequence());
			} else if (identifier.equals("pinTotal")) {
				pinAnimator.setView(viewInfo, animationView.getSequence());
			} else if (identifier.equals("levelNumber") || identifier.equals("levelNumberGlow")) {
				// The level text is set at frame 0; above level 999 the plain label gets key
				// frames with red and green 1 and blue 0.
				displayedLevel = saveGame != null ? saveGame.experienceManager.getLevel() : 1;
				animationView.getSequence().setProperty(viewInfo, AnimationSequence.Property.TEXT, 0, String.valueOf(displayedLevel));
				AnimationSequence.KeyFrame keyFrame1 = new AnimationSequence.KeyFrame(1);
				AnimationSequence.KeyFrame keyFrame0 = new AnimationSequence.KeyFrame(0);
				if (identifier.equals("levelNumber") && displayedLevel > 999) {
					animationView.getSequence().addKeyFrame(viewInfo, AnimationSequence.Property.COLOR_RED, 0, keyFrame1);
					animationView.getSequence().addKeyFrame(viewInfo, AnimationSequence.Property.COLOR_GREEN, 0, keyFrame1);
					animationView.getSequence().addKeyFrame(viewInfo, AnimationSequence.Property.COLOR_BLUE, 0, keyFrame0);
				}
			} else if (identifier.equals("expBar")) {
				// A re-created bar view replaces the old one, so the fill observer moves to it
				// before the fill is redrawn.
				if (experienceBar != null) {
					NotificationCenter.getDefaultCenter().removeObserver(TopBar.this, "powerBarFillFinished", experienceBar);
				}
				experienceBar = (PowerBar) view;
				NotificationCenter.getDefaultCenter().addObserver(TopBar.this, "experienceFillFinished", "powerBarFillFinished", experienceBar);
				updateExperience(false);
			}
		}

		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo viewInfo, View view, Dictionary staticConfig,
				FocusableItem existingItem, String identifier) {
			FocusableItem item = super.updateFocusItem(animationView, viewInfo, view, staticConfig, existingItem, identifier);

			// Items without focusIndex are logged and kept out of the slot array; the DOWN target
			// uses the same fallbacks as setFocusNavigation, chosen by whether the slot is first,
			// last or in between.
			int focusIndex = staticConfig.getInt("focusIndex", -1);
			if (focusIndex == -1) {
				Log.w("focusIndex missing for %s", viewInfo.getIdentifier());
			} else {
				focusableItems[focusIndex] = (FocusLeaf) item;

				String actualNextLeft = nextLeft != null ? nextLeft : (nextMiddle != null ? nextMiddle : nextRight);

				if (focusIndex == 0) {
					focusableItems[focusIndex].setNextFocus(FocusDisplayer.NavigationType.DOWN, actualNextLeft);
				} else if (focusIndex == focusableItems.length - 1) {
					String actualNextRight = nextRight != null ? nextRight : (nextMiddle != null ? nextMiddle : nextLeft);
					focusableItems[focusIndex].setNextFocus(FocusDisplayer.NavigationType.DOWN, actualNextRight);
				} else {
					String actualNextMiddle = nextMiddle != null ? nextMiddle : (nextLeft != null ? nextLeft : nextRight);
					focusableItems[focusIndex].setNextFocus(FocusDisplayer.NavigationType.DOWN, actualNextMiddle);
				}
				focusableItems[focusIndex].setNextFocus(FocusDisplayer.NavigationType.CANCEL, actualNextLeft);
			}

			return item;
		}

		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			// The in sequence leads to the resting one; the out sequence removes the view, drops
			// every observer this instance holds and clears the shared reference; a finished level
			// glow returns the level number to its static sub-sequence.
			String name = sequence.getName();
			if (name.equals(IN_SEQUENCE_NAME)) {
				animationView.setSequence(animation.getSequence(mainSequenceName));
			} else if (name.equals(OUT_SEQUENCE_NAME)) {
				removeFromParent();
				NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
				noteCenter.removeObserver(TopBar.this, "PBAProShopDidAppear", null);
				noteCenter.removeObserver(TopBar.this, "PBAProShopDidDisappear", null);
				if (experienceBar != null) {
					noteCenter.removeObserver(TopBar.this, "powerBarFillFinished", experienceBar);
				}
				setSaveGame(null);
				sharedTopBar = null;
			} else if (name.equals("lvlGlow")) {
				animation.getSequence(mainSequenceName).addKeyFrame(animation.getView("lvlNumber"), AnimationSequence.Property.SEQUENCE_NAME, 0, "lvlStatic");
			}
		}

		@SuppressWarnings("unused")
		private void offerWall() {
			if (saveGame != null) {
				saveGame.getProShop().openToScreen("offerwall", "topBar");
			}
		}

		@SuppressWarnings("unused")
		private void morePins() {
			if (saveGame != null) {
				saveGame.getProShop().openToScreen("pin", "topBar");
			}
		}

		@SuppressWarnings("unused")
		private void moreTickets() {
			if (saveGame != null) {
				// Converts pins to tickets directly instead of opening the shop.
				PinStore.sharedPinStore().convertPinsToTickets(saveGame, "topBar");
			}
		}

		@SuppressWarnings("unused")
		private void moreEnergy() {
			if (saveGame != null) {
				saveGame.getProShop().openToScreen("energy", "topBar");
			}
		}

		@SuppressWarnings("unused")
		private void store() {
			// Toggles the shop: goes back when it is visible, otherwise opens its main screen.
			if (saveGame == null) {
				return;
			}
			if (saveGame.getProShop().isProShopVisible()) {
				saveGame.getProShop().back();
			} else {
				saveGame.getProShop().openToScreen("main", "topBar");
			}
		}
	}

	static {
		// Class-level observers, registered when the class loads and held for as long as the
		// process runs.
		NotificationCenter.getDefaultCenter().addObserver(TopBar.class, "sceneWillAppear", "CSSceneWillAppear", null);
		NotificationCenter.getDefaultCenter().addObserver(TopBar.class, "gameDidReload", "SaveManagerDataDidReload", null);
	}
}
