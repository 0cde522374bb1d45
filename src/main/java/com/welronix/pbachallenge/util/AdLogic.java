/*
 * Decides, as an AdManager delegate, which ad points to preload, whether a requested point may be
 * shown now, and when a tournament-end ad is swapped for the new user promo. Its limits and promo
 * conditions come from store data and are reloaded on every "StoreDataChanged" notification.
 * Display spacing relies on the AdTimingManager's last display time, which displayedAdPoint
 * updates, plus a persisted wall-clock time for the promo. A recent purchase at or above the cost
 * threshold suppresses external ads.
 */
package com.welronix.pbachallenge.util;

import android.os.SystemClock;

import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.pbachallenge.util.AdManager.AdPointType;
import com.welronix.pbachallenge.util.AdManager.Point;
import com.welronix.system.Preferences;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;

public class AdLogic implements AdManager.Delegate {
	
	/**
	 * Holds the wall-clock time of the last promo display; a stored zero is treated as never
	 * shown, so the interval check is skipped.
	 */
	private static final String NEW_USER_PROMO_TIME_PREF_KEY = "PBAAdManagerNewUserPromoTime";
	private static final float DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS = 4.99f;
	private static final double DEFAULT_IAP_DISABLE_ADS_DAYS = 35;
	
	private ExpressionEvaluation.Expression newUserPromoDisplayCondition;
	private ExpressionEvaluation.Expression newUserPromoLoadCondition;
	/**
	 * The store's minInterval multiplied by 1000, compared against differences of
	 * bestGuessCurrentTimestamp; for example, a minInterval of 60 gives 60000.
	 */
	private long newUserPromoInterval;
	private float minIAPCostToDisableAds = DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS;
	private double iapDisableAdsDays = DEFAULT_IAP_DISABLE_ADS_DAYS;
	private AdTimingManager timingManager = new AdTimingManager();
	/**
	 * Taken from elapsedRealtime, so the first-ad delay is unaffected by wall-clock changes.
	 */
	private long launchTimeMillis;
	
	public AdLogic() {
		this.launchTimeMillis = SystemClock.elapsedRealtime();
		NotificationCenter.getDefaultCenter().addObserver(this, "storeDataChanged", "StoreDataChanged", null);
		// Called once directly so the fields hold store values before any notification arrives.
		storeDataChanged(null);
	}
	
	private void storeDataChanged(Notification note) {
		Dictionary storeData = StoreData.getStoreData();
		Dictionary specialAds = storeData.getDictionary("specialAds", false);
		Dictionary adLogic = storeData.getDictionary("adLogic", false);
		// A missing section leaves both conditions null, which turns off promo loading and promo
		// display.
		Dictionary newUserPromo = (specialAds == null) ? null : specialAds.getDictionary("new_user_promo", false);
		newUserPromoDisplayCondition = (newUserPromo == null) ? null : ExpressionEvaluation.parseExpression(newUserPromo, "displayCondition");
		newUserPromoLoadCondition = (newUserPromo == null) ? null : ExpressionEvaluation.parseExpression(newUserPromo, "loadCondition");
		long interval = (newUserPromo == null) ? 864000000L : newUserPromo.getLong("minInterval", 864000000L);
		newUserPromoInterval = interval * 1000;
		minIAPCostToDisableAds = (adLogic == null) ? DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS : adLogic.getFloat("minimumIAPCostToDisableAds", DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS);
		iapDisableAdsDays = (adLogic == null) ? DEFAULT_IAP_DISABLE_ADS_DAYS : adLogic.getDouble("iapDisableAdsDays", DEFAULT_IAP_DISABLE_ADS_DAYS);
	}
	
	@Override
	public void preloadAdsBeforeLaunch() {
		AdManager.Point.APP_LAUNCH.adPoint.requestInterstitialAd();
	}
	
	@Override
	public void preloadAdsAfterLaunch(SaveGame saveGame) {
		boolean canShowIncentivizedAds = shouldShowExternalAds(saveGame);
		Point[] preloadedAds = {Point.TOURNAMENT_GAME_ENDED, Point.QUICKPLAY_GAME_ENDED, 
				Point.MULTIPLAYER_GAME_ENDED_POORLY, Point.MULTIPLAYER_GAME_ENDED_WELL,
				Point.PROSHOP_WATCH_VIDEO, Point.RESPIN_WATCH_VIDEO};
		for (Point p : preloadedAds) {
			// Points of any type other than EXTERNAL are always requested; EXTERNAL ones only when
			// no recent qualifying purchase exists.
			if (canShowIncentivizedAds || p.getAdType() != AdPointType.EXTERNAL) {
				p.adPoint.requestInterstitialAd();				
			}
		}
	}
	
	@Override
	public void preloadTournamentEndedAd(SaveGame saveGame) {
		if (shouldLoadNewUserPromo(saveGame)) {
			// Skips a new request when the promo is already loaded.
			if (!Point.NEW_USER_PROMO.adPoint.isInterstitialAdReady()) {
				Point.NEW_USER_PROMO.adPoint.requestInterstitialAd();
			}
		} else {
			Point.TOURNAMENT_GAME_ENDED.adPoint.requestInterstitialAd();
		}
	}
	
	private boolean shouldLoadNewUserPromo(SaveGame saveGame) {
		boolean shouldLoad = false;
		if (newUserPromoLoadCondition != null) {
			ExpressionEvaluation.Context context = new ExpressionEvaluation.Context();
			context.saveGame = saveGame;
			// Any nonzero result counts as true.
			if (newUserPromoLoadCondition.evaluate(context) != 0) {
				shouldLoad = true;
			}
		}
		return shouldLoad;
	}
	
	private boolean userIsEligibleForNewUserPromo(SaveGame saveGame) {
		boolean isEligible = false;
		if (newUserPromoDisplayCondition != null) {
			ExpressionEvaluation.Context context = new ExpressionEvaluation.Context();
			context.saveGame = saveGame;
			if (newUserPromoDisplayCondition.evaluate(context) != 0) {
				isEligible = true;
			}
		}
		return isEligible;
	}
	
	private boolean canShowNewUserPromoNow() {
		boolean canShow = true;
		if (!Point.NEW_USER_PROMO.adPoint.isInterstitialAdReady()) {
			// Starts a load so a later call may find the promo ready, but this call still reports
			// false.
			Point.NEW_USER_PROMO.adPoint.requestInterstitialAd();
			canShow = false;
		} else {
			long time = Preferences.getSharedPreferences().getLong(NEW_USER_PROMO_TIME_PREF_KEY);
			if (time != 0) {
				long currentTime = TimeUtils.bestGuessCurrentTimestamp();
				// Uses <=, so a gap exactly equal to the interval still blocks; with an interval
				// of 60000 and the last display 30000 earlier, the promo is not shown.
				if ((currentTime - time) <= newUserPromoInterval) {
					canShow = false;
				}
			}
		}
		return canShow;
	}
	
	@Override
	public Point remapAdPoint(SaveGame saveGame, Point originalPoint) {
		// Only the tournament-end point can be remapped; every other point is returned unchanged.
		if (originalPoint == Point.TOURNAMENT_GAME_ENDED) {
			if (userIsEligibleForNewUserPromo(saveGame)) {
				if (canShowNewUserPromoNow()) {
					originalPoint = Point.NEW_USER_PROMO;
				}
			}
		}
		return originalPoint;
	}
	
	@Override
	public boolean shouldDisplayAdPoint(SaveGame saveGame, Point point) {
		boolean shouldDisplay = false;
		
		// Checks run in order, and the first one that fails logs its reason and returns false.
		if (point.getAdType() == AdPointType.EXTERNAL) {
			if (!shouldShowExternalAds(saveGame)) {
				Log.d("Not showing ad %s because it is a non-incentivized external ad and this user shouldn't be shown such ads.", point);
				return shouldDisplay;
			}
		}
		
		long now = SystemClock.elapsedRealtime();
		// APP_LAUNCH is exempt from the delay after launch; every other point waits until the
		// first interval has passed.
		if (point != Point.APP_LAUNCH && launchTimeMillis + timingManager.getFirstTimeIntervalMillis() > now) {
			Log.d("Not showing ad %s because first time millis not met yet.", point);
			return shouldDisplay;
		} 
		
		final long lastDisplayedAdTime = timingManager.lastDisplayedAdTime;
		// Zero means no ad has been displayed yet, so the interval check is skipped.
		if (lastDisplayedAdTime != 0 && (lastDisplayedAdTime + timingManager.getTimeIntervalMillis() > now)) {
			Log.d("Not showing ad %s because time interval not met yet. Remaining time in millis: " + ((lastDisplayedAdTime + timingManager.getTimeIntervalMillis()) - now), point);
			return shouldDisplay;
		}

		final int gamesPlayed = NewUserHandler.getGamesPlayed();
		if (gamesPlayed < timingManager.getMinGamesForAds()) {
			Log.d("Not enough games played to show ad %s. gamesPlayed: " + gamesPlayed + "  games needed: " + timingManager.getMinGamesForAds(), point);			
			return shouldDisplay;
		} 
		
		shouldDisplay = true;
		return shouldDisplay;
	}

	@Override
	public void displayedAdPoint(SaveGame saveGame, Point point) {
		// Monotonic time drives ad spacing in this session, while the promo time is also saved to
		// preferences with wall-clock time so its interval holds across launches.
		timingManager.lastDisplayedAdTime = SystemClock.elapsedRealtime();
		if (point == Point.NEW_USER_PROMO) {
			Preferences.getSharedPreferences().set(NEW_USER_PROMO_TIME_PREF_KEY, TimeUtils.bestGuessCurrentTimestamp());
		}
	}
	
	private boolean shouldShowExternalAds(SaveGame saveGame) {
		boolean showAds = true;
		
		ArrayList<TransactionData> transactions = saveGame.mergeableData.getTransactions();
		long now = TimeUtils.bestGuessCurrentTimestamp();
		// Days are converted to milliseconds in double before the cast; the default 35 days gives
		// 3,024,000,000 ms.
		long cutoffTime = now - (long)(iapDisableAdsDays * 1000 * 60 * 60 * 24);
				
		for (TransactionData t : transactions) {
			if (t.priceInUSD >= minIAPCostToDisableAds) {
				// Purchases without a date are ignored; a single qualifying purchase inside the
				// window is enough, so the loop stops there.
				if (t.transactionDate != null && t.transactionDate.getTime() >= cutoffTime) {
					showAds = false;
					break;
				}
			}
		}
		
		return showAds;
	}
}
