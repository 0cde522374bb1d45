package com.welronix.sauron.ads.adapters;

import android.view.View;
import android.webkit.WebView;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

/**
 * Millennial Media banner. The ad is shown in an MMAdView, which is returned by getView().
 */
public class MillennialAdapter extends BannerAdAdapter implements MMAdView.MMAdListener {

	private MMAdView mmAdView;
	private Runnable onResumeListener;
	private boolean resumeListenerAdded;
	private boolean showingModalAd;
	private String apid;
	private Size adSize;
	/**
	 * Static and overwritten by every constructor from the screen size; leaderboards (728x90) are
	 * offered only when either screen side is at least 1024.
	 */
	private static boolean supportsLeaderboardBanners;


	/** Next ID given to a Millennial ad view */
	static int MMAdViewID = 1897808289;

	private WebView oldView;

	/**
	 * Build the Millennial Ad
	 * @param configuration The adapter's configuration
	 * @param adPoint
	 */
	protected MillennialAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint);
		if (Sauron.shouldLoadSampleAds()) {
			apid = "28911";
		}
		else {
			apid = configuration.getString("key");
		}
		// Must be set before getDefaultAdSize runs on the next line, which reads it.
		supportsLeaderboardBanners = Director.screenSize.width >= 1024 || Director.screenSize.height >= 1024;
		// A configured adSize wins; otherwise the largest standard size that fits is used.
		adSize = configuration.getSize("adSize", getDefaultAdSize((BannerAdPoint) adPoint));
	}

	@Override
	public String getType() {
		return "Millennial";
	}

	@Override
	public View getView() {
		return mmAdView;
	}


	/**
	 * Picks the largest standard banner size that fits the ad point
	 * @param adPoint
	 * @return
	 */
	private Size getDefaultAdSize(BannerAdPoint adPoint)
	{
		// Checks go from largest to smallest; anything under 320x50 falls back to 300x50 even if
		// it does not fit.
		Size maxSize = adPoint.getMaxBannerSize();
		if (supportsLeaderboardBanners && maxSize.width >= 728 && maxSize.height >= 90) {
			//raise the banner to 90 if there is enough space
			return new Size(728, 90);
		} else if (maxSize.width >= 480 && maxSize.height >= 60) {
			//raise the banner to 60 if there is enough space
			return new Size(480, 60);
		} else if (maxSize.width >= 320 && maxSize.height >= 50) {
			//raise the banner to 53 if there is enough space
			return new Size(320, 53);
		} else {
			return new Size(300, 50);
		}
	}

	@Override
	protected void loadAd() {
		Sauron.logV("CS Millennial: Loading ad!");
		if(apid == null)
		{
			super.failedToLoadAd(null, true, AD_ERROR_ADDITIONAL);
			return;
		}
		// The view is built only once; later calls reuse it through loadFreshBannerAd.
		if(mmAdView == null)
		{
			mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMBannerAdTop", -1); 
			mmAdView.setId(MMAdViewID++);
			// Sizes are passed as given, so the 320x53 default is a raw pixel size.
			mmAdView.setIgnoresDensityScaling(true);
			Hashtable<String, String> metaValues = new Hashtable<String, String>();
			setupRequestWithUserInfo(metaValues, mmAdView);

			//Also, set the width and height based on the ad size
			metaValues.put("width", String.valueOf(adSize.width));
			metaValues.put("height", String.valueOf(adSize.height));
			mmAdView.setMinimumWidth((int) adSize.width);
			mmAdView.setMinimumHeight((int) adSize.height);


			mmAdView.setMetaValues(metaValues);
			mmAdView.setListener(this);
			// mmAdView is already set, so this calls callForAd rather than recursing into loadAd.
			loadFreshBannerAd();
		}
	}

	/**
	 * Adds the user's demographic info to the request; used by both Millennial and Millennial interstitial ads.
	 * @param metaValues The Hash map we're adding all our demographic data to
	 * @param adView The view we're setting the user location on (can be null, we'll just skip that if it is)
	 */
	public static void setupRequestWithUserInfo(Hashtable< String, String> metaValues, MMAdView adView)
	{
		//Gender, if set
		if(UserInfoHelper.getGender() != null)
		{
			// Any gender other than "male" (case-insensitive) is sent as "female".
			if(UserInfoHelper.getGender().toLowerCase().equals("male"))
				metaValues.put("gender", "male");
			else
				metaValues.put("gender", "female");
		}
		//Age is only sent when it is set
		if(UserInfoHelper.getAge() != 0)
			metaValues.put("age", Integer.toString(UserInfoHelper.getAge()));
		//Political values sent: republican, democrat, conservative, moderate, liberal, independent and other.
		if(UserInfoHelper.getPolitical() != null)
		{
			String s = UserInfoHelper.getPolitical().toLowerCase();

			// Substring checks in this order, so a value containing both "republican" and
			// "conservative" is sent as "republican".
			if (s.contains("republican"))
				metaValues.put("politics", "republican");
			else if(s.contains("democrat"))
				metaValues.put("politics", "democrat");
			else if(s.contains("conservative"))
				metaValues.put("politics", "conservative");
			else if(s.contains("moderate"))
				metaValues.put("politics", "moderate");
			else if(s.contains("liberal"))
				metaValues.put("politics", "liberal");
			else if(s.contains("independent"))
				metaValues.put("politics", "independent");
			else
				metaValues.put("politics", "other");
		}
		//Marital status values sent: single, relationship, engaged and divorced
		if(UserInfoHelper.getMaritalStatus() != null)
		{
			String s = UserInfoHelper.getMaritalStatus().toLowerCase();
			// Exact, case-insensitive matches; unlisted statuses add no "marital" entry at all.
			if(s.equals("single"))
				metaValues.put("marital", "single");
			else if(s.equals("in a relationship") || s.equals("married") || s.equals("in an open relationship") || s.equals("in a civil union") || s.equals("in a domestic partnership"))
				metaValues.put("marital", "relationship");
			else if(s.equals("engaged"))
				metaValues.put("marital", "engaged");
			else if(s.equals("divorced"))
				metaValues.put("marital", "divorced");
		}
		//Education values sent: somecollege, highschool and unknown.
		if(UserInfoHelper.getEducation() != null)
		{
			boolean hasCollege = false, hasHighSchool = false;
			// The education string is a comma list; items are compared exactly without trimming,
			// so "a, college" does not count the space-prefixed item. "college" outranks "high
			// school".
			String[] edu = UserInfoHelper.getEducation().split(",");
			for(String s : edu)
			{
				s = s.toLowerCase();
				if(s.equals("college"))
				{
					hasCollege = true;
				}
				if(s.equals("high school"))
				{
					hasHighSchool = true;
				}
			}
			metaValues.put("education", hasCollege ? "somecollege" : (hasHighSchool) ? "highschool" : "unknown");
		}
		if(adView != null && UserInfoHelper.getLocation() != null)
			adView.updateUserLocation(UserInfoHelper.getLocation());
	}


	@Override
	protected void unloadAd() {
		// Detach the listener so callbacks from the dropped view no longer reach this adapter.
		mmAdView.setListener(null);
		mmAdView = null;
	}

	@Override
	protected void loadFreshBannerAd()
	{
		if(mmAdView == null)
			loadAd();
		else
		{
			Sauron.logV("CS Millennial: Requesting Ad");
			mmAdView.callForAd();
		}
	}

	/**
	 * Report the modal view as shown and begin listening for the resume with the onResumeListener
	 */
	private void beganShowingModalAd()
	{
		willShowModalView();
		didShowModalView();
		showingModalAd = true;
		// resumeListenerAdded keeps a single registration while an overlay is open; the runnable
		// removes itself and clears the flag after reporting the hide.
		if(!resumeListenerAdded)
		{
			Sauron.logV("CS Millennial: Adding resume listener");
			resumeListenerAdded = true;
			if(onResumeListener == null)
			{
				onResumeListener = new Runnable(){
					@Override
					public void run() {
						if(showingModalAd)
						{
							Sauron.logV("CS Millennial: Resumed from overlay");
							showingModalAd = false;
							willHideModalView();
							didHideModalView();
							ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
							resumeListenerAdded = false;
						}
					}
				};
			}
			ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
		}
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adview) {
		Sauron.logV("CS Millennial: Clicked to overlay");
		adClicked();
		beganShowingModalAd();
	}

	@Override
	public void MMAdFailed(MMAdView adview) {
		Sauron.logV("CS Millennial: Ad failed");
		failedToLoadAd(null, false, AD_ERROR_ADDITIONAL);
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adview) {
		Sauron.logV("CS Millennial: Overlay launched");
		beganShowingModalAd();
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adview) {
		Sauron.logV("CS Millennial: Request is caching");
	}

	@Override
	public void MMAdCachingCompleted(MMAdView adview, boolean requiresUserActionForDisplay) {
		Sauron.logV("CS Millennial: Caching completed");
	}

	@Override
	public void MMAdReturned(MMAdView adview) {
		Sauron.logV("CS Millennial: Ad returned");
		cleanUpExtraMMViews();
		super.loadedAd();
	}

	/**
	 * Remembers the visible WebView child of the MMAdView; once a newer visible WebView
	 * appears, the older one is removed.
	 */
	private void cleanUpExtraMMViews()
	{
		// On the first returned ad the first visible WebView is remembered; on later ones, the
		// first visible WebView that differs replaces it and the remembered one is removed, so at
		// most one stale WebView stays behind.
		WebView nextNewest = null;
		int childCount = mmAdView.getChildCount();
		if(oldView == null)
		{
			for(int i = 0; i<childCount; i++)
			{
				View v = mmAdView.getChildAt(i);
				if(v instanceof WebView && v.getVisibility() == View.VISIBLE)
				{
					oldView = (WebView) v;
					break;
				}
			}
		}
		else
		{
			for(int i = 0; i<childCount; i++)
			{
				View v = mmAdView.getChildAt(i);
				if(v instanceof WebView && v.getVisibility() == View.VISIBLE && oldView != v)
				{
					nextNewest = (WebView) v;
					break;
				}
			}
			if(nextNewest != null)
			{
				Sauron.logV("CS Millennial: Cleaning up after Millennial; Removing old WebViews");
				mmAdView.removeView(oldView);
				oldView = nextNewest;
			}
		}
	}

	@Override
	public String getNetwork() {
		return "Millennial";
	}
}
