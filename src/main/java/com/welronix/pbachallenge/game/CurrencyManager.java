/*
 * Owns the shared pin and ticket balances and moves them between memory and a ChangeTracker.
 * initializeWithData loads both balances and the local-only fields, reinitializeWithData reloads
 * them and applies two corrections, saveData writes them back, and reset zeroes them. The load,
 * reload and save bodies and both getters lock CurrencyManager.class, so they do not interleave;
 * reset takes no lock. The synced-device list that saveData writes is the one reinitializeWithData
 * checks.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.Collections;
import java.util.List;

@Deprecated
public class CurrencyManager {
    private static final int STARTING_PINS = 5;
    private static final int STARTING_TICKETS = 100;
    private static final String TAG = "CurrencyManager";

    @Deprecated
    public static final Currency PINS = new Currency(STARTING_PINS, "pins");

    @Deprecated
    public static final Currency TICKETS = new Currency(STARTING_TICKETS, "tickets");

    private static int initialTapjoyPins;
    private static boolean initialTapjoyPinsCleared;
    private static boolean initialTapjoyPinsSet;
    private static Object currencyChangedReceipt;
    private static int previouslyReportedTapjoyPins;

    @Deprecated
    public static boolean initializeWithData(ChangeTracker data) {
        boolean doSave = false;
        synchronized (CurrencyManager.class) {
            // A missing key loads the starting amount, and the matching 'startingPins' credit is
            // recorded below so reinitializeWithData can count how often the default was granted.
            PINS.setAmount(data.getInt("pins", STARTING_PINS), Currency.CURRENCY_CHANGE_TYPE_LOAD);
            if (!data.containsKey("pins")) {
                data.incrementIntValue("startingPins", STARTING_PINS);
            }
            TICKETS.setAmount(data.getInt("tickets", STARTING_TICKETS), Currency.CURRENCY_CHANGE_TYPE_LOAD);
            // These names are the same 'pins' and 'tickets' keys read above, so the caller is told
            // to save when either balance was defaulted.
            if (!data.containsKey(TICKETS.getCurrencyName()) || !data.containsKey(PINS.getCurrencyName())) {
                doSave = true;
            }
            CurrencyManager.initialTapjoyPins = data.getLocalData().getInt("initialTapjoyPins", 0);
            CurrencyManager.initialTapjoyPinsSet = data.getLocalData().getBoolean("initialTapjoyPinsSet", false);
            CurrencyManager.initialTapjoyPinsCleared = data.getLocalData().getBoolean("initialTapjoyPinsCleared", false);
            CurrencyManager.previouslyReportedTapjoyPins = data.getLocalData().getInt("previouslyReportedTapjoyPins", -1);
            Log.tagD(TAG, "Loaded values (pins=%d, tickets=%d)", PINS.getPrimitiveAmount(), TICKETS.getPrimitiveAmount());
            return doSave;
        }
    }

    public static int getPreviouslyReportedTapjoyPins() {
        return previouslyReportedTapjoyPins;
    }

    @Deprecated
    public static void reinitializeWithData(ChangeTracker data) {
        synchronized (CurrencyManager.class) {
            PINS.setAmount(data.getInt("pins", STARTING_PINS), Currency.CURRENCY_CHANGE_TYPE_LOAD);
            TICKETS.setAmount(data.getInt("tickets", STARTING_TICKETS), Currency.CURRENCY_CHANGE_TYPE_LOAD);

            int startingPins = data.getInt("startingPins");
            // Example: if 'startingPins' holds 10 because two loads each credited 5, offset is -5,
            // so pins drop by 5 and the stored count moves back to 5. A positive offset only
            // adjusts the stored count and never adds pins.
            int offset = STARTING_PINS - startingPins;
            Log.tagD(TAG, "Calculated offset of %d", offset);
            if (offset < 0) {
                // Uses getPrimitiveAmount, so the checksum test is skipped; a result below zero is
                // clamped to 0 by setAmount.
                PINS.setAmount(PINS.getPrimitiveAmount() + offset, Currency.CURRENCY_CHANGE_TYPE_LOAD);
            }

            if(offset != 0) {
                data.incrementIntValue("startingPins", offset);
                PersistentData.markDirty(PersistentData.CURRENCY, true);
            }

            // initialTapjoyPinsCleared is set at the end whichever branch runs, so this block runs
            // once until reset clears the flag.
            if(!CurrencyManager.initialTapjoyPinsCleared) {
                List<String> syncedDevices = data.getList("syncedDevices");
                // When this device's ID is already listed, its initialTapjoyPins and the starting
                // tickets are taken off. setPrimitiveAmount skips setAmount, so nothing is posted
                // and no negative clamp applies.
                if (syncedDevices != null && syncedDevices.contains(ConcreteApplication.getConcreteApplication().getPersistentID())) {
                    PINS.setPrimitiveAmount(PINS.getPrimitiveAmount()-CurrencyManager.initialTapjoyPins);
                    TICKETS.setPrimitiveAmount(TICKETS.getPrimitiveAmount()-STARTING_TICKETS);
                }
                CurrencyManager.initialTapjoyPins = 0;
                PersistentData.markDirty(PersistentData.CURRENCY, true);
            }
            CurrencyManager.initialTapjoyPinsCleared = true;
        }
    }

    @Deprecated
    static void reset() {
        if(CurrencyManager.initialTapjoyPinsCleared && CurrencyManager.initialTapjoyPinsSet) {
            CurrencyManager.initialTapjoyPins = 0;
            CurrencyManager.initialTapjoyPinsCleared = false;
        }
        // Goes through setAmount, so a nonzero balance posts a 'load' change with a negative delta
        // and marks the data dirty.
        PINS.setAmount(0, Currency.CURRENCY_CHANGE_TYPE_LOAD);
        TICKETS.setAmount(0, Currency.CURRENCY_CHANGE_TYPE_LOAD);
    }

    @Deprecated
    public static void saveData(ChangeTracker data) {
        synchronized (CurrencyManager.class) {
            // Pins are read through getAmount and run the checksum test; tickets are read raw.
            data.putIntAsIncrement(PINS.getCurrencyName(), PINS.getAmount());
            data.putIntAsIncrement(TICKETS.getCurrencyName(), TICKETS.getPrimitiveAmount());
            Dictionary local = data.getLocalData();
            // Local data is only rewritten and marked modified when one of the four fields differs
            // from what is stored.
            if(local.getInt("initialTapjoyPins") != CurrencyManager.initialTapjoyPins
                    || local.getBoolean("initialTapjoyPinsSet") != CurrencyManager.initialTapjoyPinsSet
                    || local.getBoolean("initialTapjoyPinsCleared") != CurrencyManager.initialTapjoyPinsCleared
                    || local.getInt("previouslyReportedTapjoyPins") != CurrencyManager.previouslyReportedTapjoyPins) {
                local.putInt("initialTapjoyPins", CurrencyManager.initialTapjoyPins);
                local.putBoolean("initialTapjoyPinsSet", CurrencyManager.initialTapjoyPinsSet);
                local.putBoolean("initialTapjoyPinsCleared", CurrencyManager.initialTapjoyPinsCleared);
                local.putInt("previouslyReportedTapjoyPins", CurrencyManager.previouslyReportedTapjoyPins);
                data.markLocalDataAsModified();
            }
            if(CurrencyManager.initialTapjoyPinsCleared) {
                // This is the entry reinitializeWithData looks for on later reloads.
                data.addAllToSet("syncedDevices", Collections.singleton(ConcreteApplication.getConcreteApplication().getPersistentID()));
            }
            data.removeValue("offset");
        }
    }

    @Deprecated
    public static synchronized int getTickets() {
        return TICKETS.getAmount();
    }

    @Deprecated
    public static synchronized int getPins() {
        return PINS.getAmount();
    }
}
