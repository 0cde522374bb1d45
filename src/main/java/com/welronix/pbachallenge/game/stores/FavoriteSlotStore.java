/*
 * Defines the shop for ball favorite slots, a single shared instance built from the
 * "ballFavorites" store entries and priced in pins. Each entry's productID has the form "slot_N",
 * and N becomes the slot index that is checked against the save game's favorites. Slots have to be
 * bought in order, because a slot can be purchased only after the previous one is unlocked.
 * getPurchasableItemForSlot looks an item up by its position in the item list, so the entries must
 * be listed in slot order.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

import java.util.List;

public class FavoriteSlotStore extends Store<FavoriteSlotStore.FavoriteSlotPurchasableItem> {

	private static final FavoriteSlotStore instance = new FavoriteSlotStore();

	public static FavoriteSlotStore sharedSlotStore() {
		return instance;
	}

	private FavoriteSlotStore() {

	}

	public static class FavoriteSlotPurchasableItem extends PurchasableItem {
		private int level;
		private int slotIndex;

		private FavoriteSlotPurchasableItem(SaveGame saveGame, String identifierInCategory, int currencyAmount, int level) {
			super(saveGame, identifierInCategory, 1, CurrencyType.PINS, currencyAmount, null);
			this.level = level;

			// Parses the suffix after "slot_", e.g. "slot_3" gives 3; an identifier with no suffix
			// asserts and leaves slotIndex at 0.
			if (identifierInCategory.length() > "slot_".length()) {
				slotIndex = PropertyListFetcher.convertToInt(identifierInCategory.substring("slot_".length()), 0);
			} else {
				Asserts.CSAssert(false, "Invalid product ID for favorite slot: %s", identifierInCategory);
			}
		}

		public int getLevel() {
			return level;
		}

		public int getSlotIndex() {
			return slotIndex;
		}

		public boolean isUnlocked(SaveGame saveGame) {
			return saveGame.favorites.isSlotUnlocked(slotIndex);
		}

		public boolean canBePurchased(SaveGame saveGame) {
			// Slot 0 needs only to be locked; any later slot, e.g. slot 2, also needs slot 1 to be
			// unlocked already.
			return !isUnlocked(saveGame) && (slotIndex == 0 || sharedSlotStore().getPurchasableItemForSlot(saveGame, slotIndex - 1).isUnlocked(saveGame));
		}
	}

	@Override
	protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
		return CollectionUtilities.objectsOfType(storeData.getList("ballFavorites"), Dictionary.class);
	}

	@Override
	protected StoreItem<FavoriteSlotPurchasableItem> createStoreItem(SaveGame saveGame, Dictionary itemDictionary, Dictionary storeData) {
		FavoriteSlotPurchasableItem item = new FavoriteSlotPurchasableItem(saveGame, itemDictionary.getString("productID"), itemDictionary.getInt("cost"), itemDictionary.getInt("level"));
		return new StoreItem<FavoriteSlotStore.FavoriteSlotPurchasableItem>(item, itemDictionary);
	}

	public FavoriteSlotPurchasableItem getPurchasableItemForSlot(SaveGame saveGame, int slotIndex) {
		List<StoreItem<FavoriteSlotPurchasableItem>> items = getItems(saveGame);
		// Returns null for an index past the end of the item list.
		return slotIndex < items.size() ? items.get(slotIndex).getPurchasableItem() : null;
	}
}
