package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.CarouselButton;
import com.welronix.pbachallenge.ui.CarouselItem;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.DialogView;
import com.welronix.util.NotificationCenter;

import java.util.List;

/**
 * Wraps a quickplay store item, or a bare name and image, for display and purchase in the
 * quickplay carousels. An item without a store item counts as unlocked, costs 0 and has no
 * unlockable identifier.
 */
public class QuickplayContentItem {
	
	/**
	 * The placeholder image in the button animation that is replaced with this item's image
	 */
	private static final String PLACEHOLDER_IMAGE_NAME = "location_quickplay_chameleon.ctx";
	
	/**
	 * The notification to post when an item is purchased
	 */
	public static final String QUICKPLAY_ITEM_PURCHASED_NOTIFICATION = "CSQuickplayContentItemPurchased";
	
	/**
	 * The item whose content this object is managing
	 */
	private QuickplayItemsStore.QuickplayStoreItem item;
	
	/**
	 * These fields can override information from the item
	 */
	private String nameOverride, imageOverride;
	
	/**
	 * Constructs an item based on a store item
	 * @param theItem The QuickplayStoreItem to base this on
	 */
	public QuickplayContentItem(QuickplayItemsStore.QuickplayStoreItem theItem) {
		this.item = theItem;
	}
	
	/**
	 * Constructs an item that is not associated with a store item, so a name and image
	 * have to be provided.
	 * @param name The name to use
	 * @param image The image to use
	 */
	public QuickplayContentItem(String name, String image) {
		// No store item here, so these overrides are the only source of the title and image.
		nameOverride = name;
		imageOverride = image;
	}
	
	/**
	 * Gets the identifier of the unlockable that this item represents, which can be used for
	 * loading objects like Location
	 * @return The unlockable identifier, or null if there is no store item
	 */
	public String getUnlockableIdentifier() {
		return item == null ? null : item.getPurchasableItem().getIdentifierInsideCategory();
	}
	
	/**
	 * Gets the StoreItem that this object represents
	 * @return The StoreItem
	 */
	public QuickplayItemsStore.QuickplayStoreItem getItem() {
		return item;
	}

	/**
	 * Tells whether the item has been purchased
	 * @param saveGame The SaveGame object whose data to use
	 * @return true if the item has already been purchased
	 */
	public boolean isUnlocked(SaveGame saveGame) {
		// With no store item there is nothing to buy, so the item is treated as already owned.
		return item == null ? true : item.getPurchasableItem().isUnlocked(saveGame);
	}
	
	/**
	 * Gets the price of this item
	 * @param saveGame The SaveGame object whose data to use
	 */
	public int getPrice(SaveGame saveGame) {
		return item == null ? 0 : item.getPurchasableItem().getCurrencyAmount(saveGame);
	}
	
	/**
	 * Gets the string to display as the name of this item
	 * @return The item name
	 */
	public String getTitle() {
		// The override wins over the store item's title. The result is null only when neither is
		// set.
		return nameOverride != null ? nameOverride : (item != null ? item.getTitle() : null);
	}
	
	/**
	 * Get the image to display for a card that represents this item
	 * @return The image name
	 */
	public String getImage() {
		return imageOverride != null ? imageOverride : (item != null ? item.getImage() : null);
	}

	/**
	 * Gets whether the price (as displayed with getPrice()) includes the purchase of oil.
	 * @param saveGame The SaveGame object whose data to use
	 * @return true if the price includes oil, false if not
	 */
	public boolean getPriceIncludesOil(SaveGame saveGame) {
		// The price includes oil only while the bundled required purchase is still locked. Once
		// that purchase is owned, this returns false.
		QuickplayItemsStore.QuickplayPurchasableItem otherItem = item == null ? null : item.getPurchasableItem().getIncludedRequiredPurchase();
		return otherItem != null && !otherItem.isUnlocked(saveGame);
	}

	/**
	 * Gets the type string to use for this item, for logging to analytics servers
	 * @return The type string
	 */
	public String getAnalyticsGoodType() {
		// Stays "error" when there is no store item or the type matches none of the cases below.
		String analyticsGoodType = "error";
		if (item != null) {
			switch (item.getPurchasableItem().getType()) {
			case OPPONENT:
				analyticsGoodType = "opponent";
				break;
			case LOCATION:
				analyticsGoodType = "location";
				break;
			case OIL_PATTERN:
				analyticsGoodType = "oil";
				break;
			}
		}
		return analyticsGoodType;
	}

	/**
	 * Gets the text to display describing how much money you save not buying this item individually
	 * @return The text to display
	 */
	public String getSaveAmount() {
		return item == null ? null : item.getBonusText();
	}

	/**
	 * Gets all the opponents to show. Hidden opponents are only included if they are already unlocked.
	 * @param saveGame The SaveGame object to check for whether the opponents have been purchased
	 * @param outputList The list to add the information to
	 */
	public static void createOpponentQuickplayItems(SaveGame saveGame, List<QuickplayContentItem> outputList) {
		createItems(saveGame, outputList, QuickplayItemsStore.getStore(Unlockables.Type.OPPONENT));
	}

	/**
	 * Gets all the locations to show. Hidden locations are only included if they are already unlocked.
	 * @param saveGame The SaveGame object to check for whether the locations have been purchased
	 * @param outputList The list to add the information to
	 */
	public static void createQuickplayLocations(SaveGame saveGame, List<QuickplayContentItem> outputList) {
		createItems(saveGame, outputList, QuickplayItemsStore.getStore(Unlockables.Type.LOCATION));
	}

	/**
	 * Gets all the oil patterns to show. Hidden oil patterns are only included if they are already unlocked.
	 * @param saveGame The SaveGame object to check for whether the oil patterns have been purchased
	 * @param outputList The list to add the information to
	 */
	public static void createQuickplayOilPatterns(SaveGame saveGame, List<QuickplayContentItem> outputList) {
		createItems(saveGame, outputList, QuickplayItemsStore.getStore(Unlockables.Type.OIL_PATTERN));
	}

	/**
	 * Hidden items are skipped unless already unlocked, so owned hidden content still appears.
	 * Items are appended to outputList without clearing it first.
	 */
	private static void createItems(SaveGame saveGame, List<QuickplayContentItem> outputList, QuickplayItemsStore store) {
		for (StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> item : store.getItems(saveGame)) {
			if (!item.isHidden() || item.getPurchasableItem().isUnlocked(saveGame)) {
				outputList.add(new QuickplayContentItem((QuickplayItemsStore.QuickplayStoreItem)item));
			}
		}
	}
	
	/**
	 * Create a CarouselItem that represents this item. The CarouselItem's tag is set to the index parameter.
	 * @param saveGame The SaveGame object to check for whether the item has been purchased.
	 * @param target The target to call when the item is pressed
	 * @param action The action to send when the item is pressed
	 * @param index The tag to set on the CarouselItem view
	 * @return A CarouselItem displaying this item
	 */
	public CarouselItem createCarouselItemView(SaveGame saveGame, Object target, String action, int index) {
		CarouselButton itemContentView = createCarouselButton(saveGame, target, action, index);
		CarouselItem carouselItemView = new CarouselItem();
		carouselItemView.tag = index;
		carouselItemView.addSubview(itemContentView);
		return carouselItemView;
	}

	/**
	 * Create a CarouselButton that represents this item. The CarouselButton's tag is set to the index parameter.
	 * @param saveGame The SaveGame object to check for whether the item has been purchased.
	 * @param target The target to call when the item is pressed
	 * @param action The action to send when the item is pressed
	 * @param index The tag to set on the CarouselButton view
	 * @return A CarouselButton displaying this item
	 */
	public CarouselButton createCarouselButton(SaveGame saveGame, Object target, String action, int index) {
		// A locked circuit-only item cannot be bought here, so it gets the not-for-sale animation.
		boolean notForSale = !isUnlocked(saveGame) && item.isCircuitOnly();
		// The animation is filled in before the button receives it, so the first frame already
		// shows this item's image and price.
		final Animation buttonAnimation = Animation.load(notForSale ? "quickplay_item_not_for_sale.animation" : "quickplay_item.animation", true);
		updateAnimation(saveGame, buttonAnimation);
		CarouselButton itemContentView = new CarouselButton((Animation)null);
		// The button is disabled when there is nothing to buy: the item is already owned or can
		// only be earned on the circuit.
		itemContentView.setDisabled(isUnlocked(saveGame) || item.isCircuitOnly());
		itemContentView.setAnimation(buttonAnimation);
		itemContentView.setTarget(target, action);
		itemContentView.tag = index;
		return itemContentView;
	}

	/**
	 * Update a CarouselButton that represents this item. This should be called after createCarouselButton.
	 * @param saveGame The SaveGame object to check for whether the item has been purchased.
	 * @param button The button to update
	 */
	public void updateCarouselButton(SaveGame saveGame, CarouselButton button) {
		updateAnimation(saveGame, button.getAnimation());
	}

	/**
	 * Safe to call again on an existing button's animation. Each call rewrites the image, the cost
	 * text and the savings text from the current save data.
	 */
	private void updateAnimation(SaveGame saveGame, final Animation buttonAnimation) {
		String image = getImage();
		// replace the placeholder image with the image from this item
		AnimationUtils.addSubstituteImage(buttonAnimation, PLACEHOLDER_IMAGE_NAME, image);
		AnimationUtils.setPropertyInAllSequences(buttonAnimation, "itemImage", AnimationSequence.Property.IMAGE_NAME, image);
		// The "^" prefix is placed before the pin count, matching the "^" in the purchase prompt.
		// For example, a price of 250 is shown as "^250".
		AnimationUtils.setPropertyInAllSequences(buttonAnimation, "itemCost", AnimationSequence.Property.TEXT, "^" + String.valueOf(getPrice(saveGame)));
		String saveAmount = getSaveAmount();
		// An empty bonus text is treated the same as none, so no empty savings label is shown.
		if (saveAmount == null || saveAmount.length() == 0) {
			// no savings to show, so remove the savings views
			buttonAnimation.removeView(buttonAnimation.getView("saveTitle"));
			buttonAnimation.removeView(buttonAnimation.getView("saveAmount"));
		} else {
			AnimationUtils.setPropertyInAllSequences(buttonAnimation, "saveAmount", AnimationSequence.Property.TEXT, saveAmount);
		}
	}

	/**
	 * Attempt to purchase this item
	 * @param saveGame The SaveGame object to subtract currency from
	 * @param retrier A Runnable to run if the user wants to retry purchasing if they failed to buy
	 * because they don't have enough money.
	 * @param analyticsSource The source of this purchase, passed on to analytics.
	 */
	public void buy(final SaveGame saveGame, final Runnable retrier, final String analyticsSource) {
		// Items without a store item cannot be bought, so this does nothing for them.
		if (item != null) {
			final int pins = getPrice(saveGame);
			String specializedMessage = null;
			switch (item.getPurchasableItem().getType()) {
			case OPPONENT:
				specializedMessage = "Opponents can also be unlocked by beating them in head-to-head competition.";
				break;
			case LOCATION:
				specializedMessage = "Locations can also be unlocked by placing in a tournament at that location.";
				break;
			case OIL_PATTERN:
				specializedMessage = "Oil patterns can also be unlocked by placing in a tournament that uses them.";
				break;
			}
			final String alternate = specializedMessage;
			// The dialogs run on the main thread.
			Director.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					// Checked again inside the runnable because the item may have been unlocked
					// between the call and the time this runs.
					if (isUnlocked(saveGame))
						return;
					// The prompt shows the price computed before posting to the main thread, and
					// that same amount is spent.
					if (AnimationDialog.showDialog(saveGame, "Confirm purchase", "Buy "+getTitle()+" for "+pins+" ^? "+alternate, "Unlock Now?", "Yes", "Later") == DialogView.DialogResult.OK) {
						boolean needsDownload = false;
						Location location = null;
						if (item.getPurchasableItem().getType() == Unlockables.Type.LOCATION) {
							location = Location.getLocation(item.getPurchasableItem().getIdentifierInsideCategory());
							// A location whose venue package cannot be loaded must be downloaded
							// first. The purchase goes through only from the download dialog's
							// completion runnable.
							if (!VenuePackageLoader.getInstance().canLoadLocation(location)) {
								needsDownload = true;
							}
						}
						if (needsDownload) {
							new VenueDownloadPromptDialog(saveGame, location, pins, null, new Runnable()  {

								@Override
								public void run() {
									confirmPurchase(saveGame, pins, analyticsSource, retrier);
								}
								
							}).display();
						} else {
							confirmPurchase(saveGame, pins, analyticsSource, retrier);
						}
					}
				}
			});
		}		
	}
	
	private void confirmPurchase(SaveGame saveGame, int pins, String analyticsSource, Runnable retrier) {
		// Currency is spent before anything is unlocked, so a failed spend leaves the item locked.
		Currency.CurrencyResult result = saveGame.currency.premium.spend(pins, getAnalyticsGoodType(), getUnlockableIdentifier(), analyticsSource);
		if (result == Currency.CurrencyResult.SUCCESS) {
			unlock(saveGame, item.getPurchasableItem());
			// Posted only after a successful unlock, with this object as the sender, so observers
			// can refresh their views.
			NotificationCenter.getDefaultCenter().postNotification(QUICKPLAY_ITEM_PURCHASED_NOTIFICATION, this);
		} else {
			// The retrier is handed on so the purchase can be retried after the error is handled,
			// for example when there are not enough pins.
			result.handlePurchaseError(saveGame, pins, 0, retrier);
		}
	}

	/**
	 * Recurses through the included required purchases, so buying an item also unlocks its bundled
	 * oil. Each purchase in the chain is counted once in analytics.
	 */
	private void unlock(SaveGame saveGame, QuickplayItemsStore.QuickplayPurchasableItem toUnlock) {
		switch (toUnlock.getType()) {
		case OPPONENT:
			AnalyticsVariables.OPPONENTS_PURCHASED.increment();
			break;
		case LOCATION:
			AnalyticsVariables.LOCATIONS_PURCHASED.increment();
			break;
		case OIL_PATTERN:
			AnalyticsVariables.OIL_PATTERNS_PURCHASED.increment();
			break;
		}
		Unlockables.setLocked(saveGame, toUnlock.getType(), toUnlock.getIdentifierInsideCategory(), false, "other");
		if (toUnlock.getIncludedRequiredPurchase() != null) {
			unlock(saveGame, toUnlock.getIncludedRequiredPurchase());
		}
	}
	
	/**
	 * Gets the object represented by this StoreItem
	 * @return The object, or null if there is no StoreItem
	 */
	public Object getObject() {
		// Looks up the game object by the unlockable identifier. Returns null when there is no
		// store item or the type is unrecognized.
		if (item != null) {
			switch (item.getPurchasableItem().getType()) {
			case OPPONENT:
				return ComputerPlayer.getPlayer(getUnlockableIdentifier());
			case LOCATION:
				return Location.getLocation(getUnlockableIdentifier());
			case OIL_PATTERN:
				return OilPattern.oilPatternNamed(getUnlockableIdentifier());
			}
		}
		return null;
	}
	
}
