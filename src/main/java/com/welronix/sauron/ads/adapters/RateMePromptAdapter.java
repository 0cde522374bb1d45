/*
 * Decides when to show an in-app "rate this app" prompt as an interstitial ad, then runs the
 * two-dialog flow and stores the outcome in shared preferences. loadAd reports a fill only when
 * this app version has not been rated or opted out, the adapter is not disabled, and enough total
 * session time has passed since the last prompt. showInterstitial pauses the Director and opens
 * the first dialog; each branch ends with willHideModalView, didHideModalView and Director.start.
 * The email branch defers those calls until the app resumes.
 */
package com.welronix.sauron.ads.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

import java.util.List;

public class RateMePromptAdapter extends InterstitialAdAdapter {

	/**
	 * Preference keys shared by every instance; the version key doubles as "opted out for this
	 * version".
	 */
	private static final String LAST_PROMPTED_TIME_KEY = "CSMarketing:CSRatemePopup:lastPromptedTime";
	private static final String LAST_RATED_VERSION_KEY = "CSMarketing:CSRatemePopup:lastRatedVersion";

	private static final String DONT_SHOW_AGAIN_KEY = "CSMarketing:CSRatemePopup:dontShowAgain";

	/**
	 * Static, so setDisabled affects every instance; loadAd and canShowPopupForThisVersion both
	 * check it.
	 */
	private static boolean disabled = false;
	/**
	 * Static, so shouldLogAdNotFilled returns true once per process across all instances.
	 */
	private static boolean loggedAdNotFilledEvent = false;

	/**
	 * Declaration order must match the choices array in showFirstPrompt, because the clicked item
	 * index is turned back into a constant with values()[which].
	 */
	private enum FirstPromptChoice {
		LoveIt("Love it!"),
		LikeIt("Like it"),
		NotCrazyAboutIt("Not crazy about it"),
		HateIt("Hate it"),
		Cancelled("Cancel");
		
		public final String displayString;
		private FirstPromptChoice(String displayString) {
			this.displayString = displayString;
		}
	}
	
	private enum SecondPromptChoice {
		No,OK,Later;
	}
	
	/**
	 * Set when the first dialog is dismissed; dismissedSecondPrompt and doFeedback read it for
	 * analytics, so they must run after it is set.
	 */
	FirstPromptChoice firstPromptChoice;
	String rateURL;
	/**
	 * How much total session time MUST pass since the last prompt for us to consider prompting again
	 */
	long requiredSessionTime;
	/**
	 * Total session time of the user the last time we asked them
	 */
	long lastSessionTime;
	/**
	 * There are conditions under which we may not show popup.
	 */
	boolean popupCanBeShown;
	
	public static void setDisabled(boolean disabled) {
		RateMePromptAdapter.disabled = disabled;
	}

	protected RateMePromptAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint, InterstitialAdAdapter.CreationRule.ONE_PER_AD_POINT);
		
		// Stored session time of the last prompt, so the wait carries across launches.
		lastSessionTime = Preferences.getSharedPreferences().getLong(LAST_PROMPTED_TIME_KEY);
		
		// Config gives seconds and the field holds milliseconds; with no "sessionTime" the default
		// 20*60 gives 1,200,000 ms.
		requiredSessionTime = (long)(1000 * PropertyListFetcher.convertToDouble(config.get("sessionTime"), 20*60));
		
		// Computed once here, so later preference changes reach this instance only through
		// disallowPopup* updating the field.
		popupCanBeShown = canShowPopupForThisVersion();
		
		rateURL = PropertyListFetcher.convertToString(config.get("rateURL"), null);
	}

	@Override
	public String getType() {
		return "SystemRatePrompt";
	}

	@Override
	public String getNetwork() {
		return "Concrete";
	}

	@Override
	protected void loadAd() {
		// disabled is checked again because setDisabled can be called after construction.
		if (popupCanBeShown && !disabled && sufficientSessionTimeElapsed()) {
			loadedAd();
		} else {
			// The second argument is true only when the version check blocked the popup, not when
			// only time or the disabled flag did.
			failedToLoadAd(null, !popupCanBeShown, AD_ERROR_ADDITIONAL);
		}
	}

	@Override
	protected void showInterstitial() {
		// Reads Sauron's own flag, which is separate from the preference checked in
		// canShowPopupForThisVersion.
		if (Sauron.hasRatedThisVersion()) {
			// This version has already been rated, so just run through the modal callbacks.
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		} else {
			// Paused here; every exit path of the dialogs must call Director.start.
			Director.stop();
			showFirstPrompt();
			// Records the prompt time whatever the user picks, so choosing "Later" waits another
			// requiredSessionTime before loadAd fills again.
			lastSessionTime = ConcreteAnalytics.getTotalSessionMillis();
			Preferences.getSharedPreferences().set(LAST_PROMPTED_TIME_KEY, lastSessionTime);
		}
	}

	private void showFirstPrompt() {
		willShowModalView();
		// Index order here must equal FirstPromptChoice order, for example index 3 becomes HateIt.
		final String[] choices = new String[] { FirstPromptChoice.LoveIt.displayString, FirstPromptChoice.LikeIt.displayString, FirstPromptChoice.NotCrazyAboutIt.displayString, FirstPromptChoice.HateIt.displayString, FirstPromptChoice.Cancelled.displayString };
		final AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
			.setTitle("What do you think of our app?")
			.setCancelable(true)
			.setItems(choices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissedFirstPrompt(FirstPromptChoice.values()[which]);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dismissedFirstPrompt(FirstPromptChoice.Cancelled);
				}
			});
		// The builder is made on the calling thread, but show and didShowModalView run on the UI
		// thread.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
				RateMePromptAdapter.this.didShowModalView();
			}
		});
	}

	/**
	 * Negative answers go to feedback and block the popup for good. Positive answers lead to the
	 * store prompt. Cancel blocks it for this version. Only Cancel finishes the modal here; the
	 * other paths finish in doFeedback, composeFeedback's resume hook or dismissedSecondPrompt.
	 */
	private void dismissedFirstPrompt(FirstPromptChoice which) {
		firstPromptChoice = which;
		boolean finishedWithDialogs = false;
		// HateIt and LoveIt fall through into the next case. The equality checks there keep the
		// second log line, and the duplicate disallow call, to the case that was picked.
		switch (firstPromptChoice) {
		case HateIt:
			Sauron.logV("CSRatemePopup: Hate it selected; disabling popup forever.");
			disallowPopupForever();
			//Fall through
		case NotCrazyAboutIt:
			if (firstPromptChoice == FirstPromptChoice.NotCrazyAboutIt) {
				Sauron.logV("CSRatemePopup: Not crazy about it selected; disabling popup forever.");
				disallowPopupForever();
			}
			doFeedback();
			break;
			
		case LoveIt:
			Sauron.logV("CSRatemePopup: Love it! selected; displaying next prompt");
			//Fall through
		case LikeIt:
			if (firstPromptChoice == FirstPromptChoice.LikeIt) {
				Sauron.logV("CSRatemePopup: Like it selected; displaying next prompt");
			}
			displayRatePopup();
			break;
			
		// A back-press cancel of the dialog also lands here through the OnCancelListener.
		case Cancelled:
			Sauron.logV("CSRatemePopup: Cancel selected; disabling popup for this version.");
			disallowPopupInThisVersion();
			Analytics.logEvent("Rate Prompt Completed", "Cancel", "firstPromptChoice");
			finishedWithDialogs = true;
			break;
		}
		// Only Cancel leaves no follow-up screen, so only it closes the modal and restarts the
		// Director here.
		if (finishedWithDialogs) {
			willHideModalView();
			didHideModalView();
			Director.start();
		}
	}

	private void displayRatePopup() {
		class MyListener implements DialogInterface.OnClickListener {
			private SecondPromptChoice choice;

			public MyListener(SecondPromptChoice choice) {
				this.choice = choice;
			}

			public void onClick(DialogInterface dialog, int which) {
				dismissedSecondPrompt(choice);
			}
			
		}
		new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
			.setMessage("Would you be so kind as to rate our app in the store?")
			.setPositiveButton("OK", new MyListener(SecondPromptChoice.OK))
			.setNeutralButton("Later", new MyListener(SecondPromptChoice.Later))
			.setNegativeButton("Never!", new MyListener(SecondPromptChoice.No))
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dismissedSecondPrompt(SecondPromptChoice.Later);
				}
			})
			.show();
	}
	
	/**
	 * Ends the flow for all three buttons. A cancel of this dialog counts as Later, so it leaves
	 * the stored flags alone.
	 */
	private void dismissedSecondPrompt(SecondPromptChoice choice) {
		Analytics.logEvent("Rate Prompt Completed", firstPromptChoice.displayString, "firstPromptChoice",
				choice.name(), "secondPromptChoice");
		
		switch (choice) {
		case No:
			disallowPopupInThisVersion();
			break;
		case OK:
			Sauron.gotoRateApp(rateURL);
			disallowPopupForever();
			break;
		case Later:
			// Do nothing. We'll prompt again later.
			break;
		}
		willHideModalView();
		didHideModalView();
		Director.start();
	}
	
	/**
	 * Static flag: the first call from any instance returns true, and every later call returns
	 * false.
	 */
	@Override
	public boolean shouldLogAdNotFilled() {
		if (!loggedAdNotFilledEvent) {
			loggedAdNotFilledEvent = true;
			return true;
		}
		return false;
	}

	/**
	 * A null stored version means the user never rated or opted out, so it shows. Otherwise it
	 * shows only if the stored version differs from the running one, so a new version makes the
	 * prompt eligible again unless DONT_SHOW_AGAIN_KEY is set.
	 */
	private boolean canShowPopupForThisVersion() {
		if (disabled) return false;
		// Disabled if we've been told not to display any more.
		if (Preferences.getSharedPreferences().getBoolean(DONT_SHOW_AGAIN_KEY)) {
			return false;
		}
		
		String lastVersionRated = Preferences.getSharedPreferences().getString(LAST_RATED_VERSION_KEY);
		if (lastVersionRated == null) {
			return true; // If they haven't rated yet, they haven't rated the current version.
		}
		if (lastVersionRated.equals(ConcreteApplication.getConcreteApplication().getVersionName())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Strict comparison: with lastSessionTime 0 and the default 1,200,000 ms, 1,200,000 ms of
	 * session time is not enough but 1,200,001 is.
	 */
	private boolean sufficientSessionTimeElapsed() {
		long sessionTime = ConcreteAnalytics.getTotalSessionMillis();
		if (sessionTime - lastSessionTime > requiredSessionTime) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Writes the current version name, which canShowPopupForThisVersion compares against on later
	 * construction.
	 */
	private void disallowPopupInThisVersion() {
		popupCanBeShown = false;
		String currentVersion = ConcreteApplication.getConcreteApplication().getVersionName();
		Preferences.getSharedPreferences().set(LAST_RATED_VERSION_KEY, currentVersion);
	}
	
	/**
	 * Also sets the version key, so both checks in canShowPopupForThisVersion block the popup.
	 */
	private void disallowPopupForever() {
		disallowPopupInThisVersion();
		Preferences.getSharedPreferences().set(DONT_SHOW_AGAIN_KEY, true);
	}
	
	/**
	 * Tries the feedback interface with true, then an email client, then the feedback interface
	 * with false. When email opens, the modal stays shown until composeFeedback's resume hook
	 * closes it.
	 */
	private void doFeedback() {
		String result;
		boolean shouldUnpauseApp;
		if (Sauron.openUserFeedback(true)) {
			shouldUnpauseApp = true;
			result = "Opened user feedback interface";
		} else if (composeFeedback()) {
			shouldUnpauseApp = false; // This will be unpaused later 
			result = "Opened email client";
		} else if (Sauron.openUserFeedback(false)) {
			shouldUnpauseApp = true;
			result = "No email available.  Opened user feedback interface.";
		} else {
			shouldUnpauseApp = true;
			result =  "Couldn't find any feedback options";
		}
		Analytics.logEvent("Rate Prompt Completed", firstPromptChoice.displayString, "firstPromptChoice",
				result, "mailResult");
		// On the paths that do not use email, the modal is hidden and the Director restarted
		// here.
		if (shouldUnpauseApp) {
			willHideModalView();
			didHideModalView();
			Director.start();
		}
	}
	
	/**
	 * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY, which is the
	 * filter startActivity uses.
	 */
	private boolean isIntentAvailable(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<?> list =
	        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Returns false without side effects when no activity can handle the intent, so doFeedback
	 * moves on to its next option.
	 */
	private boolean composeFeedback() {
		final String emailAddress = "feedback@support.example";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		String packageName = ConcreteApplication.getConcreteApplication().getPackage();
		// Keeps the text after the last dot, so "a.b.game" gives "game". A name with no dot, or
		// whose only dot is at index 0, is used whole.
		int lastDot = packageName.lastIndexOf('.');
		if (lastDot > 0) {
			packageName = packageName.substring(lastDot + 1);
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Needs improvement! [%s]", packageName));
		
		if (isIntentAvailable(ConcreteApplication.getConcreteApplication(), emailIntent)) {
			// Registered before starting the chooser, so returning to the app closes the modal and
			// restarts the Director.
			ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {

				public void run() {
					// Unregisters itself first so it runs on only one resume.
					ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
					Director.start();
					willHideModalView();
					didHideModalView();
				}
				
			});
			ConcreteApplication.getConcreteApplication().startActivity(Intent.createChooser(emailIntent, "Let us know"));
			return true;
		}
		return false;
	}
}
