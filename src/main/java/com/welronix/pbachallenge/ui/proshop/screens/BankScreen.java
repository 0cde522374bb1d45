/*
 * Shows the pin bank: a Pro Shop screen whose animation holds up to six store buttons named item0
 * to item5, each filled from the pin store's items with title, quantity or money-tree text, price,
 * image, bonus and sticker. Button slots without an item are removed from the animation, and a
 * custom view creator and updater map each storebutton view to the populator by the number in its
 * identifier. Buying a button makes a consumable purchase. The screen listens for the
 * products-loaded notification so prices can replace the loading text, stops listening when it
 * disappears and listens again, refreshing at once, when it reappears.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.layout.Layout;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;

public class BankScreen extends StoreScreen<PurchasableItem> {
	/**
	 * False until the first didAppear, which is covered by the observer added in the constructor.
	 */
	private boolean appeared;
	private static final int EXPECTED_BUTTON_COUNT = 6;
	
	public BankScreen(ProShop proShop, ProShopScene scene, ProShopTask task) {
		super(proShop, scene, "pin", "storeBank.animation", "bank", task);

		NotificationCenter.getDefaultCenter().addObserver(this, "productsLoaded", "PBAPurchasableItemProductsLoaded", null);
	}

	@Override
	protected float getScaleFactor() {
		// Computed only from static screen values, so it works when the base constructor calls it.
		// For example, 1536 height with a rounded offset of 109 gives 1427 / 1427 = 1.
		float availableHeight = Director.screenSize.height
				- Math.round(109.0f*Layout.DEFAULT_IMAGE_SCALE);
		return availableHeight / 1427.0f;
	}
	
	@Override
	protected void configureAnimation(Animation animation) {
		boolean hasTapjoy = MainApplication.getMainApplication().hasTapjoyOffers();
		// Chooses which actions sequence the bank view plays, depending on whether offers are
		// available.
		AnimationUtils.setProperty(animation, "bank", "bankActions",
				AnimationSequence.Property.SEQUENCE_NAME, (hasTapjoy ? "bankActions" : "bankActionsNoTapjoy"));
		
		super.configureAnimation(animation);
		Asserts.CSAssert(animation != null);
		Asserts.CSAssert(getAnimationView() != null);
		// getAnimationView returns the view already created by loadView, so the populator is bound
		// to the live view.
		pinPopulator.setContentViewAndAnimation(getAnimationView(), animation);
		int visibleItemsCount = pinPopulator.getItems().size();
		if (visibleItemsCount != EXPECTED_BUTTON_COUNT) {
			Log.w("There are %d pin items to display, but exactly %d items were expected.",
					visibleItemsCount, EXPECTED_BUTTON_COUNT);
		}
		// Extra slots are removed from the animation; with 4 items, item4 and item5 are removed,
		// while more than 6 items only produce the warning above.
		for (int i = visibleItemsCount; i < EXPECTED_BUTTON_COUNT; i++) {
			AnimationUtils.removeView(animation, "item"+i);
		}
	}
	
	/**
	 * Built after the base constructor has run, so it cannot be used from code that the base
	 * constructor calls.
	 */
	private PinStorePopulator pinPopulator = new PinStorePopulator();
	
	private class PinStorePopulator extends ScrollViewPopulator<PurchasableItem> {
		public PinStorePopulator() {
			super(PinStore.sharedPinStore().getItems(saveGame));
		}

		@Override
		public String getDefaultAnimationName() {
			return "button_storebuy_pins.animation";
		}

		@Override
		public void configureAnimation(Animation animation, StoreItem<PurchasableItem> item, int index) {
			super.configureAnimation(animation, item, index);
			PinStore.PinStoreItem pinStoreItem = (PinStore.PinStoreItem) item;
			
			AnimationUtils.setPropertyInAllSequences(animation, "title1",
					AnimationSequence.Property.TEXT, pinStoreItem.getTitle());
			
			// Items whose definition lacks the moneyTree key are treated as plain pin packs.
			boolean isMoneyTree=false;
			if (pinStoreItem.getItemDefinition().containsKey("moneyTree")) {
				isMoneyTree=pinStoreItem.getItemDefinition().getBoolean("moneyTree");
			}
			
			String title2;
			title2 = String.valueOf(pinStoreItem.getPurchasableItem().getQuantity(
					saveGame)); 
			if(isMoneyTree){
				int moneyTreePins = pinStoreItem.getItemDefinition().getInt("moneyTreePins");					
				// A money-tree item reads, for example, "500 Pins over 30 days" from its
				// moneyTreePins and moneyTreeDays values; any other item shows its quantity, such
				// as "250 Gold Pins".
				title2 = moneyTreePins + " Pins over " + pinStoreItem.getItemDefinition().getInt("moneyTreeDays") + " days";
			}else{				
				title2 += " Gold Pins";
			}
			AnimationUtils.setPropertyInAllSequences(animation, "title2",
					AnimationSequence.Property.TEXT, title2);

			Purchase.ProductInfo productInfo = pinStoreItem.getPurchasableItem().getIAPProduct();
			String price;
			// Without product info yet, the price shows placeholder text until productsLoaded
			// refreshes the animations.
			if (productInfo == null) {
				price = "Loading...";
			} else {
				price = productInfo.price;
				AnimationSequence upSequence = animation.getSequence("up");
				AnimatedViewInfo priceViewInfo = animation.getView("price");
				// The font is read from the price view's font-name property in the up sequence at
				// time 0, with a fixed font name as the fallback.
				Object fontNameValue = upSequence.getStringProperty(priceViewInfo, AnimationSequence.Property.FONT_NAME, 0.0f);
				String fontName = fontNameValue == null ? null : fontNameValue.toString();
				if (fontName == null) {
					fontName = "font_franchise_blkstroke_86.bfnt";
				}
				Font layoutFont = animation.getFontNamed(fontName);
				// If removing the characters the font cannot draw changes the price string, the
				// font cannot show the localised price.
				boolean fontHasCharacters = price.equals(layoutFont.removeInvalidCharacters(price));
				if (!fontHasCharacters) {
					// The font can't draw this price text, so show the price in USD instead.
					price = String.format("$%04.2f", pinStoreItem.getPurchasableItem().getCurrencyAmount(saveGame)*0.01);
				}
			}
			
			AnimationUtils.setPropertyInAllSequences(animation, "price",
					AnimationSequence.Property.TEXT, price);
			
			String image = pinStoreItem.getImage();
			String oldImage = AnimationUtils.getStringPropertyInAnySequence(
					animation, "image", AnimationSequence.Property.IMAGE_NAME);
			// The new image is registered as a substitute for the old one and set in all
			// sequences; an animation with no image view is left unchanged.
			if (oldImage != null) {
				AnimationUtils.addSubstituteImage(animation, oldImage, image);
				AnimationUtils.setPropertyInAllSequences(animation, "image",
						AnimationSequence.Property.IMAGE_NAME, image);
			} else {
				Log.d("No image in original pin animation. Skipping setting image.");
			}
			
			String bonus = pinStoreItem.getBonusText();
			if (bonus == null || bonus.length() <= 0) {
				// Iterates over a copy because views are removed from the animation inside the
				// loop; every view whose identifier starts with bonus goes when there is no bonus
				// text.
				for (AnimatedViewInfo animationView : new ArrayList<AnimatedViewInfo>(animation.getViews())) {
					if (animationView.getIdentifier().startsWith("bonus")) {
						animation.removeView(animationView);
					}
				}
			} else {
				AnimationUtils.setPropertyInAllSequences(animation, "bonusAmount",
						AnimationSequence.Property.TEXT, bonus);
			}
			
			String sticker = pinStoreItem.getSticker();
			if (sticker == null) {
				AnimationUtils.removeView(animation, "sticker");
			} else {
				Dictionary existingConfig = AnimationUtils.getStaticConfigInAnySequence(animation, "sticker");
				Dictionary stickerConfig;
				if (existingConfig == null) {
					stickerConfig = new Dictionary();
				} else {
					// The sticker's static config is built as a new Dictionary from any existing
					// one, then given an instance type and the item's style, and set in all
					// sequences.
					stickerConfig = new Dictionary(existingConfig);
				}
				stickerConfig.put("type", "instance");
				stickerConfig.put("style", sticker);
				AnimationUtils.setStaticConfigInAllSequences(animation, "sticker", stickerConfig);
			}
		}

		@Override
		public void purchaseItem(StoreItem<PurchasableItem> item) {
			Purchase.sharedInstance().purchaseConsumable(item.getPurchasableItem().getIdentifierInsideCategory());
		}
	}

	@Override
	protected PinStorePopulator getScrollViewPopulator(ScrollView scrollView, AnimationView view, AnimatedViewInfo viewInfo) {
		// All scroll views on this screen share the single pin populator, whatever view is passed
		// in.
		return pinPopulator;
	}

	@Override
	protected AnimationDelegate createDelegate() {
		AnimationDelegate result = super.createDelegate();
		result.setCustomViewCreator("storebutton", new AnimationViewCommonDelegate.CustomViewCreator() {
			@Override
			public View create(AnimationViewCommonDelegate viewDelegate,
							   String className, Dictionary viewConfig,
							   AnimationView view, AnimatedViewInfo viewInfo) {
				Asserts.CSAssert(viewInfo.getIdentifier().startsWith("item"));
				// The slot number comes from the identifier after item, so item3 maps to index 3;
				// text that isn't a number is passed with 0 as the fallback.
				int index = PropertyListFetcher.convertToInt(viewInfo.getIdentifier().substring("item".length()), 0);
				return pinPopulator.createButton(index);
			}
		});
		result.setCustomViewUpdater("storebutton", new AnimationViewCommonDelegate.CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate viewDelegate,
							   String className, Dictionary viewConfig,
							   AnimationView view, AnimatedViewInfo viewInfo, View customView) {
				// The updater expects the same item-numbered identifier and a PBAAnimationButton
				// created by the creator above.
				Asserts.CSAssert(viewInfo.getIdentifier().startsWith("item") && customView instanceof PBAAnimationButton);
				int index = PropertyListFetcher.convertToInt(viewInfo.getIdentifier().substring("item".length()), 0);
				pinPopulator.updateButton((PBAAnimationButton) customView, index);
			}
		});
		return result;
	}

	void convertPinsToTickets() {
		PinStore.sharedPinStore().convertPinsToTickets(saveGame, getScreenIdentifier());
	}

	@Override
	protected void confirmAndPurchase(PurchasableItem item) {
		Purchase.sharedInstance().purchaseConsumable(item.getIdentifierInsideCategory());
	}
	
	private void productsLoaded(Notification note) {
		pinPopulator.refreshAnimations();
	}

	@Override
	public void didDisappear() {
		// The observer is removed on every disappearance, so didAppear must add it again.
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	@Override
	public void didAppear() {
		// The first appearance only sets the flag, because the constructor already registered the
		// observer; later appearances re-register it and refresh the buttons so prices loaded in
		// the meantime are shown.
		if (appeared) {
			NotificationCenter.getDefaultCenter().addObserver(this, "productsLoaded", "PBAPurchasableItemProductsLoaded", null);
			pinPopulator.refreshAnimations();
		} else {
			appeared = true;
		}
	}

	@Override
	public boolean getHidesBannerAd() {
		// Returning true makes stretchAnimation use the larger height share when a Pro Shop banner
		// ad is present.
		return true;
	}
}
