/*
 * Offers a mulligan in exchange for watching a video ad, with a countdown from 30 that cancels the
 * offer when it reaches zero. The constructor preloads the ad and stores the texts and callback,
 * and display() fills in the texts and starts the countdown. The buttons and the timer only record
 * an action and dismiss. The delegate acts on that action once a sequence finishes, either playing
 * the ad or reporting false. The callback receives true only when the ad completes.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.RepeatAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;

/**
 * This shows a dialog where a user can choose to either watch a video ad for
 * a mulligan or decline it. The offer is cancelled when the countdown runs
 * out.
 *
 */
public class MulliganDialog extends Dialog {
	/**
	 * Pending choice, read by the delegate when a sequence finishes. Its default 0 equals
	 * ACTION_NONE, so a finished sequence does nothing until a button or the timer sets it.
	 */
	private int action;
	private String titleText, warningText, retryText, dismissText;
	private MulliganDialogCallback completion;
	private MulliganDelegate delegate;
	private int secondsRemaining = 30;

	public MulliganDialog(SaveGame saveGame, String title, String warning,
			String retry, String dismiss, MulliganDialogCallback callback) {
		super(saveGame);
		titleText = title;
		warningText = warning;
		retryText = retry;
		dismissText = dismiss;
		completion = callback;
		AdManager.preloadAd(saveGame, AdManager.Point.MULLIGAN_WATCH_VIDEO);
	}

	@Override
	protected String getAnimationFileName() {
		return "dialog_mulligan.animation";
	}

	@Override
	protected Dialog.DialogDelegate createDelegate() {
		// Kept in a field because the countdown in display() calls timeUp() on it, which the base
		// delegate type does not declare.
		delegate = new MulliganDelegate();
		return delegate;
	}

	@Override
	public void display() {
		super.display();
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogTitle",
				AnimationSequence.Property.TEXT, titleText);
		AnimationUtils.setPropertyInAllSequences(getAnimation(),
				"dialogContentSmall", AnimationSequence.Property.TEXT,
				warningText);
		AnimationUtils.setPropertyInAllSequences(getAnimation(),
				"dialogContentLarge1", AnimationSequence.Property.TEXT,
				retryText);
		// Each repetition waits one unit, decrements, and shows the remaining count zero-padded,
		// so 30 becomes 29 and shows ":29". The repeat count is read here as 30, so the 30th tick
		// shows ":00" and calls timeUp().
		addAction(new RepeatAction(new SequenceAction(new WaitAction(1),
				new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						secondsRemaining--;
						com.welronix.pbachallenge.util.AnimationUtils
								.setPropertyInAllSequences(
										getAnimation(),
										"dialogContentSmall1",
										AnimationSequence.Property.TEXT,
										String.format(":%02d",
												secondsRemaining));
						if (secondsRemaining == 0) {
							delegate.timeUp();
						}
					}
				})), secondsRemaining));
	}

	private class MulliganDelegate extends DialogDelegate {
		private static final int ACTION_NONE = 0;
		private static final int ACTION_WATCH = 1;
		private static final int ACTION_CANCEL = 2;

		@Override
		public void didFinishSequence(AnimationView view,
				AnimationSequence sequence) {
			super.didFinishSequence(view, sequence);
			// Any other recorded action is cancel, from the left button or the timer, and reports
			// false.
			if (action == ACTION_WATCH) {
				watchVideo();
			} else if (action != ACTION_NONE) {
				finish(false);
			}
		}

		@Override
		public void applyStaticConfig(AnimationView view,
				AnimatedViewInfo viewInfo, View realView) {
			super.applyStaticConfig(view, viewInfo, realView);
			if (viewInfo.getIdentifier().equals("button_grey_L")) {
				((AnimationButton) realView).setTitle(dismissText);
			}
		}

		@Override
		public void leftButton() {
			action = ACTION_CANCEL;
			dismiss();
		}

		@SuppressWarnings("unused" /* used as action callback */)
		private void watch() {
			action = ACTION_WATCH;
			dismiss();
		}

		public void timeUp() {
			action = ACTION_CANCEL;
			dismiss();
		}

		private void watchVideo() {
			AdManager.watchAd(saveGame, AdManager.Point.MULLIGAN_WATCH_VIDEO,
					new AdManager.WatchAdResultListener() {
						@Override
						public void watchAdFinished(SaveGame saveGame,
								String displayedAdType, AdManager.WatchAdResult result) {
							// Only COMPLETED grants the mulligan. An unavailable video offers a
							// retry instead of failing at once.
							switch (result) {
							case COMPLETED:
								finish(true);
								break;
							case CONTENT_UNAVAILABLE:
								final AnimationDialog dialog = AnimationDialog
										.createDialog(
												null,
												"Video unavailable",
												"Unable to load video.",
												"Try again?", "Retry", "Cancel");
								dialog.showNonModal(new Runnable() {
									@Override
									public void run() {
										if (dialog.getResult() == DialogView.DialogResult.OK) {
											// Retry calls watchVideo() again, so the prompt can
											// repeat for as long as the player keeps choosing
											// Retry.
											watchVideo();
										} else {
											finish(false);
										}
									}
								});
								break;
							default:
								// every other result is a fail in this
								// case
								finish(false);
								break;
							}
						}
					});
		}

		private void finish(boolean watched) {
			// Clearing the callback after its first run means a later sequence end or failure path
			// cannot report a second result.
			if (completion != null) {
				completion.run(watched);
				completion = null;
			}
		}
	}

	public static interface MulliganDialogCallback {
		/**
		 * called once when the dialog is done
		 * 
		 * @param watchedVideo
		 *            whether the user watched a video
		 */
		void run(boolean watchedVideo);
	}
}
