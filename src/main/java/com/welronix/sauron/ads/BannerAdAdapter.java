package com.welronix.sauron.ads;

import android.view.View;

import com.welronix.sauron.Sauron;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;

/**
 * A BannerAdAdapter displays banner (inline) ads.
 * 
 */
public abstract class BannerAdAdapter extends AdAdapter {
	/**
	 * Counts loadedAd calls since the last refresh request or unload; a value above 1 means the ad
	 * network refreshed the banner on its own.
	 */
	private int adRefreshes;

	protected BannerAdAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint);
	}

	/**
	 * Loads a fresh banner ad for this adapter. Implementations should try to
	 * reuse the current ad's view (the one returned by getView()) where
	 * possible.
	 */
	protected abstract void loadFreshBannerAd();

	/**
	 * You must implement getView() and/or getConcreteView() in order to use
	 * this adapter.
	 * 
	 * @return A native view for the ad UI, which Sauron will add somewhere in
	 *         the view hierarchy for you. getConcreteView() is only consulted
	 *         when this returns null.
	 */
	protected View getView() {
		return null;
	}

	/**
	 * @return A Concrete view for the ad UI, used when getView() returns null.
	 */
	protected com.welronix.ui.View getConcreteView() {
		return null;
	}

	@Override
	protected void loadedAd() {
		adRefreshes++;
		super.loadedAd();
	}

	static BannerAdAdapter getBannerAdapter(Class<? extends BannerAdAdapter> adapterClass, Dictionary configuration,
			AdPoint adPoint) {
		BannerAdAdapter adAdapter = null;
		try {
			Constructor<? extends BannerAdAdapter> adapterConstructor = adapterClass.getDeclaredConstructor(
					new Class[] { Dictionary.class, AdPoint.class });
			adapterConstructor.setAccessible(true);
			// Subclasses must declare a (Dictionary, AdPoint) constructor; it may be private
			// because setAccessible is called.
			adAdapter = adapterConstructor.newInstance(new Object[] { configuration, adPoint });
		} catch (Exception e) {
			Log.tagE("BannerAdAdapter", "Failed to instantiate class of type %s", e, adapterClass.getCanonicalName());
			e.printStackTrace();
		}
		// Null is returned when construction fails, so callers must handle a missing adapter.
		return adAdapter;
	}

	void doUnloadAd() {
		adReady = false;
		adRefreshes = 0;
		unloadAd();
	}

	void doLoadFreshBannerAd() {
		// The refresh that this point requested counts as one load, so more than one means the
		// network already delivered a newer ad; that ad is reported as loaded instead of
		// requesting another.
		if (adRefreshes > 1) {
			Sauron.logV("Skipping reload of ad (" + this
					+ ") because it has already refreshed itself since the last refresh request");
			adRefreshes = 0;
			loadedAd();
		} else {
			adRefreshes = 0;
			loadFreshBannerAd();
			// The timeout is scheduled after loadFreshBannerAd returns, so a fresh banner ad that
			// fails to load is cut off after the timeout.
			scheduleTimeout();
		}
	}

	/**
	 * Override this to unload the ad currently held by the adapter. This is
	 * called when another adapter's ad replaces this one.
	 */
	protected abstract void unloadAd();

	/**
	 * The preferred ad width, used when the native view reports no measured
	 * size.
	 * 
	 * @return The preferred ad width, or 0 if there is none.
	 */
	public int getDesiredAdWidth() {
		return 0;
	}

	public int getDesiredAdHeight() {
		return 0;
	}
}
