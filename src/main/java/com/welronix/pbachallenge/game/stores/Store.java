package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores comprise a listing of {@link StoreItem}s.
 *
 * @param <PurchasableItemType>
 *
 */
public abstract class Store<PurchasableItemType extends PurchasableItem>{

    private List<StoreItem<PurchasableItemType>> allItems;
    boolean storeUpdated;

    /**
     * Throws a NullPointerException when no item, hidden or not, has the identifier.
     */
    public PurchasableItemType getPurchasableItem(SaveGame saveGame, String itemIdentifier) {
        StoreItem<PurchasableItemType> item = getStoreItem(saveGame, itemIdentifier);
        return item.getPurchasableItem();
    }

    public StoreItem<PurchasableItemType> getStoreItem(SaveGame saveGame, String identifier) {
        Iterable<StoreItem<PurchasableItemType>> storeItems = getAllItemsIncludingHidden(saveGame);
        for (StoreItem<PurchasableItemType> item : storeItems) {
            if (item.getPurchasableItem().getIdentifierInsideCategory().equals(identifier)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @param saveGame
     * @param requiredQuantity
     * @return the purchasable item with the smallest quantity that reaches the required quantity, or the one
     *  with the largest quantity if none reaches it
     */
    public PurchasableItemType getPurchasableItemForRequiredQuantity(SaveGame saveGame, int requiredQuantity) {
        PurchasableItemType bestTest = null;
        // Goes through visible items only, in store order; with none it returns null.
        for (StoreItem<PurchasableItemType> storeItem : getItems(saveGame)) {
            if (bestTest == null) {
                bestTest = storeItem.getPurchasableItem();
            } else  {
                PurchasableItemType test = storeItem.getPurchasableItem();
                // Replaces the best when it is still short and the test is bigger, or when the
                // best overshoots and the test still reaches the need with less. With sizes 5, 10,
                // 20 and need 8 the result is 10; with need 30 it is 20.
                if ((bestTest.getQuantity(saveGame) < requiredQuantity && (test.getQuantity(saveGame) > bestTest.getQuantity(saveGame)))
                        || (bestTest.getQuantity(saveGame) > requiredQuantity && (test.getQuantity(saveGame) >= requiredQuantity && test.getQuantity(saveGame) < bestTest.getQuantity(saveGame)))) {
                    bestTest = test;
                }
            }
        }
        return bestTest;
    }

    /**
     * Synchronized because the list may be rebuilt here; callers get the live list, not a copy.
     */
    public synchronized List<StoreItem<PurchasableItemType>> getAllItemsIncludingHidden(SaveGame saveGame) {
        createItemsIfNecessary(saveGame);
        return allItems;
    }

    public synchronized List<StoreItem<PurchasableItemType>> getItems(SaveGame saveGame) {
        createItemsIfNecessary(saveGame);
        List<StoreItem<PurchasableItemType>> items = CollectionUtilities.<StoreItem<PurchasableItemType>>objectsPassingTest(allItems, new CollectionUtilities.Predicate<StoreItem<PurchasableItemType>>() {

            @Override
            public boolean test(StoreItem<PurchasableItemType> object, int index, boolean[] stop) {
                return !object.isHidden();
            }

        });
        return items;
    }
    private void createItemsIfNecessary(SaveGame saveGame) {
        // The observer is added only while the list has never been built, so it is registered
        // once.
        if (allItems == null) {
            NotificationCenter.getDefaultCenter().addObserver(this, "storeUpdated", "StoreDataChanged", null);
        }
        // A store data change clears the list so it is rebuilt from fresh data on this call.
        if (storeUpdated) {
            storeUpdated = false;
            allItems = null;
        }
        if (allItems == null) {
            Dictionary storeData = StoreData.getStoreData();
            List<Dictionary> products = getProductDictionaries(storeData);
            if (products != null) {
                allItems = new ArrayList<StoreItem<PurchasableItemType>>(products.size());
                for (Dictionary dictionary : products) {
                    // Overrides are applied to each product before the item is made.
                    dictionary = StoreData.getDictionaryWithOverrides(dictionary);
                    StoreItem<PurchasableItemType> item = createStoreItem(saveGame, dictionary, storeData);
                    if (item != null) {
                        allItems.add(item);
                    }
                }
            }
            else {
                // No product data leaves an empty list rather than null, so later calls do not
                // rebuild and callers can always iterate.
                allItems = new  ArrayList<StoreItem<PurchasableItemType>>();
            }
        }
    }

    /**
     * Override this to change the default items used when searching for products that correspond to a particular quantity.
     * @param saveGame
     * @return the default getItems
     */
    protected List<StoreItem<PurchasableItemType>> getItemsForQuantitySearch(SaveGame saveGame) {
        return getItems(saveGame);
    }

    /**
     * Return the list of dictionaries describing the product data for this store, or null if there is none
     */
    protected abstract List<Dictionary> getProductDictionaries(Dictionary storeData);
    /**
     * Create a new {@link StoreItem} with the specified dictionary, or null to leave the product out
     */
    protected abstract StoreItem<PurchasableItemType> createStoreItem(SaveGame saveGame, Dictionary dictionary, Dictionary parentDictionary);

    /**
     * Called by the notification center under the selector name "storeUpdated" given when the
     * observer was added; renaming it breaks that link.
     */
    void storeUpdated(Notification notification) {
        storeUpdated = true;
    }
}
