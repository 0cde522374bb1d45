/*
 * Sells quickplay opponents, oil patterns and venues, with one shared store instance for each of
 * these unlockable types. Each store builds its items lazily through the base Store from the
 * "quickplay" section of the store data, and leaves out products whose opponent, oil pattern or
 * venue the game cannot find. A venue that needs an oil pattern gets that oil store's item
 * attached as a bundled requirement. While the oil is locked, the venue's price includes the oil,
 * and buyItem unlocks both with one spend. QuickplayStoreItem resolves display titles and images
 * from the game's player, oil pattern and location lookups.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;

import java.util.List;

public class QuickplayItemsStore extends Store<QuickplayItemsStore.QuickplayPurchasableItem> {
	/**
	 * Each instance is created when the class loads, and the constructor is private, so these
	 * three are the only stores of this class.
	 */
	private static final QuickplayItemsStore opponentStore = new QuickplayItemsStore(Unlockables.Type.OPPONENT);
    private static final QuickplayItemsStore venueStore = new QuickplayItemsStore(Unlockables.Type.LOCATION);
    private static final QuickplayItemsStore oilStore = new QuickplayItemsStore(Unlockables.Type.OIL_PATTERN);

    /**
     * Maps an unlockable type to its shared store; any other type trips the assertion and returns
     * null, so callers must pass one of the three store types.
     */
    public static QuickplayItemsStore getStore(Unlockables.Type type) {
        QuickplayItemsStore returnValue = null;
        switch (type) {
            case OIL_PATTERN:
                returnValue = oilStore;
                break;
            case OPPONENT:
                returnValue = opponentStore;
                break;
            case LOCATION:
                returnValue = venueStore;
                break;
            default:
                Asserts.CSAssert(false);
                break;
        }
        return returnValue;
    }
    /**
     * These three accessors are instance methods but return the static singletons, so every store
     * instance gives the same result.
     */
    public QuickplayItemsStore getOpponentStore() {
        return opponentStore;
    }
    public QuickplayItemsStore getVenueStore() {
        return venueStore;
    }
    public QuickplayItemsStore getOilStore() {
        return oilStore;
    }

    /**
     * Fixed at construction; it selects the product list, the identifier prefix and the lookup
     * used to validate each product.
     */
    private final Unlockables.Type storeType;

    private QuickplayItemsStore(Unlockables.Type storeType) {
        this.storeType = storeType;
    }

    /**
     * Return the list of dictionaries describing the product data for this store
     */
    @Override
    protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
        // Picks the list under "oil", "opponents" or "venues" inside the "quickplay" section and
        // keeps only its dictionary entries. A missing section or an unexpected type asserts and
        // returns null, which the base store turns into an empty item list.
        Dictionary quickPlayDictionary = storeData.getDictionary("quickplay");
        if (quickPlayDictionary != null) {
            switch (storeType) {
                case OIL_PATTERN:
                    return CollectionUtilities.objectsOfType(quickPlayDictionary.getList("oil"), Dictionary.class);
                case OPPONENT:
                    return CollectionUtilities.objectsOfType(quickPlayDictionary.getList("opponents"), Dictionary.class);
                case LOCATION:
                    return CollectionUtilities.objectsOfType(quickPlayDictionary.getList("venues"), Dictionary.class);
                default:
                    break;
            }
        }
        Asserts.CSAssert(false);
        return null;
    }

    @Override
    protected QuickplayStoreItem createStoreItem(SaveGame saveGame, Dictionary dictionary, Dictionary parentDictionary) {
        String productId = dictionary.getString("productID");
        int cost = dictionary.getInt("cost");
        QuickplayItemsStore.QuickplayPurchasableItem requiredPurchaseUnlocked = null;

        // Each branch checks the raw productID against the game's own data and then prefixes it
        // with its type. For example, an opponent product "abc" becomes "opponent:abc" only if
        // that opponent is available for quickplay. An unknown opponent, oil pattern or venue
        // returns null, so the base store leaves the product out.
        switch (storeType) {
            case OPPONENT:
                if (ComputerPlayer.isPlayerAvailableForQuickplay(productId)) {
                    productId = "opponent:" + productId;
                } else {
                    return null;
                }
                break;
            case OIL_PATTERN:
                if (OilPattern.oilPatternNamed(productId) != null) {
                    productId = "oil:" + productId;
                } else {
                    return null;
                }
                break;
            case LOCATION:
                Location location = Location.getLocation(productId);
                if (location != null){
                    String oilPatternIdentifier = location.getRequiredOil();
                    if (oilPatternIdentifier != null) {
                        // Finding the required oil through the oil store builds that store's items
                        // first if it has none yet; the found item is bundled into the venue so
                        // the venue's price and purchase cover it.
                        requiredPurchaseUnlocked = getOilStore().getPurchasableItem(saveGame, oilPatternIdentifier);
                    }
                    productId = "venue:" + productId;
                } else {
                    return null;
                }
                break;
        }
        
        // Each quickplay item is a single unit priced at the product's cost;
        // requiredPurchaseUnlocked stays null except for a venue that names a required oil.
        QuickplayPurchasableItem purchasableItem = new QuickplayPurchasableItem(saveGame, productId, storeType, CurrencyType.PINS, cost, requiredPurchaseUnlocked);
        return new QuickplayStoreItem(purchasableItem, dictionary);
    }

    /**
     * Purchasable item that keeps its unlockable type and an optional bundled requirement whose
     * price is added while that requirement is still locked.
     */
    public static class QuickplayPurchasableItem extends PurchasableItem {
        private Unlockables.Type type;
        private boolean uninitialized;
        private QuickplayPurchasableItem includedRequiredPurchase;

        protected QuickplayPurchasableItem(SaveGame saveGame, String identifierInsideCategory, Unlockables.Type type, CurrencyType currencyType, Integer currencyAmount, QuickplayPurchasableItem includedRequiredPurchase) {
            super(saveGame, identifierInsideCategory, 1, currencyType, currencyAmount, null);
            this.includedRequiredPurchase = includedRequiredPurchase;
            this.type = type;
        }

        /**
         * Leaves type and requirement unset; initialize must be called afterwards to fill them in
         * from the category.
         */
        QuickplayPurchasableItem() {
            uninitialized = true;
        }

        @Override
        protected void initialize(SaveGame saveGame, String category, int quantity, CurrencyType currencyType, Integer currencyAmount, PurchasableItem giftItem) {
            super.initialize(saveGame, category, quantity, currencyType, currencyAmount, giftItem);
            // Only items made by the no-argument constructor take this path. The type is read from
            // the category prefix, and the bundled requirement is copied from the matching item in
            // that type's store, found by this item's identifier. Items built by createStoreItem
            // already carry both.
            if (uninitialized) {
                if (category.startsWith("opponent")) {
                    type = Unlockables.Type.OPPONENT;
                } else if (category.startsWith("oil")) {
                    type = Unlockables.Type.OIL_PATTERN;
                } else if (category.startsWith("venue")) {
                    type = Unlockables.Type.LOCATION;
                }
                includedRequiredPurchase = QuickplayItemsStore.getStore(type).getPurchasableItem(saveGame, getIdentifierInsideCategory()).getIncludedRequiredPurchase();
            }
        }

        public Unlockables.Type getType() {
            return type;
        }

        /**
         * Asks the unlockable registry with this type and identifier, so the answer follows the
         * save game and not any state held in this object.
         */
        public boolean isUnlocked(SaveGame saveGame) {
            return Unlockables.isUnlocked(saveGame, type, getIdentifierInsideCategory());
        }

        /**
         * Adds the bundled requirement's price only while that requirement is locked. For example,
         * a venue costing 500 that needs an oil costing 200 reports 700 until the oil is unlocked,
         * then 500.
         */
        @Override
        public int getCurrencyAmount(SaveGame saveGame) {
            int amount = super.getCurrencyAmount(saveGame);
            if (includedRequiredPurchase != null && !includedRequiredPurchase.isUnlocked(saveGame)) {
               amount += includedRequiredPurchase.getCurrencyAmount(saveGame);
            }
            return amount;
        }

        public QuickplayPurchasableItem getIncludedRequiredPurchase() {
            return includedRequiredPurchase;
        }
    }

    // Store Item //
    public static class QuickplayStoreItem extends StoreItem<QuickplayPurchasableItem> {
        public QuickplayStoreItem(QuickplayPurchasableItem purchasableItem, Dictionary itemDefinition) {
            super(purchasableItem, itemDefinition);
        }

        /** The bonus text of this item (if any)*/
        public String getBonusText() {
            return getItemDefinition().getString("bonus");
        }
        /**
         * Returns a player's name, an oil pattern's display name or a location's name, depending
         * on the item type. An oil item whose identifier is not an oil pattern is still tried as a
         * location. When every lookup from the item's case onward finds nothing, the default case
         * asserts and the title is null.
         */
        public String getTitle() {
            QuickplayPurchasableItem purchasableItem = getPurchasableItem();
            String identifier = purchasableItem.getIdentifierInsideCategory();
            String title = null;
            // an identifier that is not found falls through to the following cases
            switch (purchasableItem.getType()) {
                case OPPONENT:
                    Player opponent = Player.getPlayer(identifier);
                    if (opponent != null) {
                        title = opponent.getName();
                        break;
                    }
                case OIL_PATTERN:
                    OilPattern oil = OilPattern.oilPatternNamed(identifier);
                    if (oil != null) {
                        title = oil.getDisplayName();
                        break;
                    }
                case LOCATION:
                    Location location = Location.getLocation(identifier);
                    if (location != null) {
                        title = location.getName();
                        break;
                    }
                default:
                    Asserts.CSAssert(false);
                    title = null;
                    break;
            }
            return title;
        }

        /**
         * @return the name of the image to display for this quickplay option
         */
        public String getImage() {
            QuickplayPurchasableItem purchasableItem = getPurchasableItem();
            String identifier = purchasableItem.getIdentifierInsideCategory();
            String imageName = null;
            // an identifier that is not found falls through to the following cases
            switch (purchasableItem.getType()) {
                case OPPONENT:
                    Player player = Player.getPlayer(identifier);
                    // instanceof is false for null as well as for players that are not computer
                    // players, so both fall through to the oil pattern lookup.
                    if (player instanceof ComputerPlayer) {
                        ComputerPlayer opponent = (ComputerPlayer) player;
                        imageName = opponent.getQuickplayImageName();
                        break;
                    }
                case OIL_PATTERN:
                    OilPattern oil = OilPattern.oilPatternNamed(identifier);
                    if (oil != null) {
                        imageName = oil.getQuickplayImageName();
                        break;
                    }
                case LOCATION:
                    Location location = Location.getLocation(identifier);
                    if (location != null) {
                        imageName = location.getQuickplayImageName();
                        break;
                    }
                default:
                    Asserts.CSAssert(false);
                    imageName = null;
                    break;
            }
            return imageName;
        }


        /**
         * Read straight from the "circuitOnly" key of the item definition.
         */
        public boolean isCircuitOnly() {
            return getItemDefinition().getBoolean("circuitOnly");
        }
    }

    /**
     * @param saveGame the save game
     * @param purchasableItem the item to buy
     * @param source passed along with the spent currency
     * @param retrier passed to the purchase error handling when the purchase fails
     */
    public void buyItem(SaveGame saveGame, QuickplayPurchasableItem purchasableItem, String source, Runnable retrier, Runnable successHandler) {
        // The price is read before anything is unlocked, so it still includes a bundled
        // requirement that is locked at this point.
        int purchaseAmount = purchasableItem.getCurrencyAmount(saveGame);
        String category;

        // Names the purchase category passed along with the spent currency; venues are reported as
        // "location".
        switch (purchasableItem.getType()){
            case OPPONENT:
                category = "opponent";
                break;
            case OIL_PATTERN:
                category = "oil";
                break;
            case LOCATION:
                category = "location";
                break;
            default:
                category = "error";
        }
        Currency.CurrencyResult purchaseResults = saveGame.currency.premium.spend(purchaseAmount, category, purchasableItem.getIdentifierInsideCategory(), source);
        if (purchaseResults == Currency.CurrencyResult.SUCCESS) {
            // On success, the item is unlocked first and then the analytics counter for its type
            // goes up once. A bundled requirement that is still locked is unlocked next, so one
            // spend pays for both. The success handler is posted to the main thread and is not run
            // on the caller's thread.
            Unlockables.setLocked(saveGame, purchasableItem.getType(), purchasableItem.getIdentifierInsideCategory(), false, "other");
            QuickplayPurchasableItem requiredItem = purchasableItem.getIncludedRequiredPurchase();
            incrementAnalyticsVariable(purchasableItem.getType());
            if (requiredItem != null) {
                if (!requiredItem.isUnlocked(saveGame)) {
                    Unlockables.setLocked(saveGame, requiredItem.getType(), requiredItem.getIdentifierInsideCategory(), false, "other");
                }
            }
            if (successHandler != null) {
                Director.runOnMainThread(successHandler);
            }
        } else {
            // On failure nothing is unlocked; the result handles the error with the attempted
            // amount and the retrier.
            purchaseResults.handlePurchaseError(saveGame, purchaseAmount, 0, retrier);
        }
    }

    /**
     * Counts the main purchase only; a bundled requirement unlocked alongside it is not counted.
     */
    private void incrementAnalyticsVariable(Unlockables.Type type) {
        switch (type) {
            case OIL_PATTERN:
                AnalyticsVariables.OIL_PATTERNS_PURCHASED.increment();
                break;
            case OPPONENT:
                AnalyticsVariables.OPPONENTS_PURCHASED.increment();
                break;
            case LOCATION:
                AnalyticsVariables.LOCATIONS_PURCHASED.increment();
                break;
            default:
                break;
        }
    }

    public Unlockables.Type getStoreType() {
        return storeType;
    }
}
