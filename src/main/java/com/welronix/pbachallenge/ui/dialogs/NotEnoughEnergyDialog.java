/*
 * Tells the player they lack the energy to play and offers either a refill or a max-energy
 * upgrade, whichever the energy store picks for the required fee. The static entry point shows
 * this animated dialog, or a plain dialog linking to the pro shop when the app config turns
 * showTutorialEnergyDialog off. The buttons record an action and dismiss. After a sequence
 * finishes, the delegate opens the shop or buys the item. Once the top bar's energy bar stops
 * animating, it runs the pending completion only if energy now covers the fee.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.sauron.Sauron;
import com.welronix.ui.Director;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;

public class NotEnoughEnergyDialog extends Dialog {
	private static final String REQUIRED = "You need %d * to play";
	private static final String REFILL = "Refill for %d ^ now?";
	private static final String UPGRADE = "Upgrade Max * for %d ^ now?";

	public static void displayNotEnoughEnergyDialog(SaveGame saveGame,
			int requiredFee, Runnable completionBlock) {
		boolean showTutorialEnergyDialog = true;
		Dictionary appConfig = Sauron.getAppConfig();
		// With no app config, or no such key, the animated dialog is shown.
		if (appConfig != null) {
			showTutorialEnergyDialog = appConfig.getBoolean(
					"showTutorialEnergyDialog", true);
		}
		if (!showTutorialEnergyDialog) {
			DialogView.DialogResult result = AnimationDialog.showDialog(saveGame,
					"Not enough *", String.format(REQUIRED, requiredFee),
					"Get more > now?", "Yes", "Don't play");
			// The plain dialog's result is read straight from showDialog, and only OK opens the
			// shop.
			if (result == DialogView.DialogResult.OK) {
				saveGame.getProShop().openToViewItem(
						EnergyStore.sharedEnergyStore()
								.getPurchasableItemForRequiredEnergy(saveGame,
										requiredFee), "insufficientEnergyDialog");
			}
		} else {
			new NotEnoughEnergyDialog(saveGame, requiredFee, completionBlock)
					.display();
		}
	}

	private int action;
	private Runnable runOnEnoughEnergy;
	private int requiredFee;
	public final SaveGame saveGame;
	/**
	 * Chosen once at construction for the fee. Its isUpgrade() sets refilling, which picks the
	 * animation file and the cost text.
	 */
	EnergyStore.EnergyPurchasableItem energyStorePurchase;
	private boolean refilling;

	// holds the delegate while it waits for the refill animation to finish
	private static Object refillListener;

	private NotEnoughEnergyDialog(final SaveGame saveGame, int fee,
			Runnable completionBlock) {
		super(saveGame);
		this.saveGame = saveGame;
		this.runOnEnoughEnergy = completionBlock;
		this.requiredFee = fee;
		energyStorePurchase = EnergyStore.sharedEnergyStore()
				.getPurchasableItemForRequiredEnergy(saveGame, fee);
		refilling = !energyStorePurchase.isUpgrade();

		if (refilling) {
			// Only the refill price is kept in step with energy changes. These registrations are
			// removed in the delegate's dismiss().
			NotificationCenter.getDefaultCenter().addObserver(this,
					"updateCost",
					"PBAEnergyManagerEnergyChanged",
					saveGame.energy);
		}
	}

	@Override
	protected String getAnimationFileName() {
		return refilling ? "dialog_notEnough_refill.animation"
				: "dialog_notEnough_maxEnergy.animation";
	}

	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new NotEnoughEnergyDelegate();
	}

	@Override
	public void display() {
		super.display();
		addAction(new BackgroundColorAction(this, getAnimationView()
				.getSequence().getDuration(), new RGBAColor(0, 0, 0, .75f)));
		AnimationUtils.setPropertyInAllSequences(getAnimation(),
				"dialogContentSmall", AnimationSequence.Property.TEXT,
				String.format(REQUIRED, requiredFee));
		// Refill text goes through updateCost(), the same path the energy-changed notification
		// uses.
		if (refilling) {
			updateCost(null);
		} else {
			AnimationUtils.setPropertyInAllSequences(getAnimation(),
					"dialogContentLarge", AnimationSequence.Property.TEXT,
					String.format(UPGRADE, energyStorePurchase
							.getCurrencyAmount(saveGame)));
		}
	}

	@SuppressWarnings("unused" /* run as a NotificationCenter callback */)
	private void updateCost(Notification note) {
		// The notification can arrive while no animation exists, so the text is set only when one
		// does.
		if (getAnimation() != null) {
			AnimationUtils.setPropertyInAllSequences(getAnimation(),
					"dialogContentLarge", AnimationSequence.Property.TEXT,
					String.format(REFILL, energyStorePurchase
							.getCurrencyAmount(saveGame)));
		}
	}

	private class NotEnoughEnergyDelegate extends DialogDelegate {
		private static final int ACTION_NONE = 0;
		private static final int ACTION_STORE = 1;
		private static final int ACTION_REFILL = 2;

		@Override
		public void didFinishSequence(AnimationView view,
				AnimationSequence sequence) {
			super.didFinishSequence(view, sequence);
			// ACTION_NONE, the default, matches no case, so a declined dialog just closes.
			switch (action) {

			case ACTION_STORE:
				// open the pro shop to the energy item that covers the fee
				saveGame.getProShop().openToTask(
						ProShopTask
								.createViewItemTask(
										EnergyStore
												.sharedEnergyStore()
												.getPurchasableItemForRequiredEnergy(
														saveGame,
														requiredFee),
										"insufficientEnergyDialog"),
						new Runnable() {
							@Override
							public void run() {
								onFinish();
							}
						});
				break;
			case ACTION_REFILL:
				// Both the retrier and the onFinish runnable are handed to buyItem for it to call.
				EnergyStore.sharedEnergyStore().buyItem(saveGame,
						energyStorePurchase, "insufficientEnergyDialog",
						makeRetrier(), new Runnable() {
							@Override
							public void run() {
								onFinish();
							}
						});
				break;

			}
		}

		private void listenForRefillAnimationComplete() {
			refillListener = this;
			// Input stays off on the key window until the energy bar posts powerBarFillFinished,
			// and refillAnimationComplete() turns it back on.
			Director.getKeyWindow().setInteractionEnabled(false);
			NotificationCenter.getDefaultCenter().addObserver(this,
					"refillAnimationComplete",
					"powerBarFillFinished",
					TopBar.getSharedTopBar().getEnergyBar());
		}

		@SuppressWarnings("unused" /* run as a NotificationCenter callback */)
		private void refillAnimationComplete(Notification notification) {
			refillListener = null;
			Director.getKeyWindow().setInteractionEnabled(true);
			NotificationCenter.getDefaultCenter().removeObserver(this,
					"powerBarFillFinished",
					TopBar.getSharedTopBar().getEnergyBar());

			// Checked again because a shop visit or purchase can still leave energy short. For
			// example, 3 energy against a fee of 5 runs nothing.
			if (runOnEnoughEnergy != null
					&& saveGame.energy.getEnergy() >= requiredFee) {
				Director.runOnMainThread(runOnEnoughEnergy);
			}
		}

		// after a store action, run the pending action once the energy bar
		// has finished filling, if there is enough energy now
		private void onFinish() {
			if (runOnEnoughEnergy != null) {
				// Waiting keeps the pending action from starting while the bar is still filling.
				// Otherwise it completes at once with a null notification.
				if (TopBar.getSharedTopBar().getEnergyBar().isAnimating()) {
					listenForRefillAnimationComplete();
				} else {
					refillAnimationComplete(null);
				}
			}
		}

		@Override
		public void leftButton() {
			action = ACTION_NONE;
			dismiss();
		}

		@Override
		public void dismiss() {
			// Removed before closing, so updateCost stops firing once the dialog starts to close.
			NotificationCenter.getDefaultCenter().removeObserver(
					NotEnoughEnergyDialog.this);
			super.dismiss();
			addAction(new BackgroundColorAction(NotEnoughEnergyDialog.this,
					getAnimationView().getSequence().getDuration(),
					new RGBAColor(0, 0, 0, 0)));
		}

		private void rightButton() {
			action = ACTION_STORE;
			dismiss();
		}

		private void refill() {
			action = ACTION_REFILL;
			dismiss();
		}

		private Runnable makeRetrier() {
			return new Runnable() {

				@Override
				public void run() {
					// If energy is still short, a fresh not-enough-energy flow starts with the
					// same fee and completion.
					if (saveGame.energy.getEnergy() >= requiredFee) {
						onFinish();
					} else {
						NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(
								saveGame, requiredFee, runOnEnoughEnergy);
					}
				}
			};
		}
	}
}
