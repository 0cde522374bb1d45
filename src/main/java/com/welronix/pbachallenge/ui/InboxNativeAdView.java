/*
 * Inbox list row that stays hidden until an ad loads. It registers with the shared ads manager
 * while it sits in a window and unregisters when it leaves, and it shows or hides itself on the
 * main thread when the manager reports a load or an error.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.ui.dialogs.InboxViewDelegate;
import com.welronix.pbachallenge.util.PBANativeAdsManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

/**
 * The native ad row of the inbox list. It asks for an ad while it is on screen and shows only once
 * one has loaded.
 */
public class InboxNativeAdView extends View implements PBANativeAdsManager.PBANativeAdView {
	/**
	 * @param delegate the delegate of the inbox list holding this row
	 */
	public InboxNativeAdView(InboxViewDelegate delegate) {
		// Hidden from the start, so an empty row never shows.
		setVisible(false);
	}

	@Override
	public void willMoveToWindow(Window newWindow) {
		super.willMoveToWindow(newWindow);
		// Registration follows the window. A row scrolled out of the window is removed from the
		// manager, and one that returns is added again.
		if (newWindow != null) {
			PBANativeAdsManager.getSharedManager().addNativeAdView(this);
		} else {
			PBANativeAdsManager.getSharedManager().removeNativeAdView(this);
		}
	}

	public void onAdLoaded(final Ad loadedAd) {
		// The ads manager may call from another thread.
		Director.runOnMainThread(new Runnable() {
			public void run() {
				// A null ad keeps the row hidden.
				setVisible(loadedAd != null);
			}
		}, false);
	}

	public void onError(Ad failedAd, AdError error) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				// Any error hides the row, even if an earlier ad had shown it.
				setVisible(false);
			}
		}, false);
	}
}
