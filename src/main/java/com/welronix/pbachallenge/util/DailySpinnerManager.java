/*
 * Decides whether the daily prize spinner can be used, shows and hides its overlay on the main
 * menu, and keeps spin and streak counters in the save game. Availability needs server time,
 * compares the last spun day with today's midnight, and is broadcast as an enable or disable
 * notification. openDailySpinnerSuppressDialog picks the reward for the current streak or diverts
 * to a missed-spin dialog, spun records each spin, and closeDailySpinner removes the views and
 * refreshes availability.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.DailySpinnerView;
import com.welronix.pbachallenge.ui.dialogs.MissedSpinDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;

import java.util.Date;
import java.util.List;

public class DailySpinnerManager {
	public static final String ENABLE_DAILY_SPINNER_NOTIFICATION = "enableDailySpinner";
	public static final String DISABLE_DAILY_SPINNER_NOTIFICATION = "disableDailySpinner";
	public final SaveGame saveGame;
	/**
	 * Reward table from store data: a "days" list indexed by streak length, plus "dayMax" and
	 * "dayMaxBonus" entries used once the streak outruns the list.
	 */
	Dictionary dailyRewards;
	private View darkenView;
	private DailySpinnerView spinnerView;

	public DailySpinnerManager(SaveGame saveGame) {
		this.saveGame = saveGame;
		dailyRewards = StoreData.getStoreData().getDictionary("dailyRewards", true);
		
		// Re-evaluates availability before each resume, since a new day may have begun while the
		// app was in the background.
		MainApplication.getMainApplication().runBeforeResume(new Runnable() {			
			@Override
			public void run() {
				refreshDailySpinnerAvailable();
			}
		});
	}

	public void becomeCurrentGame() {
		NotificationCenter.getDefaultCenter().addObserver(this, "serverTimeReceived", "CSServerTimeReceivedNotification", null);
	}
	
	public void resignCurrentGame() {
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServerTimeReceivedNotification", null);
	}
	
	/**
	 * The observer registration in becomeCurrentGame names this method by its string, so the two
	 * must stay in step.
	 */
	void serverTimeReceived(Notification note) {
		refreshDailySpinnerAvailable();
	}

	public void refreshDailySpinnerAvailable() {
		setDailySpinnerEnabled(shouldSpinnerButtonBeEnabled());
	}

	public boolean isAvailable() {
		return shouldSpinnerButtonBeEnabled();
	}

	private void setDailySpinnerEnabled(boolean enabled) {
		NotificationCenter.getDefaultCenter().postNotification(enabled ? ENABLE_DAILY_SPINNER_NOTIFICATION : DISABLE_DAILY_SPINNER_NOTIFICATION, null);
	}
	
	private boolean shouldSpinnerButtonBeEnabled() {
		if(TimeUtils.hasServerTime()) {
			// Once server time is known the wait for it is over, so the observer is dropped; later
			// refreshes come from resume, closing the spinner or direct calls.
			NotificationCenter.getDefaultCenter().removeObserver(this, "CSServerTimeReceivedNotification", null);
			
			int days = daysSinceLastSpin();
			if(days >= 1) {
				return true;
			} else {
				// Same day as the last spin: the limit is four spins, or five when the fourth
				// light was unlocked on an earlier day, but a gold pin day allows only one. For
				// example, three spins today with the fourth light unlocked yesterday gives 3 < 5,
				// so the button is enabled.
				if(days > -1) {
					int spinCount = saveGame.gameData.dailySpin.spinCount.get();
					
					// Four spins a day, one more once the fourth light was unlocked on an earlier day
					int maxSpinCount = 4;
					Date fourthLightDate = saveGame.gameData.dailySpin.unlockedFourthLightDate;
					Date beginningOfToday = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
					if(saveGame.gameData.dailySpin.unlockedFourthLight && !fourthLightDate.equals(beginningOfToday)) {
						maxSpinCount++;
					}
					
					boolean isGoldPinDay = isGoldPinDay();
					
					if(spinCount < maxSpinCount && !isGoldPinDay) {
						// We do have spins left for today and it's not gold pin day
						return true;
					} else if (spinCount < 1 && isGoldPinDay) {
						// It is gold pin day and we have not spun yet today
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public boolean isDailySpinnerExperienceAllowed() {
		return saveGame.experienceManager.getLevel() > 3;
	}

	/**
	 * Streak length the next spin would count toward: the stored count, plus one when at least a
	 * day has passed since a recorded spin. With 5 stored and a last spin yesterday this returns
	 * 6.
	 */
	private int consecutiveDays() {
		int consecutiveDays = saveGame.gameData.dailySpin.consecutiveSpunDays.get();
		int days = daysSinceLastSpin();
		if(days > 0 && saveGame.gameData.dailySpin.lastSpunDay != null) {
			consecutiveDays++;
		}
		
		return consecutiveDays;
	}
	
	/**
	 * Clearing lastSpunDay matters too, because consecutiveDays and spun only extend a streak when
	 * a last spun day exists.
	 */
	private void resetConsecutiveDays() {
		saveGame.gameData.dailySpin.lastSpunDay = null;
		saveGame.gameData.dailySpin.consecutiveSpunDays.set(0);
	}

	private int daysSinceLastSpin() {
		Date lastSpinDate = saveGame.gameData.dailySpin.lastSpunDay;
		Date todaysDate = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());

		// With no recorded spin the epoch is used, which gives a very large day count and so makes
		// a spin available.
		if (lastSpinDate == null)
			lastSpinDate = new Date(0);
		
		long timeSinceLastSpin = todaysDate.getTime() - lastSpinDate.getTime();
		int days;
		if (timeSinceLastSpin < 0)
			days = 0;
		else {
			long millisecondsInDay = 86400000;
			// Rounding rather than truncating absorbs days of 23 or 25 hours: 23 h / 24 h = 0.96
			// rounds to 1.
			days = Math.round((float) timeSinceLastSpin / (float) (millisecondsInDay));
		}

		return days;
	}

	/**
	 * True when the streak is 6, 13, 20 and so on.
	 */
	public boolean isGoldPinDay() {
		// Gold Pin days are every 7th day
		return consecutiveDays() % 7 == 6;
	}

	public boolean isTomorrowGoldPinDay() {
		// Gold Pin days are every 7th day
		return (consecutiveDays() + 1) % 7 == 6;
	}

	public void openDailySpinner() {
		openDailySpinnerSuppressDialog(false);
	}
	
	/**
	 * When two to ninety days were missed and suppressDialog is false, this offers the missed-spin
	 * dialog and returns, leaving the streak untouched until the player decides.
	 */
	public void openDailySpinnerSuppressDialog(boolean suppressDialog) {
		saveGame.checkThread();

		if(!shouldSpinnerButtonBeEnabled()) {
			setDailySpinnerEnabled(false);
			return;
		}
		

		int daysSinceLastSpin = daysSinceLastSpin();
		int timesSpun = 0;
		// A new day clears today's spin count and the extra-spin flag before the view is built.
		if (daysSinceLastSpin > 0) {
			saveGame.gameData.dailySpin.spinCount.set(0);
			saveGame.gameData.dailySpin.canSpinAgain = false;
		} else {
			timesSpun = saveGame.gameData.dailySpin.spinCount.get();
		}

		List<?> dailyRewardsList = dailyRewards.getList("days");
		int numDailyRewards = dailyRewardsList.size();
		
		int consecutiveDays = consecutiveDays();
		Dictionary maxReward;
		if (consecutiveDays < numDailyRewards)
			maxReward = PropertyListFetcher.convertToDictionary(dailyRewardsList.get(consecutiveDays), null);
		else {
			String maxRewardKey = isGoldPinDay() ? "dayMaxBonus" : "dayMax";
			maxReward = dailyRewards.getDictionary(maxRewardKey, false);
		}			

		if (daysSinceLastSpin >= 2 && daysSinceLastSpin <= 90 && !suppressDialog) {
            // Cost comes from keepStreakCost, then respinTicketCost, then 5000.
            int keepStreakCost = maxReward.getInt("keepStreakCost", maxReward.getInt("respinTicketCost", 5000));
			MissedSpinDialog missedSpinDialog = new MissedSpinDialog(saveGame, keepStreakCost);
			missedSpinDialog.display();
			return;
		}

		
		// Reaching here with two or more missed days (dialog suppressed, or more than ninety days)
		// breaks the streak.
		if (daysSinceLastSpin > 1) {
			resetConsecutiveDays();
		}
		
		// Recomputed because the reset may have changed them; after a reset consecutiveDays
		// returns 0, so the first "days" entry applies.
		consecutiveDays = consecutiveDays();
		boolean canSpinAgain = saveGame.gameData.dailySpin.canSpinAgain;

		if (consecutiveDays < numDailyRewards)
			maxReward = PropertyListFetcher.convertToDictionary(dailyRewardsList.get(consecutiveDays), null);
		else {
			String maxRewardKey = isGoldPinDay() ? "dayMaxBonus" : "dayMax";
			maxReward = dailyRewards.getDictionary(maxRewardKey, false);
		}
		
		class DailySpinnerBackground extends View implements GameScene.GameSceneView {
			public GameScene.GameSceneLayers getGameSceneLayer() {
				return GameScene.GameSceneLayers.MENU;
			}
		};

		darkenView = new DailySpinnerBackground();
		darkenView.setBackgroundColor(new RGBAColor(0, 0, 0, .8f));
		darkenView.setSize(Director.screenSize);

		spinnerView = new DailySpinnerView(saveGame, maxReward, consecutiveDays, timesSpun, canSpinAgain);

		final Scene menuScene = saveGame.gameScene.getMainMenu().getScene();

		// Centers the spinner in the menu scene, e.g. a 1024-wide scene and a 600-wide view give x
		// = 212.
		spinnerView.setPosition((int)((menuScene.getWidth() - spinnerView.getWidth()) * .5f), (int)((menuScene.getHeight() - spinnerView.getHeight()) * .5f));

		// Views are attached on the main thread; the darkening view goes in first so the spinner
		// sits above it, and the spinner becomes the key view for input.
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				menuScene.addSubview(darkenView);
				menuScene.addSubview(spinnerView);
				saveGame.gameScene.pushKeyView(spinnerView);
			}
		});
	}

	public void closeDailySpinner() {
		saveGame.checkThread();

		if (spinnerView != null) {
			saveGame.gameScene.popKeyView(spinnerView);
			spinnerView.removeFromParent();
			spinnerView = null;
			darkenView.removeFromParent();
			darkenView = null;
			// Republishes availability, as spins taken while open may have used up today's limit.
			refreshDailySpinnerAvailable();
		}

	}

	public int whenToScheduleNotification() {
		int days = daysSinceLastSpin();
		if (days == 0) {
			return 1;
		} else if (days == 1) {
			return 0;
		}

		return -1;
	}

	public void setCanSpinAgain(boolean canSpinAgain) {
		saveGame.gameData.dailySpin.canSpinAgain = canSpinAgain;
	}

	public void spun() {
		saveGame.checkThread();
		
		saveGame.gameData.dailySpin.spinCount.add(1);

		if (saveGame.gameData.dailySpin.spinCount.get() == 1) {
			Date lastSpunDay = saveGame.gameData.dailySpin.lastSpunDay;
			
			// The old last spun day must be read before it is overwritten: the very first spin
			// sets the day but leaves the streak at its stored value.
			if(lastSpunDay != null){
				int consecutiveDays = saveGame.gameData.dailySpin.consecutiveSpunDays.get();
				saveGame.gameData.dailySpin.consecutiveSpunDays.set(consecutiveDays + 1);
			}
			
			Date today = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
			saveGame.gameData.dailySpin.lastSpunDay = today;
		}
	}

	public void purchasedKeepStreak(){
		// Setting the last spun day to yesterday's start makes daysSinceLastSpin 1, so the next
		// opening neither shows the missed-spin dialog nor resets the streak.
		Date yesterday = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), -1);
		saveGame.gameData.dailySpin.lastSpunDay = yesterday;
	}
}
