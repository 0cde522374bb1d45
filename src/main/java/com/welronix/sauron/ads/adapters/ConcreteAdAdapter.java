/*
 * Banner adapter for the in-house AdView. A static registry of custom properties per ad point,
 * whose null key holds defaults for every ad point, feeds each ad request. loadAd builds a new
 * AdView sized to the ad point's maximum banner size and requests an ad, and the delegate
 * callbacks report the outcome and clicks to the base class. Refresh re-requests on the same view,
 * and the ad's name plus the last click action feed the analytics extras.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.View;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.Map;

public class ConcreteAdAdapter extends BannerAdAdapter implements AdView.Delegate {
	/**
	 * Both accessors synchronize on the map itself. The entry under the null key is merged into
	 * every ad point's lookup.
	 */
	private static HashMap<String, Map<String, String>> customProperties = new HashMap<String, Map<String, String>>();

	public static void setCustomPropertiesForAdPoint(Map<String, String> props, String adPoint) {
		synchronized (customProperties) {
			// Null or empty props remove the entry, so lookups for that ad point fall back to the
			// global set alone.
			if (props == null || props.size() == 0) {
				customProperties.remove(adPoint);
			} else {
				customProperties.put(adPoint, props);
			}
		}
	}

	static Map<String, String> getCustomPropertiesForAdPoint(String adPoint) {
		synchronized (customProperties) {
			Map<String, String> result = customProperties.get(adPoint);
			Map<String, String> global = customProperties.get(null);
			if (global != null) {
				if (result == null) {
					result = global;
				} else {
					Asserts.CSAssert(result != null && global != null);
					// Global entries go in first so per-ad-point values win on equal keys. For
					// example, global {a=1,b=2} and point {b=3} give {a=1,b=3}, in a new map that
					// leaves both stored maps unchanged.
					Map<String, String> combined = new HashMap<String, String>();
					combined.putAll(global);
					combined.putAll(result);
					result = combined;
				}
			}
			// Null when neither set exists. When only one set exists, the stored map itself is
			// returned rather than a copy.
			return result;
		}
	}

	private AdView adView;
	private String adPointName;
	private String lastActionName;
	private Size adSize;

	public ConcreteAdAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint);
		// A configured adPoint name overrides the ad point's own name, both for the AdView and for
		// the property lookup.
		adPointName = config.getString("adPoint", null);
		if (adPointName == null) {
			adPointName = adPoint.getAdPointName();
		}

		if (adPoint instanceof BannerAdPoint) {
			adSize = ((BannerAdPoint)adPoint).getMaxBannerSize();
		} else {
			// adSize then stays null and is passed as null to the AdView in loadAd.
			Log.w("ConcreteAdAdapter created for non-banner ad point: %s", adPoint);
		}
	}

	@Override
	protected void loadAd() {
		adView = new AdView(adPointName);
		adView.setDelegate(this);
		adView.setProperties(getCustomPropertiesForAdPoint(adPointName));
		adView.setAdContentSize(adSize);
		adView.setSize(adSize);
		adView.requestAd();
	}

	@Override
	protected void unloadAd() {
		if (adView != null) {
			// Detaches this adapter as delegate before dropping the view.
			adView.setDelegate(null);
			adView = null;
		}
	}

	public String getType() {
		return "ConcreteAd";
	}

	@Override
	protected void loadFreshBannerAd() {
		Sauron.logV("CS ConcreteAd: refreshing ad");
		if (adView != null) {
			// Refresh reuses the current view, so it needs a prior loadAd that has not been undone
			// by unloadAd.
			adView.requestAd();
		} else {
			Asserts.CSAssert(false);
		}
	}

	public void didReceiveAd(AdView adView) {
		Sauron.logV("ConcreteAd: didReceiveAd");
		loadedAd();
	}
	public void didNotReceiveAd(AdView adView) {
		Sauron.logV("ConcreteAd: didNotReceiveAd");
		// A view never added to a superview is dropped, while one already attached is kept.
		if (adView.getSuperview() == null) {
			this.unloadAd();
		}
		failedToLoadAd(null,false,AD_ERROR_NETWORK);
	}

	@Override
	protected View getConcreteView() {
		return adView;
	}

	public boolean shouldOpenAd(AdView adView) {
		Sauron.logV("ConcreteAd: shouldOpenAd");
		// Opening the ad counts as a click, and returning true lets it open.
		adClicked();
		return true;
	}
	public void didFinishShowingInterstitial(AdView adView) {
	}
	public void adClicked(AdView adView, String action) {
		lastActionName = action;
		adClicked();
	}

	@Override
	public Map<String, String> getExtraArgumentsForAnalytics(String event) {
		if (adView != null) {
			HashMap<String, String> result = new HashMap<String, String>();

			result.put("adContentName", adView.getAdName());
			// actionName comes from the last adClicked(AdView, String) call. It is null or stale
			// when the click came through shouldOpenAd, which records no action.
			if ("Ad Clicked".equals(event)) {
				result.put("actionName", lastActionName);
			}
			return result;
		} else {
			return null;
		}
	}

	@Override
	public boolean getLogEvents() {
		return false;
	}

	@Override
	public String getNetwork() {
		return "Concrete";
	}
}
