/*
 * Selects, loads and tracks ads for one named ad point by cycling through the ad-network
 * configurations found under that name in the Sauron configuration. When the class loads, it
 * registers an adapter class for each network type whose required SDK class is present. Each
 * instance builds a frequency-sorted configuration list once configuration arrives, then
 * requestFreshAd refills the candidate list and rolloverAds pops candidates, creating or reusing
 * an adapter until one reports a loaded ad through the notification center. Failures move on to
 * the next candidate, and an exhausted list or a missing network connection schedules an
 * exponentially growing retry on a Handler. Pause and resume notifications cancel and restore that
 * pending retry.
 */
package com.welronix.sauron.ads;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.adapters.AdColonyAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.GoogleAnalytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Represents one location in the game where ads can be displayed. Each AdPoint is configured from the entry
 * with its name under "adPoints" in the Sauron configuration.
 */
public abstract class AdPoint {
	public enum AdPointType {
		Banner,
		StaticInterstitial,
		VideoInterstitial,
		Custom
	}
	
	/**
	 * Posted to timerScheduler by retryRolloverAdsAfterDelay and removed by
	 * cancelWaitingForRollover, so both must use this same instance.
	 */
	Runnable doRolloverAdsDelayTimerFire = new Runnable() {
		@Override
		public void run() {
			rolloverAdsDelayTimer();
		}
	};
	/**
	 * True while a delayed retry is pending, or when a rollover was asked for before any
	 * configuration had loaded; doInitWithConfigurationData, reachabilityChanged and restartTimers
	 * all act only when it is set.
	 */
	boolean waitingForRollover;
	/**
	 * Seconds used for the last backoff, and the base that the next one doubles; adReady sets it
	 * to 0 after a success.
	 */
	float lastRolloverDelay;
	
	/**
	 * Sent to analytics as adDisplayType by logEvent.
	 */
	AdPointType adType = AdPointType.Custom;
	String adPointName;
	
	/**
	 * Every configuration for this point, sorted by descending frequency; entries whose adapter
	 * type is unknown, whose adapter can't be built, or that fail with the don't-retry flag are
	 * removed for good.
	 */
	List<Dictionary> configurations;
	/**
	 * Candidates for the current round, rebuilt from configurations by resetValidConfigurations
	 * and popped one at a time by nextConfig.
	 */
	List<Dictionary> validConfigurations;
	/**
	 * Cache of adapters keyed by their configuration dictionary, so a configuration tried again
	 * reuses its adapter; configForAdapter searches it in reverse.
	 */
	HashMap<Dictionary, AdAdapter> loadedAdapters;
	AdPointDelegate delegate;
	/**
	 * Adapter whose load is in progress; it becomes currentAdAdapter in adReady, and while set,
	 * requestFreshAd does nothing.
	 */
	AdAdapter loadingAdAdapter;
	/**
	 * Created lazily on first retry; a Handler built with no arguments binds to the looper of the
	 * thread that creates it.
	 */
	Handler timerScheduler;
	AdAdapter currentAdAdapter;

	Dictionary appConfig;
	/**
	 * Maps a configuration "type" string to its adapter class; filled only by the static
	 * initializer, so a type absent here is skipped at rollover time.
	 */
	static final Map<String,Class<? extends AdAdapter>> adapters = new HashMap<String,Class<? extends AdAdapter>>();

	/**
	 * Class.forName also initializes the class; any exception it throws is reported as the class
	 * being absent.
	 */
	private static boolean classExists(String className) {
		try {
			return Class.forName(className) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static void registerAdapter(String requiredClass, String adapterType, String adapterClass) {
		registerAdapter(requiredClass, adapterType, adapterClass, false);
	}

	/**
	 * Registers the adapter only when requiredClass can be loaded, so an app without a given
	 * network SDK simply lacks that ad type; forceLoad marks the type for eager construction in
	 * doInitWithConfigurationData.
	 */
	private static void registerAdapter(String requiredClass, String adapterType, String adapterClass, boolean forceLoad) {
		try {
			if (classExists(requiredClass)) {
				adapters.put(adapterType, Class.forName(adapterClass).asSubclass(AdAdapter.class));
				if(forceLoad) {
					forceLoadAdTypes.add(adapterType);
				}
			} else {
				Sauron.logV(adapterType + " disabled because " + requiredClass + " is missing");
			}
		} catch (Exception e) {
			Log.tagE("AdPoint", "Built-in adapter not found or error initializing built in adapter.", e);
			e.printStackTrace();
		}
	}

	/**
	 * Static initializers run in textual order, so this list and the adapters map must stay
	 * declared above the static block that fills them, or they would still be null when
	 * registerAdapter runs.
	 */
	static final List<String> forceLoadAdTypes = new ArrayList<String>();
	static {
		registerAdapter("com.google.android.gms.ads.AdView", "AdMob", "com.welronix.sauron.ads.adapters.AdMobAdapter");
		registerAdapter("com.millennialmedia.android.MMAdView", "Millennial", "com.welronix.sauron.ads.adapters.MillennialAdapter");
		registerAdapter("com.welronix.sauron.concreteads.AdView", "ConcreteAd", "com.welronix.sauron.ads.adapters.ConcreteAdAdapter");
		registerAdapter("com.amazon.device.ads.AdRegistration", "Amazon", "com.welronix.sauron.ads.adapters.AmazonBannerAdapter");
		registerAdapter("com.millennialmedia.android.MMAdView", "MillennialInterstitial", "com.welronix.sauron.ads.adapters.MillennialInterstitialAdapter");
		registerAdapter("com.google.android.gms.ads.InterstitialAd", "AdMobInterstitial", "com.welronix.sauron.ads.adapters.AdMobInterstitialAdapter");
		// AdColony is registered only when the device model is not on the adapter's unsupported
		// list.
		if (AdColonyAdapter.unsupportedDevices().contains(Build.MODEL)) {
			Log.w("Not registering AdColony adapter because the device is not supported.");
		} else {
			registerAdapter("com.adcolony.ads.AdColony", "adcolony", "com.welronix.sauron.ads.adapters.AdColonyAdapter");
		}
		registerAdapter("com.welronix.sauron.concreteads.AdView", "ConcreteAdInterstitial", "com.welronix.sauron.ads.adapters.ConcreteInterstitialAdAdapter");
		registerAdapter("com.welronix.sauron.ads.adapters.RateMePromptAdapter", "SystemRatePrompt", "com.welronix.sauron.ads.adapters.RateMePromptAdapter");
		
		// Chartboost is the only type registered with forceLoad, so its adapters are built as soon
		// as configuration arrives rather than at rollover.
		registerAdapter("com.chartboost.sdk.Chartboost", "Chartboost", "com.welronix.sauron.ads.adapters.ChartboostAdapter", true);
		registerAdapter("com.inmobi.monetization.IMInterstitial", "InMobiInterstitial", "com.welronix.sauron.ads.adapters.InMobiInterstitialAdapter");
		registerAdapter("com.tapjoy.Tapjoy", "TapjoyInterstitial", "com.welronix.sauron.ads.adapters.TapjoyInterstitialAdapter");
		registerAdapter("com.vungle.publisher.VunglePub", "Vungle", "com.welronix.sauron.ads.adapters.VungleAdapter");
		registerAdapter("com.flurry.android.FlurryAds", "FlurryInterstitial", "com.welronix.sauron.ads.adapters.FlurryInterstitialAdapter");
		registerAdapter("com.amazon.device.ads.AdRegistration", "AmazonInterstitial", "com.welronix.sauron.ads.adapters.AmazonInterstitialAdapter");
		registerAdapter("com.google.android.gms.ads.reward.RewardedVideoAd", "AdMobVideo", "com.welronix.sauron.ads.adapters.AdMobVideoAdapter");
		
		registerAdapter("com.tapjoy.Tapjoy", "TapjoyInterstitialQueue", "com.welronix.sauron.ads.adapters.TapjoyQueueInterstitialAdapter");

		Reachability.startNotifier();
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		// The two notification names are compile-time constants, so using them here before their
		// declarations is allowed; the posted notifications drive cancelTimers and restartTimers
		// on every AdPoint.
		app.runBeforePause(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_PAUSED_NOTIFICATION, null);
			}
		});
		app.runBeforeResume(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_RESUMED_NOTIFICATION, null);
			}
		});
	}

	static final String APPLICATION_PAUSED_NOTIFICATION = "CSMarketingAppPaused";
	static final String APPLICATION_RESUMED_NOTIFICATION = "CSMarketingAppResumed";

	boolean weightsAreOrder;

	/**
	 * Listens for the configuration-loaded notification, and if configuration is already
	 * available, posts finishLoading to the UI thread so initialization runs after construction
	 * completes.
	 */
	protected AdPoint(String name) {
		this.adPointName = name;

		NotificationCenter.getDefaultCenter().addObserver(this, "finishLoading", "SauronConfigurationLoadedNotification", null);

		final Dictionary config = Sauron.getConfig();

		if (config != null) {
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finishLoading(null);
				};
			});
		}

		NotificationCenter.getDefaultCenter().addObserver(this, "cancelTimers", APPLICATION_PAUSED_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "restartTimers", APPLICATION_RESUMED_NOTIFICATION, null);
	}

	/**
	 * Initializes (or reinitializes) this ad point from its configuration dictionary.
	 */
	void doInitWithConfigurationData(Dictionary config) {
		// A non-null adapter map means this point was already initialized, for example from the
		// cached configuration.
		if (loadedAdapters != null) {
			Sauron.logV("Reinitializing ad point " + adPointName + " with freshly-loaded configuration.");
		}
		if (config == null) {
			config = Dictionary.EMPTY_DICTIONARY;
		}
		// The "configs" entries become a list sorted with the highest frequency first, each tagged
		// with its key as CSDatabaseID.
		List<Dictionary> dictsArray = convertConfigsDictToArray(config.getDictionary("configs", true));

		Class<? extends AdAdapter> adapterClass;
		// A fresh map drops every previously cached adapter, so later rollovers create new
		// adapters for the new configuration.
		loadedAdapters = new HashMap<Dictionary, AdAdapter>(dictsArray.size());
		NotificationCenter.getDefaultCenter().addObserver(this, "reachabilityChanged", "kNetworkReachabilityChangedNotification", null);

		appConfig = config.getDictionary("app", false);

		// When weightsAreOrder is set, nextConfig takes candidates in sorted order instead of
		// drawing them at random by weight.
		weightsAreOrder = config.getDictionary("settings", true).getBoolean("weightsAreOrder");

		configurations = dictsArray;
		// Only force-load types get an adapter built here; all other adapters are created lazily
		// inside rolloverAds.
		for (Dictionary adDef : configurations) {
			String adType = adDef.getString("type");
			// We will only force load a certain set of ad types
			// don't create adapter if it has no type or is a dupe
			if(forceLoadAdTypes.contains(adType) && loadedAdapters.get(adDef) == null) {
				// If this adapter isn't registered, don't create an adapter
				if (adType == null || (adapterClass = adapters.get(adType)) == null) {
					continue;
				}

				AdAdapter adapter = AdAdapter.getAdapter(adapterClass, adDef, this);
				if(adapter != null) {
					loadedAdapters.put(adDef, adapter);
				}
			}
		}

		// Only roll over if no adapter is showing or loading; an adapter that is still
		// loading is left to finish.
		if (currentAdAdapter == null && loadingAdAdapter == null) {
			// A rollover requested before configuration existed is carried out now, starting from
			// a freshly rebuilt candidate list.
			if(waitingForRollover) {
				Sauron.logV("CSAdPoint: (%s) Rolling over ads because a new configuration was loaded.", adPointName);
				cancelWaitingForRollover();
				resetValidConfigurations(false);
				rolloverAds();
			}
		} else if(loadingAdAdapter != null) {
			Sauron.logV("CSAdPoint: (%s) Not rolling over ads because unsafe to do so while an adapter " +
					"is still loading an ad", adPointName);
		}
	}


	/**
	 * Takes this point's entry from "adPoints"; after it runs, this point no longer observes the
	 * configuration-loaded notification.
	 */
	private void finishLoading(Notification note) {
		Dictionary config = Sauron.getConfig();
		if (config == null) {
			config = Dictionary.EMPTY_DICTIONARY;
		}

		config = config.getDictionary("adPoints", true).getDictionary(adPointName, true);
		if (config == null) {
			Sauron.logV("No configuration found for " + adPointName);
		}

		doInitWithConfigurationData(config);

		NotificationCenter.getDefaultCenter().removeObserver(this, "SauronConfigurationLoadedNotification", null);
	}

	/**
	 * if it isn't ready yet, tries to immediately initialize from the cached config;
	 * the subsequent OnLoaded notification can be handled as usual
	 */
	private void finishLoadingFromCachedConfiguration() {
		try {
			Dictionary cached = Sauron.getCachedConfig();
			if (cached == null) {
				cached = Dictionary.EMPTY_DICTIONARY;
			}
			cached = cached.getDictionary("adPoints", true).getDictionary(adPointName, false);
			if (cached != null) {
				Sauron.logV("Loading cached configuration for " + adPointName);
				doInitWithConfigurationData(cached);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loading and use notifications are filtered by sender, so each subscription covers one
	 * adapter only.
	 */
	private void unsubscribeFromLoadingNotifications(AdAdapter adapter) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", adapter);
	}

	private void subscribeToLoadingNotifications(AdAdapter adapter) {
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterLoadedAd", "CSAdLoadedNotification", adapter); 
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterFailedToLoadAd", "CSAdFailedNotification", adapter);
	}

	private void unsubscribeFromAllNotifications(AdAdapter adapter) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", adapter);

		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdWillShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdWillHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdClickedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdExpiredNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdIncentivizedActionCompletedNotification", adapter);
	}

	private void subscribeToUseNotifications(AdAdapter adapter) {
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillShowModalView", "CSAdWillShowModalViewNotification", adapter); 
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidShowModalView", "CSAdDidShowModalViewNotification", adapter); 
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillHideModalView", "CSAdWillHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidHideModalView", "CSAdDidHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdClicked", "CSAdClickedNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdExpired", "CSAdExpiredNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdIncentivizedActionCompleted", "CSAdIncentivizedActionCompletedNotification", adapter);
	}

	/**
	 * Weighted draw that also removes the picked entry. For example, with frequencies 60, 30, 10
	 * the total is 100, and nextInt gives 0 to 99; running sums are 60, 90, 100, so a draw of 45
	 * picks the first, 75 the second and 95 the third.
	 */
	private Dictionary popRandomConfigFromSetBasedOnFrequency(List<Dictionary> dicts) {
		if(dicts == null || dicts.isEmpty()) {
			return null;
		}

		// Add up the total
		int totalPercentages = 0;

		for(Dictionary dict : dicts) {
			// A missing frequency counts as 100, the same default that resetValidConfigurations
			// and the sort use.
			totalPercentages += dict.getInt("frequency", 100);
		}

		// Pick a random number from 0 to the total
		int randomPick = Random.sharedRandom.nextInt(totalPercentages);

		// Walk through and find the first one that goes over this number
		Dictionary pickedDict = null;

		totalPercentages = 0;

		for(Dictionary dict : dicts) {
			totalPercentages += dict.getInt("frequency", 100);

			// if adding this percentage made us go over, pick this one
			if(totalPercentages >= randomPick) {
				pickedDict = dict;
				break;
			}
		}

		dicts.remove(pickedDict);

		return pickedDict;
	}

	/**
	 * Strict-order variant: takes the head of the sorted list, which is the highest frequency
	 * left.
	 */
	private Dictionary popNextConfigIgnoringFrequency(List<Dictionary> dicts) {
		return dicts == null || dicts.isEmpty() ? null : dicts.remove(0);
	}

	private Dictionary nextConfig() {
		return weightsAreOrder ? popNextConfigIgnoringFrequency(this.validConfigurations) :
			popRandomConfigFromSetBasedOnFrequency(this.validConfigurations);
	}

	private List<Dictionary> convertConfigsDictToArray(Dictionary configsDict) {
		List<Dictionary> list = new ArrayList<Dictionary>();

		Dictionary tmpConfig;

		for (String key : configsDict.keySet()) {
			tmpConfig = configsDict.getDictionary(key);
			tmpConfig.putString("CSDatabaseID", key);
			list.add(tmpConfig);
		}

		Collections.sort(list, new Comparator<Dictionary>() {
			@Override
			public int compare(Dictionary lhs, Dictionary rhs) {
				// Descending order by frequency, so in ordered mode, higher-weighted networks are
				// tried first.
				return rhs.getInt("frequency", 100) - lhs.getInt("frequency", 100);
			}
		});

		return list;
	}

	/**
	 * This resets the list of ads that will be tried when an advertisement is
	 * requested. Calling it will cause each currently configured ad network
	 * to once again try to get an advertisement, which may necessitate a
	 * re-call to delegate methods.
	 * @param isFallingBack when true, the list is left unchanged
	 */
	protected void resetValidConfigurations(boolean isFallingBack) {
		if (isFallingBack) {
			return;
		}
		
		List<Dictionary> dicts = configurations;
		
		if(validConfigurations == null) {
			validConfigurations = new ArrayList<Dictionary>();
		} else {
			validConfigurations.clear();
		}

		if(dicts != null && !dicts.isEmpty()) {
			validConfigurations.addAll(dicts);
			
			ListIterator<Dictionary> configListItr = validConfigurations.listIterator();
			Dictionary tmp;
			// cut the list off at the first "None" entry,
			// and remove any dicts with a frequency of < 1
			while(configListItr.hasNext()) {
				tmp = configListItr.next();
				// remove the dict from validConfigs if its frequency is not positive
				if(tmp.getInt("frequency",100) <= 0) {
					configListItr.remove();
					continue;
				}
				
				if (tmp.getString("type").equals("None")) {
					// this is cool because we weren't modifying the source
					if(configListItr.hasPrevious()) {
						// After next() returned the "None" entry, previousIndex is that entry's
						// own index, so the sublist keeps only the entries before it.
						validConfigurations = 
								validConfigurations.subList(0, configListItr.previousIndex());
					} else {
						validConfigurations.clear();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Tries one candidate per call: it pops the next configuration, gets or builds its adapter,
	 * and either starts a load, hands over an already ready ad, or schedules a delayed retry. The
	 * recursive calls after removing an unusable configuration end because each call pops one
	 * candidate, and an empty configuration list stops at the adNotRequested branch.
	 */
	void rolloverAds() {
		if (configurations == null) {
			// it might be loading if it hasn't completed yet
			waitingForRollover = true; // we'll preempt the normal callback and load earlier
			finishLoadingFromCachedConfiguration();

			// if the cached configuration was loaded, it has already handled the rollover
			if (configurations != null) {
				return;
			}
		}

		if (configurations == null || configurations.size() == 0) {
			Sauron.logV("Not refreshing ad because no configuration is loaded for " + adPointName);
			if (delegate != null) {
				delegate.adNotRequested(this);
			}
		} else {
			// Any load still in progress is abandoned by unsubscribing from it, so its later
			// result no longer reaches adapterLoadedAd or adapterFailedToLoadAd.
			boolean cancelWaitingForRollover = loadingAdAdapter != null;

			if (cancelWaitingForRollover) {
				unsubscribeFromLoadingNotifications(loadingAdAdapter);
				loadingAdAdapter = null;
			}

			// If we've already tried all configurations
			if(validConfigurations.isEmpty()) {
				// if we were in the middle of loading an ad, and we had fallen back to an
				// invalid config...
				if(cancelWaitingForRollover) {
					resetValidConfigurations(true);
				}
			}

			Dictionary nextConfig = nextConfig();

			// An empty candidate list means every network in this round has been tried; the retry
			// timer later rebuilds the list and starts again.
			if(nextConfig == null) {
				Sauron.logV("CSAdPoint: (%s) Exhausted all available ad networks", adPointName);
				retryRolloverAdsAfterDelay();
				return;
			}

			String possibleAdapterType = nextConfig.getString("type");

			Sauron.logV("Rollover ads for ad point " + adPointName + ". Trying adapter of type: " + possibleAdapterType);

			// reuse an existing adapter if there is one
			AdAdapter adapter = loadedAdapters.get(nextConfig);
			if (adapter != null) {
				loadingAdAdapter = adapter;
			} else {
				Class<? extends AdAdapter> adapterClass = adapters.get(possibleAdapterType);
				if (adapterClass == null) {
					// No adapter is registered for this type
					Sauron.logV("CSAdPoint: (%s) No adapter registered to handle " + possibleAdapterType + ". Skipping.", adPointName);
					// Removal from configurations is permanent for this configuration load, while
					// the rest of the current round is still in validConfigurations, so the
					// recursive call continues with the next candidate.
					configurations.remove(nextConfig); // strip the adapter, so the check is only done once
					rolloverAds(); // Start at the head of the list again
					return;
				}

				loadingAdAdapter = AdAdapter.getAdapter(adapterClass, nextConfig, this);
				if (loadingAdAdapter == null) {
					Sauron.logV("Registered adapter class for type " + possibleAdapterType + " failed to create adapter. Skipping.");
					// this could be spammy! so we strip it out instead
					configurations.remove(nextConfig); // strip the adapter, so the check is only done once
					rolloverAds(); // Start at the head of the list again
					return;
				}
				// Cached so the next round reuses this adapter for the same configuration instead
				// of constructing another.
				loadedAdapters.put(nextConfig, loadingAdAdapter);
			}

			boolean adapterRequiresNetworkConnection = loadingAdAdapter.requiresNetworkConnection();
			// -2 means there is no network connection
			if (adapterRequiresNetworkConnection && Reachability.getCurrentConnectionType() == Reachability.TYPE_NONE) {
				Sauron.logV("CSAdPoint: (%s) Not refreshing ad because there is no network connection", adPointName);
				retryRolloverAdsAfterDelay();
			} else {
				// the possibility exists that in the act of subscribing to notifications
				// the adapter can be loading multiple times
				if (!loadingAdAdapter.adReady) {
					subscribeToLoadingNotifications(loadingAdAdapter);
					loadingAdAdapter.ensureAdLoading();
				} else { // The adapter is already ready to show
					// A banner adapter that already holds an ad is still asked for a fresh banner;
					// any other ready adapter is promoted at once through adReady.
					if (loadingAdAdapter instanceof BannerAdAdapter) {
						subscribeToLoadingNotifications(loadingAdAdapter);
						((BannerAdAdapter)loadingAdAdapter).doLoadFreshBannerAd();
					} else {
						adReady(loadingAdAdapter);
					}
				}
			}
		}
	}

	/**
	 * Acts only when a connection is available again and a retry is pending; the work is posted to
	 * the UI thread, where the retry timer also fires.
	 */
	void reachabilityChanged(Notification note) {
		if (Reachability.getCurrentConnectionType() == Reachability.TYPE_NONE) { return; }
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (waitingForRollover) {
					Sauron.logV("CSAdPoint: (%s) Cancelling roll over waiting timer and refreshing immediately because network is now reachable.", adPointName);
					cancelWaitingForRollover();
					rolloverAds();
				}
			};
		});
	}

	private void cancelWaitingForRollover() {
		if (timerScheduler != null) {
			timerScheduler.removeCallbacks(doRolloverAdsDelayTimerFire);
		}

		waitingForRollover = false;
	}

	/**
	 * Backoff in seconds is min(max(10, last * 2), 900): starting from 0 it runs 10, 20, 40, 80,
	 * 160, 320, 640, then stays at 900. The delegate may replace the value in out[0], and a
	 * negative reply keeps the computed one; lastRolloverDelay holds the computed value either
	 * way.
	 */
	void retryRolloverAdsAfterDelay() {
		float delay = Math.min(Math.max(10, lastRolloverDelay * 2), 15 * 60);
		lastRolloverDelay = delay;

		// Give the delegate a chance to control the backoff time
		float[] out = new float[1];
		out[0] = delay;

		if (delegate != null) {
			delegate.adShouldKeepTryingToGetAdAfterDelay(this, out);
		}

		delay = out[0] < 0 ? delay : out[0];

		// Any earlier pending retry is removed first, so only one timer callback is queued at a
		// time.
		if (waitingForRollover) {
			cancelWaitingForRollover();
		}

		if (timerScheduler == null) {
			timerScheduler = new Handler();
		}
		timerScheduler.postDelayed(doRolloverAdsDelayTimerFire, (long) (1000*delay));

		waitingForRollover = true;

		Sauron.logV("CSAdPoint: (%s) Waiting " + delay + " seconds before retrying ads.", adPointName);
	}

	/**
	 * A timer retry starts a whole new round over every configuration, not only those left from
	 * the last round.
	 */
	private void rolloverAdsDelayTimer() {
		Sauron.logV("CSAdPoint: (%s) Rollover delay timer fired", adPointName);

		// Resets the valid configuration list
		resetValidConfigurations(false);
		waitingForRollover = false;
		// Retry all
		rolloverAds();
	}

	void cancelTimers(Notification note) {
		if (waitingForRollover) {
			Sauron.logV("CSAdPoint: (%s) Cancelling roll over waiting timer", adPointName);
			cancelWaitingForRollover();
			waitingForRollover = true; // keep the flag so restartTimers resumes waiting
		}
	}

	/**
	 * Setting the base to 5 makes the first retry after resuming wait max(10, 10) = 10 seconds.
	 */
	void restartTimers(Notification note) {
		if (waitingForRollover) {
			lastRolloverDelay = 5;
			retryRolloverAdsAfterDelay();
		}
	}

	/**
	 * Notifications from an adapter whose load was abandoned are ignored here, because only the
	 * current loading adapter is promoted. The previous current adapter loses its subscriptions
	 * before the new one gains use notifications, so each use event comes from the ad being shown.
	 */
	void adReady(AdAdapter adapter) {
		if (adapter == loadingAdAdapter) {
			// A success resets the backoff, so the next exhausted round waits 10 seconds again.
			lastRolloverDelay = 0;

			unsubscribeFromAllNotifications(currentAdAdapter);
			unsubscribeFromLoadingNotifications(loadingAdAdapter);

			currentAdAdapter = adapter;
			subscribeToUseNotifications(currentAdAdapter);

			loadingAdAdapter = null;

			Sauron.logV("Ad ready for ad point " + adPointName + ". Current adapter type: " + currentAdAdapter.getType());

			if (delegate != null) {
				delegate.adDidReceiveAd(this);
			}
		}
	}

	/**
	 * Does nothing while a load is in progress; otherwise it starts a new round, on the UI thread
	 * either directly or by posting.
	 */
	public void requestFreshAd() {
		if (AdPoint.this.loadingAdAdapter != null) {
			Sauron.logV("CSAdPoint: (%s) Already refreshing ad! Currently loading adapter = " + loadingAdAdapter, adPointName);
			return;
		}
		
		Sauron.logV("CSAdPoint: (%s) Scheduling rollover because fresh ad was requested", adPointName);
		
		// Compares with the main looper's thread to decide whether the rollover may run
		// immediately.
		boolean onUIThread = Thread.currentThread() == Looper.getMainLooper().getThread();
		if(!onUIThread) {
			// If two calls are made in quick succession, another rollover may start before this
			// runs, so loadingAdAdapter is checked again.
			Director.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (AdPoint.this.loadingAdAdapter == null) {
								resetValidConfigurations(false);
								rolloverAds();
							} else {
								Sauron.logV("CSAdPoint: (%s) Cancelling previously scheduled rollover because somebody beat us to it." +
								 " Currently loading adapter = " + AdPoint.this.loadingAdAdapter, AdPoint.this.adPointName);
							}
						}
					}, 
					false);
		} else {
			resetValidConfigurations(false);
			this.rolloverAds();
		}
	}

	public String getCurrentAdType() {
		return currentAdAdapter == null ? null : currentAdAdapter.getType();
	}

	public String getAdPointName() {
		return adPointName;
	}

	public Dictionary getAppConfig() {
		return appConfig;
	}

	public void setDelegate(AdPointDelegate delegate) {
		this.delegate = delegate;
	}

	public AdPointDelegate getDelegate() {
		return this.delegate;
	}

	/**
	 * The sender is the adapter itself; adReady discards it unless it is the adapter currently
	 * loading.
	 */
	void adapterLoadedAd(Notification note) {
		Sauron.logV("CSAdPoint: (%s) Adapter loaded ad: %s", adPointName,((AdAdapter)note.getObject()).getType());
		adReady((AdAdapter)note.getObject());
	}

	/**
	 * A failure from any subscribed adapter triggers another rollover. When the loading adapter
	 * also sets CSAdFailureDontRetry to Boolean.TRUE, its configuration is removed from both the
	 * list and the adapter cache before that rollover, so it is never tried again.
	 */
	void adapterFailedToLoadAd(Notification note) {
		AdAdapter adapter = (AdAdapter) note.getObject();

		Sauron.logV("CSAdPoint: (%s) Scheduling rollover because " + adapter + " failed to load an ad.", adPointName);

		Dictionary configToRemove = null;

		// were we loading this?
		final Map<?,?> userInfo = note.getUserInfo();
		if(adapter == loadingAdAdapter &&
				userInfo != null && Boolean.TRUE == userInfo.get("CSAdFailureDontRetry")) {
			// Then this adapter isn't going to be loaded ever again. Remove it once
			// we're done rolling ads over 
			configToRemove = configForAdapter(adapter);
		}

		final Dictionary finalConfigRemoval = configToRemove;

		Director.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if(finalConfigRemoval != null) {
							configurations.remove(finalConfigRemoval);
							loadedAdapters.remove(finalConfigRemoval);
						}
						rolloverAds();
					}
				}, 
				false);		
	}

	/**
	 * Reverse lookup by identity over the adapter cache; returns null when the adapter is not
	 * cached.
	 */
	private Dictionary configForAdapter(AdAdapter adapter) {
		for (Dictionary config : loadedAdapters.keySet()) {
			if(loadedAdapters.get(config) == adapter) {
				return config;
			}
		}

		return null;
	}

	/**
	 * Analytics reports the type and network of the adapter currently shown.
	 */
	void adapterAdClicked(Notification note) {
		logEvent("Ad Clicked", currentAdAdapter.getType(), currentAdAdapter.getNetwork());

		if (delegate != null) {
			delegate.adClicked(this);
		}
	}

	/**
	 * An expired ad is replaced by requesting a new one, cast by subclass: any point that isn't an
	 * InterstitialAdPoint is treated as a BannerAdPoint.
	 */
	void adapterAdExpired(Notification note) {
		Sauron.logV("CSAdPoint: (%s) Requesting a fresh ad because " + note.getObject() + " expired.", adPointName);
		
		Director.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if (AdPoint.this instanceof InterstitialAdPoint) {
							((InterstitialAdPoint)AdPoint.this).requestInterstitialAd();
						} else {
							((BannerAdPoint)AdPoint.this).requestFreshAd();
						}
					}
				}, 
				false);

	}

	void adapterWillShowModalView(Notification note) {
		Sauron.logV("CSAdPoint: (%s) Adapter (%s) will show modal view", adPointName, note.getObject());
		if (delegate != null) {
			delegate.adWillShowModalView(this);
		}
	}

	void adapterDidShowModalView(Notification note) {
		Sauron.logV("CSAdPoint: (%s) Adapter (%s) did show modal view", adPointName, note.getObject());
		if (delegate != null) {
			delegate.adDidShowModalView(this);
		}
	}

	void adapterWillHideModalView(Notification note) {
		Sauron.logV("CSAdPoint: (%s) Adapter (%s) will hide modal view", adPointName, note.getObject());
		if (delegate != null) {
			delegate.adWillHideModalView(this);
		}
	}

	void adapterDidHideModalView(Notification note) {
		Sauron.logV("CSAdPoint: (%s) Adapter (%s) did hide modal view", adPointName, note.getObject());
		if (delegate != null) {
			delegate.adDidHideModalView(this);
		}
	}

	void adapterAdIncentivizedActionCompleted(Notification note) {
		Sauron.logV("CSAdPoint: (%s) Adapter (%s) Ad Incentivized Action Completed", adPointName, note.getObject());
		if (delegate != null) {
			delegate.incentivizedActionCompleted(this);
		}
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(super.toString());
		ret.append(" ");
		ret.append(adPointName);
		if(loadingAdAdapter != null) {
			ret.append("; Loading ");
			ret.append(loadingAdAdapter.getClass());
		}
		if(currentAdAdapter != null) {
			ret.append("; Current ");
			ret.append(currentAdAdapter.getClass());
		}
		return ret.toString();
	}

	void logEvent(String name, String eventType, String network) {
		logEvent(name, eventType, network, 1);
	}

	/**
	 * Extra arguments from the current adapter are added after the base keys, so they override any
	 * of them with the same name. publishedAdConfigID comes from the first configuration whose
	 * type matches eventType.
	 */
	void logEvent(String name, String eventType, String network, int numTimes) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("adTypeName", eventType);
		args.put("adDisplayType", adType.toString());
		args.put("adPointName", adPointName);
		args.put("adNetwork", network);

		Map<String, String> extraArgs = null;
		if(currentAdAdapter != null) {
			extraArgs = currentAdAdapter.getExtraArgumentsForAnalytics(name);
		} 

		if (extraArgs != null) {
			args.putAll(extraArgs);
		}
		if (configurations != null) {
			for (Dictionary configuration : configurations) {
				if(configuration.getString("type").equals(eventType)) {
					args.put("publishedAdConfigID", configuration.getString("CSDatabaseID"));
					break;
				}
			}
		}

		// Only events named with the "Ad " prefix also go to Google Analytics, with their repeat
		// count; every event is sent to Analytics.logEvent.
		if(name.startsWith("Ad ")) {
			GoogleAnalytics googleAnalytics = Analytics.getGoogleAnalytics();
			if (googleAnalytics != null) {
				googleAnalytics.logGAEvent(name, eventType, numTimes);
			}
		} 

		// This will send the actual event (as well as ones other than starting with "Ad ")
		Analytics.logEvent(name, args);
	}
}
