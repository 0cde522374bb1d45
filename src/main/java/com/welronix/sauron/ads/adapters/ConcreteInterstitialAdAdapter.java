/*
 * Full-screen counterpart of the in-house AdView banner adapter, with one instance per ad point.
 * loadAd reuses a screen-sized AdView, refreshes its custom properties from ConcreteAdAdapter's
 * registry and requests an ad. showInterstitial displays it, and the delegate callbacks report
 * load, click and close. The showing flag lets didNotReceiveAd tell a failure during display,
 * which is treated as a close, from a failed load.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

import java.util.HashMap;
import java.util.Map;

public class ConcreteInterstitialAdAdapter extends InterstitialAdAdapter implements AdView.Delegate {

	private AdView adView;
	private String adPointName;
	private String lastActionName;
	private boolean showing;

	protected ConcreteInterstitialAdAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint, CreationRule.ONE_PER_AD_POINT);
		adPointName = config.getString("adPoint");
		if (adPointName == null) {
			adPointName = adPoint.getAdPointName();
		}
	}

	@Override
	protected void loadAd() {
		// The AdView is created once per adapter; later loads only refresh properties and request
		// again.
		if (adView == null) {
			adView = new AdView(adPointName);
			adView.setSize(Director.screenSize);
			adView.setAdContentSize(Director.screenSize);
			adView.setDelegate(this);
		}
		adView.setProperties(ConcreteAdAdapter.getCustomPropertiesForAdPoint(adPointName));
		adView.requestAd();
	}

	@Override
	public String getType() {
		return "ConcreteAdInterstitial";
	}
	
	@Override
	public boolean getLogEvents() {
		return false;
	}

	@Override
	protected void showInterstitial() {
		willShowModalView();
		// Set before display so that a didNotReceiveAd arriving while the ad is up is reported as
		// a hide.
		showing = true;
		adView.displayAdAsInterstitial();
		didShowModalView();
	}

	public void didFinishShowingInterstitial(AdView adView) {
		showing = false;
		willHideModalView();
		didHideModalView();
	}

	public void adClicked(AdView adView, String action) {
		lastActionName = action;
		adClicked();
	}

	public boolean shouldOpenAd(AdView adView) {
		// Counts as a click without recording an action name, so analytics keep the previous
		// actionName.
		adClicked();
		return true;
	}

	public void didNotReceiveAd(AdView adView) {
		// showing is reset on this path and in didFinishShowingInterstitial, so a later failed
		// load is reported as a failure rather than as a hide.
		if (showing) {
			willHideModalView();
			didHideModalView();
			showing = false;
		} else {
			Sauron.logV("ConcreteAdInterstitial: didNotReceiveAd");
			failedToLoadAd(null,false,AD_ERROR_NETWORK);
		}
	}

	public void didReceiveAd(AdView adView) {
		Sauron.logV("ConcreteAdInterstitial: didReceiveAd");
		loadedAd();
	}

	@Override
	public Map<String, String> getExtraArgumentsForAnalytics(String event) {
		// Same extras as the banner adapter: the ad's name, plus the last action name for the Ad
		// Clicked event.
		if (adView != null) {
			HashMap<String, String> result = new HashMap<String, String>();

			result.put("adContentName", adView.getAdName());
			if ("Ad Clicked".equals(event)) {
				result.put("actionName", lastActionName);
			}
			return result;
		} else {
			return null;
		}
	}

	@Override
	public String getNetwork() {
		return "Concrete";
	}

}
