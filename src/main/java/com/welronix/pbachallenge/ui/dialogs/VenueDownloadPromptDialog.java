/*
 * Asks the player to confirm downloading, or buying, a venue package, then hands off to a
 * VenueDownloadingDialog. The delegate fills the "content" animation through configureAnimation
 * with the venue's name, package size, image and a "buy" or "free" prompt chosen from pinCost. The
 * right button starts the download, sets startedDownload and passes both callbacks on to the
 * downloading dialog. Closing any other way runs onCancelOrError in dialogDidDisappear.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;

public class VenueDownloadPromptDialog extends ContentDialog {

	private Location location;
	private int pinCost;
	private Runnable onCancelOrError;
	private Runnable onComplete;
	private boolean startedDownload;
	
	public VenueDownloadPromptDialog(SaveGame saveGame, Location location, int pinCost, Runnable onCancelOrError, Runnable onComplete) {
		super(saveGame);
		this.location = location;
		this.pinCost = pinCost;
		this.onCancelOrError = onCancelOrError;
		this.onComplete = onComplete;
	}
	

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new VenueDownloadPromptDialogDelegate();
	}
	
	/**
	 * Each hook rebuilds the content sequence through the outer dialog's configureAnimation, so
	 * every field is read again whenever the content view is built.
	 */
	private class VenueDownloadPromptDialogDelegate extends DialogDelegate {

		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView aView, AnimatedViewInfo animatedView, AnimationView customView, Animation animation) {
			VenueDownloadPromptDialog.this.configureAnimation(animation);
			return animation.getSequence("content");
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
			// Set before dismissing so that dialogDidDisappear does not run onCancelOrError; from
			// here on the downloading dialog owns both callbacks.
			startedDownload = true;
			super.dismiss();
			VenuePackageLoader.getInstance().download(location);
			new VenueDownloadingDialog(saveGame, location, onCancelOrError, onComplete).display();
		}
		
	}
	
	@Override
	protected String getContentFileName() {
		return "dialogcontent_venuedownload.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "Download " + location.getName();
	}

	@Override
	protected String getRightButtonTitle() {
		// A cost of zero or less counts as free, which matches the "free" prompt sequence chosen
		// in configureAnimation.
		if (pinCost > 0) {
			return "Buy";
		}
		return "Download";
	}
	
	private void configureAnimation(Animation animation) {
		AnimationSequence contentSequence = animation.getSequence("content");
		AnimationUtils.setProperty(animation, contentSequence, "venuesize", Property.TEXT,
				StringUtils.formatSize(VenuePackageLoader.getInstance().sizeOfLocation(location)));
		AnimationUtils.setProperty(animation, contentSequence, "venuename", Property.TEXT, location.getName());
		String quickplayImageName = location.getQuickplayImageName();
		AnimationUtils.addSubstituteImage(animation, "location_quickplay_chameleon.ctx", quickplayImageName);
		AnimationUtils.setProperty(animation, contentSequence, "venueimage", Property.IMAGE_NAME, quickplayImageName);
		// For example, a pinCost of 3 selects the "buy" sequence, while 0 selects "free".
		AnimationUtils.setProperty(animation, contentSequence, "prompt", Property.SEQUENCE_NAME, pinCost > 0 ? "buy" : "free");
		// The price goes into the "buy" sequence even when the "free" prompt is chosen, so its
		// text is always filled.
		AnimationUtils.setProperty(animation, "buy", "venueprice", Property.TEXT, String.valueOf(pinCost));
	}
	
	@Override
	protected void dialogDidDisappear() {
		if (!startedDownload && onCancelOrError != null) {
			onCancelOrError.run();
		}
	}
	
}
