/*
 * Shows the progress of a venue download and reports how it ended. The constructor subscribes to
 * the load-finished and load-failed notifications, and it finishes at once if the venue can
 * already be loaded. When the content builds, updateProgress starts polling the loader every 0.7
 * s, updating the size text and a shared PowerBar until every byte has arrived. Finish or failure
 * shows a message and dismisses the delegate one second later. dialogDidDisappear then runs
 * onComplete or onCancelOrError, adding an error alert after a failure, unless the dialog closed
 * because of a game reload.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewCreator;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewUpdater;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils.MethodRunner;

public class VenueDownloadingDialog extends ContentDialog {
	
	private Location location;
	private Runnable onCancelOrError;
	private Runnable onComplete;
	private boolean complete;
	private boolean displayErrorMessageOnClose;
	private PowerBar progressBar;
	private Animation contentAnimation;
	/**
	 * Handle of the pending poll, which is cancelled when the load finishes or fails so no stale
	 * update runs.
	 */
	private Object runReceipt;
	private VenueDownloadingDialogDelegate delegate;
	/**
	 * Starts at -1 so the first poll always writes the text, even at 0 bytes.
	 */
	private int lastBytes = -1;

	public VenueDownloadingDialog(SaveGame saveGame, Location location, Runnable onCancelOrError, Runnable onComplete) {
		super(saveGame);
		this.location = location;
		this.onCancelOrError = onCancelOrError;
		this.onComplete = onComplete;

		NotificationCenter.getDefaultCenter().addObserver(this, "venueLoadFinished", "PBAVenueLoadFinished", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "venueLoadFailed", "PBAVenueLoadFailed", null);

		progressBar = new PowerBar("powerbar_green");
		progressBar.setValue(0.0f, false);
		
		if (VenuePackageLoader.getInstance().canLoadLocation(location)) {
			// A null note takes the "already loaded" path in venueLoadFinished, which skips the
			// location check.
			venueLoadFinished(null);
		}
	}
	
	@Override
	protected DialogDelegateInterface createDelegate() {
		// Cached because dismiss and the delayed MethodRunner call the same delegate instance.
		if (delegate == null) {
			delegate = new VenueDownloadingDialogDelegate();
		}
		return delegate;
	}
	
	private class VenueDownloadingDialogDelegate extends DialogDelegate {

		@SuppressWarnings("serial")
		public VenueDownloadingDialogDelegate() {
			// A no-op updater keeps animation updates from resetting the bar's value, which is
			// driven only by updateProgress and venueLoadFinished.
			CustomViewUpdater doNothingUpdater = new CustomViewUpdater() {
				@Override
				public void update(AnimationViewCommonDelegate delegate, String id, Dictionary createProperties, AnimationView animationView, AnimatedViewInfo customView,
						View view) {
					// empty on purpose; we don't want to update the PowerBar's value at this point
				}
			};
			// Returns the field instance, so a bar already filled in the constructor is the one
			// that appears.
			CustomViewCreator progressBarCreator = new CustomViewCreator() {
				@Override
				public View create(AnimationViewCommonDelegate delegate, String id, Dictionary createProperties, AnimationView animationView, AnimatedViewInfo customView) {
					return progressBar;
				}
			};
			
			setViewUpdater("powerbarGreen", doNothingUpdater);
			setViewCreator("powerbarGreen", progressBarCreator);
		}
		
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView aView, AnimatedViewInfo animatedView, AnimationView customView, Animation animation) {
			VenueDownloadingDialog.this.configureAnimation(animation);
			return animation.getSequence("downloadingvenue");
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}
		
		@Override
		public void leftButton() {
			super.leftButton();
		}
		
		public void rightButton() {
			super.dismiss();
		}
		
		@Override
		protected void updateFocusItem(AnimationView dialogView, AnimatedViewInfo animatedView, View view) {
			// The continue button is left out of the base focus update; its state comes only from
			// setContinueButtonEnabled.
			if (!animatedView.getIdentifier().equals("button_blue_R")) {
				super.updateFocusItem(dialogView, animatedView, view);
			}
		}
		
	}
	
	@Override
	protected String getContentFileName() {
		return "dialogcontent_downloadingvenue.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "Downloading " + location.getName() + "...";
	}
	
	private void configureAnimation(Animation animation) {
		// Kept so that updateProgress and displayMessageAndClose can change the text after the
		// content is built.
		contentAnimation = animation;
		AnimationSequence contentSequence = animation.getSequence("downloadingvenue");
		AnimationUtils.setProperty(animation, contentSequence, "venuename", Property.TEXT, location.getName());
		updateProgress();
	}
	
	private void updateProgress() {
		VenuePackageLoader loader = VenuePackageLoader.getInstance();
		
		int downloadedBytes = loader.downloadedBytesOfLocation(location);
		int totalBytes = loader.sizeOfLocation(location);
		
		// Each change of the byte count rewrites the text, but the bar only moves forward. For
		// example, with totalBytes 2,000,000 and 500,000 downloaded, the bar goes to 0.25 and the
		// text reads the two formatted sizes.
		if (downloadedBytes != lastBytes) {
			String text;
			// At full size the text switches to "Processing..." while the loader finishes its
			// work.
			if (downloadedBytes == totalBytes) {
				text = "Processing...";
			} else {
				text = StringUtils.formatSize(downloadedBytes) + "/" + StringUtils.formatSize(totalBytes);
			}
			AnimationUtils.setProperty(contentAnimation, "downloadingvenue", "venuesize", Property.TEXT, text);
			
			if (downloadedBytes > lastBytes) {
				progressBar.setValue(Math.min((float)downloadedBytes / totalBytes, 1f), true);
				lastBytes = downloadedBytes;
			}
		}
		
		// Reschedules itself every 0.7 s until every byte is counted; after that, the finished
		// notification takes over.
		if (downloadedBytes < totalBytes) {
			runReceipt = Director.runOnMainThread(new MethodRunner(this, "updateProgress"), 0.7f);
		} else {
			runReceipt = null;
		}
	}
	
	private void venueLoadFinished(Notification note) {
		// Notifications are matched by reference to this dialog's Location object.
		if (note == null || note.getUserInfo().get("location") == location) {
			Director.cancelRunOnMainThread(runReceipt);
			complete = true;
			runReceipt = null;
			
			// Just in case this was from the already-loaded check
			
			if (lastBytes < VenuePackageLoader.getInstance().sizeOfLocation(location)) {
				progressBar.setValue(1.0f, true);
			}
			
			displayMessageAndClose("Complete");
			// Shows the continue button now. dialogWillAppear applies the same flag if the view
			// did not exist yet.
			setContinueButtonEnabled(true);
		}
	}
	
	private void venueLoadFailed(Notification note) {
		if (note.getUserInfo().get("location") == location) {
			Director.cancelRunOnMainThread(runReceipt);
			runReceipt = null;
			// Makes dialogDidDisappear show the connection alert on top of the cancel callback.
			displayErrorMessageOnClose = true;
			displayMessageAndClose("Error");
		}
	}
	
	private void displayMessageAndClose(String message) {
		if (contentAnimation != null) {
			AnimationUtils.setProperty(contentAnimation, "downloadingvenue", "venuesize", Property.TEXT, message);
		}
		// The one-second delay leaves the message readable before the dialog closes.
		Director.runOnMainThread(new MethodRunner(delegate, "dismiss"), 1.0f);
	}
	
	@Override
	protected void dialogWillAppear() {
		setContinueButtonEnabled(complete);
		super.dialogWillAppear();
	}
	
	private void setContinueButtonEnabled(boolean enabled) {
		View button = getViewWithID("button_blue_R");
		// The instanceof check also covers the case where no view exists yet.
		if (button instanceof AnimationButton) {
			((AnimationButton) button).setDisabled(!enabled);
			button.setVisible(enabled);
		}
	}
	
	@Override
	public void dismiss() {
		delegate.dismiss();
	}

	@Override
	protected void dialogWillDisappear() {
		// Unsubscribing before the dialog goes keeps late notifications from reaching a closed
		// dialog.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFinished", null);
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFailed", null);
	}
	
	@Override
	protected void dialogDidDisappear() {
		// After a game reload, neither callback runs.
		if (!getClosedDueToGameReload()) {
			if (complete) {
				if (onComplete != null) {
					onComplete.run();
				}
			} else {
				if (displayErrorMessageOnClose) {
					AnimationDialog.showDialog(null, "Error", "Please ensure that you are connected to the internet and try again. If the problem persists, try restarting your device.", "Error Downloading", "OK", null);
				}
				if (onCancelOrError != null) {
					onCancelOrError.run();
				}
			}
		}
		super.dialogDidDisappear();
	}

	@Override
	protected String getLeftButtonTitle() {
		return "Dismiss";
	}

	public boolean getDownloadCompleted() {
		return complete;
	}
	
}
