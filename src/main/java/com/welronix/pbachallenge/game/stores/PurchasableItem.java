/*
 * Builds priced store items from identifiers of the form category:id, and validates encoded
 * product codes before turning them into items. createPurchasableItemWithProductCode splits a code
 * into an identifier, an optional gift identifier and a Base64 block. It unmasks the block's
 * payload, checks it against the current store data and a SHA-1 digest, then builds the item of
 * the right subclass. createPurchasableItemWithResult dispatches on the category to the ball,
 * energy, pin, quickplay, circuit or bundle source. DOLLARS-priced items trigger a batched
 * main-thread request for platform product info, kept in a shared cache guarded by a lock.
 */
package com.welronix.pbachallenge.game.stores;

import android.util.Base64;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.purchasing.Purchase;
import com.welronix.system.purchasing.Purchase.ProductInfo;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.ResultOrError;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PurchasableItem {

	public static final String ERROR_PRODUCT_CODE_MALFORMED = "The specified product code is malformed.";
    public static final String ERROR_PRODUCT_CODE_INVALID = "The specified product code is invalid.";
    public static final String ERROR_PRODUCT_DOES_NOT_EXIST = "The specified product could not be found.";
    public static final String ERROR_PRODUCT_INFORMATION_OUT_OF_DATE = "The specified product code does not match application data. The product code or the application data might be out of date.";

    public static final String PRODUCTS_LOADED_NOTIFICATION = "PBAPurchasableItemProductsLoaded";

	/**
	 * Carries either the built item or one of the error strings above, so callers can show why a
	 * code was rejected.
	 */
	public static class PurchasableItemResult extends ResultOrError<PurchasableItem, String> {
		public PurchasableItemResult(PurchasableItem result, String error) {
			super(result, error);
		}
	}

    /**
     * Decoded data is a 14-byte payload followed by 20 bytes that hold the SHA-1 digest, which is
     * why the total is payload plus 20.
     */
    private static final int PRODUCT_CODE_PAYLOAD_SIZE = 14;
    private static final int TOTAL_PRODUCT_CODE_DATA_SIZE = PRODUCT_CODE_PAYLOAD_SIZE + 20;

	// Currency amounts are stored as AMOUNT_OFFSET minus the actual amount
	private static final int AMOUNT_OFFSET = 3129;

    private static final byte presalt[] = {0, 0, 0, 0, 0, 0, 0};
    private static final byte midsalt[] = {0, 0, 0};
    private static final byte postsalt[] = {0, 0, 0, 0, 0};

	/**
	 * Accepts "category:id:DATA" or, with a gift, "category:id/giftcategory:giftid:DATA". For
	 * example, "ball:red/pin:small:DATA" gives identifier "ball:red" and gift "pin:small". All
	 * failures return a result with a null item and an error, never null.
	 */
	public static PurchasableItemResult createPurchasableItemWithProductCode(
			SaveGame saveGame, String productCode) {
		PurchasableItemResult result = null;

        // Find the special marks and chop it up
		int idxcol = productCode.indexOf(':');
		if (idxcol == -1) {
            Log.d("product code missing \":\"");
			result = new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
		} else {
			int idxcol2 = productCode.indexOf(':',(idxcol+1));
			if (idxcol2 == -1) {
                Log.d("product code missing second \":\"");
				result = new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
			} else {
				String productCodeIdentifier;
				String productCodeGiftIdentifier;
				String productCodeContentsBase64;

				// The slash is searched from the first colon and only counts if it comes before
				// the second colon, so a slash inside the encoded data is not taken for a gift
				// marker.
				int idxslash = productCode.indexOf('/', idxcol);
				if ((idxslash != -1) && (idxslash < idxcol2)) {
					// With a gift, the encoded data follows the third colon
					idxcol = idxcol2;
					idxcol2 = productCode.indexOf(':',(idxcol+1));
					if (idxcol2 == -1) {
	 	                Log.d("product code with a gift missing third \":\"");
						return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
					}
					// We have a gift
					productCodeIdentifier = productCode.substring(0, idxslash);
					productCodeGiftIdentifier = productCode.substring(idxslash + 1, idxcol2);
				} else {
					productCodeIdentifier = productCode.substring(0, idxcol2);
					productCodeGiftIdentifier = null;
				}

				// Everything after the last separating colon is the encoded block; the digest
				// later covers the text before that colon.
				productCodeContentsBase64 = productCode.substring(idxcol2 + 1);

				int productCodeContentsBase64Length = productCodeContentsBase64.length();
				if (productCodeContentsBase64Length != 46) {
	 	            Log.d("product code data wrong length(%d)", productCodeContentsBase64Length);
					result = new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
				} else {
    	            byte[] productCodeData = null;

					try {
						productCodeData = Base64.decode(productCodeContentsBase64, Base64.DEFAULT);
					} catch (Exception e) {
						// Base64 decode threw an exception -- data was invalid
					}
					// The character-length check alone does not prove the size, so the decoded
					// length must also be exactly 34 bytes; a decode exception leaves the array
					// null and lands here too.
					if (productCodeData == null || productCodeData.length != TOTAL_PRODUCT_CODE_DATA_SIZE) {
	 	                Log.d("product code data malformed");
						result = new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
					} else {
						// Undo the XOR mask on the payload.
						// We write out the answer in-place so we can do the hash
						// properly
						for(int i=0; i < PRODUCT_CODE_PAYLOAD_SIZE; i++) {
							// Each payload byte i is XORed with bytes i+14 and i+16, both inside
							// the digest region. Only bytes 0–13 are overwritten, so the stored
							// digest stays intact for the comparison below.
							productCodeData[i] = (byte)((productCodeData[i]) ^ (productCodeData[i+PRODUCT_CODE_PAYLOAD_SIZE]) ^ (productCodeData[i+PRODUCT_CODE_PAYLOAD_SIZE+2]) & 0xFF);
						}
						// Payload layout: bytes 0–7 are a big-endian price, bytes 8–11 a
						// big-endian quantity, byte 12 the currency ordinal and byte 13 the
						// override flag.
						long amount = ((long) (productCodeData[0] & 255) << 56)
								| ((long) (productCodeData[1] & 255) << 48)
								| ((long) (productCodeData[2] & 255) << 40)
								| ((long) (productCodeData[3] & 255) << 32)
								| ((long) (productCodeData[4] & 255) << 24)
								| ((long) (productCodeData[5] & 255) << 16)
								| ((long) (productCodeData[6] & 255) << 8)
								| ((productCodeData[7] & 255));

						int quantity = ((productCodeData[8] & 255) << 24)
								| ((productCodeData[9] & 255) << 16)
								| ((productCodeData[10] & 255) << 8)
								| (productCodeData[11] & 255);

						// The byte is sign-extended, so values of 128 and above become negative
						// and are rejected by the range check below.
						int currencyint    = productCodeData[12];
						int override       = productCodeData[13];

						if ((currencyint < 0) || (currencyint >= CurrencyType.values().length)) {
                            Log.d("Invalid currency type %d", currencyint);
							return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
						}

						// The item is looked up with the currency from the code, so a ball is
						// priced in that currency when comparing. The gift is looked up with the
						// default TICKETS currency.
						PurchasableItem item = PurchasableItem.createPurchasableItem(saveGame, productCodeIdentifier,
								CurrencyType.values()[currencyint]);
						if (item == null) {
						    Log.d("product identifier does not exist: %s", productCodeIdentifier);
							result = new PurchasableItemResult(null, ERROR_PRODUCT_DOES_NOT_EXIST);
						} else {
				    		PurchasableItem giftItem = null;
				    		if (productCodeGiftIdentifier != null) {
				    			giftItem = PurchasableItem.createPurchasableItem(saveGame, productCodeGiftIdentifier);
				    			if (giftItem == null) {
	   	    		            	Log.d("gift product identifier does not exist: %s", productCodeGiftIdentifier);
	   	    		            	return new PurchasableItemResult(null, ERROR_PRODUCT_DOES_NOT_EXIST);
				    			}
				    		}

							if (override != 0 && override != 1) {
			  				    Log.d("override not valid: %d", override);
								result = new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
							} else {
								// Check our values, if it was not an override
								if (override == 0) {
									if (item.quantity != quantity) {
									    Log.d("quantity mismatch: %d vs. %d", item.quantity, quantity);
										return new PurchasableItemResult(null, ERROR_PRODUCT_INFORMATION_OUT_OF_DATE);
									}
									if ((item.currencyType.ordinal() != currencyint)
											|| (item.getCurrencyAmount(saveGame) != amount)) {
									    Log.d("price mismatch: %d %d vs. %d %d", amount, currencyint,
									    		item.getCurrencyAmount(saveGame), item.currencyType.ordinal());
										return new PurchasableItemResult(null, ERROR_PRODUCT_INFORMATION_OUT_OF_DATE);
									}
								}
								// The digest covers the identifier text including any gift part,
								// so changing either breaks the match.
								String DigestData = productCode.substring(0, idxcol2);

								byte[] dataToDigestAsBytes = DigestData.getBytes(Charset.forName("UTF-8"));

								boolean digestCheckResults = true;
								try {
									// The digest hashes the salt arrays, the identifier text and
									// the unmasked payload, in that order. Changing this order
									// stops every existing code from validating.
									MessageDigest md = MessageDigest.getInstance("SHA-1");
						            md.update(presalt);
						            md.update(dataToDigestAsBytes);
						            md.update(midsalt);
					            	md.update(productCodeData, 0, PRODUCT_CODE_PAYLOAD_SIZE);
						            md.update(postsalt);

						            byte[] hashData = md.digest();

						            // compare the hash with the bytes after the first
						            // PRODUCT_CODE_PAYLOAD_SIZE bytes
						            for(int i = 0; i < hashData.length; i++) {
						            	if (productCodeData[i+PRODUCT_CODE_PAYLOAD_SIZE] != hashData[i]) {
						            		digestCheckResults = false;
						    				break;
						            	}
						            }


								} catch (NoSuchAlgorithmException e) {
		                    		Log.e("Couldn't find SHA-1 hash algorithm", e);
									return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
								}

								if (!digestCheckResults) {
		                    		Log.d("digest mismatch");
									return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
								}




								// if we got here, we have passed all the checks
								PurchasableItem newItem = null;
								// The subclass is chosen by category so energy, refill and
								// quickplay items keep their own behavior. The item is then filled
								// through initialize with the code's values rather than those of
								// the looked-up item.
								String productCategory = getItemCategoryIdentifier(productCodeIdentifier);
								if (productCategory.equals("energy")) {
									newItem = new EnergyStore.EnergyPurchasableItem();
								} else if (productCategory.equals("refill")) {
									newItem = new EnergyStore.EnergyRefillPurchasableItem();

								} else if (productCategory.equals("opponent") || productCategory.equals("oil") || productCategory.equals("venue"))
								{
									newItem = new QuickplayItemsStore.QuickplayPurchasableItem();
								}

								else {
									newItem = new PurchasableItem();
								}

								newItem.initialize(saveGame, productCodeIdentifier, quantity,
												   CurrencyType.values()[currencyint], (int) amount, giftItem);

								result = new PurchasableItemResult(newItem, null);
							}
						}
					}
				}
			}
		}

		return result;
	}

	public static PurchasableItem createPurchasableItem(SaveGame saveGame, String productCodeIdentifier) {
		return createPurchasableItemWithResult(saveGame, productCodeIdentifier).result;
	}

	/**
	 * Defaults to TICKETS, which for balls means tickets whenever the ball allows them.
	 */
	public static PurchasableItemResult createPurchasableItemWithResult(SaveGame saveGame, String productCodeIdentifier) {
		return createPurchasableItemWithResult(saveGame, productCodeIdentifier, CurrencyType.TICKETS);
	}

	public static PurchasableItem createPurchasableItem(SaveGame saveGame, String productCodeIdentifier, CurrencyType type) {
		return createPurchasableItemWithResult(saveGame, productCodeIdentifier, type).result;
	}

	/**
	 * Creates a purchasable item for the given identifier. The kind of PurchasableItem created
	 * is determined by the category of the identifier.
	 */

	public static PurchasableItemResult createPurchasableItemWithResult(SaveGame saveGame, String productCodeIdentifier, CurrencyType type) {
		PurchasableItem item = null;
		String error = null;
		// An identifier without a colon gives an empty category, which falls to the final branch
		// and is reported as an invalid code.
		String itemCategoryIdentifier = PurchasableItem.getItemCategoryIdentifier(productCodeIdentifier);
		String itemIdentifierInsideCategory = PurchasableItem.getItemIdentifierInsideCategory(productCodeIdentifier);
		if (itemCategoryIdentifier.equals("ball")) {
			BowlingBall ball = BowlingBall.getBowlingBall(itemIdentifierInsideCategory);
			if(ball == null)
				error= "This ball is currently unavailable";
			else {
				// PINS is used when the caller asks for it or when the ball cannot be bought with
				// tickets; quantity is always 1.
				if (ball.purchasableWithTickets(saveGame) && type != CurrencyType.PINS) {
					item = new PurchasableItem(saveGame, productCodeIdentifier, 1,
										   CurrencyType.TICKETS, Integer.valueOf(ball.getTicketPrice()), null);
				}
				else {
					item = new PurchasableItem(saveGame, productCodeIdentifier, 1,
										   CurrencyType.PINS, Integer.valueOf(ball.getPinPrice()), null);
				}
			}
		} else if (itemCategoryIdentifier.equals("energy")) {
			item = EnergyStore.sharedEnergyStore().getPurchasableItem(saveGame, itemIdentifierInsideCategory);
		} else if (itemCategoryIdentifier.equals("refill")) {
			item = EnergyStore.sharedEnergyStore().getPurchasableItem(saveGame, itemIdentifierInsideCategory);
		} else if (itemCategoryIdentifier.equals("pin")) {
			item = PinStore.sharedPinStore().getPurchasableItem(saveGame, itemIdentifierInsideCategory);
		} else if (itemCategoryIdentifier.equals("opponent"))	{
			item = QuickplayItemsStore.getStore(Unlockables.Type.OPPONENT).getPurchasableItem(saveGame, itemIdentifierInsideCategory);
		}
		else if (itemCategoryIdentifier.equals("oil"))
		{
			item = QuickplayItemsStore.getStore(Unlockables.Type.OIL_PATTERN).getPurchasableItem(saveGame, itemIdentifierInsideCategory);
		}
		else if (itemCategoryIdentifier.equals("venue"))
		{
			item = QuickplayItemsStore.getStore(Unlockables.Type.LOCATION).getPurchasableItem(saveGame, itemIdentifierInsideCategory);
		}
		else if (itemCategoryIdentifier.equals("circuit")) {
			Circuit circuit = Circuit.getCircuitByName(itemIdentifierInsideCategory);
			if(circuit == null)
				return new PurchasableItemResult(null,"This circuit is currently unavailable.");

			// The identifier is rebuilt from the inner id, so any trailing ":..." part of the
			// input is dropped.
			item = new PurchasableItem(saveGame,
									   "circuit:"+itemIdentifierInsideCategory,
									   1, circuit.getUnlockIsPremium() ? CurrencyType.PINS : CurrencyType.TICKETS,
									   Integer.valueOf(circuit.getUnlockCost()),
									   null);
		} else if (itemCategoryIdentifier.equals("bundle")) {
			item = BundlePurchasableItem.getBundlePurchasableItem(saveGame, itemIdentifierInsideCategory);
		} else {
			Log.d("Unrecognized product category %s", itemCategoryIdentifier);
			return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
		}
		// A source that returns null without its own message is reported as a missing product.
		if(item == null && error == null)
			error= ERROR_PRODUCT_DOES_NOT_EXIST;
		return new PurchasableItemResult(item, error);
	}


	private String identifier;
	private int quantity;
	private CurrencyType currencyType;
	/**
	 * Holds AMOUNT_OFFSET minus the price rather than the price itself; getCurrencyAmount reverses
	 * it. For example, a price of 100 is stored as 3029 and read back as 100.
	 */
	private Integer currencyAmountOffset;
	private PurchasableItem gift;

	public PurchasableItem(SaveGame saveGame, String identifier, int quantity, CurrencyType currencyType,
                           Integer currencyAmountOffset, PurchasableItem gift) {
		initialize(saveGame, identifier, quantity, currencyType, currencyAmountOffset, gift);
	}

	/**
	 * Lets createPurchasableItemWithProductCode create subclasses first and fill them later
	 * through initialize.
	 */
	PurchasableItem() {}

	/**
	 * Shared by the public constructor and the code path. currencyAmountOffset must be non-null
	 * because it is unboxed here.
	 */
	protected void initialize(SaveGame saveGame, String identifier, int quantity, CurrencyType currencyType,
                              Integer currencyAmountOffset, PurchasableItem gift) {
		this.identifier = identifier;
		this.quantity = quantity;
		this.currencyType = currencyType;
		this.currencyAmountOffset = AMOUNT_OFFSET - currencyAmountOffset.intValue();
		this.gift = gift;

		// Only real-money items need platform product info; the lookup key is the id inside the
		// category.
		if (currencyType == CurrencyType.DOLLARS) {
			cacheStoreProduct(getIdentifierInsideCategory());
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getItemCategoryIdentifier() {
		return getItemCategoryIdentifier(identifier);
	}

	public String getIdentifierInsideCategory() {
		return getItemIdentifierInsideCategory(identifier);
	}

	public String toString() {
		return identifier + " x " + quantity + " @ ? "
				+ currencyType.getDisplayString();
	}

	/**
	 * The gift takes part in equality but not in hashCode. This still keeps equal items hashing
	 * alike. identifier must be non-null on both sides, as it is dereferenced directly.
	 */
	public boolean equals(Object o) {
		if (o instanceof PurchasableItem) {
			PurchasableItem other = (PurchasableItem) o;
			return ObjectUtil.isEqual(gift, other.gift) &&
					other.identifier.equals(identifier) &&
					other.quantity == quantity &&
					other.currencyType == currencyType &&
					ObjectUtil.isEqual(other.currencyAmountOffset, currencyAmountOffset);
		}
		return false;
	}

	public int hashCode() {
		return identifier.hashCode() + quantity*7 + currencyAmountOffset + currencyType.ordinal()*13;
	}

	/**
	 * The SaveGame argument is not used here; quantity is the value fixed at initialization.
	 */
	public int getQuantity(SaveGame saveGame) {
		return quantity;
	}

	public PurchasableItem getGift() {
		return gift;
	}

	public CurrencyType getCurrencyType() {
		return currencyType;
	}

	public int getCurrencyAmount( SaveGame saveGame) {
		return AMOUNT_OFFSET - this.currencyAmountOffset.intValue();
	}

	/**
	 * Returns the text before the first colon, or "" when there is none; "circuit:pro:X" gives
	 * "circuit".
	 */
	public static String getItemCategoryIdentifier(String productIdentifier) {
		int colonIndex = productIdentifier.indexOf(':');
		String productCategory = "";
		if (colonIndex != -1) {
			productCategory = productIdentifier.substring(0, colonIndex);
		}
		return productCategory;
	}

	/**
	 * Returns the text between the first and second colon, the rest after a single colon, or the
	 * whole string when there is no colon; "circuit:pro:X" gives "pro".
	 */
	public static String getItemIdentifierInsideCategory(String productIdentifier) {
		int colonIndex = productIdentifier.indexOf(':');
		if (colonIndex != -1) {
			int secondColonIndex = productIdentifier.indexOf(':', colonIndex + 1);
			if (secondColonIndex != -1) {
	    		productIdentifier = productIdentifier.substring(colonIndex + 1, secondColonIndex);
			} else {
	    		productIdentifier = productIdentifier.substring(colonIndex + 1);
			}
		}
		return productIdentifier;
	}

	/**
	 * Returns null until the platform request made in initialize has filled the cache;
	 * PRODUCTS_LOADED_NOTIFICATION is posted when it does.
	 */
	public ProductInfo getIAPProduct() {
		return getCachedStoreProduct(getIdentifierInsideCategory());
	}


    /**
     * Collects product ids for the next batched request. It is only touched inside main-thread
     * runnables, and it is null when no batch is pending.
     */
    private static ArrayList<String> productIDsToFetch = null;
    private static Object productCacheLock = new Object();
    private static Map<String, ProductInfo> productCache = null;

    /**
     * The first runnable that finds no pending list creates one and schedules a single request.
     * That request sends whatever ids the list holds when it runs, then clears the list so the
     * next caller starts a new batch.
     */
    private static void cacheStoreProduct(final String productID) {
        if (getCachedStoreProduct(productID) == null) {
            Director.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (productIDsToFetch == null) {
                        productIDsToFetch = new ArrayList<String>();
                        Director.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Purchase.sharedInstance().requestProducts(productIDsToFetch.toArray(new String[productIDsToFetch.size()]),
                                        new Purchase.RequestProductCallback() {
                                            @Override
                                            public void requestProductsSucceeded(ProductInfo[] productInfos) {
                                                // productCache is already non-null here, because
                                                // cacheStoreProduct called getCachedStoreProduct
                                                // first, which creates the map.
                                                synchronized (productCacheLock) {
                                                    for (ProductInfo productInfo : productInfos) {
                                                        productCache.put(productInfo.id, productInfo);
                                                    }
                                                }
                                                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PRODUCTS_LOADED_NOTIFICATION, null);
                                            }

                                            @Override
                                            public void requestProductsFailed(String errorMessage) {
                                                Log.w("Unable to fetch products: %s", errorMessage);
                                            }
                                        });
                                productIDsToFetch = null;
                            }
                        });
                    }
                    productIDsToFetch.add(productID);
                }
            }, false);
        }
    }

    /**
     * Creates the map lazily under the lock. Every reader and writer must hold productCacheLock,
     * since results arrive from the purchase callback.
     */
    private static ProductInfo getCachedStoreProduct(String productID) {
        synchronized (productCacheLock) {
            if (productCache == null)
                productCache = new HashMap<String, ProductInfo>();
            return productCache.get(productID);
        }
    }
}
