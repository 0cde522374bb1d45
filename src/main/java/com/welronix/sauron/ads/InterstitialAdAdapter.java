/*
 * Base class for full-screen ad adapters: it decides whether an adapter is reused or built anew,
 * polls for loading, shows the ad on the UI thread and runs the caller's callback once the ad
 * closes. The base constructor records each subclass's creation rule in a static map keyed by
 * class, and getInterstitialAdapter reads that rule to return a per-type, per-config or fresh
 * instance, building new ones by reflection. doShowInterstitial stores the close callback, and
 * didHideModalView later posts it to the main thread. If the app resumes while that callback is
 * still pending, the ad is treated as closed.
 */
package com.welronix.sauron.ads;

import android.os.Handler;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class InterstitialAdAdapter extends AdAdapter {
	
	/**
	 * Reuse policy per adapter class: ONLY_ONE shares one instance per config type,
	 * ONE_PER_UNIQUE_CONFIG keeps one per config once CSDatabaseID, frequency and type are
	 * ignored, and ONE_PER_AD_POINT builds a new instance on every lookup.
	 */
	public static enum CreationRule {
		ONLY_ONE,
		ONE_PER_UNIQUE_CONFIG,
		ONE_PER_AD_POINT
	}
	
	/**
	 * Filled only by constructors, so a class has no rule until its first instance is built.
	 */
	private static final HashMap<Class<? extends InterstitialAdAdapter>, CreationRule> multipleInstanceRules = new HashMap<>();
	/**
	 * Keyed by the config's type string; the inner map is keyed by the stripped config, or by null
	 * for the shared ONLY_ONE instance.
	 */
	private static final Map<String, HashMap<Dictionary, InterstitialAdAdapter>> interstitialAdapterInstances = new HashMap<>();
	
	/**
	 * Set when an ad is shown and cleared once posted, so non-null means a close is still owed.
	 */
	private Runnable runOnClose;
	private Runnable onResumeRunnable;
	private Handler checkDownloadedHandler;
	
	protected InterstitialAdAdapter(Dictionary config, AdPoint adPoint){
		this(config, adPoint, CreationRule.ONLY_ONE);
	}
	
	protected InterstitialAdAdapter(Dictionary config, AdPoint adPoint, CreationRule creationRule){
		super(config, adPoint);
		
		multipleInstanceRules.put(getClass(), creationRule);
		
		//If the app resumes while a close callback is still pending, treat the ad as hidden
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable(){
			public void run() {
				if (runOnClose != null){				
					didHideModalView();
				}
			}
		});
	}

	@Override
	protected void didHideModalView(){
		if (runOnClose != null){
			Director.runOnMainThread(runOnClose);
			runOnClose = null;
		}
		super.didHideModalView();
	}
	
	/**
	 * With no rule recorded yet, the first call takes the per-config path and builds an instance;
	 * its constructor records the rule, which is read again to choose the key. Example: for an
	 * ONLY_ONE class the first call misses, builds the instance and stores it under null, and the
	 * second call sees ONLY_ONE and returns that entry. The ONLY_ONE branch never builds anything,
	 * so it returns null if nothing was stored.
	 */
	protected static InterstitialAdAdapter getInterstitialAdapter(Class<? extends InterstitialAdAdapter> adapterClass, Dictionary config, AdPoint adPoint){
		InterstitialAdAdapter instance = null;
		CreationRule creationRule;
		if (multipleInstanceRules.containsKey(adapterClass)){
			creationRule = multipleInstanceRules.get(adapterClass);
		}else{
			creationRule = null;
		}
		
		if (creationRule == CreationRule.ONE_PER_AD_POINT){
			instance = makeNewAdapter(adapterClass, config, adPoint);
		}else{		
			String type = config.getString("type");
			HashMap<Dictionary, InterstitialAdAdapter> adapters = interstitialAdapterInstances.get(type);
			if (adapters == null){
				adapters = new HashMap<>();
				interstitialAdapterInstances.put(type, adapters);
			}
			
			if (creationRule == null || creationRule == CreationRule.ONE_PER_UNIQUE_CONFIG){
				// The copy leaves the caller's config intact, and configs that differ only in
				// these keys share one instance.
				Dictionary uniqueInfo = new Dictionary(config);
				uniqueInfo.remove("CSDatabaseID");
				uniqueInfo.remove("frequency");
				uniqueInfo.remove("type");
				instance = adapters.get(uniqueInfo);
				if (instance == null){
					instance = makeNewAdapter(adapterClass, config, adPoint);
					if (instance != null) {
						if (multipleInstanceRules.get(adapterClass) == CreationRule.ONE_PER_UNIQUE_CONFIG) {
							adapters.put(uniqueInfo, instance);
						} else {
							adapters.put(null, instance);
						}
					}
				}
			}else{//only one instance
				instance = adapters.get(null);
			}
		}
		
		return instance;
	}
	
	/**
	 * Needs a declared (Dictionary, AdPoint) constructor on the exact class, and setAccessible
	 * lets protected or private ones be called. Any failure, including an exception from the
	 * constructor itself, is logged and yields null.
	 */
	private static InterstitialAdAdapter makeNewAdapter(Class<? extends InterstitialAdAdapter> clazz, Dictionary config, AdPoint adPoint){
		InterstitialAdAdapter newInstance;
		
		try {
			Constructor<? extends InterstitialAdAdapter> constructor = clazz.getDeclaredConstructor(Dictionary.class, AdPoint.class);
			constructor.setAccessible(true);
			newInstance = constructor.newInstance(config, adPoint);
		} catch (Exception e1) {
			Log.tagE("InterstitialAdAdapter", "Failed to instantiate class of type %s", e1, clazz.getCanonicalName());
			e1.printStackTrace();
			newInstance = null;
		}
		return newInstance;
	}
	
	/**
	 * The first check runs as soon as it is posted, then repeats every msTimeCheck ms until the ad
	 * loads or shouldContinueChecking returns false. The Handler is created on first use with the
	 * calling thread's Looper, so all later polls run on that thread.
	 */
	protected void listenForLoad(final LoadAdListener listener, final long msTimeCheck){
		if (checkDownloadedHandler == null){
			checkDownloadedHandler = new Handler();
		}
		Runnable checkDownloaded = new Runnable(){

			public void run() {
				if (listener.isAdLoaded()){
					if (listener.shouldNotifyAdLoaded()){
						loadedAd();
					}
					// Drops any other pending posts of this same runnable.
					checkDownloadedHandler.removeCallbacks(this);
				}else if (listener.shouldContinueChecking()){
					checkDownloadedHandler.postDelayed(this, msTimeCheck);
				}
			}};
		checkDownloadedHandler.post(checkDownloaded);
	}
	
	/**
	 * Default hooks read by InterstitialAdPoint. An adapter that returns true here is kept after a
	 * failed load as a fallback, and it is shown when isAvailableForOverride says it can be.
	 */
	protected boolean shouldOverrideCurrentAdIfAvailable(){
		return false;
	}

	protected boolean isAvailableForOverride(boolean forDisplay){
		return false;
	}
	
	protected abstract void showInterstitial();
	
	/**
	 * adReady is checked again on the UI thread because it may change before the posted runnable
	 * runs. Clearing it before showing keeps a second call from showing the same ad. When no ad is
	 * ready, runWhenDone runs at once on the calling thread.
	 */
	void doShowInterstitial(final Runnable runWhenDone){
		if (adReady){
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
				public void run() {
					if (adReady){
						adReady = false;
						runOnClose = runWhenDone;
						showInterstitial();
					}else{
						if (runWhenDone != null){
							Director.runOnMainThread(runWhenDone);
						}
					}
				}});
		}else{
			if (runWhenDone != null){
				runWhenDone.run();
			}
		}
	}
	
	/**
	 * Registers at most one resume hook until stopListeningForAppResume removes it. When the hook
	 * fires it logs and calls resumedBeforeClose, which does nothing unless a subclass overrides
	 * it.
	 */
	protected void listenForAppResume(){
		if (onResumeRunnable == null){
			onResumeRunnable = new Runnable(){

				public void run() {
					Sauron.logV(getType()+": app resumed before interstitial reported close");
					resumedBeforeClose();
				}};
			ConcreteApplication.getConcreteApplication().runBeforeResume(onResumeRunnable);
		}
	}
	
	protected void resumedBeforeClose(){}

	protected void stopListeningForAppResume(){
		if (onResumeRunnable != null){
			ConcreteApplication.getConcreteApplication().removeRunnableListener(onResumeRunnable);
			onResumeRunnable = null;
		}
	}
}
