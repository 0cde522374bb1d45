/*
 * Holds one in-game currency balance and the rules for changing it. The value is never stored as
 * is: setPrimitiveAmount and getPrimitiveAmount convert it to and from rawAmount using a random
 * amountOffset drawn per instance. check() derives a checksum from both, and getAmount compares it
 * with the stored one on each read. Balance changes from spend and award go through setAmount,
 * which clamps negatives, posts a change notification with the change type and signed delta, and
 * marks the currency data dirty. spend and logGoodBought also report purchases and shortfalls to
 * Analytics when a good is named.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

@Deprecated
public class Currency {
    public static final String CURRENCY_CHANGED_IN_MEMORY_NOTIFICATION = "PBACurrencyChangedInMemory";
    public static final String CURRENCY_CHANGED_NOTIFICATION = "PBACurrencyChanged";
    public static final String CURRENCY_CHANGE_AMOUNT_KEY = "amount";
    public static final String CURRENCY_CHANGE_TYPE_EARN = "earn";
    public static final String CURRENCY_CHANGE_TYPE_KEY = "type";
    public static final String CURRENCY_CHANGE_TYPE_LOAD = "load";
    public static final String CURRENCY_CHANGE_TYPE_SPEND = "spend";
    /**
     * Checksum as of the last write or the last detected mismatch; getAmount compares it with a
     * fresh check().
     */
    private int check;
    private Integer rawAmount;
    private final int startingAmount;
    private final Integer amountOffset;
    private final String currencyName;

    public Currency(int startingAmount, String name) {
        this.startingAmount = startingAmount;
        // Assigned before setPrimitiveAmount, which subtracts from it. Because each instance draws
        // its own offset, equal balances give different raw values.
        this.amountOffset = Random.sharedRandom.nextInt(10000, 100000);
        this.currencyName = name;
        // rawAmount and check start unset, and check() unboxes rawAmount, so no reading method may
        // run before this call.
        setPrimitiveAmount(startingAmount);
    }

    protected void setAmount(int newAmount, String changeType) {
        if(newAmount < 0) {
            Asserts.CSAssert(false, "Trying to set a negative currency (%s) total (%d)", this.currencyName, newAmount);
            newAmount = 0;
        }
        // Read without the checksum test, so setting a value never posts the in-memory
        // notification. The delta posted is new minus old: going from 10 to 7 reports -3. An
        // unchanged value posts nothing and leaves the data clean.
        int oldAmount = getPrimitiveAmount();
        if(oldAmount != newAmount) {
            setPrimitiveAmount(newAmount);
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(CURRENCY_CHANGED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(changeType, CURRENCY_CHANGE_TYPE_KEY, Integer.valueOf(newAmount-oldAmount), CURRENCY_CHANGE_AMOUNT_KEY));
            PersistentData.markDirty(PersistentData.CURRENCY);
        }
    }

    // The amount is kept as a random offset minus the value, with a checksum to detect in-memory edits
    void setPrimitiveAmount(int newAmount) {
        this.rawAmount = amountOffset.intValue() - newAmount;
        this.check = check();
    }

    public int getAmount() {
        int currentCheck = check();
        // On a mismatch the new checksum is adopted, so one outside edit posts the notification
        // once, and the edited value is still returned.
        if(currentCheck != this.check) {
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(CURRENCY_CHANGED_IN_MEMORY_NOTIFICATION, (Object)this);
            this.check = currentCheck;
        }
        return getPrimitiveAmount();
    }

    int getPrimitiveAmount() {
        return amountOffset.intValue() - rawAmount.intValue();
    }

    public int getStartingAmount() {
        return startingAmount;
    }

    /**
     * Plain int arithmetic that may wrap; only equality with the stored value matters.
     */
    public int check() {
        return (rawAmount.intValue() ^ amountOffset.intValue())
                + 13 * rawAmount.intValue() + 31 * amountOffset.intValue()
                + (rawAmount.intValue() & 0x15)
                + ((amountOffset.intValue() & 0x3C) >> 2);
    }

    public String getCurrencyName() {
        return this.currencyName;
    }

    CurrencyResult spend(int amountToSpend, String goodType, String good, String source) {
        if(amountToSpend < 0) {
            Asserts.CSAssert(false, "Trying to spend invalid amount: %d %s", amountToSpend, this.currencyName);
            return CurrencyResult.INVALID_AMOUNT;
        } else if(amountToSpend > getAmount()) {
            if (good != null) {
                Analytics.logEvent("Currency Was Insufficient", goodType, "goodType", good, "good", source, "source", String.valueOf(amountToSpend), "price", this.currencyName, "currency", String.valueOf(getAmount()), "currencyAvailable");
            }
            return CurrencyResult.INSUFFICIENT_AMOUNT;
        } else {
            // Logged before deducting, so currencyAvailable is the balance the purchase came from.
            logGoodBought(amountToSpend, getAmount(), goodType, good, source);
            setAmount(getAmount()-amountToSpend, CURRENCY_CHANGE_TYPE_SPEND);
            return CurrencyResult.SUCCESS;
        }
    }

    CurrencyResult award(int amount) {
        // Unlike spend, zero is rejected here.
        if(amount <= 0) {
            Asserts.CSAssert(false, "Trying to award invalid amount: %d %s", amount, this.currencyName);
            return CurrencyResult.INVALID_AMOUNT;
        } else {
            setAmount(getAmount() + amount, CURRENCY_CHANGE_TYPE_EARN);
            return CurrencyResult.SUCCESS;
        }
    }

    public void logGoodBought(int amountSpent, int originalCurrencyTotal, String goodType, String good, String source) {
        if (good != null) {
            Analytics.logEvent("Virtual Good Bought", goodType, "goodType", good, "good", source, "source", String.valueOf(amountSpent), "price", this.currencyName, "currency", String.valueOf(originalCurrencyTotal), "currencyAvailable");
        }
    }
}
