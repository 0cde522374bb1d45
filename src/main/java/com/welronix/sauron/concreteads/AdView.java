/*
 * Shows an ad as an animation and reports the outcome to its delegate. requestAd fetches metadata
 * from the server on a background thread, and loadAd takes metadata directly. Both run load off
 * the main thread, which steps through the shared AdViewAnimatorAdDelegate and hands the result to
 * finishLoading. finishLoading switches to the main thread, swaps in a new AnimationView and tells
 * the delegate. The aborted flag is shared between threads and checked between steps; taps open
 * the metadata's url, and loadPackage keeps downloaded packages held by day-stamped owners.
 */
package com.welronix.sauron.concreteads;

import com.welronix.sauron.FileUtils;
import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.RemotePackageManager;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The engine's own ad: an animation described by a metadata dictionary, either fetched from the
 * Sauron server for an ad point ({@link #requestAd}) or given directly ({@link #loadAd}).
 * The metadata names the animation under "animation", and may give "name" (the ad's name) and
 * "url" (opened when the ad is tapped); the rest is read by the {@link AdViewAnimatorAdDelegate},
 * which loads and configures the animation. The loaded animation is centred in the ad content size.
 */
public class AdView extends View {
	/**
	 * Told how loading went and asked before a tapped ad is opened. Called on the main thread.
	 */
	public interface Delegate {
		public void didReceiveAd(AdView adView);
		public void didNotReceiveAd(AdView adView);
		public boolean shouldOpenAd(AdView adView);
		public void didFinishShowingInterstitial(AdView adView);
	}

	/**
	 * Turns ad metadata into a playing animation; called in this order, off the main thread. An
	 * ad whose loading was aborted ({@link AdView#abortLoadingAd}) stops after the current call.
	 */
	public interface AdViewAnimatorAdDelegate {
		public Animation loadAnimation(AdView adView, String animationFilePath, Dictionary adMetadata);
		public void configureAnimation(AdView adView, Animation animation, Dictionary adMetadata);
		public AdViewAnimationViewDelegate createDelegate(AdView adView, Animation animation, Dictionary adMetadata);
		public AnimationSequence getRootSequence(AdView adView, Animation animation, Dictionary adMetadata);
	}

	/**
	 * The delegate of the animation view showing an ad.
	 */
	public static class AdViewAnimationViewDelegate extends AnimationViewCommonDelegate {
		protected final AdView adView;

		public AdViewAnimationViewDelegate(AdView adView) {
			this.adView = adView;
		}

		public void close() {
			adView.close();
		}
	}

	/**
	 * An owner is this prefix plus a day number counted from the epoch; for example,
	 * ConcreteAdUntilDay19900 holds a package through day 19900.
	 */
	private static final String PACKAGE_OWNER_PREFIX = "ConcreteAdUntilDay";
	/**
	 * One loader shared by every ad view; load reads it once so a change during a load does not
	 * mix loaders.
	 */
	private static AdViewAnimatorAdDelegate animatorAdDelegate;
	/**
	 * Counts every view made so that each gets a distinct id; guarded by the class lock in the
	 * constructor.
	 */
	private static int adViewCount;

	private final String adPointName;
	private final String adViewID;
	private Delegate delegate;
	private Map<String, String> properties;
	private Size adContentSize;
	private Dictionary adMetadata;
	/**
	 * Volatile because abortLoadingAd may set it on one thread while load reads it on a background
	 * thread.
	 */
	private volatile boolean aborted;
	private boolean showingInterstitial;
	private AnimationView animationView;

	public static AdViewAnimatorAdDelegate getAdViewAnimatorAdDelegate() {
		return animatorAdDelegate;
	}

	public static void setAdViewAnimatorAdDelegate(AdViewAnimatorAdDelegate delegate) {
		animatorAdDelegate = delegate;
	}

	public AdView(String adPointName) {
		this.adPointName = adPointName;
		synchronized (AdView.class) {
			// Example: the third AdView made, whatever its ad point, for ad point "menu" gets
			// "menu#3"; the lock keeps two views made at once from sharing a number.
			adViewID = adPointName + "#" + (++adViewCount);
		}
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Extra parameters sent with the next {@link #requestAd}.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void setAdContentSize(Size size) {
		adContentSize = size;
	}

	public String getAdPoint() {
		return adPointName;
	}

	/**
	 * Unique to this view.
	 */
	public String getAdViewID() {
		return adViewID;
	}

	/**
	 * The name in the current ad's metadata, or null.
	 */
	public String getAdName() {
		// Reads the field once so the null check and the lookup see the same dictionary.
		Dictionary metadata = adMetadata;
		return metadata == null ? null : metadata.getString("name", null);
	}

	/**
	 * Asks the server for an ad for this ad point, in the background.
	 */
	public void requestAd() {
		// Clears an abort left from an earlier load so this request can succeed.
		aborted = false;
		final Map<String, String> parameters = new HashMap<String, String>();
		// Server parameters go in first, then the caller's properties, then adPoint, so properties
		// may override server parameters but never the ad point.
		AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, false, parameters);
		if (properties != null)
			parameters.putAll(properties);
		parameters.put("adPoint", adPointName);
		Director.runOnBackgroundThread(new Runnable() {
			public void run() {
				// A failed fetch gives null metadata, which goes straight to finishLoading as a
				// not-received ad.
				Dictionary metadata = FileUtils.createDictionaryWithContentsOfURL(
						HTTPUtils.createURLByAppendingParameters(parameters, Sauron.getServerBaseURL() + "requestAd.php?"));
				if (metadata == null)
					finishLoading(null, null, null);
				else
					load(metadata);
			}
		});
	}

	/**
	 * Shows the ad the metadata describes, loading it in the background.
	 */
	public void loadAd(final Dictionary metadata) {
		aborted = false;
		Director.runOnBackgroundThread(new Runnable() {
			public void run() {
				load(metadata);
			}
		});
	}

	/**
	 * Each loader step runs only if the previous one gave a result and no abort came in between,
	 * and a missing animation name or loader skips them all. A null sequence at the end means
	 * didNotReceiveAd.
	 */
	private void load(Dictionary metadata) {
		String animationFilePath = metadata == null ? null : metadata.getString("animation", null);
		AdViewAnimatorAdDelegate loader = animatorAdDelegate;
		Animation animation = null;
		AdViewAnimationViewDelegate viewDelegate = null;
		AnimationSequence sequence = null;
		if (animationFilePath != null && loader != null) {
			animation = loader.loadAnimation(this, animationFilePath, metadata);
			if (animation != null && !aborted)
				loader.configureAnimation(this, animation, metadata);
			if (animation != null && !aborted)
				viewDelegate = loader.createDelegate(this, animation, metadata);
			if (viewDelegate != null && !aborted)
				sequence = loader.getRootSequence(this, animation, metadata);
		}
		// Checked once more so that an abort during getRootSequence still counts as not received.
		finishLoading(aborted ? null : sequence, viewDelegate, metadata);
	}

	private void finishLoading(final AnimationSequence sequence, final AdViewAnimationViewDelegate viewDelegate, final Dictionary metadata) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				// Every failure path arrives with a null sequence; the ad already on screen, if
				// any, stays shown.
				if (sequence == null) {
					if (delegate != null)
						delegate.didNotReceiveAd(AdView.this);
					return;
				}
				// Metadata is stored only for a received ad, so taps keep using the url of the ad
				// on screen.
				adMetadata = metadata;
				// The previous animation view is removed before the new one is added, so only one
				// ad shows at a time.
				if (animationView != null)
					animationView.removeFromParent();
				animationView = new AnimationView();
				animationView.setDelegate(viewDelegate);
				animationView.setSequence(sequence);
				if (adContentSize != null) {
					setSize(adContentSize);
					// Centres the animation: a 300x250 content size and a 200x100 animation view
					// give position (50, 75), and a larger animation gets negative offsets.
					animationView.setPosition((adContentSize.width - animationView.getWidth()) / 2,
							(adContentSize.height - animationView.getHeight()) / 2);
				}
				addSubview(animationView);
				if (delegate != null)
					delegate.didReceiveAd(AdView.this);
			}
		});
	}

	/**
	 * Makes the ad being loaded count as not received.
	 */
	public void abortLoadingAd() {
		aborted = true;
	}

	/**
	 * Downloads the remote package if needed and keeps it for retainDays from now. Returns true if
	 * the package could not be loaded.
	 */
	public boolean loadPackage(String packageURL, int retainDays) {
		RemotePackageManager manager = RemotePackageManager.getSharedManager();
		// Days since the epoch in UTC; today plus retainDays is the last day on which the new hold
		// keeps the package.
		long today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
		boolean failed = !manager.loadPackage(packageURL, PACKAGE_OWNER_PREFIX + (today + retainDays));
		// Holds from earlier loads that have run out are let go.
		List<String> owners = manager.ownersForPackage(packageURL);
		if (owners != null) {
			for (String owner : owners) {
				// An owner whose day is before today has run out: with today 19900,
				// ConcreteAdUntilDay19899 is released and ConcreteAdUntilDay19900 stays. The hold
				// made above survives when retainDays is zero or more.
				if (owner.startsWith(PACKAGE_OWNER_PREFIX) && Long.parseLong(owner.substring(PACKAGE_OWNER_PREFIX.length())) < today)
					manager.releasePackage(packageURL, owner);
			}
		}
		return failed;
	}

	/**
	 * Shows this ad over everything, the size of the screen, until {@link #close}.
	 */
	public void displayAdAsInterstitial() {
		showingInterstitial = true;
		// Placed at the window's origin and added to the key window with whatever size was set
		// before.
		setPosition(0, 0);
		Director.getKeyWindow().addSubview(this);
	}

	/**
	 * Ends an interstitial; a banner stays.
	 */
	public void close() {
		// The flag keeps a second close, or a close on a banner, from removing the view or telling
		// the delegate again.
		if (showingInterstitial) {
			showingInterstitial = false;
			removeFromParent();
			if (delegate != null)
				delegate.didFinishShowingInterstitial(this);
		}
	}

	@Override
	public boolean touchEnded(Touch touch, TouchEvent event) {
		String url = adMetadata == null ? null : adMetadata.getString("url", null);
		// With no delegate the url always opens, and otherwise the delegate decides; without a url
		// the touch goes to the normal view handling.
		if (url != null && (delegate == null || delegate.shouldOpenAd(this))) {
			ConcreteApplication.getConcreteApplication().gotoURL(url);
			return true;
		}
		return super.touchEnded(touch, event);
	}
}
