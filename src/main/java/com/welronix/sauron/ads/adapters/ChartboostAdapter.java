/*
 * Drives Chartboost interstitials for one configured location. The constructor reads the app ID,
 * signature and location, starts the SDK on the UI thread with an inner Delegate as its callback
 * target, and forwards the application's start, stop, pause, resume, shutdown and back-press
 * events to Chartboost. loadAd either reports an already cached interstitial or asks Chartboost to
 * cache one while the base class polls through listenForLoad. The notified flag and timeout
 * counter are shared by loadAd, the Delegate and the polling hooks. They keep a successful load
 * from being reported twice and stop polling after 20 checks.
 */
package com.welronix.sauron.ads.adapters;

import android.os.Handler;
import android.os.StrictMode;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

public class ChartboostAdapter extends InterstitialAdAdapter implements LoadAdListener, ConcreteApplication.BackPressedInterruptionListener {

	private String appID;
	private String appSignature;
	private String adLocation;
	/**
	 * Static so that the one-time Chartboost.onStart in initialize runs only for the first adapter
	 * across all instances.
	 */
	private static boolean calledStartSession = false;
	private boolean notified;
	private int timeout;

	static {
		// Relaxes StrictMode on the UI thread once, when the class loads, so later Chartboost work
		// on that thread runs under the permissive policy.
		Director.runOnUiThread(new Runnable() {

			public void run() {
				StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

			}
		}, false);
	}

	/**
	 * Shared across instances; each initialize call replaces it with a Delegate bound to the
	 * newest adapter.
	 */
	static Delegate delegate;
	Handler handler;

	private static void initialize(final String id, final String signature, final ChartboostAdapter adapter) {
		Runnable doInit = new Runnable() {
			public void run() {
				// The only caller passes this, so the condition holds on every call: each new
				// adapter restarts the SDK and takes over the delegate.
				if (!calledStartSession || adapter != null) {
					Chartboost.startWithAppId(ConcreteApplication.getConcreteApplication(), id, signature);
					Chartboost.onCreate(ConcreteApplication.getConcreteApplication());
					delegate = adapter.new Delegate();
					Chartboost.setDelegate(delegate);
					if (!calledStartSession) {
						calledStartSession = true;
						Chartboost.onStart(ConcreteApplication.getConcreteApplication());
					}
				}
			}
		};
		ConcreteApplication.getConcreteApplication().runOnUiThread(doInit);
	}

	protected ChartboostAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint, CreationRule.ONLY_ONE);
		this.appID = config.getString("appID");
		this.appSignature = config.getString("appSignature");
		this.adLocation = config.getString("adLocation");
		initialize(appID, appSignature, this);
		// Start is routed through the main thread and then the UI thread before it reaches
		// Chartboost, while the other lifecycle hooks call Chartboost directly.
		ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable() {

			public void run() {
				Director.runOnMainThread(new Runnable() {

					public void run() {
						Director.runOnUiThread(new Runnable() {

							public void run() {
								Chartboost.onStart(ConcreteApplication.getConcreteApplication());

							}
						}, false);

					}
				});

			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {

			public void run() {

				Chartboost.onStop(ConcreteApplication.getConcreteApplication());
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {

			public void run() {

				Chartboost.onDestroy(ConcreteApplication.getConcreteApplication());
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {

			public void run() {

				Chartboost.onResume(ConcreteApplication.getConcreteApplication());
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

			public void run() {
				Chartboost.onPause(ConcreteApplication.getConcreteApplication());
			}
		});
		ConcreteApplication.getConcreteApplication().addBackInterrupter(this);
	}

	/**
	 * The application consults this on back press, and Chartboost's result decides whether the
	 * press is interrupted.
	 */
	public boolean shouldInterruptOnBackPressed() {
		return Chartboost.onBackPressed();

	}

	@Override
	protected void showInterstitial() {
		// With nothing cached, the show and hide pairs are sent back to back, so callers see a
		// show that closed at once.
		if (!Chartboost.hasInterstitial(this.adLocation)) {
			Sauron.logV("CS ChartboostAdapter: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
			return;
		}
		willShowModalView();
		// didShowModalView is sent later, from the Delegate's didDisplayInterstitial.
		Chartboost.showInterstitial(this.adLocation);
	}

	@Override
	protected void loadAd() {
		notified = false;
		// Reset before each load so the notified guard and the poll counter start fresh.
		timeout = 0;
		if (Chartboost.hasInterstitial(this.adLocation)) {
			notified = true;
			loadedAd();
		} else {
			// Polling and the cache request run side by side; whichever sees the ad first claims
			// notified.
			listenForLoad(this, 1000);
			Chartboost.cacheInterstitial(this.adLocation);
		}
	}

	@Override
	public String getType() {
		return "Chartboost";
	}

	private class Delegate extends ChartboostDelegate {
		@Override
		public boolean shouldRequestInterstitial(String location) {
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			return true;
		}

		@Override
		public void didDisplayInterstitial(String location) {
			didShowModalView();
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			notified = true;
			timeout = 0;
			// INTERNAL and NO_AD_FOUND count as network errors, and any other error as
			// miscellaneous. This path sets notified without checking it first.
			if (error == CBError.CBImpressionError.INTERNAL || error == CBError.CBImpressionError.NO_AD_FOUND) {
				failedToLoadAd(error, false, AD_ERROR_NETWORK);
			} else {
				failedToLoadAd(error, false, AD_ERROR_MISC);
			}
		}

		@Override
		public void didDismissInterstitial(String location) {
			// Hiding is split across two callbacks: dismiss sends willHideModalView and close
			// sends didHideModalView.
			willHideModalView();
		}

		@Override
		public void didCloseInterstitial(String location) {
			didHideModalView();
		}

		@Override
		public void didClickInterstitial(String location) {
			// The Handler is created lazily on the UI thread. The click report and
			// didHideModalView run 200 ms after the click callback.
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

				public void run() {
					if (handler == null) {
						handler = new Handler();
					}
					// Report the click and hide after a short delay.
					handler.postDelayed(new Runnable() {
						public void run() {
							adClicked();
							didHideModalView();
						}
					}, 200);
				}
			});
		}

		@Override
		public void didFailToRecordClick(String location, CBError.CBClickError error) {
			// A click that Chartboost failed to record is reported through failedToLoadAd, with
			// the location string as the error object.
			failedToLoadAd(location, false, AD_ERROR_ADDITIONAL);
		}

		@Override
		public void didCacheInterstitial(String location) {
			// Skips the report if polling or an earlier callback already announced this load.
			if (!notified) {
				// load callback
				notified = true;
				timeout = 0;
				loadedAd();
			}
		}
	}

	@Override
	protected void scheduleTimeout() {
		// Timeout is handled by shouldContinueChecking.
	}

	@Override
	public boolean isAdLoaded() {
		return Chartboost.hasInterstitial(this.adLocation);
	}

	@Override
	public boolean shouldNotifyAdLoaded() {
		// Polling counterpart of didCacheInterstitial: it returns true only the first time and
		// claims the report.
		if (notified) {
			return false;
		} else {
			notified = true;
			return true;
		}
	}

	@Override
	public boolean shouldContinueChecking() {
		if (notified) {
			// Callback already did its job
			return false;
		} else {
			// Worked example: timeout is 0 after loadAd, so calls 1 to 19 return true. The 20th
			// call reaches 20, marks notified and reports AD_ERROR_ADDITIONAL.
			if (++timeout >= 20) {
				// stop the chartboost from waiting..
				notified = true;
				timeout = 0;
				super.failedToLoadAd(null, false, AD_ERROR_ADDITIONAL);
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public String getNetwork() {
		return "Chartboost";
	}
}
