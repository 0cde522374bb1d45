package com.welronix.sauron.ads.adapters;

import com.appflood.AppFlood;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;

import org.json.JSONObject;

/**
 * Full-screen AppFlood interstitial, with only one instance allowed. It takes over the global
 * AppFlood event delegate while an ad is showing and hands it back in onClose.
 */
public class AppFloodIntersitialAdapter extends InterstitialAdAdapter implements AppFlood.AFEventDelegate {

	private AppFlood.AFEventDelegate previousEventDelegate = null;
	
	protected AppFloodIntersitialAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint, CreationRule.ONLY_ONE);

		AppFlood.initialize(ConcreteApplication.getConcreteApplication(), 
				config.getString("appKey"), config.getString("secretKey"), 255);
	}

	@Override
	protected void resumedBeforeClose() {
        // If connected, show the ad again; otherwise report it closed so we
        // don't keep waiting for AppFlood's onClose.
        if(AppFlood.isConnected())
            AppFlood.showFullScreen(ConcreteApplication.getConcreteApplication());
        else
        	this.onClose(null);
	}

	
	
	@Override
	protected void showInterstitial() {
		// With no connection, a complete show/hide cycle is still reported so the caller's modal
		// bookkeeping stays balanced.
		if (!AppFlood.isConnected()) {
			Sauron.logV("CS AppFloodInterstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
			return;
		}
		
		/* Point the delegate at ourselves and listen for app resume, since the onClose callback
		 * may arrive after the user has come back to the app. */
		previousEventDelegate = AppFlood.getEventDelegate();
		AppFlood.setEventDelegate(this);
		willShowModalView();
		AppFlood.showFullScreen(ConcreteApplication.getConcreteApplication());
		didShowModalView();
		listenForAppResume();
	}

	@Override
	protected void loadAd() {
		// Loading only checks the connection. No ad content is fetched ahead of showing it.
		if (!AppFlood.isConnected()) {
			failedToLoadAd(null, false, AD_ERROR_ADDITIONAL);
			return;
		}
		loadedAd();
	}

	@Override
	public String getType() {
		return "AppFloodInterstitial";
	}

    	/*
    	 * AppFlood EventDelegate methods
    	 */
	@Override
	public void onClose(JSONObject object) {
		// onClose is called when you close a full screen ad.
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
		if (null != previousEventDelegate) // This shouldn't be null, but just in case.
			AppFlood.setEventDelegate(previousEventDelegate);
	}

	@Override
	public void onClick(JSONObject object) {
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
