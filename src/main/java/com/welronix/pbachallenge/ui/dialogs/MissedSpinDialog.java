/*
 * Offers to buy back a broken daily-spin streak. The cost is stored encoded as 369 minus the cost
 * and decoded both for display and when spending. Yes spends basic currency. On success it records
 * the purchase and opens the daily spinner. On failure it hands over to the purchase-error handler
 * with a retry. No opens the spinner with its dialog suppressed.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;

public class MissedSpinDialog extends ContentDialog {
	public final SaveGame saveGame;
	private static final int COST_OFFSET = 369;
	// holds COST_OFFSET minus the actual cost
	private Integer keepStreakCost;

	public MissedSpinDialog(SaveGame saveGame, int cost) {
		super(saveGame);
		this.saveGame = saveGame;
		// A negative cost is replaced with 5000 before encoding. Cost 200 is stored as 169, and
		// cost -1 is stored as 369 - 5000 = -4631.
		if (cost < 0)
			cost = 5000;
		keepStreakCost = COST_OFFSET - cost;
	}

	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new MissedSpinDialogDelegate();
	}

	protected String getContentFileName() {
		return "dialogcontent_dailyrewardmissedday.animation";
	}

	protected String getDialogTitle() {
		return "Streak Broken";
	}

	protected String getLeftButtonTitle() {
		return "No";
	}

	protected String getRightButtonTitle() {
		return "Yes";
	}

	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
		AnimationView contentView = (AnimationView) getViewWithID("content");
		Animation animation = contentView.getSequence().getAnimation();
		// Decodes the cost (369 - 169 = 200) and writes it as text into the "value" view in every
		// sequence of the content view's animation.
		AnimationUtils.setPropertyInAllSequences(animation, "value", AnimationSequence.Property.TEXT, String.valueOf(COST_OFFSET - keepStreakCost));
	}

	public class MissedSpinDialogDelegate extends Dialog.DialogDelegate {
		public MissedSpinDialogDelegate() {
			super();
		}

		@SuppressWarnings("unused")
		public void rightButton() {

			// Decodes with the literal 369, the same value as COST_OFFSET. The local variable
			// hides the field inside this method.
			final int keepStreakCost = 369 - MissedSpinDialog.this.keepStreakCost;

			Currency.CurrencyResult purchaseResult = saveGame.currency.basic.spend(keepStreakCost, "missedSpin", "keepStreak", "dailySpinner");
			if (purchaseResult != Currency.CurrencyResult.SUCCESS) {
				// The retry runnable checks the balance again and calls rightButton to try the
				// spend once more only if the balance now covers the cost.
				purchaseResult.handlePurchaseError(saveGame, 0, keepStreakCost, new Runnable() {

					@Override
					public void run() {
						if (saveGame.currency.basic.getBalance() >= keepStreakCost) {
							rightButton();
						}
					}
				});

			} else { // purchase complete (new streak, open the normal daily
						// spinner)
				Analytics.logEvent("Daily Spin Streak Purchased", String.valueOf(keepStreakCost), "ticketCost");
				// After a successful spend, the dialog is dismissed first. The streak purchase is
				// then recorded before the normal spinner opens.
				dismiss();
				saveGame.dailySpin.purchasedKeepStreak();
				saveGame.dailySpin.openDailySpinner();
			}
		}

		@Override
		public void leftButton() {
			dismiss();
			// Declining still opens the daily spinner, passing true to suppress its dialog.
			saveGame.dailySpin.openDailySpinnerSuppressDialog(true);
		}
	}
}
