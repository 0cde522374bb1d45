/*
 * Banner adapter over Amazon's AdLayout, with this class itself acting as the SDK listener. The
 * constructor registers the app key and picks a fixed banner size from the ad point's maximum
 * size; loadAd then creates the AdLayout once at that size, converts its dimensions to pixels for
 * the layout, and sends the first request through loadFreshBannerAd, which later refreshes reuse.
 * Expand and collapse callbacks become the base class's modal show and hide notifications, with
 * expand also counted as a click.
 */
package com.welronix.sauron.ads.adapters;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

public class AmazonBannerAdapter extends BannerAdAdapter implements AdListener {

	
	AdLayout bannerView;
	AdSize bannerSize;
	
	protected AmazonBannerAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint);

		AdRegistration.setAppKey(configuration.getString("appID"));  

		// Pick the largest fixed banner size that fits the ad point
		Size maxSize = ((BannerAdPoint)adPoint).getMaxBannerSize();

		// The banner sizes are in dp, so each is multiplied by density before comparison; at
		// density 2 a 1500x200 limit passes 1456x180 and gets 728x90, while 1500x100 fails both
		// 90-high checks and the 2048 width check, landing on 320x50.
		float dp = ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;
		
		if(maxSize.width >= 728 * dp && maxSize.height >= 90 * dp)
			bannerSize = AdSize.SIZE_728x90;
		else if(maxSize.width >= 600 * dp && maxSize.height >= 90 * dp)
			bannerSize = AdSize.SIZE_600x90;
		else if(maxSize.width >= 1024 * dp)
			bannerSize = AdSize.SIZE_1024x50;
		else if(maxSize.width >= 320 * dp)
			bannerSize = AdSize.SIZE_320x50;
		else
			bannerSize = AdSize.SIZE_320x50;
	}

	@Override
	protected void unloadAd() {
		bannerView = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		if(bannerView == null)
		{
			loadAd();
		}
		else
		{
			bannerView.loadAd(new AdTargetingOptions());
		}
	}
	

	@Override
	protected void loadAd() {
		if(bannerView == null)
		{
			bannerView = new AdLayout(ConcreteApplication.getConcreteApplication(),bannerSize);
				
			float dp = ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;
			// Pixel size is the chosen banner's dp size times density, pinned to the bottom centre
			// of a FrameLayout parent.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (bannerSize.getWidth() * dp), (int)(bannerSize.getHeight() * dp), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			bannerView.setLayoutParams(params);
			
			bannerView.setListener(this);
			// Sends the first request now that the view exists; later calls to loadFreshBannerAd
			// reuse this view.
			loadFreshBannerAd();
		}
	}

	@Override
	public String getType() {
		return "Amazon";
	}
	
	@Override
	protected View getView() {
		return bannerView;
	}

	@Override
	public String getNetwork() {
		return "Amazon";
	}

	@Override
	public void onAdCollapsed(Ad ad) {
        willHideModalView();
        didHideModalView();
	}

	@Override
	public void onAdDismissed(Ad ad) {
		// no adapter method for this
	}

	@Override
	public void onAdExpanded(Ad ad) {
		// Expansion is reported as a click first, then as a modal view being shown; onAdCollapsed
		// emits the matching hide.
		adClicked();	
        willShowModalView();
        didShowModalView();
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		// The SDK's AdError object is passed as the failure reason.
		failedToLoadAd(error, false, AD_ERROR_ADDITIONAL);
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties properties) {
		loadedAd();
	}

}
