/*
 * Rewarded-video adapter over AdMob's RewardedVideoAd, with a reachability probe before each load.
 * loadAd sends the probe to a background thread, which downloads a page within a time limit; on
 * success actuallyLoadAd runs on the UI thread, fetches the rewarded instance, registers this
 * adapter as its listener and requests the configured unit. Listener callbacks relay reward, open,
 * close, click and load results to the base class, stopping the Director while the video is open
 * and starting it on close. The two private steps are passed by name as strings to
 * ReflectionUtils.MethodRunner, so renaming them needs the strings changed too.
 */
package com.welronix.sauron.ads.adapters;

import android.os.SystemClock;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AdMobVideoAdapter extends InterstitialAdAdapter implements RewardedVideoAdListener{
	
	/**
	 * Assigned on the UI thread in actuallyLoadAd and stays null until the first successful probe.
	 */
	private RewardedVideoAd mAd;
	
	private static final String AD_GENERIC_UNIT_KEY = "key";
	private static final String AD_UNIT_KEY = "keyAndroid";
	private final String adUnit;
	
	/**
	 * One budget used for the connect timeout, the read timeout and the total elapsed time of the
	 * download.
	 */
	private static final int CONNECTION_CHECK_TIME_MILLIS = 4000;

	protected AdMobVideoAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
		adUnit = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));
		
		Log.d("Initializing admob video adapter with ad unit %s ", adUnit);
	}

	@Override
	protected void showInterstitial() {
		// Only willShowModalView is signalled here; didShowModalView follows from
		// onRewardedVideoAdOpened.
		if(mAd != null && mAd.isLoaded())
		{
			willShowModalView();
			mAd.show();
		}
		else
		{
			Sauron.logV("CS AdMob Interstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	protected void loadAd() {
		if(adUnit == null)
		{
			failedToLoadAd("", true, AD_ERROR_MISC);
			return;
		}
		
		// check the internet along with the ad load so that we don't block the main thread
		Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this, "verifyInternetReachabilityThenLoadAd"));
	}
	
	private void verifyInternetReachabilityThenLoadAd()
	{
		if(checkInternetConnection())
		{
			// Hops back to the UI thread because the probe ran on a background thread.
			Director.runOnUiThread(new ReflectionUtils.MethodRunner(this, "actuallyLoadAd"), false);
		}
		else
		{
			// Runs on the background thread, so the base class receives this failure off the UI
			// thread.
			failedToLoadAd("No Internet", false, AD_ERROR_MISC);
		}
	}
	
	private void actuallyLoadAd()
	{
		mAd = MobileAds.getRewardedVideoAdInstance(ConcreteApplication.getConcreteApplication()); 
		mAd.setRewardedVideoAdListener(this);
		AdRequest request = new AdRequest.Builder().build();
		mAd.loadAd(adUnit, request);
	}
	
	private boolean checkInternetConnection(){
		boolean connected = false;
		// elapsedRealtime is monotonic, so changes to the wall clock do not affect the time
		// budget.
		long timeStarted = SystemClock.elapsedRealtime();
		
		try {
			URL url = new URL("http://www.google.com/");
			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(CONNECTION_CHECK_TIME_MILLIS);
			ucon.setReadTimeout(CONNECTION_CHECK_TIME_MILLIS);
			InputStream is = ucon.getInputStream();
			try {
				byte[] buffer = new byte[1024*4];
				int bytesRead;
				// Reads until end of stream (-1) and checks the total time after each read, e.g. a
				// 1 s connect plus reads ending at 4.5 s exceeds 4000 ms and returns false; the
				// finally block still closes the stream on that early return.
				do {
					bytesRead = is.read(buffer);
					long now = SystemClock.elapsedRealtime();
					if((now - timeStarted)>CONNECTION_CHECK_TIME_MILLIS)
						return false; // we didn't read the full stream within the max check time
				} while (bytesRead >=0);
				connected = true;
			}finally{
				is.close();
			}
		} catch (Exception e){
			connected = false;
		}
		
		return connected;
	}

	@Override
	public String getType() {
		return "AdMobVideo";
	}

	@Override
	public String getNetwork() {
		return "AdMob";
	}

	@Override
	public void onRewarded(RewardItem item) {
		incentivizedActionCompleted();	
	}

	@Override
	public void onRewardedVideoAdClosed() {
		willHideModalView();
		didHideModalView();
		// Restarts the Director that onRewardedVideoAdOpened stopped.
		Director.start();
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		failedToLoadAd(errorCode, false, AD_ERROR_NETWORK);
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		adClicked();		
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		if(mAd == null || !mAd.isLoaded())
			failedToLoadAd("", true, AD_ERROR_MISC);
		loadedAd();
	}

	@Override
	public void onRewardedVideoAdOpened() {
		// Pairs with the willShowModalView from showInterstitial; the Director stays stopped until
		// the video closes.
		didShowModalView();
		Director.stop();
	}

	@Override
	public void onRewardedVideoStarted() {
	}

}
