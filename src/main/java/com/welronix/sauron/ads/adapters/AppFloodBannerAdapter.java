/*
 * Serves AppFlood banners. The constructor initializes the SDK, registers this object as the
 * global event delegate and picks one of two banner tiers from the ad point's maximum size.
 * loadAd, which refresh also uses, creates a new AFBannerView when AppFlood reports a connection
 * and reports success at once. getView hands that view to the base class, and unloadAd drops it.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;

import com.appflood.AFBannerView;
import com.appflood.AppFlood;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

import org.json.JSONObject;

public class AppFloodBannerAdapter extends BannerAdAdapter implements AppFlood.AFEventDelegate {
	private AFBannerView bannerView;
	private int bannerSize;
	private int desiredWidth;
	private int desiredHeight;

	protected AppFloodBannerAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint);

		AppFlood.initialize(ConcreteApplication.getConcreteApplication(),
				config.getString("appKey"), config.getString("secretKey"),
				255);
		AppFlood.setEventDelegate(this);

		// The cast assumes the ad point is a BannerAdPoint; any other type throws
		// ClassCastException here.
		Size maxBannerSize = ((BannerAdPoint)adPoint).getMaxBannerSize();
		// The large tier needs at least 790 wide and 132 high, its own desired size, so the
		// returned height does not exceed the maximum the ad point reported. Anything smaller
		// gets the 470x73 tier.
		if (maxBannerSize.width >= 790 && maxBannerSize.height >= 132) {
			// bannerSize is passed unchanged to the AFBannerView constructor in loadAd.
			bannerSize = 16;
			desiredWidth = 790;
			desiredHeight = 132;
		} else {
			// For example, an 800x100 maximum passes the width test but fails the height test, so
			// it falls here to 470x73.
			bannerSize = 17;
			desiredWidth = 470;
			desiredHeight = 73;
		}
	}

	@Override
	protected void unloadAd() {
		bannerView = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		loadAd();
	}

	@Override
	protected void loadAd() {
		// With no connection no view is created, so getView keeps returning whatever the previous
		// load left, or null.
		if (!AppFlood.isConnected()) {
			failedToLoadAd(null, false, AD_ERROR_ADDITIONAL);
			return;
		}

		bannerView = new AFBannerView(ConcreteApplication.getConcreteApplication(), bannerSize);
		// Success is reported as soon as the view object exists; no AppFlood callback confirms its
		// content.
		loadedAd();
	}

	@Override
	public String getType() {
		return "AppFloodBanner";
	}

	@Override
	protected View getView() {
		return bannerView;
	}

	@Override
	public int getDesiredAdWidth() {
		return desiredWidth;
	}

	@Override
	public int getDesiredAdHeight() {
		return desiredHeight;
	}

	/*
	 * AppFlood EventDelegate methods
	 */
	@Override
	public void onClose(JSONObject object) {
		Sauron.logV("AppFlood Banner onClose");
	}

	@Override
	public void onClick(JSONObject object) {
		// Clicks are the only AppFlood event forwarded, since onClose only logs and onFinish does
		// nothing.
		adClicked();
	}

	@Override
	public void onFinish(boolean finished, int code) {
	}

	@Override
	public String getNetwork() {
		return "AppFlood";
	}
}
