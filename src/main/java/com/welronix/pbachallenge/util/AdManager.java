/*
 * Runs the game's interstitial and rewarded video ads through a fixed set of named ad points, with
 * a pluggable Delegate that decides preloading, remapping and whether an ad is shown.
 * initializeAdManager must run first. It decides whether ads are disabled, builds the banner
 * point, preloads ads and subscribes to store-data and cloud-save notifications. hitAdPoint shows
 * a plain interstitial, then runs its continuation either at once or when the ad closes. watchAd
 * shows a rewarded ad and keeps one listener and one waiting dialog per Point, in arrays indexed
 * by ordinal. IncentivizedAdDelegate events map back to a Point by name and settle that listener
 * on the main thread through deliverCallback.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.LoadingDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.AdPointDelegate;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.sauron.ads.InterstitialAdPoint;
import com.welronix.sauron.ads.adapters.ConcreteAdAdapter;
import com.welronix.sauron.ads.adapters.TapjoyInterstitialAdapter;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ValueTracker;

import java.util.Collections;

public class AdManager {
	/**
	 * True only while an interstitial started by hitAdPoint is on screen; it makes a second
	 * hitAdPoint skip its ad instead of stacking two.
	 */
	private static boolean adShowing;
	/**
	 * Set once by initializeAdManager; while true, hitAdPoint and runWhenAdLoaded act as if no ad
	 * exists.
	 */
	private static boolean adsDisabled;
	private static Object notificationRegistrationReceipt;
	/**
	 * Stays null until initialization, and stays null for good when ads are disabled, which is
	 * what getHasProShopBannerAd reports.
	 */
	private static BannerAdPoint bannerAdPoint = null;
	public static float BANNER_AD_SCALE = 1;

	/**
	 * Every policy decision (preload, remap, show or not, after-display bookkeeping) goes through
	 * this single delegate.
	 */
	private static Delegate delegate = new AdLogic();

	public static void initializeAdManager() {
		//Ads are disabled on devices without touch navigation.
		adsDisabled = !MainApplication.getMainApplication().hasTouchNavigation();
		if (!adsDisabled) {
			// Scales against a 1600-tall reference screen, for example a 3200-tall screen gives
			// scale 2 and a banner 486 high.
			BANNER_AD_SCALE = Director.screenSize.height/1600;
			float height = 243 * BANNER_AD_SCALE;
			bannerAdPoint = new BannerAdPoint("proshop_featured_banner", (int) Director.screenSize.width, (int) height);
			delegate.preloadAdsBeforeLaunch();

			// Installs the animator delegate only when none is set, so one already registered is
			// kept.
			if (AdView.getAdViewAnimatorAdDelegate() == null) {
				AdView.setAdViewAnimatorAdDelegate(new AdViewDelegate());
			}

			NotificationCenter.getDefaultCenter()
					.addObserver(AdManager.class, "storeDataChanged", "StoreDataChanged", null);
			NotificationCenter.getDefaultCenter()
					.addObserver(AdManager.class, "gameDataLoaded", "SaveManagerCloudSaveReady", null);

			// Called directly once so the store revision property is set before any
			// StoreDataChanged notification arrives.
			storeDataChanged(null);
		}
	}

	@SuppressWarnings("unused")
	private static void storeDataChanged(Notification note) {
		// Tags ad requests with the current store revision, converted to a string because the
		// custom properties map holds strings.
		ConcreteAdAdapter.setCustomPropertiesForAdPoint(
				Collections.singletonMap("storeRevision", String.valueOf(StoreData.getStoreData().getInt("revision")))
				, null);
	}

	@SuppressWarnings("unused")
	private static void gameDataLoaded(Notification note) {
		// Unsubscribing first makes the post-launch preload happen only on the first
		// cloud-save-ready notification; the save game passed on may be null.
		NotificationCenter.getDefaultCenter().removeObserver(AdManager.class, "SaveManagerCloudSaveReady",
				null);
		SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
		delegate.preloadAdsAfterLaunch(saveGame);
	}

	public static void startedTournamentGame(SaveGame saveGame, String sessionKey) {
		// Preloading at the start of the game gives the end-of-game ad time to load before
		// endedTournamentGame needs it.
		delegate.preloadTournamentEndedAd(saveGame);
	}

	public static void endedTournamentGame(SaveGame saveGame, String sessionKey, boolean didWell, final Runnable continueRunnable) {
		// didWell and sessionKey do not affect the choice; every tournament end uses
		// TOURNAMENT_GAME_ENDED.
		hitAdPoint(saveGame, Point.TOURNAMENT_GAME_ENDED, continueRunnable);
	}

	public static void runWhenAdLoaded(final Point point, final Runnable runnable, final float timeout) {
		// Polls on the main thread in steps of at most 0.1, taking 0.1 off the timeout each time,
		// so the runnable runs once when the ad is ready or time runs out. With timeout 0.25, the
		// waits are 0.1, 0.1 and 0.05, and then the timeout reaches -0.05 and the runnable runs.
		if (timeout <= 0 || adsDisabled || CheatCodes.testingVenues || point.adPoint.isInterstitialAdReady()) {
			//Timed out, ads off, or the ad is ready: run it now.
			runnable.run();
		} else {
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					runWhenAdLoaded(point, runnable, timeout - 0.1f);
				}
			}, Math.min(timeout, .1f));
		}
	}

	/*
	 * Lets the delegate "remap" a point to another ad point.
	 */

	private static Point remapPoint(SaveGame saveGame, Point originalPoint) {
		return remapPoint(saveGame, originalPoint, null);
	}

	/**
	 * A null remap keeps the original. When requiredType is given, a remap to a point of another
	 * type is logged and rejected.
	 */
	private static Point remapPoint(SaveGame saveGame, Point originalPoint, AdPointType requiredType) {
		Point remappedPoint = delegate.remapAdPoint(saveGame, originalPoint);
		if (remappedPoint != null) {
			if (requiredType != null && remappedPoint.getAdType() != requiredType) {
				Log.w("Attempt to map point %s (type=%s) to incompatible point %s (type=%s). This is not allowed; using original point instead.", originalPoint, originalPoint.getAdType(), remappedPoint, remappedPoint.getAdType());
			} else {
				originalPoint = remappedPoint;
			}
		}
		return originalPoint;
	}

	public static void hitAdPoint(final SaveGame saveGame, Point originalPoint, final Runnable continueRunnable) {
		// In these early paths, and in every path where no ad is shown, the continuation runs
		// synchronously.
		if (adsDisabled || CheatCodes.testingVenues) {
			runIfNotNull(continueRunnable);
		} else if (adShowing) {
			Log.d("Not showing ad because ad is already showing");
			runIfNotNull(continueRunnable);
		} else {
			final Point point = remapPoint(saveGame, originalPoint);
			if (CheatCodes.tonsOfAds || delegate.shouldDisplayAdPoint(saveGame, point)) {
				point.adPoint.requestInterstitialAd();
				// When the build flag skips interstitials, adShowing stays false and the code
				// below falls through to running the continuation.
				boolean skipAdDisplay = Layout.getBuild().getDictionary("buildflags").getBoolean("skipInterstitialAds");

				adShowing = false;
				if (!skipAdDisplay) {
					// showInterstitialAd reports whether it actually showed. The completion
					// callback tells the delegate, clears the flag, and only then continues, so
					// the continuation runs after the ad closes.
					adShowing = point.adPoint.showInterstitialAd(new Runnable() {
						@Override
						public void run() {
							delegate.displayedAdPoint(saveGame, point);
							adShowing = false;
							runIfNotNull(continueRunnable);
						}
					});
				}
				// Not shown means no completion callback will come, so the continuation must run
				// here or the caller would wait forever.
				if (!adShowing) {
					Log.d("Not showing ad because ad is not ready");
					runIfNotNull(continueRunnable);
				}
			} else {
				runIfNotNull(continueRunnable);
			}
		}
	}

	private static void runIfNotNull(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}

	public static BannerAdPoint getBannerAdPoint() {
		return bannerAdPoint;
	}

	public static boolean getHasProShopBannerAd() {
		return bannerAdPoint != null;
	}

	/**
	 * Names follow enum declaration order.
	 */
	public static String[] getAdPointNames() {
		AdManager.Point [] points = AdManager.Point.values();
		String [] result = new String[points.length];
		int index = 0;
		for (AdManager.Point point : points) {
			result[index++] = point.name();
		}
		return result;
	}


	/**
	 * Policy hooks. preloadAdsBeforeLaunch runs in initializeAdManager and preloadAdsAfterLaunch
	 * on the first cloud-save-ready notification. preloadTournamentEndedAd runs when a tournament
	 * game starts. remapAdPoint returns a replacement point or null. shouldDisplayAdPoint gates
	 * hitAdPoint, and displayedAdPoint runs after the ad closes.
	 */
	public static interface Delegate {
		void preloadAdsBeforeLaunch();
		void preloadAdsAfterLaunch(SaveGame savegame);
		void preloadTournamentEndedAd(SaveGame saveGame);
		Point remapAdPoint(SaveGame saveGame, Point point);
		boolean shouldDisplayAdPoint(SaveGame saveGame, Point point);
		void displayedAdPoint(SaveGame saveGame, Point point);
	}

	/**
	 * The type decides whether a point's ad is rewarded and which remaps watchAd accepts.
	 */
	public static enum AdPointType {
		EXTERNAL,

		//Points of this type create rewarded interstitial ad points.
		REWARDED,

		HOUSE;
	}
	

	public static enum Point {
		APP_LAUNCH("app_launch", AdPointType.HOUSE),
		TOURNAMENT_GAME_ENDED("tournament_game_ended", AdPointType.EXTERNAL),
		QUICKPLAY_GAME_ENDED("quickplay_game_ended", AdPointType.EXTERNAL),
		MULTIPLAYER_GAME_ENDED_POORLY("multiplayer_game_ended_poorly", AdPointType.EXTERNAL),
		MULTIPLAYER_GAME_ENDED_WELL("multiplayer_game_ended_well", AdPointType.EXTERNAL),

		INSUFFICIENT_PINS("insufficient_pins", AdPointType.REWARDED),
		PROSHOP_WATCH_VIDEO("proshop_watch_video", AdPointType.REWARDED),
		RESPIN_WATCH_VIDEO("respin_watch_video", AdPointType.REWARDED),
		MULLIGAN_WATCH_VIDEO("mulligan_watch_video", AdPointType.REWARDED),
		NEW_USER_PROMO("new_user_promo", AdPointType.HOUSE),
		SKIP_CHALLENGE_WATCH_VIDEO("skip_challenge_watch_video", AdPointType.REWARDED),
		/**
		 * Lookups by name use the string "contest_entry", not the constant's name.
		 */
		ONLINE_TOURNAMENT_ENTRY("contest_entry", AdPointType.REWARDED);

		InterstitialAdPoint adPoint;
		AdPointType type;

		/**
		 * Each constant owns one InterstitialAdPoint, built when the enum is initialized and
		 * flagged rewarded only for REWARDED points.
		 */
		private Point(String adPointName, AdPointType type) {
			this.type = type;
			adPoint = new InterstitialAdPoint(adPointName, type == AdPointType.REWARDED);
		}


		public AdPointType getAdType() {
			return type;
		}




		//Looks up the enum associated with an ad point name.
		public static Point getAdPointForName(String adPointName) {
			// Linear search over all points; returns null when no ad point has that name.
			for (AdManager.Point adPoint : Point.values()) {
				if (adPoint.adPoint.getAdPointName().equals(adPointName)) {
					return adPoint;
				}
			}
			return null;
		}

	}


	public static interface WatchAdResultListener {
		void watchAdFinished(SaveGame saveGame, String adNetworkTypeOrNull, WatchAdResult result);
	}

	public static enum WatchAdResult {
		CANCELED,
		CONTENT_UNAVAILABLE,
		NOT_COMPLETED,
		COMPLETED,
		;
	}

	/**
	 * Slots are indexed by Point.ordinal(). A slot holds the dialog shown while a rewarded ad
	 * loads, or the listener still waiting for a result. A null slot means nothing is pending.
	 */
	static LoadingDialog[] waitingDialogs = new LoadingDialog[Point.values().length];
	static WatchAdResultListener[] callbacks = new WatchAdResultListener[Point.values().length];

	/**
	 * Each event handler maps the ad point name back to a Point, logs and ignores unknown names,
	 * and does its work on the main thread, where watchAd also touches the slot arrays.
	 */
	static class IncentivizedAdDelegate implements AdPointDelegate {

		private void dismissDialog(Point point) {
			LoadingDialog dialog = waitingDialogs[point.ordinal()];
			waitingDialogs[point.ordinal()] = null;
			if (dialog != null) {
				dialog.dismiss();
			}
		}
		
		@Override
		public void adDidReceiveAd(AdPoint adPoint) {
			final Point point = AdManager.Point.getAdPointForName(adPoint.getAdPointName());
			if (point == null) {
				Log.w("adDidReceiveAd: Unknown ad point name: " + adPoint.getAdPointName());
				return;
			}
			
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// A listener that has already been settled, for example by a cancel, means
					// nobody is waiting, so the loaded ad is not shown.
					if (callbacks[point.ordinal()] != null) {
						Log.i("Showing ad: " + point.adPoint.getAdPointName());
						dismissDialog(point);
						point.adPoint.showInterstitialAd(null);
					} else {
						Log.d("Not showing ad because no callback is registered for ad point: " + adPoint.getAdPointName());
					}
				}
			});

		}

		@Override
		public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] delayBeforeRetrying) {
			// Any load failure is final: no retry is asked for, and the listener gets
			// CONTENT_UNAVAILABLE.
			adLoadFailed(adPoint);
			return false;
		}

		@Override
		public void adNotRequested(AdPoint adPoint) {
			adLoadFailed(adPoint);
		}

		private void adLoadFailed(AdPoint adPoint) {
			final Point point = AdManager.Point.getAdPointForName(adPoint.getAdPointName());
			if (point == null) {
				Log.w("ad:shouldKeepTryingToGetAdAfterDelay: Unknown ad point name: " + adPoint.getAdPointName());
				return;
			}

			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					dismissDialog(point);
					deliverCallback(point, WatchAdResult.CONTENT_UNAVAILABLE);
				}
			});
		}

		@Override
		public void adWillShowModalView(AdPoint adPoint) {
		}

		@Override
		public void adDidShowModalView(AdPoint adPoint) {
		}

		@Override
		public void adWillHideModalView(AdPoint adPoint) {
		}

		@Override
		public void adDidHideModalView(AdPoint adPoint) {
			final Point point = AdManager.Point.getAdPointForName(adPoint.getAdPointName());
			if (point == null) {
				Log.w("adDidHideModalView: Unknown ad point name: " + adPoint.getAdPointName());
				return;
			}

			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					//Only delivered if no completion was reported before.
					deliverCallback(point, WatchAdResult.NOT_COMPLETED);
				}
			});
		}

		@Override
		public void incentivizedActionCompleted(AdPoint adPoint) {
			final Point point = AdManager.Point.getAdPointForName(adPoint.getAdPointName());
			if (point == null) {
				Log.w("incentivizedActionCompleted: Unknown ad point name: " + adPoint.getAdPointName());
				return;
			}

			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					deliverCallback(point, WatchAdResult.COMPLETED);
				}
			});
		}

		@Override
		public void adClicked(AdPoint adPoint) {
		}
	}

	/**
	 * The slot is cleared before the listener runs, so any later result for the same request is
	 * dropped. The listener runs once SaveManager is ready and gets the current save game.
	 */
	static void deliverCallback(final Point point, final WatchAdResult result) {
		//Small safety check to avoid duplicate callbacks.
		final WatchAdResultListener callback = callbacks[point.ordinal()];
		if (callback != null) {
			Log.i("AdManager.watchAd: delivering callback for " + point + ": (" + point.adPoint.getCurrentAdType() + ", " + result + ")");
			callbacks[point.ordinal()] = null;
			SaveManager.runWhenReady(new Runnable() {
				public void run() {
					callback.watchAdFinished(SaveManager.getInstance().getCurrentSaveGame(), point.adPoint.getCurrentAdType(), result);
				}
			});
		}
	}

	static IncentivizedAdDelegate incentivizedDelegate = null;

	public static void preloadAd(SaveGame originalSaveGame, Point originalPoint) {
		// Unlike watchAd, any remap the delegate returns is accepted, whatever its type.
		Point point = remapPoint(originalSaveGame, originalPoint);
		point.adPoint.requestInterstitialAd();
	}

	public static void watchAd(SaveGame originalSaveGame, Point originalPoint, WatchAdResultListener callback) {
		// Must run on the main thread, because the slot arrays are only touched there.
		Asserts.CSAssert(Director.isMainThread(), "watchAd not called on main thread.");
		// Only a REWARDED remap is accepted here.
		final Point point = remapPoint(originalSaveGame, originalPoint, AdPointType.REWARDED);

		if (callback == null) {
			// A null listener falls back to handleWatchAdCallback, which grants the standard
			// reward.
			callback = new WatchAdResultListener() {
				@Override
				public void watchAdFinished(SaveGame originalSaveGame, String adNetworkTypeOrNull, WatchAdResult result) {
					handleWatchAdCallback(originalSaveGame, adNetworkTypeOrNull, result);
				}
			};
		}

		if (callbacks[point.ordinal()] != null) {
			Log.w("Replacing old callback with new one. Old callback will be canceled.");
			// A second watchAd on the same point settles the older listener right away with
			// CANCELED and a null network type, skipping deliverCallback.
			callbacks[point.ordinal()].watchAdFinished(SaveManager.getInstance().getCurrentSaveGame(), null, WatchAdResult.CANCELED);
		}

		callbacks[point.ordinal()] = callback;

		if (incentivizedDelegate == null) {
			incentivizedDelegate = new IncentivizedAdDelegate();
		}

		// Routing this point's events to the shared incentivized delegate is what later settles
		// the listener just stored.
		point.adPoint.setDelegate(incentivizedDelegate);
		point.adPoint.requestInterstitialAd();
	
		// A ready ad is shown right away. Otherwise a loading dialog waits until adDidReceiveAd
		// shows the ad or adLoadFailed reports failure.
		if (point.adPoint.isInterstitialAdReady()) {
			Log.i("Ad already ready, so showing it right away.");
			point.adPoint.showInterstitialAd(null);
		} else {
			Log.i("Displaying dialog...");
			waitingDialogs[point.ordinal()] = new LoadingDialog(null);
			final LoadingDialog dialog = waitingDialogs[point.ordinal()];
			dialog.display(new Runnable() {
				public void run() {
					// dismissDialog clears the slot before dismissing, so this identity check
					// makes only a user dismissal of this very dialog count as CANCELED.
					if (waitingDialogs[point.ordinal()] == dialog) {
						waitingDialogs[point.ordinal()] = null;
						deliverCallback(point, WatchAdResult.CANCELED);
					}
				}
			});
		}
	}


	public static void handleWatchAdCallback(SaveGame originalSaveGame, String adNetworkTypeOrNull, WatchAdResult result) {
		switch (result) {
			case COMPLETED:
				// Tapjoy rewards are granted through TapjoyManager; every other network gives one
				// premium currency unit here.
				if (adNetworkTypeOrNull != null && adNetworkTypeOrNull.equals("TapjoyInterstitial")) {
					TapjoyManager.recheckTapjoyPoint();
				} else {
					originalSaveGame.currency.premium.awardInGame(1);
					ValueTracker.videoAdViewed();
				}
				break;
			case CONTENT_UNAVAILABLE:
				// When no video is available, the offer wall opens only if the player picks OK.
				if (AnimationDialog.showDialog(originalSaveGame, "Sorry", "No videos are available right now.",
						"View other offers for ^?", "View<", "Cancel") == DialogView.DialogResult.OK) {
					TapjoyInterstitialAdapter.showOfferWall();
				}
				break;
			case CANCELED:
			// Canceled or incomplete views grant nothing.
			case NOT_COMPLETED:
		}
	}
}
