package com.welronix.sauron.ads;

import android.os.Handler;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.List;

/**
 * An ad point capable of displaying banner (non-interstitial) ads.
 * 
 */
public class BannerAdPoint extends AdPoint {
	AnchorAlignment adAlignment;
	View adContainer;
	boolean visible;
	boolean viewOnScreen;
	Size maxBannerSize;
	float refreshInterval;

	/**
	 * Creates a banner ad point with the given name and max banner size. The
	 * point will also have an ad container initially set to {0, 0} size. Note
	 * that setting the size of the ad container will not affect the max size of
	 * the banner.
	 * 
	 * @param name
	 *            The name of the ad point.
	 * @param maxWidth
	 *            The maximum allowable banner width.
	 * @param maxHeight
	 *            The maximum allowable banner height.
	 */
	public BannerAdPoint(String name, int maxWidth, int maxHeight) {
		super(name);
		adAlignment = AnchorAlignment.TOP_LEFT;
		adType = AdPointType.Banner;

		allowViewOnScreen = true;
		// The container tracks window changes, so the banner counts as on screen only while it is
		// in a window.
		adContainer = new View() {
			@Override
			public void willMoveToWindow(Window newWindow) {
				if (newWindow == null) {
					BannerAdPoint.this.setViewOnScreen(false);
				}
				super.willMoveToWindow(newWindow);
			}

			@Override
			public void didMoveFromWindow(Window oldWindow) {
				if (getWindow() != null) {
					BannerAdPoint.this.setViewOnScreen(true);
				}
				super.didMoveFromWindow(oldWindow);
			}
		};
		adContainer.setSize(0, 0);

		// Publishes maxBannerSize under the monitor and wakes any thread blocked in
		// getMaxBannerSize.
		synchronized (this) {
			maxBannerSize = new Size(maxWidth, maxHeight);
			notify();
		}

		NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdWillShowNotification",
				"CSInterstitialAdWillShow", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdDidHideNotification",
				"CSInterstitialAdDidHide", null);
	}

	/**
	 * Calls BannerAdPoint(String, int, int) with a very large max size.
	 * 
	 * @param name
	 *            See {@link #BannerAdPoint(String, int, int)}
	 */
	public BannerAdPoint(String name) {
		this(name, 100000, 100000);
	}

	@Override
	void doInitWithConfigurationData(Dictionary configuration) {
		if (configuration == null) {
			configuration = Dictionary.EMPTY_DICTIONARY;
		}
		// The refresh interval defaults to 60 seconds; a value of 0 or less turns automatic
		// refresh off.
		refreshInterval = configuration.getDictionary("settings", true).getFloat("refreshInterval", 60);
		super.doInitWithConfigurationData(configuration);

	}

	/**
	 * @return The alignment used to lay out the ad container within its
	 *         superview (or the screen).
	 */
	public AnchorAlignment getAdAlignment() {
		return adAlignment;
	}

	/**
	 * Signals that the ad should be laid out according to the given alignment.
	 * 
	 * @param adAlignment
	 *            The alignment applied when positioning the ad container within
	 *            its superview (or the screen). For example, to display the ad
	 *            at the top left of the screen, pass AnchorAlignment.TOP_LEFT.
	 */
	public void setAdAlignment(AnchorAlignment adAlignment) {
		this.adAlignment = adAlignment;
	}

	/**
	 * Returns the maximum allowable banner size that was set at initialization.
	 * This method will block to wait for the max banner size to be filled in by
	 * the thread that created the BannerAdPoint.
	 * 
	 * @return The maximum allowable banner size, or null if interrupted.
	 */
	public Size getMaxBannerSize() {
		// The field is checked again inside the lock because the constructor may set it between
		// the outer check and the lock.
		while (maxBannerSize == null) {
			synchronized (this) {
				if (maxBannerSize == null) {
					try {
						Sauron.logV("Waiting for banner size to be initialized");
						wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
		}
		return maxBannerSize;
	}

	/**
	 * @return The root container for the ad.
	 */
	public View getView() {
		return adContainer;
	}

	public void setViewOnScreen(boolean valueOnScreen) {
		visible = valueOnScreen;
		updateViewOnScreen();
	}

	/**
	 * @return true if the banner is set to be on screen, false otherwise.
	 */
	public boolean getViewOnScreen() {
		return visible;
	}

	void rescheduleRefreshTimer() {
		// A previously queued refresh is removed before a new one is posted, so only one refresh
		// runs per interval.
		if (refreshScheduled) {
			if (timerScheduler != null) {
				timerScheduler.removeCallbacks(refreshRunnable);
			}
		}
		if ((refreshInterval > 0) && viewOnScreen && allowViewOnScreen) {
			Sauron.logV("CSAdPoint: (%s) Scheduling autorefresh in " + refreshInterval + " seconds", adPointName);
			refreshScheduled = true;
			if (timerScheduler == null) {
				// The Handler is bound to the looper of the calling thread, which is why callers
				// post rescheduleRefreshTimer to the UI thread.
				timerScheduler = new Handler();
			}
			timerScheduler.postDelayed(refreshRunnable, (long) (1000 * refreshInterval));
		}
	}

	void updateViewOnScreen() {
		// The banner is shown only when the caller wants it visible and no interstitial is
		// covering the screen.
		boolean newVisibility = visible && allowViewOnScreen;
		// Work happens only when visibility actually changes, so repeated calls do not trigger
		// extra reloads.
		if (viewOnScreen != newVisibility) {
			viewOnScreen = newVisibility;
			adContainer.setOpacity(viewOnScreen ? 1f : 0f);
			adContainer.setInteractionEnabled(viewOnScreen);

			if (viewOnScreen && (currentAdAdapter != null)) {
				// Reload the ad when the banner becomes visible again.
				requestFreshAd();
			}

			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					rescheduleRefreshTimer();
				}

			});

		}
	}

	boolean allowViewOnScreen;

	/**
	 * Called from the interstitial will-show and did-hide notifications to hide the banner while
	 * an interstitial is up.
	 */
	void setViewAllowedOnScreen(final boolean newAllowValue) {
		allowViewOnScreen = newAllowValue;
		Director.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				updateViewOnScreen();
			}

		});
	}

	void interstitialAdWillShowNotification(Notification notification) {
		setViewAllowedOnScreen(false);
	}

	void interstitialAdDidHideNotification(Notification notification) {
		setViewAllowedOnScreen(true);
	}

	private boolean refreshScheduled;
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			refreshTimerFired();
		}

	};

	void refreshTimerFired() {
		Sauron.logV("CSAdPoint: (%s) Refresh timer fired", adPointName);
		requestFreshAd();
	}

	public float getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(float refreshInterval) {
		this.refreshInterval = refreshInterval;
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				rescheduleRefreshTimer();
			}

		});
	}

	@Override
	void cancelTimers(Notification notification) {
		if (refreshScheduled) {
			Sauron.logV("CSAdPoint: (%s) Canceling refresh timer.", adPointName);
			refreshScheduled = false;
			// timerScheduler is non-null here because refreshScheduled is only set after the
			// handler is created.
			timerScheduler.removeCallbacks(refreshRunnable);
		}
		super.cancelTimers(notification);
	}

	@Override
	void restartTimers(Notification notification) {
		rescheduleRefreshTimer();
		super.restartTimers(notification);
	}

	@Override
	void adReady(final AdAdapter baseAdapter) {
		final BannerAdAdapter adapter = (BannerAdAdapter) baseAdapter;
		Sauron.logV("CSAdPoint: (%s) Adapter reports banner ad ready: " + adapter, adPointName);
		// A ready report from an adapter other than the one being loaded is only logged; the
		// layout is left alone.
		if (adapter != loadingAdAdapter) {
			Sauron.logV(
					"CSAdPoint: (%s) Current ad refreshed itself while trying to load a different ad. Refreshed ad = "
							+ adapter, adPointName);
		} else {
			final android.view.View uiView = adapter.getView();
			// The concrete view is asked for only when there is no native view, as documented in
			// BannerAdAdapter.getView.
			final View csView = (uiView == null) ? adapter.getConcreteView() : null;
			if (uiView == null && csView == null) {
				Log.tagW("BannerAdPoint",
						"Adapter (%s) reported that an ad was loaded, but didn't actually provide an ad. Moving on to next adapter...",
						adapter);
				ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
					public void run() {
						rolloverAds();
					}
				});

			} else {
				int tempAdWidth = 0;
				int tempAdHeight = 0;
				if (uiView != null) {
					try {
						// Measuring against the full screen size gives the native view's natural
						// size; a failure here falls back to the size rules below.
						uiView.measure((int) Director.screenSize.width, (int) Director.screenSize.height);
					} catch (Exception e) {
						Sauron.logV("Exception while trying to measure native ui view. Exception is:\n" + e);
					}
					// Some networks report a zero measured width, so their size comes from the
					// adapter's desired size or from the view's layout params.
					if (uiView.getMeasuredWidth() == 0
							&& (adapter.getType().equals("InMobiBanner") || adapter.getType().equals("AppFloodBanner"))) {
						// use the adapter's desired size
						tempAdWidth = adapter.getDesiredAdWidth();
						tempAdHeight = adapter.getDesiredAdHeight();
					} else if (uiView.getMeasuredWidth() == 0
							&& (adapter.getType().equals("Tapjoy") || adapter.getType().equals("Amazon"))) {
						// use the size from the view's layout params
						tempAdWidth = uiView.getLayoutParams().width;
						tempAdHeight = uiView.getLayoutParams().height;
					} else {
						tempAdWidth = uiView.getMeasuredWidth();
						tempAdHeight = uiView.getMeasuredHeight();
					}
				}
				final int adWidth = tempAdWidth;
				final int adHeight = tempAdHeight;
				Director.runOnMainThread(new Runnable() {
					public void run() {
						boolean alreadyAdded = false;
						List subviews = adContainer.getSubviews();
						if (subviews.size() > 0) {
							View subview = (View) subviews.get(0);
							// The view is reused only if the same concrete view or the same native
							// view is already shown; any other subview is removed.
							if (subview != csView && (!(subview instanceof NativeViewWrapper)
									|| ((NativeViewWrapper) subview).getNativeView() != uiView)) {
								// Remove the previous ad's view
								subview.removeFromParent();
								alreadyAdded = false;
							} else {
								alreadyAdded = true;
							}
						}
						if (!alreadyAdded) {
							if (csView != null) {
								adContainer.addSubview(csView);
								adContainer.sizeToFit();
							} else {
								adContainer.setSize(adWidth, adHeight);
							}

							View superview = adContainer.getSuperview();
							Size superSize = (superview != null) ? superview.getSize() : Director.screenSize;
							adContainer
									.setPosition(AnchorAlignment.align(adAlignment, adContainer.getSize(), superSize));
						}
						// The previous adapter is unloaded only after the new ad has been laid
						// out, so the banner is not left empty in between.
						if ((adapter != currentAdAdapter) && (currentAdAdapter != null)) {
							((BannerAdAdapter) currentAdAdapter).doUnloadAd();
						}
						BannerAdPoint.super.adReady(adapter);

						// The native wrapper is added after super.adReady, and it is sized to the
						// container that was sized above.
						if (!alreadyAdded && uiView != null) {
							NativeViewWrapper wrapper = new NativeViewWrapper(uiView);
							wrapper.setSize(adContainer.getWidth(), adContainer.getHeight());
							adContainer.addSubview(wrapper);
						}

						// Log that the ad is now displayed.
						logEvent("Ad Displayed", adapter.getType(), adapter.getNetwork());
					}
				});

				ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
					public void run() {
						rescheduleRefreshTimer();
					}
				});
			}
		}
	}
}
