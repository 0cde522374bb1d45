/*
 * Records one purchase: an identifier, an optional date, a USD price and a map from item ID to
 * protected amount. It saves and restores itself by hand through the property-list saver, storing
 * the map as two parallel arrays. Amounts change only by swapping in new protected values.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseArray;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.ObjectUtil;

import java.util.Date;

/** Data stored about a purchase transaction. */
public class TransactionData implements PLSavable {

    /**
     * Keys in contents that stand for currency amounts instead of an item.
     */
    public static final int PREMIUM_CURRENCY_ITEM_ID = -1;
    public static final int BASIC_CURRENCY_ITEM_ID = -2;

    /** This is how we identify this transaction. */
    public String identifier;
    /** Any data associated with this transaction. This could be the item being purchased, or it could be currency. */
    public SparseArray<SecureValue> contents;
    /** The date of the transaction. */
    public Date transactionDate;
    /** The price of this attempted transaction in USD */
    public float priceInUSD;

    public TransactionData(String identifier, Date transactionDate, float priceInUSD) {
        this.identifier = identifier;
        this.transactionDate = transactionDate;
        this.priceInUSD = priceInUSD;
        contents = new SparseArray<SecureValue>();
    }

    /**
     * Leaves every field unset; initWithStateLoader fills them.
     */
    public TransactionData(PLStateLoader loader) {
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        saver.putString("Identifier", identifier);
        // A null date is left out of the saved data, and getDate then restores it as null.
        if (transactionDate != null)
            saver.putDate("TransactionDate", transactionDate);
        saver.putFloat("PriceInUSD", priceInUSD);

        int count = contents.size();
        // Keys and values go out as two arrays in the same index order, so entry i of each forms
        // one pair; an empty map writes neither array.
        if (count > 0) {
            Integer[] keys = new Integer[count];
            Object[] values = new Object[count];
            for (count = 0; count < keys.length; count++) {
                keys[count] = Integer.valueOf(contents.keyAt(count));
                values[count] = contents.valueAt(count);
            }
            saver.putArray("keys", keys);
            saver.putArray("values", values);
        }
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        identifier = loader.getRequiredString("Identifier");
        transactionDate = loader.getDate("TransactionDate", null);
        priceInUSD = loader.getFloat("PriceInUSD", 0f);

        Object[] keys = loader.getRequiredArray("keys");
        Object[] values = loader.getRequiredArray("values");
        // Unequal lengths would break the pairing by index, so they are rejected.
        if (keys == null || values == null || keys.length != values.length) {
            throw new StateSaverException("Transaction has missing/malformed data");
        }
        int count = keys.length;

        contents = new SparseArray<SecureValue>(count);

        for (int i = 0; i < count; i++) {
            // Each key must load as an Integer and each value as a SecureValue, or the cast
            // throws.
            contents.put(((Integer) keys[i]).intValue(), (SecureValue) values[i]);
        }
    }

    public void addContents(int itemID, int amount) {
        SecureValue oldCount = contents.get(itemID);
        // A new protected value replaces the old one, e.g. 3 held plus 5 stores 8, and a missing
        // ID starts from 0.
        contents.put(itemID, new SecureValue((oldCount == null ? 0 : oldCount.get()) + amount));
    }

    public int get(int itemID) {
        SecureValue oldCount = contents.get(itemID);
        return (oldCount == null ? 0 : oldCount.get());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TransactionData) {
            TransactionData other = (TransactionData) o;
            if (identifier.equals(other.identifier) && contents.size() == other.contents.size()) {
                int count = contents.size();
                for (int i = 0; i < count; i++) {
                    // SparseArray keeps its keys sorted, so comparing by index matches pairs by
                    // key.
                    if (other.contents.keyAt(i) != contents.keyAt(i)
                            || !ObjectUtil.isEqual(other.contents.valueAt(i), contents.valueAt(i))) {
                        return false;
                    }
                }

                // The price must match exactly, with no tolerance.
                return ObjectUtil.isEqual(transactionDate, other.transactionDate) && (priceInUSD == other.priceInUSD);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Parts are combined with XOR, and a missing date contributes 0.
        return identifier.hashCode() ^ contents.hashCode() ^ (transactionDate == null ? 0 : transactionDate.hashCode())
                ^ Float.floatToIntBits(priceInUSD);
    }

}
