/*
 * Builds and runs the daily reward wheel dialog: it lights a seven-day streak tracker, fills up to
 * eight wheel slots with rewards from a dictionary, and lets the player drag the wheel or press a
 * button to spin it. A spin starts in startSpin, which may charge tickets for a respin and counts
 * the spin. The inner SpinnableAnimationView then coasts on each update, eases into a slot centre
 * and calls giveRewardForIndex before darkening the wheel again. Respins are unlocked through the
 * delegate, either by paying tickets or by watching a video ad. spinCount, useTickets and
 * isGoldPinDay are shared by all of these steps, and setupBonusTracker must run before the wheel
 * and retry button are set up, because it sets isGoldPinDay.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.sounds.SoundManager.CrossfadeStyle;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.DailySpinData;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView.DialogResult;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.List;

public class DailySpinnerView extends AnimationView implements GameScene.GameSceneView {

	/**
	 * Store-data key, under the "dailyRewards" dictionary, for how many days of watching every
	 * respin ad unlock the extra spin; the constructor falls back to 5 days when it is absent.
	 */
	public static final String STORE_FILE_EXTRA_DAILY_SPIN_DAYS_NEEDED_KEY = "fourthDailySpinDays";
	/**
	 * Spins per day without the extra spin: one free spin plus respins, so the tracker shows one
	 * fewer light than this.
	 */
	public static final int NUM_TOTAL_SPIN_RETRIES = 4;

	private Animation spinnerAnimation;
	private Animation retryButtonAnimation;
	/**
	 * Spins taken today. startSpin raises it as soon as a spin is accepted, so during and after a
	 * spin it already includes that spin.
	 */
	private int spinCount;
	/**
	 * Ticket price of a respin, or -1 when the rewards dictionary has no "respinTicketCost"; each
	 * charge and balance check clamps or skips a negative value.
	 */
	private int respinCost;
	private Dictionary rewardsDict;
	private DailySpinnerViewDelegate delegate;
	/**
	 * True on the seventh day of each streak week; it switches the wheel art and removes respins
	 * for the day.
	 */
	private boolean isGoldPinDay;
	private List<SlotInfo> slotInfo;
	/**
	 * Streak length counted from zero, so 0 is shown as "DAY 1".
	 */
	private int consecutiveDays;
	private boolean doneEnabled;
	private SpinnableAnimationView spinnableView;
	private FocusLayer myLayer;
	/**
	 * Read only once, here in the constructor, so unlocking the fourth light later in this dialog
	 * changes nothing until a new spinner is built.
	 */
	private boolean hasExtraSpin ;
	private int daysNeededForExtraSpin;
	/**
	 * Chooses whether startSpin charges tickets for a respin; respin and the ticket fallback
	 * overwrite it before each respin.
	 */
	private boolean useTickets;
	
	/* Change these to match the animation, if something changes with the number of slots. */
	static final int NUM_SLOTS = 8;
	/**
	 * Added when the stopping slot is chosen, so the wheel always travels between 0.7 and 1.7
	 * slots past the point where it slows below the coast threshold.
	 */
	static final float SPIN_CHOOSE_OFFSET = 1.2f;
	/**
	 * The reward is granted once the approach speed drops under this, slightly before the wheel
	 * snaps into place.
	 */
	static final float SPIN_REWARD_THRESHOLD = 0.025f;
	/**
	 * Fraction of the velocity lost per second while coasting, and the gain that maps remaining
	 * distance to speed while settling.
	 */
	static final float SPIN_DEGRADE = 0.9f;
	/**
	 * Below this speed the wheel snaps to its destination and the spin ends.
	 */
	static final float SPIN_STOP_THRESHOLD = 0.003f;
	
	public final SaveGame saveGame;
	
	/**
	 * The delegate only exists after loadAnimation, so enableWheel must come after it. When
	 * canSpinAgain is true the wheel is undarkened, which undoes the darkening that loadAnimation
	 * applies after an earlier spin.
	 */
	public DailySpinnerView(SaveGame saveGame, Dictionary dailyRewards, int daysInARow, int numTimesSpun, boolean canSpinAgain) {
		super();
		this.saveGame = saveGame;
		startMusic();
		rewardsDict = dailyRewards;
		respinCost = rewardsDict.getInt("respinTicketCost", -1);
		spinCount = numTimesSpun;
		consecutiveDays = daysInARow;
		doneEnabled = true;
		hasExtraSpin = saveGame.gameData.dailySpin.unlockedFourthLight;
		// Falls back to 5 days when the store data has no value for the key.
		daysNeededForExtraSpin = StoreData.getStoreData().getDictionary("dailyRewards").getInt(STORE_FILE_EXTRA_DAILY_SPIN_DAYS_NEEDED_KEY,5);
		// The same check picks the respin button art in loadAnimation and the ad path in respin.
		useTickets = !MainApplication.getMainApplication().hasTapjoyOffers();
		loadAnimation();
		if (canSpinAgain) {
			delegate.enableWheel();
		}
		
		// Loads the respin video up front, so it can be ready when the player asks for a respin.
		AdManager.preloadAd(saveGame, AdManager.Point.RESPIN_WATCH_VIDEO);
	}

	@Override
	public void didMoveFromWindow(Window oldWindow) {
		// A null old window means the view has just been attached, so its focus layer goes back on
		// the stack; moving away drops it.
		if (oldWindow == null) {
			FocusManager.getSharedManager().pushLayer(myLayer);
		} else {
			FocusManager.getSharedManager().removeLayer(myLayer);
		}
	}

	/**
	 * A focus layer is pushed while the views load so that the focus calls made by
	 * setWheelDarkened land on this view's layer; it is removed again at the end and pushed back
	 * by didMoveFromWindow. setupBonusTracker has to come first because it sets isGoldPinDay,
	 * which the retry button and wheel read. spinnableView is only found after setSequence, which
	 * is why setWheelDarkened comes after it.
	 */
	private void loadAnimation() {
		myLayer = FocusManager.getSharedManager().pushLayer();
		myLayer .addValidRootView(this);

		spinnerAnimation = Animation.load("dailyrewards.animation");
		if (!MainApplication.getMainApplication().hasTapjoyOffers()) {
			retryButtonAnimation = Animation.load("button_spinagain_tickets.animation");
		} else {
			retryButtonAnimation = Animation.load("button_spinagain.animation");
		}
		setupBonusTracker();
		// The retry button is active only when a respin cost exists, the free spin is used and
		// spins remain; with 4 total spins and spinCount 2 it is enabled, and with spinCount 4 it
		// is not.
		setRetryButtonStateEnabled(respinCost >= 0 && spinCount > 0 && spinCount < totalSpins());
		// Passing the current count only refreshes the lights; it does not record a new spin.
		setRespinButtonRetries(spinCount);
		setupWheel();
		setupDayLabel();
		setupTutorial();
		delegate = new DailySpinnerViewDelegate();
		setDelegate(delegate);
		this.setSequence(spinnerAnimation.getSequence("main"));
		spinnableView = (SpinnableAnimationView) this.getViewWithID("wheel");
		setWheelDarkened(spinCount > 0);
		setComeBackTomorrowTextVisible(spinCount == totalSpins());

		FocusManager.getSharedManager().removeLayer(myLayer);
	}
	
	private void focusOnFocusable(String id) {
		myLayer.setFocus(id, NavigationType.PROGRAMMATIC);
	}
	
	private void focusOnWheel() {
		focusOnFocusable("wheel");
		showTutorial(false);
	}
	
	private void focusOnDone() {
		focusOnFocusable("button_close");
		hideTutorial(true);
	}
	
	private void focusOnSpinAgain() {
		focusOnFocusable("button_spinagain");
		hideTutorial(true);
	}
	
	private void focusOnNone() {
		// Clears focus on whatever layer is on top, which during a spin is the blocking layer
		// pushed in startSpin.
		FocusManager.getSharedManager().getCurrentLayer().setFocus((String)null, NavigationType.PROGRAMMATIC);
	}
	
	private void startMusic() {
		SoundManager.setMusic("dailySpinIntro.ogg", SoundManager.CrossfadeStyle.NONE);
	}
	
	/**
	 * Only the position within the current week is lit, and the gold-pin bonus grows by one each
	 * completed week up to 4. Example: consecutiveDays 15 lights day0 and day1 and uses
	 * "gpbonus3"; consecutiveDays 13 lights all seven days, makes it a gold-pin day and uses
	 * "gpbonus2".
	 */
	private void setupBonusTracker() {
		int myConsecutiveDays = consecutiveDays % 7;
		int multiplier;

		multiplier = Math.min(4, consecutiveDays / 7 + 1);

		for (int day = 0; day < 7; day++) {
			if (day == 6) {
				// If the player is on their seventh day today
				if (day <= myConsecutiveDays) {
					isGoldPinDay = true;
					AnimationUtils.setProperty(spinnerAnimation, "main", "daysgp_on", Property.SEQUENCE_NAME, "daysgp_on");
				} else {
					AnimationUtils.setProperty(spinnerAnimation, "main", "daysgp_on", Property.SEQUENCE_NAME, "daysgp_off");
				}
				// The multiplier label is set in every sequence, whether or not today is the
				// seventh day.
				AnimationUtils.setPropertyInAllSequences(spinnerAnimation, "gpbonus", Property.SEQUENCE_NAME, "gpbonus"+multiplier);
			} else {
				if (day <= myConsecutiveDays) {
					AnimationUtils.setProperty(spinnerAnimation, "main", "day"+day, Property.SEQUENCE_NAME, "days_on");
				} else {
					AnimationUtils.setProperty(spinnerAnimation, "main", "day"+day, Property.SEQUENCE_NAME, "days_off");
				}
			}
		}
	}
	
	/**
	 * One wheel slot's reward; each subclass pays the reward, draws itself into the slot and
	 * describes itself for analytics.
	 */
	private abstract static class SlotInfo {

		public abstract void giveReward(SaveGame saveGame);

		/**
		 * Used by createSlotInfo to allow at most one ball slot among the slots built so far.
		 */
		private static boolean hasBall(List<SlotInfo> slotInfo) {
			for (SlotInfo slot : slotInfo) {
				if (slot instanceof SlotInfoBall) {
					return true;
				}
			}
			return false;
		}
		public abstract void applyToAnimation(Animation animation, int index);
		public abstract int getAnalyticsAmount();
		public abstract String getAnalyticsType();

		/**
		 * Create the slot for the given dictionary. Only one ball slot is allowed; if a ball
		 * slot already exists or no unowned ball is available, the alternate type is used.
		 */
		public static SlotInfo createSlotInfo(Dictionary dict,
				List<SlotInfo> slotInfo, SaveGame saveGame) {
			String type = dict.getString("type", "");
			// A second ball entry falls back to its "alternateType" (default "pin"), and a ball
			// alternate is forced to "pin".
			if (type.equals("ball") && hasBall(slotInfo)) {
				Log.w("Multiple ball slots in daily spinner not allowed");
				type = dict.getString("alternateType", "pin");
				if (type.equals("ball")) {
					Log.w("No, really, multiple ball slots in the daily spinner are NOT allowed!");
					type = "pin";
				}
			}
			SlotInfo result = null;
			// When every listed ball is owned or unknown, the entry's alternate type is used
			// instead.
			if (type.equals("ball")) {
				result = SlotInfoBall.createBallSlotInfo(dict, saveGame);
				if (result == null) {
					type = dict.getString("alternateType", "pin");
				}
			}
			if (result == null) {
				RewardType rewardType = RewardType.getReward(type);
				// Experience rewards become tickets whenever the save game disallows experience
				// from the spinner; the amount stays the same.
				if (rewardType == RewardType.EXP && !saveGame.dailySpin.isDailySpinnerExperienceAllowed()) {
					rewardType = RewardType.TICKETS;
				}
				int rewardAmount = dict.getInt("amount");
				result = new SlotInfoReward(rewardType, rewardAmount);
			}
			return result;
		}
	}
	
	private static class SlotInfoReward extends SlotInfo {
		private RewardType type;
		/**
		 * Holds REWARD_OFFSET minus the amount. Every reader subtracts it from REWARD_OFFSET again
		 * to get the real amount back.
		 */
		private Integer __amount;
		private static final int REWARD_OFFSET = 1238602;

		public SlotInfoReward(RewardType type, int amount) {
			super();
			this.type = type;
			__amount = REWARD_OFFSET - amount;
		}
		@Override
		public void giveReward(SaveGame saveGame) {
			int amount = REWARD_OFFSET - __amount;
			type.award(saveGame, amount);
			SoundManager.playSoundEffect("pin_convert.ogg");			
		}
		@Override
		public void applyToAnimation(Animation animation, int index) {
			String sequenceName = null;
			switch (type) {
			case PINS:
				sequenceName = "slot_pin";
				break;
			case TICKETS:
				sequenceName = "slot_ticket";
				break;
			case EXP:
				sequenceName = "slot_exp";
			}
			// A type outside the three cases leaves the sequence name null.
			AnimationUtils.setProperty(animation, "wheel_normal", "slot"+index, Property.SEQUENCE_NAME, sequenceName);
			AnimationUtils.setProperty(animation, "wheel_normal", "value"+index, Property.TEXT, String.valueOf(REWARD_OFFSET - __amount));
		}
		@Override
		public int getAnalyticsAmount() {
			return REWARD_OFFSET - __amount;
		}
		@Override
		public String getAnalyticsType() {
			String result;
			switch (type) {
			case PINS:
				result = "pin";
				break;
			case TICKETS:
				result = "ticket";
				break;
			case EXP:
				result = "exp";
				break;
			default:
				result = "none";
			}
			return result;
		}
	}
	
	private static class SlotInfoBall extends SlotInfo {
		private String ballID;
		
		public static SlotInfo createBallSlotInfo(Dictionary dict, SaveGame saveGame) {

			// Iterating from the end lets entries be removed without skipping any unvisited index.
			// Unknown and owned balls are dropped, and the first remaining ball in listed order is
			// offered; null means none is left.
			List<String> all = dict.getList("ball");
			List<String> unowned = new ArrayList<String>(all);
			for (int i = unowned.size() - 1; i >= 0; i--) {
				BowlingBall ball = BowlingBall.getBowlingBall(unowned.get(i));
				if (ball == null) {
					Log.w("Can't find ball %s when looking for daily spin", unowned.get(i));
					unowned.remove(i);
				} else if (ball.owned(saveGame)) {
					unowned.remove(i);
				}
			}
			return unowned.size() == 0 ? null : new SlotInfoBall(unowned.get(0));
		}
		private SlotInfoBall(String ballID) {
			super();
			this.ballID = ballID;
		}

		@Override
		public void giveReward(SaveGame saveGame) {
			BowlingBall ball = BowlingBall.getBowlingBall(ballID);
			// Ownership is only set for a ball that can still be looked up.
			if (ball != null) {
				ball.setOwned(saveGame, true);
			}
			SoundManager.playSoundEffect("ball_charged.ogg");
			AnimationDialog.showDialog(saveGame, "Free Ball", "You unlocked the ball", ball.getName(), "OK", null);
		}
		@Override
		public void applyToAnimation(Animation animation, int index) {
			AnimationUtils.setProperty(animation, "wheel_normal", "slot"+index, Property.SEQUENCE_NAME, "slot_ball");
			AnimationUtils.setProperty(animation, "wheel_normal", "value"+index, Property.TEXT, "");
			BowlingBall ball = BowlingBall.getBowlingBall(ballID);
			// The ball's icon replaces the placeholder ball image in the slot art.
			AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", ball.getIconName());
			AnimationUtils.setProperty(animation, "slot_ball", "ballicon_house_png", Property.IMAGE_NAME,  ball.getIconName());
		}
		@Override
		public int getAnalyticsAmount() {
			return 0;
		}
		@Override
		public String getAnalyticsType() {
			return "ball";
		}
	}
	
	/**
	 * At most NUM_SLOTS entries are used, and extra entries are ignored. Each slot is built with
	 * the earlier slots already in the list, so only the first ball entry stays a ball. An entry
	 * that cannot be read as a dictionary trips the assert and becomes a 10-ticket slot.
	 */
	private void setupWheel() {
		List<?> slots = rewardsDict.getList("slots");
		int numSlots = Math.min(slots.size(), NUM_SLOTS);
		slotInfo = new ArrayList<SlotInfo>();
		for (int i = 0; i < numSlots; i++) {
			Dictionary item = PropertyListFetcher.convertToDictionary(slots.get(i), null);
			Asserts.CSAssert(item != null, "Invalid item in daily spinner slot: %s", slots.get(i));
			if (item == null) {
				item = new Dictionary();
				item.put("type", "tickets");
				item.put("amount",  10);
			}
			SlotInfo info = SlotInfo.createSlotInfo(item, slotInfo, saveGame);
			slotInfo.add(info);
			info.applyToAnimation(spinnerAnimation, i);
		}
		if (isGoldPinDay) {
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "wheel_premium_png", Property.IMAGE_NAME, "wheel_premium.ctx");
		} else {
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "wheel_premium_png", Property.IMAGE_NAME, "wheel_normal.ctx");
		}
	}
	
	/**
	 * Update the number of times the player has spun the wheel, and turn the respin lights on or off.
	 */
	private void setRespinButtonRetries(int newTimes) {
		// Only a higher count is reported to the save game, so refreshing with the current count
		// records nothing.
		if (newTimes > spinCount) {
			saveGame.dailySpin.spun();
		}
		spinCount = newTimes;
		for (int i = 0; i < totalLights(); i++) {
			// Lights on equal the spins left: with 4 total spins and newTimes 1, lights 0 to 2 are
			// on; with newTimes 4 all are off.
			AnimationUtils.setPropertyInAllSequences(spinnerAnimation, "spinagainlight"+i, Property.SEQUENCE_NAME, i < (totalSpins() - newTimes) ? "spingagainlighton" : "spingagainlightoff");
		}
	}
	
	/**
	 * Enable or disable the retry buttons.
	 */
	private void setRetryButtonStateEnabled(boolean isEnabled) {
		// On a gold-pin day the gold-pin variant is shown whatever isEnabled says.
		if (isGoldPinDay) {
			AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again gpd");
		} else if (isEnabled){
			if (MainApplication.getMainApplication().hasTapjoyOffers()) {
				AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again "+totalLights()+" lights");
			} else { // using tickets
				// A missing cost (-1) shows an empty price.
				String costString = respinCost >= 0 ? String.valueOf(respinCost) : "";
				AnimationUtils.setPropertyInAllSequences(retryButtonAnimation, "value", Property.TEXT, costString);
				AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again tickets "+totalLights()+" lights");
			}
		} else {
			AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again inactive "+totalLights()+" lights");
		}
		// The first call comes from loadAnimation before spinnableView is set, so only the
		// superclass update runs then.
		update(0);
	}
	
	/**
	 * Set the label in the dialog consistent with the day. Relies on the value being set already.
	 */
	private void setupDayLabel() {
		AnimationUtils.setProperty(spinnerAnimation, "main", "day", Property.TEXT, "DAY "+(consecutiveDays+1));
	}
	
	private void setupTutorial() {
		// Only one tutorial view is kept, matching the input type, which is why getTutorialView
		// checks both ids.
		if (MainApplication.getMainApplication().hasTouchNavigation()) {
			AnimationUtils.removeView(spinnerAnimation, "tutorial_tv");
			if (spinCount == 0) {
				// Before the first spin, the touch tutorial fades out after a 10.0 delay; after a
				// spin it is hidden at once.
				Director.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						hideTutorial(false);
					}
				}
				, 10.0f);
			} else {
				hideTutorial(true);
			}
		} else {
			AnimationUtils.removeView(spinnerAnimation, "tutorial");
			AnimationUtils.setProperty(spinnerAnimation, "main", "tutorial_tv", Property.SEQUENCE_NAME, 
					MainApplication.getMainApplication().isControllerPresent() ?
					"tutorial_pressA" :
					"tutorial_pressEnter");

		}
	}
	
	/**
	 * Turn on or off the dim background that shows over the wheel animation when a spin isn't
	 * possible.
	 */
	public void setWheelDarkened(boolean darken) {
		// Darkening also turns off drag input on the wheel. When respins remain on a normal day it
		// points focus at the respin button; otherwise it shows the come-back text and focuses the
		// Done button. The Done button is enabled again in both cases. Undarkening focuses the
		// wheel and fades the tutorial in.
		AnimationUtils.setProperty(spinnerAnimation, "main", "wheel_dark", Property.COLOR_ALPHA, darken ? 0.4f : 0.0f);
		spinnableView.setInteractionEnabled(!darken);
		if (darken) {
			if (spinCount < totalSpins() && !isGoldPinDay){
				setRetryButtonStateEnabled(true);
				focusOnSpinAgain();
			} else {
				setComeBackTomorrowTextVisible(true);
				focusOnDone();
			}
			setDoneButtonEnabled(true);
		} else {
			focusOnWheel();
		}
	}
	
	/**
	 * Enable or disable the Done button on the dialog.
	 */
	public void setDoneButtonEnabled(boolean enabled) {
		doneEnabled = enabled;
		float alphaFactor = enabled ? 1.0f : 0.5f;
		// Dimming every channel, alpha included, by 0.5 makes the disabled button both darker and
		// see-through.
		AnimationUtils.setColor(spinnerAnimation, "main", "button_store_blacklong_up_png1", alphaFactor, alphaFactor, alphaFactor, alphaFactor);
		AnimationUtils.setColor(spinnerAnimation, "main", "font_franchise_greystroke_72_bfnt2", alphaFactor, alphaFactor, alphaFactor, alphaFactor);
	}
	
	/**
	 * Is the done button currently enabled?
	 */
	public boolean doneButtonEnabled() {
		// dismiss checks this, so closing does nothing while a spin is under way.
		return doneEnabled;
	}

	private void setComeBackTomorrowTextVisible(boolean visible) {
		AnimationUtils.setProperty(spinnerAnimation, "main", "font_franchise_greystroke_72_bfnt1", Property.COLOR_ALPHA, visible ? 1.0f : 0.0f);
	}
	
	private View getTutorialView() {
		View view = this.getViewWithID("tutorial");
		if (view == null) {
			view = this.getViewWithID("tutorial_tv");
		}
		return view;
	}
	
	private void fadeTutorial(boolean fadeIn, boolean immediate) {
		View tutorialView = getTutorialView();
		float destAlpha = fadeIn ? 1.0f : 0.0f;
		// Nothing happens if the tutorial view is missing or already at the target opacity, so no
		// duplicate fade is queued.
		if (tutorialView != null && tutorialView.getOpacity() != destAlpha) {
			if (immediate) {
				tutorialView.setOpacity(destAlpha);
			} else {
				// Non-immediate changes fade over 0.5.
				this.addAction(new FadeAction(tutorialView, 0.5f, destAlpha)); 
			}
		}
	}
	
	private void hideTutorial(boolean immediate) {
		fadeTutorial(false, immediate);
	}
	
	private void showTutorial(boolean immediate) {
		fadeTutorial(true, immediate);
	}
	
	/**
	 * Give the player the reward associated with the slot indicated by the parameter, log it,
	 * then rebuild that slot from its dictionary so it reflects the current state.
	 */
	public void giveRewardForIndex(int slotNumber) {
		// slotNumber comes from the wheel's stopping index, 0 to NUM_SLOTS-1.
		SlotInfo info = slotInfo.get(slotNumber);
		info.giveReward(saveGame);
		
		Analytics.logEvent("Daily Spin Completed", 
				String.valueOf(info.getAnalyticsAmount()), "amount",
				info.getAnalyticsType(), "type",
				String.valueOf(spinCount != 1 ? Math.max(0,  respinCost) : 0), "ticketCost", 
				String.valueOf(spinCount), "spinCount",
				String.valueOf(saveGame.experienceManager.getLevel()), "level");
		
		// The slot is removed before it is rebuilt so hasBall does not count it. A won ball is now
		// owned, so that entry turns into the next unowned ball or its alternate type.
		slotInfo.remove(slotNumber);
		Dictionary d = PropertyListFetcher.convertToDictionary(rewardsDict.getList("slots").get(slotNumber), null);
		// An entry that cannot be read is rebuilt as the same 10-ticket slot that setupWheel uses.
		if (d == null) {
			d = new Dictionary();
			d.put("type", "tickets");
			d.put("amount",  10);
		}
		SlotInfo newInfo = SlotInfo.createSlotInfo(d, slotInfo, saveGame);
		slotInfo.add(slotNumber, newInfo);
		newInfo.applyToAnimation(spinnerAnimation, slotNumber);
	}
	
	/**
	 * Called both from a touch on the wheel and from the spin button. Any spin after the first is
	 * a respin, which is charged here only when useTickets is set, and any result other than an
	 * insufficient amount lets it go ahead.
	 */
	public void startSpin() {
		 // This layer blocks other focus while the wheel turns. updateSpin pops it when the wheel
		 // stops; a refused spin pops it below.
		 FocusManager.getSharedManager().pushLayer();
		boolean canSpin = true;
		if (spinCount > 0) {
			String timesString = "";
			// Counts outside 1 to 3, such as the fifth spin with the extra light, send an empty
			// label with the charge.
			switch (spinCount) {
			case 1:
				timesString = "first";
				break;
			case 2:
				timesString = "second";
				break;
			case 3:
				timesString = "third";
				break;
			}
			if (useTickets) {
				canSpin = saveGame.currency.basic.spend(Math.max(0, respinCost), "respin", timesString, "dailySpinner") != CurrencyResult.INSUFFICIENT_AMOUNT;
			}
		}
		if (canSpin) {
			focusOnNone();
			hideTutorial(false);
			// Counting the spin before it runs is what makes giveRewardForIndex and
			// setWheelDarkened see the spin as used.
			setRespinButtonRetries(spinCount+1);
		} else {
			// A refused respin stops the wheel where it started, at rotation 0, and darkens it so
			// no drag can continue.
			spinnableView.stopSpinner();
			FocusManager.getSharedManager().popLayer();
			setWheelDarkened(true);
			setRetryButtonStateEnabled(true);
		}
		
	}
	
	@Override
	protected void update(float dt) {
		super.update(dt);
		if (spinnableView != null) {
			// Drives the wheel's coasting physics from this view's frame update.
			spinnableView.updateSpin(dt);
		}
	}
	
	public Animation retryButtonAnimation() {
		return retryButtonAnimation;
	}

	/**
	 * Animation View that may be spun with a drag motion.
	 */
	public class SpinnableAnimationView extends AnimationView {
		
		/**
		 * Difference between the wheel angle and the finger angle when the drag began, so the
		 * wheel does not jump under the finger.
		 */
		float rotationOffset;
		float lastTouchTime;
		float angularVelocity;
		boolean coast;
		/**
		 * Above this speed the wheel decays freely; below it the stopping slot is chosen and the
		 * wheel settles.
		 */
		float coastThreshold = 1.0f;
		float angularAcceleration;
		SoundEffectInstance tick;
		int previousSlot;
		float slotSize;
		boolean hasSentAward;
		float destinationSlotRotation;
		
		public SpinnableAnimationView() {
			super();
			setInteractionEnabled(true);
			tick = SoundEffect.getSoundEffectNamed("tick.ogg").instantiate();
			// Slot size is 2π/8 radians, about 0.785.
			previousSlot = 4;
			slotSize = (float)(2*Math.PI/NUM_SLOTS);
		}
		
		private void handleTickSound() {
			// A tick plays each time the angle crosses into another slot-sized band, while
			// dragging or coasting.
			int slot = (int)(getRotation() / slotSize);
			if (slot != previousSlot) {
				SoundManager.playSoundEffect(tick);
				previousSlot = slot;
			}
		}
		private float angleFromTouchPoint(Point touchPoint) {
			// Angle from the touch point to the wheel's position in the superview, flipped by
			// subtracting from 2π so it matches the wheel's rotation direction.
			double result = Math.atan2(getY() - touchPoint.y, getX() - touchPoint.x);
			return (float)(2.0*Math.PI - result);
		}
		@Override
		public boolean touchBegan(Touch touch, TouchEvent event) {
			// A touch is refused while the wheel is coasting. Otherwise the touch is claimed and
			// startSpin is called, which may charge for a respin.
			if (!coast) {
				rotationOffset = getRotation() - angleFromTouchPoint(touch.getPositionInView(getSuperview(), new Point()));
				lastTouchTime = event.getTimestamp();
				angularVelocity = 0;
				startSpin();
				return true;
			}
			return false;
		}

		@Override
		public boolean touchMoved(Touch touch, TouchEvent event) {
			boolean result = false;
			if (interactionEnabled && !coast) {
				float lastRotation = getRotation();
				setRotation(angleFromTouchPoint(touch.getPositionInView(getSuperview(), new Point())) + rotationOffset);
				handleTickSound();
				float rotationChange = getRotation() - lastRotation;
				// Unwraps a jump across the 0/2π seam: moving from 6.2 to 0.1 gives -6.1, which
				// becomes about 0.18.
				if (Math.abs(rotationChange) > Math.PI) {
					if (rotationChange > 0) {
						rotationChange -= 2*Math.PI;
					} else {
						rotationChange += 2*Math.PI;
					}
				}
				angularVelocity = (float)(rotationChange / (event.getTimestamp() - lastTouchTime));
				// Two events with the same timestamp divide by zero, so the velocity is reset
				// instead.
				if (Float.isNaN(angularVelocity) || Float.isInfinite(angularVelocity)) {
					angularVelocity = 0;
				}
				lastTouchTime = event.getTimestamp();
				result = true;
			}
			return result;
		}
		
		@Override
		public boolean touchEnded(Touch touch, TouchEvent event) {
			if (!interactionEnabled) {
				return false;
			}
			
			// The acceleration is given the opposite sign to the drag's velocity, and
			// beginSpinning uses it only to set the direction of a boosted spin.
			angularAcceleration = (angularVelocity > 0 ? -1 : 1) * 10;
			beginSpinning();
			return true;
		}
		
		public void beginSpinning() {
			// Slow flings and button presses are boosted to a speed between 10 and 20 times the
			// base. A drag at velocity 3 gives acceleration -10 and then a velocity of 10 to 20 in
			// the same direction. A button press with no drag defaults to acceleration 10, so the
			// wheel spins with negative velocity.
			if (Math.abs(angularVelocity) < 10) {
				if (Math.abs(angularAcceleration) == 0) {
					angularAcceleration = 10;
				}
				angularVelocity = -angularAcceleration * (1 + Random.sharedRandom.nextFloat());
			}
			coast = true;
			hasSentAward = false;
			// Float.MAX_VALUE marks that no stopping slot has been chosen yet for this spin.
			destinationSlotRotation = Float.MAX_VALUE;
			setDoneButtonEnabled(false);
		}
		public void stopSpinner() {
			angularVelocity = 0;
			this.setRotation(0);
		}
		public void updateSpin(float dt) {
			if (coast) {
				float oldVelocity = angularVelocity;
				this.setRotation(getRotation() + angularVelocity * dt);
				handleTickSound();
				if (Math.abs(angularVelocity ) > coastThreshold) {
					// Exponential decay: at dt 1/60 the speed keeps about 98.5% each frame.
					angularVelocity -= angularVelocity * dt * SPIN_DEGRADE;
					// correct if rotation is more than 360 degrees or less than 0.
					if (this.getRotation() > 2 * Math.PI) {
						this.setRotation((float)(this.getRotation() - 2 * Math.PI));
					} else if (this.getRotation() < 0) {
						this.setRotation((float)(this.getRotation() + 2 * Math.PI));
					}
				} else {
					if (destinationSlotRotation == Float.MAX_VALUE) {
						// The destination is a slot centre (half-integer slot position) ahead in
						// the direction of travel. Example moving forward at rotation 1.0:
						// 1.0/0.785=1.27, plus 1.2 is 2.47, ceil gives 3, minus 0.5 gives 2.5
						// slots, about 1.96 radians.
						destinationSlotRotation = (float)(angularVelocity > 0 ?
								Math.ceil(getRotation() / slotSize + SPIN_CHOOSE_OFFSET) - 0.5 :
								Math.floor(getRotation() / slotSize - SPIN_CHOOSE_OFFSET) + 0.5
						) * slotSize;
					}
					if (!hasSentAward && Math.abs(angularVelocity) < SPIN_REWARD_THRESHOLD) {
						hasSentAward = true;
						// The stopping slot is the ceiling of the destination: a destination of
						// 2.5 slots gives index 3, and -1.5 gives -1, which wraps to 7.
						int index = (int)Math.ceil(destinationSlotRotation / slotSize);
						while (index < 0) {
							index += NUM_SLOTS;
						}
						index = index % NUM_SLOTS;
						((DailySpinnerView)this.getSuperview()).giveRewardForIndex(index);
						saveGame.dailySpin.setCanSpinAgain(false);
					}
					if (Math.abs(angularVelocity) < SPIN_STOP_THRESHOLD) {
						// The wheel snaps to the exact centre, pops the focus layer pushed in
						// startSpin, and darkens the wheel, which enables the next step.
						this.setRotation(destinationSlotRotation);
						angularVelocity = 0;
						coast = false;
						FocusManager.getSharedManager().popLayer();
						((DailySpinnerView)this.getSuperview()).setWheelDarkened(true);
					}
					// The speed is proportional to the distance left, capped at the coast
					// threshold, and keeps its sign, so the wheel eases into the slot centre.
					float myAngularVelocity = Math.min(coastThreshold, Math.abs(getRotation() - destinationSlotRotation) * SPIN_DEGRADE);
					if (angularVelocity < 0) {
						myAngularVelocity = -myAngularVelocity;
					}
					angularVelocity = myAngularVelocity;
				}
				// If the step produced NaN or infinity, the previous velocity is kept.
				if (Float.isNaN(angularVelocity) || Float.isInfinite(angularVelocity)) {
					angularVelocity = oldVelocity;
				}
			}
		}
		
	}

	/**
	 * Delegate class for this view.
	 *
	 */
	public class DailySpinnerViewDelegate extends AnimationDelegate {

		private boolean displayingRespinUsingTicketsDialog = false;

		@Override
		public View willLoadView(AnimationView parentView, AnimatedViewInfo view) {
			String id = view.getIdentifier();
			View result = super.willLoadView(parentView, view);
			if (id.equals("wheel")) {
				result = new SpinnableAnimationView();
				((SpinnableAnimationView)result).setDelegate(this);
			} 
			else if ((id.equals("tutorial") || id.equals("text_snw") || id.startsWith("slot") || id.startsWith("value")) && result != null){
				result.setInteractionEnabled(false);
			}
			return result;
		}
		
		/**
		 * Used for non-touch spins: it runs the same charge check as a touch, then flings the
		 * wheel with the default speed.
		 */
		private void spinTheWheel() {
			startSpin();
			// A refused respin has darkened the wheel, which turns its interaction off, and has
			// already popped the focus layer.
			if (spinnableView.isInteractionEnabled())
				spinnableView.beginSpinning();
		}
		
		@Override
		protected void configureAnimationButton(AnimationView parentView,  
				AnimatedViewInfo info, AnimationButton button,
				Dictionary properties, String animationName) {
			// Both respin button art variants share retryButtonAnimation, so the cost text written
			// by setRetryButtonStateEnabled appears on the button. The button is wired to the
			// respin method by name.
			if (animationName != null && (animationName.equals("button_spinagain.animation") || animationName.equals("button_spinagain_tickets.animation"))) {
				button.setAnimation(retryButtonAnimation());
				button.setTarget(this, "respin");
			} else {
				super.configureAnimationButton(parentView, info, button, properties, animationName);
			}
		}
		
		/**
		 * Respin the wheel. If the player is using Tapjoy, then display the video ad. Otherwise,
		 * charge the player the respin cost and spin.
		 */
		public void respin() {
			if (!MainApplication.getMainApplication().hasTapjoyOffers()) {
				// The ticket path only checks the balance and undarkens the wheel. The charge
				// itself happens in startSpin when the spin begins.
				useTickets = true;
				actuallyRespinUsingTickets();
			} else {
				// An ad respin is free, so startSpin must not charge for it.
				useTickets = false;
				
				SoundManager.playConfirm();							
				AdManager.watchAd(saveGame, AdManager.Point.RESPIN_WATCH_VIDEO, new AdManager.WatchAdResultListener() {
					@Override
					public void watchAdFinished(SaveGame saveGame,
							String adType, AdManager.WatchAdResult result) {
						
						switch (result) {
							case COMPLETED:
								AdManager.handleWatchAdCallback(saveGame, adType, result);								
								
								saveGame.dailySpin.setCanSpinAgain(true);						
								enableWheel();			
								
								DailySpinData dailySpinData = saveGame.gameData.dailySpin;
								
								// check whether another ad should be preloaded
								if ((spinCount + 1) < totalSpins()) {
									// all ads not shown yet
									AdManager.preloadAd(saveGame, AdManager.Point.RESPIN_WATCH_VIDEO);									
								}
								
								// all ads shown, increment count
								else {
									dailySpinData.daysThatAllAdsWereViewed++;
									
									// With the default of 5 days, the fifth day on which every
									// respin ad is watched unlocks the extra spin and records the
									// start of that day. hasExtraSpin is only read in the
									// constructor, so the extra spin appears in a later dialog.
									if (dailySpinData.daysThatAllAdsWereViewed >= daysNeededForExtraSpin && 
										!dailySpinData.unlockedFourthLight) {
									
										dailySpinData.unlockedFourthLight = true;
										dailySpinData.unlockedFourthLightDate = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());							
									}
								}
								
								SoundManager.setMusic("dailySpinIntro.ogg", CrossfadeStyle.NONE);
								
								break;
							case CONTENT_UNAVAILABLE:
								// The ticket offer is only shown when the callback is for this
								// view's save game.
								if (saveGame == DailySpinnerView.this.saveGame) {
									respinUsingTickets();
								}
								break;
							case NOT_COMPLETED:
								SoundManager.setMusic("dailySpinIntro.ogg", CrossfadeStyle.NONE);
								break;
						default:
							break;
						}
					}
				});
			}
		}
		
		void respinUsingTickets() {
			// The flag stops a second dialog from opening until the first one closes.
			if (!displayingRespinUsingTicketsDialog) {
				displayingRespinUsingTicketsDialog = true;
				final AnimationDialog dialog = AnimationDialog.createDialog(saveGame, "Unable to load video", "No videos are available! Would you like to spin again for "+respinCost+" \u00a2 instead?", "Spin again for "+respinCost+" \u00a2?", "Spin", "Cancel");
				dialog.showNonModal(new Runnable() {
					@Override
					public void run() {
						displayingRespinUsingTicketsDialog = false;
						if (dialog.getResult() == DialogResult.OK) {
							actuallyRespinUsingTickets();
						}
					}
				});
			}
		}
		
		private void actuallyRespinUsingTickets() {
			// Checks the balance up front so the wheel is only unlocked when the later charge can
			// succeed; a negative cost skips the check.
			if (saveGame.currency.basic.getBalance() < respinCost && respinCost >= 0) {
				CurrencyResult.INSUFFICIENT_AMOUNT.handlePurchaseError(saveGame, 0, respinCost, null);
			} else {
				enableWheel();
				useTickets = true;
			}
		}
		
		/**
		 * Undarkening focuses the wheel, and the retry button is made inactive until this spin
		 * ends.
		 */
		void enableWheel() {
			setWheelDarkened(false);
			setRetryButtonStateEnabled(false);
			showTutorial(true);
		}
		
		public void close(AbstractButton<?> button) {
			dismiss();
		}
	}
	
	@Override
	public boolean escapePressed(KeyEvent event) {
		// The key is always consumed, even while the Done button is disabled and nothing closes.
		dismiss();
		return true;
	}
	
	private void dismiss() {
		// Closing is ignored during a spin, because beginSpinning disables Done until the wheel
		// stops.
		if (doneButtonEnabled()) {
			saveGame.dailySpin.closeDailySpinner();
			SoundManager.setMusic("music.ogg", CrossfadeStyle.NONE);
		}	
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.DIALOG;
	}
	
	private int totalSpins() {
		// Spins include the free first spin: 4 normally, or 5 once the extra spin is unlocked.
		return hasExtraSpin ? 5 : NUM_TOTAL_SPIN_RETRIES;
	}
	
	private int totalLights() {
		// One light per respin, meaning every spin after the free one.
		return totalSpins() - 1;
	}
}
