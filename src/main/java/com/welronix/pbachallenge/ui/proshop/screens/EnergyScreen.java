/*
 * Shows the pro shop's energy page. It has a scrolling list of energy items and a separate refill
 * button, and the button's price and enabled state follow the refill cost for the current save.
 * List taps and refill() both go to confirmAndPurchase. That method asks the player in a dialog to
 * confirm either raising maximum energy or a full recharge, then gives the item to the shared
 * EnergyStore with a callback that shows a result dialog. willAppear subscribes to energy-changed
 * notifications from saveGame.energy and willDisappear removes that subscription, so the two calls
 * must stay paired.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class EnergyScreen extends StoreScreen<EnergyStore.EnergyPurchasableItem> {

	/**
	 * The view creator, the view updater and the lookup in updateRefillButton all find the refill
	 * button by this identifier.
	 */
	private static final String REFILL_BUTTON_IDENTIFIER = "button_refill1";
	
	/**
	 * Field initializers run after the super constructor returns, so the populator's item query
	 * sees saveGame as the superclass left it.
	 */
	private EnergyStorePopulator energyPopulator = new EnergyStorePopulator();
	/**
	 * The item is fetched once, but its price is read again from saveGame each time it is needed,
	 * so cost changes still show.
	 */
	private EnergyStore.EnergyPurchasableItem refillItem;

	public EnergyScreen(ProShop proShop, ProShopScene proShopScene,
			ProShopTask initialTask) {
		super(proShop, proShopScene, "energy", "storeMain.animation", "energy", initialTask);
		this.refillItem = EnergyStore.sharedEnergyStore().getRefillItem(saveGame);
	}

	@Override
	protected EnergyStorePopulator getScrollViewPopulator(ScrollView scrollView, AnimationView energyAnimationView, AnimatedViewInfo scrollViewInfo) {
		// The same populator comes back on every call, and the arguments are ignored.
		return energyPopulator;
	}

	void refill() {
		confirmAndPurchase(this.refillItem);
	}
	
	@Override
	protected void confirmAndPurchase(final EnergyStore.EnergyPurchasableItem item) {
		// While a purchase is in progress, new requests are dropped without notice.
		// beginPurchasingItem sets that state, and showDialog returns the player's choice
		// directly.
		if (getItemBeingPurchased() == null) {
			beginPurchasingItem(item);
			final EnergyStore store = EnergyStore.sharedEnergyStore();
			int cost = item.getCurrencyAmount(saveGame);
			String title;
			String message;
			boolean success;
			if (item.isUpgrade()) {
				int addEnergy = item.getQuantity(saveGame);
				title = "Increase Max *";
				// For example, a maximum of 100, addEnergy 25 and cost 10 give "Increase your
				// maximum * to 125 for 10 ^?".
				message = "Increase your maximum * to " + (saveGame.energy.getMaximumEnergy() + addEnergy) + " for " + cost + " ^?";
				DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, title, message, "Upgrade > Now?", "Upgrade", "Later");				
				// Only OK counts as a confirmation; any other result buys nothing.
				success = result == DialogView.DialogResult.OK;
				if (success) {
					// The callback reads getMaximumEnergy when it runs, so it reports the maximum
					// the save holds after the purchase.
					store.buyItem(saveGame, item, getSource(), null, new Runnable() {
						public void run() {
							AnimationDialog.showDialog(saveGame, "Max * Increased", "Maximum * increased to " + saveGame.energy.getMaximumEnergy() + ".", "> Upgrade Complete", "OK", null);
						}
					});
				}
			} else {
				title = "Recharge *";
				message = "Completely recharge * for " + cost + " ^?";
				DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, title, message, "Recharge > Now?", "Yes", "Later");
				success = result == DialogView.DialogResult.OK;
				if (success) {
					store.buyItem(saveGame, item, getSource(), null, new Runnable() {
						public void run() {
							AnimationDialog.showDialog(saveGame, "* Recharged", "* fully charged.", "> Recharged", "OK", null);
						}
					});
				}
			}
			// This runs whether the player confirmed or declined, so the in-progress state set
			// earlier is always cleared.
			finishPurchasingItem();
		}
	}
	
	@Override
	public void willAppear() {
		// The observer is named by method string and filtered to notifications sent by
		// saveGame.energy.
		NotificationCenter.getDefaultCenter().addObserver(this, "updateRefillButton", "PBAEnergyManagerEnergyChanged", saveGame.energy);
		// Before the view loads, the creator and updater set up the button instead. Passing null
		// is fine because the handler never reads the notification.
		if (isViewLoaded()) {
			updateRefillButton((Notification)null);
		}
	}

	@Override
	protected AnimationDelegate createDelegate() {
		AnimationDelegate delegate = super.createDelegate();
		// A refill that costs 0 starts with its button disabled.
		delegate.setViewCreator(REFILL_BUTTON_IDENTIFIER, new AnimationViewCommonDelegate.CustomViewCreator() {
			
			@Override
			public View create(AnimationViewCommonDelegate animationViewCommonDelegate, String type, Dictionary properties, AnimationView animationView, AnimatedViewInfo viewInfo) {
				PBAAnimationButton button = new PBAAnimationButton();
				button.setDisabled(refillItem.getCurrencyAmount(saveGame) == 0);
				return button;
			}
		} );
		delegate.setViewUpdater(REFILL_BUTTON_IDENTIFIER, new AnimationViewCommonDelegate.CustomViewUpdater() {
			
			@Override
			public void update(AnimationViewCommonDelegate animationViewCommonDelegate, String type, Dictionary properties, AnimationView animationView, AnimatedViewInfo viewInfo, View theView) {
				// The common update runs first, so the price and disabled state set next win over
				// it.
				animationViewCommonDelegate.updateCustomView(type, properties, animationView, viewInfo, theView);
				if (theView instanceof PBAAnimationButton) {
					updateRefillButton((PBAAnimationButton)theView);
				} else {
					Asserts.CSAssert(false, "Refill button wrong type: %s", theView);
				}
			}
		});
		return delegate;
	}
	
	@Override
	public void willDisappear() {
		// Stops refreshes while the screen is hidden; it matches the registration in willAppear.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAEnergyManagerEnergyChanged", null);
	}
	
	/**
	 * This needs a loaded view. If the button is missing or is some other type, the method asserts
	 * and changes nothing.
	 */
	private void updateRefillButton(Notification n) {
		View view = getView();
		View v = view.getViewWithID(REFILL_BUTTON_IDENTIFIER);
		if (v instanceof PBAAnimationButton) {
			updateRefillButton((PBAAnimationButton)v);
		} else {
			Asserts.CSAssert(false, "Refill button missing or wrong type: %s", view);
		}
	}
	
	private void updateRefillButton(PBAAnimationButton refillButton) {
		int cost = refillItem.getCurrencyAmount(saveGame);
		// For example, a cost of 15 enables the button and writes "15" into the price text of
		// every sequence.
		refillButton.setDisabled(cost == 0);
		AnimationUtils.setPropertyInAllSequences(refillButton.getAnimation(), "price", AnimationSequence.Property.TEXT, String.valueOf(cost));
	}



	/**
	 * The item list is taken from the shared store once, when the populator is constructed.
	 */
	private class EnergyStorePopulator extends ScrollViewPopulator<EnergyStore.EnergyPurchasableItem> {

		private EnergyStorePopulator() {
			super(EnergyStore.sharedEnergyStore().getItems(saveGame));
		}

		@Override
		public String getDefaultAnimationName() {
			return "button_storebuy_energy.animation";
		}
		
		@Override
		public void configureAnimation(Animation animation, StoreItem<EnergyStore.EnergyPurchasableItem> storeItem, int index) {
			super.configureAnimation(animation, storeItem, index);
			
			AnimationUtils.setPropertyInAllSequences(animation, "price", AnimationSequence.Property.TEXT, String.valueOf(storeItem.getPurchasableItem().getCurrencyAmount(saveGame)));
			
			if (storeItem.getPurchasableItem().isUpgrade()) {
				// Only upgrade items get a title, for example quantity 25 becomes "+25" over "MAX
				// ENERGY" on a second line. Recharge items keep the animation's own title.
				AnimationUtils.setPropertyInAllSequences(animation, "title", AnimationSequence.Property.TEXT, "+" + storeItem.getPurchasableItem().getQuantity(saveGame) + "\nMAX ENERGY");
			}
			
			// The energy-image animation view may need to have its sequence name replaced with a special one.
			String replacementSequence = ((EnergyStore.EnergyStoreItem)storeItem).getDisplaySequence();
			AnimatedViewInfo energySequenceView = animation.getView("energy");
			if (replacementSequence != null) {
				// The sequence is swapped only when the "energy" view exists and is an animation
				// view; otherwise a warning is logged and the default stays.
				if (energySequenceView != null && energySequenceView.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW) {
					AnimationUtils.setPropertyInAllSequences(animation, "energy", AnimationSequence.Property.SEQUENCE_NAME, replacementSequence);
				} else {
					Log.w("energy view has wrong type or is missing and replacement sequence is specified: %s", storeItem);
				}
			}
			String bonus = ((EnergyStore.EnergyStoreItem)storeItem).getBonusText();
			if (bonus != null && bonus.length() > 0) {
				AnimationUtils.setPropertyInAllSequences(animation, "bonusAmount", AnimationSequence.Property.TEXT, bonus);
			} else {
				// The loop runs over a copy so removeView can change the animation's view list
				// during iteration. Every view whose identifier starts with "bonus", including
				// "bonusAmount", is removed when there is no bonus text.
				List<AnimatedViewInfo> views = new ArrayList<AnimatedViewInfo>(animation.getViews());
				for (AnimatedViewInfo view : views) {
					if (view.getIdentifier().startsWith("bonus")) {
						animation.removeView(view);
					}
				}
			}
			// On-sale items play the "sale" sequence; other items get a null sequence name.
			AnimationUtils.setPropertyInAllSequences(animation, "sale", AnimationSequence.Property.SEQUENCE_NAME, (storeItem.getOnSale() ? "sale" : null));
		}
		
		@Override
		public void purchaseItem(StoreItem<EnergyStore.EnergyPurchasableItem> storeItem) {
			// List taps go through the same confirmation path as the refill button.
			confirmAndPurchase(storeItem.getPurchasableItem());
		}
	}

	

}
