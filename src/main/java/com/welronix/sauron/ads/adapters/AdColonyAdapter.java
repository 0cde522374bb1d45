/*
 * Wraps the AdColony SDK as an interstitial adapter that configures the SDK once per process,
 * requests an interstitial for its own zone and shows it with a reward listener. The first attempt
 * that has an app ID and a Sauron config calls AdColony.configure with every "adcolony" zone ID
 * found across all configured ad points, and the static flag stops later instances from repeating
 * it. loadAd registers a listener that stores the filled ad, reports expiry, pauses the Director
 * on open and sends close into AdFinished. The reward listener set in showInterstitial also calls
 * AdFinished, and the showingAd guard makes whichever of the two arrives first do the resume and
 * cleanup.
 */
package com.welronix.sauron.ads.adapters;

import com.adcolony.ads.AdColony;
import com.adcolony.ads.AdColonyAdOptions;
import com.adcolony.ads.AdColonyInterstitial;
import com.adcolony.ads.AdColonyInterstitialListener;
import com.adcolony.ads.AdColonyReward;
import com.adcolony.ads.AdColonyRewardListener;
import com.adcolony.ads.AdColonyZone;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdColonyAdapter extends InterstitialAdAdapter {
	/**
	 * Shared by all instances and set only after the app ID and global config are both present, so
	 * an attempt that returns early leaves it false and a later constructor or loadAd tries again.
	 */
	private static boolean adColonyConfigured = false;
	
	/**
	 * Both come from the "...Android" keys of this adapter's own configuration and may be null;
	 * appID gates SDK configuration and zoneID gates loading.
	 */
	private String appID, zoneID;
	
	/**
	 * Set by onRequestFilled and cleared after expiry handling or AdFinished; while it is null
	 * showInterstitial only signals willShowModalView.
	 */
	private AdColonyInterstitial loadedAd;
	
	/**
	 * True from onOpened until the first AdFinished call, which lets the close and reward
	 * callbacks share one cleanup.
	 */
	private boolean showingAd;
	
	/**
	 * The IDs are read before configureAdColony runs because that method returns early when appID
	 * is null.
	 */
	protected AdColonyAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint, InterstitialAdAdapter.CreationRule.ONE_PER_UNIQUE_CONFIG);
		appID = configuration.getString("appIDAndroid");
		zoneID = configuration.getString("zoneIDAndroid");
		
		if(!adColonyConfigured)
			configureAdColony();
		
		DebugLog("init with zoneId: " + zoneID);
	}
	
	//This method will return a list of models that AdColony doesn't support
	public static List<String> unsupportedDevices()
	{
		// Arrays.asList gives a fixed-size list backed by this array, so callers can test
		// membership but add or remove throws UnsupportedOperationException; repeated names appear
		// as written.
		final String blackFilteredDeviceListArr[] = new String[]{
                "TM772",
                "TM785M3",
                "K012",
                "tolino tab 8",
                "B1-810",
                "NBX-T7A2I",
                "K01A",
                "ME302C",
                "K01A",
                "ASUS_T00G",
                "ASUS_T00J",
                "ME302C",
                "ASUS_T00I",
                "B1-810",
                "A1-850"
                
        };
        
        return Arrays.asList(blackFilteredDeviceListArr);
	}
	
	private void configureAdColony()
    {
		// Checked again here because loadAd also calls this method, not only the constructor.
		if(!adColonyConfigured)
		{
			DebugLog("configuring ad colony");
			// We must find the zone ids by looking through all the ad points and add them to a list.
			
			if(appID == null)
				return;
			
			// Zones are gathered from the global config rather than this adapter's own entry,
			// since AdColony.configure takes all zones at once.
			Dictionary config = Sauron.getConfig();
			if(config == null)
				return;
			
			// Set before the scan, so the scan and configure call run at most once even if no
			// zones are found.
			adColonyConfigured = true;
	        
	        Dictionary adPoints = config.getDictionary("adPoints", true);
	        
	        List<String> allZones = new ArrayList<String>();
	        
	        // Iterate over each ad points
	        for (String adPointKey : adPoints.keySet())
	        {
	        	Dictionary adPoint = adPoints.getDictionary(adPointKey, false);
	            if(adPoint != null)
	            {
	            	List configs = adPoint.getList("configs");
	            	if(configs != null)
	            	{
	            		for(Object configEntryObject : configs)
	            		{
	            			// Entries that are not dictionaries are skipped rather than failing
	            			// the whole scan.
	            			if(!(configEntryObject instanceof Dictionary))
	            				continue;
	            			
	            			Dictionary configEntry = (Dictionary) configEntryObject;
	            			
	                		// Each config entry maps keys to sub-dictionaries; only those whose
	                		// "type" equals getType(), "adcolony", contribute a zone.
	                		for(String configKey : configEntry.keySet())
	                		{
	                        	Dictionary subDic = configEntry.getDictionary(configKey);
	                        	
	                        	// if the ad point is the same type 
	                        	if(subDic.getString("type", "").equals(getType()))
	                        	{
	                        		String zoneId = subDic.getString("zoneIDAndroid", null);
	                        		if(zoneId != null)
	                        		{
	                        			// Removes duplicates: two ad points that both use zone Z
	                        			// yield the single-element list [Z].
	                        			if(!allZones.contains(zoneId))
	                        				allZones.add(zoneId);
	                        		}
	                        	}
	                		}
	            		}
	            	}
	            }
	        }
	        DebugLog("Zone ids: " + allZones.size() + "  with app id: " + appID);
	        // toArray with a presized array copies the collected zones into a String[] of exactly
	        // allZones.size() elements.
	        AdColony.configure(ConcreteApplication.getConcreteApplication(), appID, allZones.toArray(new String[allZones.size()]));
		}
    }
	
	@Override
	protected void showInterstitial() {
		DebugLog("showing ad");
		
		willShowModalView();
		
		if(loadedAd != null)
		{
			// An expired ad still runs a full show/hide notification cycle, so code waiting on the
			// modal callbacks finishes without anything being displayed, and the reference is
			// dropped so the next load fetches a new ad.
			if(loadedAd.isExpired())
			{
				didShowModalView();
				willHideModalView();
				didHideModalView();
				loadedAd = null;
			}
			else
			{
				// The reward listener is global to the AdColony SDK, so it is set again on each
				// show to route rewards to this instance.
				AdColony.setRewardListener(new AdColonyRewardListener() {
					
					@Override
					public void onReward(AdColonyReward reward) {
						DebugLog("incentivised callback");
						
						AdFinished();
					}
				});
				willShowModalView();
				loadedAd.show();
			}
		}
	}

	@Override
	protected void loadAd() {
		// Lazily retries configuration in case the constructor's attempt returned early.
		if(!adColonyConfigured)
			configureAdColony();
		
		DebugLog("loading ad");
		
		if(zoneID == null)
		{
			failedToLoadAd(new RuntimeException("Zone ID or App ID not supplied."), true, AD_ERROR_ADDITIONAL);
		}
		else
		{
			 AdColonyInterstitialListener adListener = new AdColonyInterstitialListener() 
	         { 
	                 @Override
	                 public void onClosed(AdColonyInterstitial ad)
	                 { 
	                	DebugLog("Ad closed");
	                 	// Resume game 
	                	AdFinished();
	                 } 
	          
	                 @Override
	                 public void onExpiring(AdColonyInterstitial ad)
	                 { 
	                 	DebugLog("Ad expired");
	                 	// Defers to the base class; loadedAd is left in place and showInterstitial
	                 	// checks isExpired before showing.
	                 	adExpired();
	                 } 
	          
	                 @Override
	                 public void onOpened(AdColonyInterstitial ad)
	                 { 
	                	DebugLog("Ad opened");
	                	// Set before Director.stop so that a later close or reward callback passes
	                	// the guard in AdFinished.
	                	showingAd = true;
	                 	didShowModalView();
	                 	// Pause game 
	                 	Director.stop();
	                 } 
	          
	                 @Override
	                 public void onRequestFilled(AdColonyInterstitial ad)
	                 { 
	                	DebugLog("Ad loaded");
	                 	// Store reference 
	                 	loadedAd = ad;
	                 	loadedAd();
	                 } 
	          
	                 @Override
	                 public void onRequestNotFilled(AdColonyZone notFilled)
	                 {
	                 	DebugLog("Ad failed to load");
	                 	failedToLoadAd(null, false, AD_ERROR_NETWORK);
	                 } 
	         }; 

	         AdColonyAdOptions adOptions = new AdColonyAdOptions();
	         // Both dialogs are turned off so the video plays and closes without extra AdColony
	         // prompts.
	         adOptions.enableConfirmationDialog(false);
	         adOptions.enableResultsDialog(false);
	         AdColony.requestInterstitial(zoneID, adListener, adOptions);
		}
	}
	
	/**
	 * Called from both onClosed and the reward listener; incentivizedActionCompleted is reported
	 * on whichever path runs first, including a close with no reward callback.
	 */
	void AdFinished()
	{
		// A second call, e.g. onClosed after onReward, returns here so the modal-hide
		// notifications and Director.start run once per shown ad.
		if(showingAd == false)
			return; 
		
		showingAd = false;
		incentivizedActionCompleted();
		
		willHideModalView();
    	didHideModalView();
    	// Resumes the Director that onOpened stopped.
    	Director.start();
    	loadedAd = null;
	}

	@Override
	public String getType() {
		return "adcolony";
	}

	@Override
	public String getNetwork() {
		return "AdColony";
	}
	
	/**
	 * The body is empty, so every DebugLog message in this class is discarded.
	 */
	private void DebugLog(String message)
	{
	}

}
