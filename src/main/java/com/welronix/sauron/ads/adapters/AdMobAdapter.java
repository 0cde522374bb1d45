/*
 * Banner adapter around AdMob's AdView, plus static helpers that the other AdMob adapters share: a
 * hashed device ID and copying user demographics onto an ad request. The constructor always throws
 * after calling the base constructor, so no instance can be created. loadAd builds the AdView
 * once, attaches a listener that relays load results, modal open and close and clicks to the base
 * class, then calls loadFreshBannerAd, which sends a request once the view exists. unloadAd drops
 * the view, so the next refresh rebuilds it through loadAd.
 */
package com.welronix.sauron.ads.adapters;

import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AdMobAdapter extends BannerAdAdapter
{
	/**
	 * Process-wide cache, filled only after a successful hash; a null hash leaves it null so the
	 * next call retries.
	 */
	private static String deviceHash = null;
	
	private AdSize adSize;
	private String publisherID;
	private AdView adMobAd;
	
	private long lastClick;

	protected AdMobAdapter(Dictionary configuration, AdPoint adPoint)
	{
		super(configuration, adPoint);

		// Thrown after super, so the base constructor's work still runs before the exception
		// reaches the caller.
		throw new UnsupportedOperationException("AdMob ads use the AndroidID. Update before using");
	}
	
	/**
	 * This creates the device ID that AdMob uses to identify the device
	 * @return upper-case MD5 hash of the Android device ID
	 */
	static String getAdMobDeviceID()
	{
		if(deviceHash == null)
		{
			// If androidId is null we hash "emulator" instead
			String androidId = Settings.Secure.getString(ConcreteApplication.getConcreteApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
			
			String hash = md5Hash(androidId == null ? "emulator" : androidId);
			if(hash == null)
				return null;
			else
				deviceHash = hash.toUpperCase(Locale.US);
		}
		
		return deviceHash;
	}
	
	private static String md5Hash(String string)
	{
		// Null or empty input yields null, which getAdMobDeviceID returns without caching.
		if(string == null || string.length() <= 0)
			return null;
		
		String deviceId = null;

        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes(), 0, string.length());
            // Signum 1 makes BigInteger read the 16 digest bytes as a positive number, and %032X
            // zero-pads to 32 upper-case hex digits, so a digest whose first byte is 0x0A still
            // starts with "0A".
            deviceId = String.format("%032X", new BigInteger(1, digest.digest()));
        }
        catch(NoSuchAlgorithmException e)
        {
            deviceId = string.substring(0, 32);
        }
        
        return deviceId;
	}
	
	@Override
	protected void unloadAd()
	{
		adMobAd = null;
	}
	
	@Override
	protected void loadFreshBannerAd() {
		// With no view yet, loadAd creates one and calls back here, so the request path below is
		// reached either way.
		if(adMobAd == null)
		{
			loadAd();
		}
		else
		{
			Sauron.logV("CS AdMob: Sending a request");
			
			AdRequest.Builder builder = new AdRequest.Builder();
            setupRequestWithUserInfo(builder);
            adMobAd.loadAd(builder.build());
		}
	}
	
	/**
	 * Each field is copied only when UserInfoHelper returns non-null; any gender other than
	 * "male", compared case-insensitively, is sent as female.
	 */
	public static void setupRequestWithUserInfo(AdRequest.Builder builder)
	{
		if(UserInfoHelper.getGender() != null)
        {
            if(UserInfoHelper.getGender().toLowerCase().equals("male"))
            	builder.setGender(AdRequest.GENDER_MALE);
            else
            	builder.setGender(AdRequest.GENDER_FEMALE);
        }
        
        if(UserInfoHelper.getBirthdayAsDate() != null)
        {
        	builder.setBirthday(UserInfoHelper.getBirthdayAsDate());
        }
        
        if(UserInfoHelper.getLocation() != null)
        {
        	builder.setLocation(UserInfoHelper.getLocation());
        }
	}

	@Override
	protected void loadAd()
	{
		// The AdView and its listener are built only once; later refreshes reuse them through
		// loadFreshBannerAd.
		if(adMobAd == null)
		{
			adMobAd = new AdView(ConcreteApplication.getConcreteApplication());
			adMobAd.setAdSize(adSize);
			adMobAd.setAdUnitId(publisherID);
			adMobAd.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
			adMobAd.setAdListener(new AdListener() {
				
				@Override
				public void onAdLoaded() {
					Sauron.logV("CS AdMob: Did receive ad");
					loadedAd();
				}
				
				@Override
			    public void onAdFailedToLoad(int errorCode) {

					Sauron.logV("CS AdMob: Did fail to receive ad");
					// Internal errors and no-fill are classed as network failures; every other
					// AdMob error code is reported as AD_ERROR_MISC.
					if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR ||
						    errorCode == AdRequest.ERROR_CODE_NO_FILL)
					{
						failedToLoadAd(errorCode, false, AD_ERROR_NETWORK);
					}
					else
					{
						failedToLoadAd(errorCode, false, AD_ERROR_MISC);
					}
				}
				
				@Override
				public void onAdOpened() { 
					Sauron.logV("CS AdMob: onAdOpened");
					
                    // onAdOpened and onAdLeftApplication can both fire for one tap, and
                    // doAdClick's throttle collapses them into a single report.
                    doAdClick();
                    
					willShowModalView();
					didShowModalView();
				}
				
				@Override
				public void onAdClosed()
				{
					Sauron.logV("CS AdMob: onAdClosed");
                    
					willHideModalView();
					didHideModalView();
				}
				
				@Override
				public void onAdLeftApplication() {
					doAdClick();
				}
			});
			
			// Called after the listener is attached so the first request's result is delivered to
			// it.
			loadFreshBannerAd();
		}
	}

	@Override
	public View getView() {
		return adMobAd;
	}
	

	@Override
	public String getType() {
		return "AdMob";
	}

	@Override
	public String getNetwork() {
		return "AdMob";
	}
	
	// Reports at most one click per second
	private void doAdClick()
	{
		long currentMilis = System.currentTimeMillis();
		// lastClick starts at 0, so the first click always counts; clicks at t and t+800 ms report
		// once, and one at t+1001 ms reports again.
		if(currentMilis - lastClick > 1000)
		{
			adClicked();
			lastClick = currentMilis;
		}
	}

}
