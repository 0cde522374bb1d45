/*
 * Defines the pin shop, a single shared instance built from the "pins" store entries and sold for
 * real money in cents. Each pack grants its "pins" count and may carry a gift ball chosen through
 * "iapGifts". The class also drives pin-to-ticket conversion through ConvertDialog. If the dialog
 * rejects the required ticket count, it opens the pro shop on a pin pack sized to the shortfall.
 * Afterwards it tries the conversion one more time without sending the player back to the shop.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.ui.dialogs.ConvertDialog;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;

import java.util.List;

public class PinStore extends Store<PurchasableItem> {
	private static final PinStore instance = new PinStore();

	public static PinStore sharedPinStore() {
		return instance;
	}

	private PinStore() {

	}

	public void convertPinsToTickets(SaveGame saveGame, String source) {
		ConvertDialog converter = new ConvertDialog(saveGame);
		converter.setSource(source);
		converter.setConversionType(ConvertDialog.ConvertType.PINS_TO_TICKETS);
		converter.display();
	}

	/**
	 * The public entry always allows one trip to the pro shop.
	 */
	public void convertPinsToRequiredTicketCount(SaveGame saveGame, int requiredTicketCount, String source, Runnable retrier) {
		convertPinsToRequiredTicketCount(saveGame, requiredTicketCount, source, retrier, true);
	}

	private void convertPinsToRequiredTicketCount(final SaveGame saveGame, final int requiredTicketCount, final String source, final Runnable retrier, final boolean gotoPinsIfInsufficientPins) {
		ConvertDialog converter = new ConvertDialog(saveGame);
		converter.setSource(source);
		// A false result from setRequiredTickets sends the player to buy pins, or, on the second
		// attempt, straight to the caller's retrier.
		if (!converter.setRequiredTickets(requiredTicketCount)) {
			if (gotoPinsIfInsufficientPins) {
				// The retry passes false, so a second failure cannot open the shop again and loop.
				Runnable newRetrier = new Runnable() {

					@Override
					public void run() {
						convertPinsToRequiredTicketCount(saveGame, requiredTicketCount, source, retrier, false);
					}
				};

				// The pin pack offered is the one that covers the amount the converter still
				// needs.
				ProShopTask task = new ProShopTask(ProShopTask.TaskType.VIEW_ITEM, getPurchasableItemForRequiredQuantity(saveGame, converter.getRequiredFromAmount()), "pin", source, null);
				saveGame.getProShop().openToTask(task, newRetrier);
			} else {
				if (retrier != null) retrier.run();
			}
		} else {
			// On success the caller's retrier runs when the dialog closes.
			converter.setRunOnClose(retrier);
			converter.setConversionType(ConvertDialog.ConvertType.PINS_TO_TICKETS);
			converter.display();
		}
	}

	public static class PinStoreItem extends StoreItem<PurchasableItem> {
		public PinStoreItem(PurchasableItem item, Dictionary itemDefinition) {
			super(item, itemDefinition);
		}

		public String getBonusText() {
			return getItemDefinition().getString("bonus");
		}

		public String getTitle() {
			return getItemDefinition().getString("title", "Pin Pack");
		}

		public String getImage() {
			List<String> resourceDefinition = getItemDefinition().getList("image");
			// Falls back to "pin_pack1.ctx" when the entry names no image; a missing sticker gives
			// null.
			return resourceDefinition == null ? "pin_pack1.ctx" : StoreResources.getUniqueIdentifier(resourceDefinition);
		}

		public String getSticker() {
			List<String> resourceDefinition = getItemDefinition().getList("sticker");
			return (resourceDefinition == null) ? null : StoreResources.getUniqueIdentifier(resourceDefinition);
		}
	}

	@Override
	public PinStoreItem getStoreItem(SaveGame saveGame, String identifier) {
		// createStoreItem here builds PinStoreItem instances, which this narrowing cast relies on.
		return (PinStoreItem) super.getStoreItem(saveGame, identifier);
	}

	@Override
	protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
		return CollectionUtilities.objectsOfType(storeData.getList("pins"), Dictionary.class);
	}

	@Override
	protected PinStoreItem createStoreItem(SaveGame saveGame, Dictionary itemDictionary, Dictionary storeData) {
		Dictionary gifts = storeData.getDictionary("iapGifts");

		// Packs with no "gift" entry use the "default" gift; if no gift of that name exists, the
		// pack has no gift.
		String giftName = itemDictionary.getString("gift", "default");
		Dictionary giftDict = gifts.getDictionary(giftName);

		PurchasableItem gift = null;
		if (giftDict != null) {
			gift = PurchasableItem.createPurchasableItem(saveGame, "ball:" + giftDict.getString("ball"));
		}

		// Quantity is the pack's pin count, and the price is converted to cents with rounding as
		// for bundles, e.g. 0.99 gives 99.
		PurchasableItem purchasableItem = new PurchasableItem(saveGame, "pin:" + itemDictionary.getString("productID"), itemDictionary.getInt("pins"), CurrencyType.DOLLARS, (int) Math.round(itemDictionary
				.getDouble("price") * 100), gift);
		return new PinStoreItem(purchasableItem, itemDictionary);
	}

}
