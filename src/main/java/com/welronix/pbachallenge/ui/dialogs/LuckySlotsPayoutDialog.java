/*
 * Shows the Lucky Lanes payout table in a large dialog. The caller sets the public payout fields
 * and the cost first. When the dialog asks its delegate for the content animation, the delegate
 * loads it and writes each field as text into every sequence. Any other requested style falls back
 * to the default animation lookup.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class LuckySlotsPayoutDialog extends ContentDialog {
	/**
	 * Serves both as the content file name and as the style key that the delegate compares
	 * against.
	 */
	private final static String CONTENT_ANIMATION = "package://luckylanes.tar.gz:dialogcontentlg_slotpayouts.animation";
	/**
	 * These public fields are read only when the content animation is built, so they must be set
	 * before that point. Any field left unset shows as "0".
	 */
	public int payout1Cherry;
	public int payout2Cherries;
	public int payout3Cherries;
	public int payout3Spares;
	public int payout3Balls;
	public int payout3Sevens;
	public int payout3Pins;
	public int payout3Strikes;
	public int cost;

	public LuckySlotsPayoutDialog(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected com.welronix.pbachallenge.ui.dialogs.ContentDialog.DialogSize getDialogSize() {
		return DialogSize.LARGE;
	}

	@Override
	protected String getContentFileName() {
		return CONTENT_ANIMATION;
	}

	@Override
	protected Dialog.DialogDelegateInterface createDelegate() {
		return new LuckySlotsPayoutDialogDelegate();
	}

	@Override
	protected String getLeftButtonTitle() {
		return "";
	}

	@Override
	protected String getRightButtonTitle() {
		return "OK <";
	}

	@Override
	protected String getDialogTitle() {
		return "Welcome to Lucky Lanes!";
	}

	private class LuckySlotsPayoutDialogDelegate extends Dialog.DialogDelegate {
		@Override
		protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo animatedView, AnimationView subAnimationView, String style) {
			Animation animation;
			// Only the request for this dialog's own content file is customised.
			if (CONTENT_ANIMATION.equals(style)) {
				animation = Animation.load(CONTENT_ANIMATION, true);
				// The views are filled in order. payout0 to payout2 get one to three cherries,
				// payout3 to payout7 get three spares, balls, sevens, pins and strikes, and
				// payamount gets cost. For example, cost 50 is written as "50".
				AnimationUtils.setPropertyInAllSequences(animation, "payout0", AnimationSequence.Property.TEXT, String.valueOf(payout1Cherry));
				AnimationUtils.setPropertyInAllSequences(animation, "payout1", AnimationSequence.Property.TEXT, String.valueOf(payout2Cherries));
				AnimationUtils.setPropertyInAllSequences(animation, "payout2", AnimationSequence.Property.TEXT, String.valueOf(payout3Cherries));
				AnimationUtils.setPropertyInAllSequences(animation, "payout3", AnimationSequence.Property.TEXT, String.valueOf(payout3Spares));
				AnimationUtils.setPropertyInAllSequences(animation, "payout4", AnimationSequence.Property.TEXT, String.valueOf(payout3Balls));
				AnimationUtils.setPropertyInAllSequences(animation, "payout5", AnimationSequence.Property.TEXT, String.valueOf(payout3Sevens));
				AnimationUtils.setPropertyInAllSequences(animation, "payout6", AnimationSequence.Property.TEXT, String.valueOf(payout3Pins));
				AnimationUtils.setPropertyInAllSequences(animation, "payout7", AnimationSequence.Property.TEXT, String.valueOf(payout3Strikes));
				AnimationUtils.setPropertyInAllSequences(animation, "payamount", AnimationSequence.Property.TEXT, String.valueOf(cost));
			} else {
				animation = super.getCustomViewAnimation(animationView, animatedView, subAnimationView, style);
			}
			return animation;
		}

		@SuppressWarnings("unused")
		private void rightButton() {
			dismiss();
		}
	}
}
