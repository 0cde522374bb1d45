/*
 * Defines the energy shop, a single shared instance built from the "shopEnergy" store entries and
 * paid for in pins. Entries of type "refillBatch" become refill items whose price and quantity
 * scale with the energy the player is missing. Every other entry becomes an upgrade that raises
 * maximum energy. buyItem spends the cost, applies any upgrade, then refills energy to the new
 * maximum. getPurchasableItemForRequiredEnergy chooses between a refill and the smallest fitting
 * upgrade.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;

import java.util.List;

public class EnergyStore extends Store<EnergyStore.EnergyPurchasableItem> {
	public static class EnergyStoreItem extends StoreItem<EnergyPurchasableItem> {

		public EnergyStoreItem(EnergyPurchasableItem item, Dictionary itemDefinition) {
			super(item, itemDefinition);
		}

		public String getBonusText() {
			return getItemDefinition().getString("bonus");
		}

		public String getDisplaySequence() {
			return getItemDefinition().getString("displaySequence");
		}
	}

	private static EnergyStore instance = new EnergyStore();

	public static EnergyStore sharedEnergyStore() {
		return instance;
	}

	private EnergyStore() {

	}

	/**
	 * Searches hidden items too and returns the first non-upgrade item; if none exists it asserts
	 * and returns null.
	 */
	public EnergyPurchasableItem getRefillItem(SaveGame saveGame) {
		List<StoreItem<EnergyPurchasableItem>> items = getAllItemsIncludingHidden(saveGame);
		for (StoreItem<EnergyPurchasableItem> item : items) {
			if (!item.getPurchasableItem().isUpgrade()) {
				return item.getPurchasableItem();
			}
		}
		Asserts.CSAssert(false);
		return null;
	}

	/**
	 * A refill suffices when the need fits the current maximum; otherwise only the shortfall is
	 * searched, e.g. max 20 and required 25 passes 5 to the quantity search.
	 */
	public EnergyPurchasableItem getPurchasableItemForRequiredEnergy(SaveGame saveGame, int requiredEnergy) {
		if (requiredEnergy <= saveGame.energy.getMaximumEnergy()) {
			return getRefillItem(saveGame);
		} else {
			return getPurchasableItemForRequiredQuantity(saveGame, requiredEnergy - saveGame.energy.getMaximumEnergy());
		}
	}

	@Override
	protected List<StoreItem<EnergyPurchasableItem>> getItemsForQuantitySearch(SaveGame saveGame) {
		// Leaves refill items out of the quantity-search candidates, so only upgrades are offered
		// to cover a shortfall.
		List<StoreItem<EnergyPurchasableItem>> items = getItems(saveGame);

		return CollectionUtilities.objectsPassingTest(items, new CollectionUtilities.Predicate<StoreItem<EnergyPurchasableItem>>() {

			@Override
			public boolean test(StoreItem<EnergyPurchasableItem> obj, int index, boolean[] stop) {
				return obj.getPurchasableItem().isUpgrade();
			}
		});
	}

	@Override
	protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
		return CollectionUtilities.objectsOfType(storeData.getList("shopEnergy"), Dictionary.class);
	}

	@Override
	protected EnergyStoreItem createStoreItem(SaveGame saveGame, Dictionary itemDictionary, Dictionary storeData) {
		EnergyStoreItem purchasableItem = null;

		boolean upgrade;

		String energyType = itemDictionary.getString("type");

		// Any type other than "refillBatch", including a missing type, is treated as an upgrade.
		if (!"refillBatch".equals(energyType)) {
			upgrade = true;
		} else {
			upgrade = false;
		}

		String identifier = itemDictionary.getString("productID");

		// Without a productID no item is created and null is returned.
		if (identifier != null) {
			if (upgrade) {
				// Upgrades get the "energy:" prefix and refills get "refill:", so the two kinds
				// never share an identifier.
				purchasableItem = new EnergyStoreItem(new EnergyPurchasableItem(saveGame, "energy:" + identifier, itemDictionary.getInt("energy"), CurrencyType.PINS,
						itemDictionary.getInt("cost"), null), itemDictionary);
			} else {
				purchasableItem = new EnergyStoreItem(new EnergyRefillPurchasableItem(saveGame, "refill:" + identifier, itemDictionary.getInt("energy"), CurrencyType.PINS, itemDictionary
						.getInt("cost"), null), itemDictionary);

			}
		}
		return purchasableItem;
	}

	public void buyItem(final SaveGame saveGame, EnergyPurchasableItem item, String source, final Runnable retrier, Runnable onSuccess) {
		// For a refill this cost is worked out from the energy missing at this moment, not from a
		// stored price.
		int cost = item.getCurrencyAmount(saveGame);
		Currency.CurrencyResult spendPinsResult = saveGame.currency.premium.spend(cost, null, null, source);
		if (spendPinsResult == Currency.CurrencyResult.SUCCESS) {
			// Logged before the upgrade and refill, so it records the old maximum and the energy
			// left before purchase.
			Analytics.logEvent("Energy Refreshed", Integer.toString(saveGame.energy.getMaximumEnergy()), "maxEnergy", Integer.toString(saveGame.energy
					.getEnergy()), "remainingEnergy", Integer.toString(cost), "price", "pins", "currency");
			if (item.isUpgrade()) {
				AnalyticsVariables.ENERGY_UPGRADES.increment();
				// Raising the maximum before awarding energy makes the refill below fill up to the
				// new maximum.
				saveGame.energy.increaseMaxEnergy(item.getQuantity(saveGame));
			}
			saveGame.energy.awardEnergy(saveGame.energy.getMaximumEnergy());
			if (onSuccess != null) {
				Director.runOnMainThread(onSuccess);
			}
		} else {
			// On failure nothing is granted, and the result's own handler deals with the error,
			// given retrier so the purchase can be attempted again.
			spendPinsResult.handlePurchaseError(saveGame, cost, 0, retrier);
		}
	}

	/**
	 * Overrides price and quantity so a refill covers only the missing energy, rounded up to whole
	 * batches of the configured size.
	 */
	static class EnergyRefillPurchasableItem extends EnergyPurchasableItem {

		protected EnergyRefillPurchasableItem(SaveGame saveGame, String identifierInCategory, int quantity, CurrencyType currencyType, int currencyAmount, PurchasableItem gift) {
			super(saveGame, identifierInCategory, quantity, currencyType, currencyAmount, gift);
		}

		/**
		 * Holds the computed total price as its distance from AMOUNT_OFFSET and is refreshed on
		 * every price or quantity read.
		 */
		Integer __currencyAmount;

		int quantity;

		EnergyRefillPurchasableItem() {}

		@Override
		public boolean isUpgrade() {
			return false;
		}

		private static final int AMOUNT_OFFSET = 103984;

		@Override
		public int getCurrencyAmount(SaveGame saveGame) {
			updateAmounts(saveGame);
			// the amount is kept as its distance from AMOUNT_OFFSET
			return AMOUNT_OFFSET - __currencyAmount;
		}

		@Override
		public int getQuantity(SaveGame saveGame) {
			updateAmounts(saveGame);
			return quantity;
		}

		/**
		 * Ceiling division picks the number of batches, e.g. max 20, energy 7, 5 per batch and 3
		 * pins each: missing 13, units (13+4)/5 = 3, quantity 15, price 9. At full energy both
		 * come out as 0. The base quantity must be positive or the division fails.
		 */
		private void updateAmounts(SaveGame saveGame) {
			int requiredEnergy = saveGame.energy.getMaximumEnergy() - saveGame.energy.getEnergy();
			int energyPerUnit = super.getQuantity(saveGame);
			int requiredUnits = (requiredEnergy + energyPerUnit - 1) / energyPerUnit;
			quantity = requiredUnits * energyPerUnit;
			__currencyAmount = AMOUNT_OFFSET - requiredUnits * super.getCurrencyAmount(saveGame);
		}
	}

	public static class EnergyPurchasableItem extends PurchasableItem {
		protected EnergyPurchasableItem(SaveGame saveGame, String identifierInCategory, int quantity, CurrencyType currencyType, int currencyAmount, PurchasableItem gift) {
			super(saveGame, identifierInCategory, quantity, currencyType, currencyAmount, gift);
		}

		EnergyPurchasableItem() {}

		/**
		 * Defaults to true; only the refill subclass reports false, and buyItem uses this to
		 * decide whether maximum energy is raised.
		 */
		public boolean isUpgrade() {
			return true;
		}
	}
}
