/*
 * Defines store bundles: priced packs that grant several balls, circuits or quickplay unlocks in
 * one purchase. A class-level cache maps each bundle to its item and is built from the "bundles"
 * list in StoreData on first lookup. A "StoreDataChanged" notification sets storeUpdated, which
 * makes the next lookup rebuild the cache. Each bundle resolves its content identifiers into
 * PurchasableItems when it is built. giveContents and isRelevant both branch on each content's
 * category, so the two must be kept in step.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BundlePurchasableItem extends PurchasableItem {
	private static HashMap<String, BundlePurchasableItem> allItems;
	private static boolean storeUpdated;

	private List<PurchasableItem> bundleContents;

	/**
	 * Holds the class lock while building and reading, so a concurrent rebuild cannot be seen
	 * half-filled.
	 */
	public static BundlePurchasableItem getBundlePurchasableItem(SaveGame saveGame, String identifierInCategory) {
		synchronized (BundlePurchasableItem.class) {
			createItemsIfNecessary(saveGame);
			return allItems.get(identifierInCategory);
		}
	}

	private static void createItemsIfNecessary(SaveGame saveGame) {

		// Registers for store changes before the first build; the observer calls storeUpdated by
		// name, which marks the cache stale.
		if (allItems == null) {
			NotificationCenter.getDefaultCenter().addObserver(BundlePurchasableItem.class, "storeUpdated", "StoreDataChanged", null);
		}
		// A store change discards the cache, so the block below builds it again from the current
		// StoreData.
		if (storeUpdated) {
			allItems = null;
		}

		if (allItems == null) {
			Dictionary storeData = StoreData.getStoreData();
			List<Dictionary> itemDictionariesArray = CollectionUtilities.objectsOfType(storeData.getList("bundles"), Dictionary.class);
			// A missing or non-list "bundles" entry leaves an empty map rather than null, so later
			// get calls return null instead of failing.
			if (itemDictionariesArray != null) {
				allItems = new HashMap<String, BundlePurchasableItem>(itemDictionariesArray.size());
				for (Dictionary iterDict : itemDictionariesArray) {
					Dictionary dict = StoreData.getDictionaryWithOverrides(iterDict);
					BundlePurchasableItem item = createBundle(saveGame, dict, storeData);
					// Entries that produce no item are skipped, and the map is keyed by
					// getIdentifierInsideCategory; a later duplicate replaces an earlier one.
					if (item != null) allItems.put(item.getIdentifierInsideCategory(), item);
				}
			} else {
				allItems = new HashMap<String, BundlePurchasableItem>();
			}
		}
	}

	private static BundlePurchasableItem createBundle(SaveGame saveGame, Dictionary itemDictionary, Dictionary storeData) {
		// Price is converted to whole cents with rounding, e.g. 4.99 gives 499, which absorbs the
		// floating error in 4.99 * 100.
		return new BundlePurchasableItem(saveGame, "bundle:" + itemDictionary.getString("productID"), CollectionUtilities.objectsOfType(itemDictionary.getList("contents"), String.class),
				CurrencyType.DOLLARS, (int) Math.round(itemDictionary.getDouble("price") * 100));
	}

	private static void storeUpdated(Notification note) {
		storeUpdated = true;
	}

	/**
	 * The identifer should be in the form "bundle:identifier"
	 */
	public BundlePurchasableItem(SaveGame saveGame, String identifierInCategory, List<String> contents, CurrencyType currencyType, Integer currencyAmount) {
		super(saveGame, identifierInCategory, 1, currencyType, currencyAmount, null);
		bundleContents = new ArrayList<PurchasableItem>();
		// Nested bundles are logged and left out, and identifiers that createPurchasableItem
		// cannot resolve are dropped silently, so a bundle may end up with fewer contents than
		// listed.
		for (String contentsIdentifier : contents) {
			if (contentsIdentifier.startsWith("bundle:")) {
				Log.d("Bundle \"%s\" contains another bundle which is not allowed.", identifierInCategory);
			} else {
				PurchasableItem item = PurchasableItem.createPurchasableItem(saveGame, contentsIdentifier);
				if (item != null) bundleContents.add(item);
			}
		}
	}

	public boolean isConsumable() {
		return false;
	}

	/**
	 * Unlocks or grants each content and, when tx is non-null, records one unit per item by
	 * numeric identifier; contents in any other category are ignored.
	 */
	public void giveContents(SaveGame saveGame, TransactionData tx) {
		for (PurchasableItem item : bundleContents) {
			String category = item.getItemCategoryIdentifier();
			if (category.equals("ball")) {
				BowlingBall ball = BowlingBall.getBowlingBall(item.getIdentifierInsideCategory());
				ball.setOwned(saveGame, true);
				if (tx != null) {
					tx.addContents(ball.getNumericIdentifier(), 1);
				}
			} else if (category.equals("circuit")) {
				Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, item.getIdentifierInsideCategory(), false, "other");
				if (tx != null) {
					tx.addContents(Circuit.getCircuitByName(item.getIdentifierInsideCategory()).getNumericIdentifier(), 1);
				}
			} else if (category.equals("opponent") || category.equals("venue") || category.equals("oil")) {
				// Assumes every opponent, venue or oil content was created as a
				// QuickplayPurchasableItem; any other type would throw ClassCastException here.
				QuickplayItemsStore.QuickplayPurchasableItem quickplayItem = (QuickplayItemsStore.QuickplayPurchasableItem) item;
				Unlockables.setLocked(saveGame, quickplayItem.getType(), item.getIdentifierInsideCategory(), false, "other");
				if (tx != null) {
					tx.addContents(quickplayItem.getType().convertIdentifier(item.getIdentifierInsideCategory()), 1);
				}
			}
		}
	}

	/**
	 * Since isConsumable is false here, the loop always runs: the bundle counts as relevant while
	 * at least one content is still unowned or locked. An empty bundle, or one whose contents are
	 * all in unhandled categories, returns false.
	 */
	public boolean isRelevant(SaveGame saveGame) {
		if (!isConsumable()) {
			for (PurchasableItem item : bundleContents) {
				String category = item.getItemCategoryIdentifier();
				if (category.equals("ball")) {
					BowlingBall ball = BowlingBall.getBowlingBall(item.getIdentifierInsideCategory());
					if (!ball.owned(saveGame)) return true;
				} else if (category.equals("circuit")) {
					if (!Circuit.getCircuitByName(item.getIdentifierInsideCategory()).isUnlocked(saveGame)) return true;
				} else if (category.equals("opponent") || category.equals("venue") || category.equals("oil")) {
					QuickplayItemsStore.QuickplayPurchasableItem quickplayItem = (QuickplayItemsStore.QuickplayPurchasableItem) item;
					if (!quickplayItem.isUnlocked(saveGame)) return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}
}
