/*
 * Shows a wait screen while the other player is unresponsive, counting down whole seconds and then
 * showing the Finish Alone and Leave Game buttons. A tick scheduled on the main thread decrements
 * the counter, updates the label, and schedules the next tick while the dialog is visible.
 * getTimeRemaining() separately works out fractional time from the clock.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.os.SystemClock;

import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.DialogView;

public class MultiplayerSyncDialog extends AnimationDialog {
	int timeRemaining = 60;
	long timerStartTime = 0;
	float initialTimeRemaining;

	public MultiplayerSyncDialog(float timeout) {
		super(
				DialogView.DialogType.CUSTOM,
				"Waiting for other player. They may have left the game or the connection may have failed. "
						+ "You can force them to forfeit and finish this game alone when the timer expires "
						+ "(or you can keep waiting.)",
				null, "Waiting...", "Waiting..." + (int) Math.ceil(timeout) + "s", "Finish Alone", "Leave Game");
		// Rounded up, so a fractional timeout such as 59.2 counts down from 60.
		timeRemaining = (int) Math.ceil(timeout);
		this.initialTimeRemaining = timeout;
		// hide the buttons until the timer expires
		dialogView.getViewWithID("button_grey_L").setVisible(false);
		dialogView.getViewWithID("button_blue_R").setVisible(false);
	}

	@Override
	public DialogView showModal() {
		return super.showModal(new Runnable() {
			@Override
			public void run() {
				timerStartTime = SystemClock.elapsedRealtime();
				continueCountdown();
			}
		});
	}

	@Override
	public void showNonModal(Runnable onClose) {
		// Unlike showModal(), the clock and the first tick start here before the dialog is shown.
		timerStartTime = SystemClock.elapsedRealtime();
		continueCountdown();
		super.showNonModal(onClose);
	}

	private void continueCountdown() {
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				timeRemaining--;
				// With a timeout of 3, the ticks show 2s and then 1s, and the third tick reaches 0
				// and switches to the final text and the buttons.
				if (timeRemaining > 0) {
					AnimationUtils.setPropertyInAllSequences(dialogAnimation,
							"dialogContentLarge", AnimationSequence.Property.TEXT, "Waiting..."
									+ timeRemaining + "s");
					if (isVisibleOnScreen()) {
						continueCountdown();
					}
				} else {
					AnimationUtils.setPropertyInAllSequences(dialogAnimation,
							"dialogContentSmall", AnimationSequence.Property.TEXT,
							"Click \"Finish Alone\" to force the other player to lose "
									+ "and continue this game alone.");
					AnimationUtils.setPropertyInAllSequences(dialogAnimation,
							"dialogContentLarge", AnimationSequence.Property.TEXT, "Waiting...");

					dialogView.getViewWithID("button_grey_L").setVisible(true);
					dialogView.getViewWithID("button_blue_R").setVisible(true);
				}
			}
		}, 1);
	}

	public float getTimeRemaining() {
		if (timerStartTime == 0) {
			return initialTimeRemaining;
		} else {
			long now = SystemClock.elapsedRealtime();
			// Elapsed milliseconds times .001 gives seconds, so an initial 10 with 4500 ms elapsed
			// returns 5.5, floored at 0. Before any timer start, the full timeout is returned.
			return Math.max(0, initialTimeRemaining - (now - timerStartTime)
					* .001f);
		}
	}
}
