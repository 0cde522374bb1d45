/*
 * Keeps the balance for one kind of currency, pins or tickets, and records earning and spending
 * against a save game. The balance is never stored: it is computed from a base figure in the
 * mergeable data, plus earned counters and minus spent counters from the game data. awardInGame,
 * and spend through doSpend, update those counters, log analytics, send quest events when the
 * player is signed in, and post a change notification on the main thread. The nested result enum
 * turns a failed spend into the matching dialog.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughPinsDialog;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.datastorage.CurrencyData;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.control.DialogView;
import com.welronix.util.NotificationCenter;

/** Account class for currency. */
public class Currency {
    /**
     * Selects which pair of counters, which analytics names and which quest events every method
     * uses.
     */
    private CurrencyType type;
    /**
     * Shared game-data counters; each Currency built from the same save game points at this one
     * object and picks its fields by type.
     */
    private CurrencyData currency;
    private SaveGame saveGame;
    /**
     * Notification name posted by notifyCurrencyChange, with this Currency as the sender.
     */
    public static final String CURRENCY_CHANGED_NOTIFICATION = "PBACurrencyChanged";
    
    public Currency(SaveGame saveGame, CurrencyType type) {
        this.saveGame = saveGame;
        this.currency = saveGame.gameData.currency;
        this.type = type;
    }
    
    /**
     * Only pins can come from offers; the argument is the running total reported for offers, not a
     * per-offer amount.
     */
    public void updateTotalAwardedFromOffers(int newTotalAmountAwardedForOffers) {
        if (type != CurrencyType.PINS) {
            throw new UnsupportedOperationException("Basic currency cannot be obtained by completing offers.");
        }
        // A positive return is treated as newly earned pins; zero or less logs nothing and posts
        // no notification.
        int amountEarned = saveGame.mergeableData.setTapjoyTotal(newTotalAmountAwardedForOffers);
        if (amountEarned > 0) {
            // Revenue is estimated in dollars: with the default of 130 pins per dollar, 260 earned
            // pins log a revenue of 2.0.
            int pinsPerDollar = StoreData.getStoreData().getInt("tapjoyPinsPerDollar", 130);
            float revenue = ((float)amountEarned / pinsPerDollar);
            Analytics.logEvent("Offer Completed", String.valueOf(amountEarned), "amount", "pins", "vcUnit", String.valueOf(revenue), "revenue");
            notifyCurrencyChange();
        }
        
    }
    
    public void awardInGame(int amount) {
        // Zero and negative amounts are ignored, with no notification.
        if(amount > 0) {
            if(type == CurrencyType.PINS) {
                currency.premiumEarned.add(amount);
                Analytics.logEvent("PINS GAINED", String.valueOf(amount), "pins");
                if(ServicesManager.getInstance().getSignedIn()) {
                    QuestManager.submitEvent(QuestManager.getPinSourceEventId(), amount);
                }
            } else {
                currency.basicEarned.add(amount);
                Analytics.logEvent("TICKETS GAINED", String.valueOf(amount), "tickets");
                if(ServicesManager.getInstance().getSignedIn()) {
                    QuestManager.submitEvent(QuestManager.getTicketSourceEventId(), amount);
                }
            }
            notifyCurrencyChange();
        }
    }
    
    public String getCurrencyName() {
        return type == CurrencyType.PINS ? "pins" : "tickets";
    }

    /**
     * Validates the amount, checks the balance, logs, then spends; it returns a result instead of
     * throwing, which callers can pass to handlePurchaseError.
     */
    public CurrencyResult spend(int amountToSpend, String goodType, String good, String source) {
        if (amountToSpend < 0) {
            Asserts.CSAssert(false, "Trying to spend invalid amount: %d %s",amountToSpend, getCurrencyName());
            return CurrencyResult.INVALID_AMOUNT;
        }
        
        // Example: with a balance of 40, spending 50 returns INSUFFICIENT_AMOUNT and changes
        // nothing, while spending exactly 40 succeeds and leaves 0. Spending zero also succeeds.
        if (amountToSpend > getBalance()) {
            // Failure analytics are logged only when a good is named.
            if(good != null) {
                LogCurrencyWasInsufficient(goodType, good, source, amountToSpend);
            }
            return CurrencyResult.INSUFFICIENT_AMOUNT;
        }
        
        // The balance is read before doSpend, so the log records what was available before the
        // purchase.
        logGoodBought(amountToSpend, getBalance(), goodType, good, source);
        doSpend(amountToSpend);
        return CurrencyResult.SUCCESS;
    }

    private void LogCurrencyWasInsufficient(String goodType, String good,
            String source, int amountToSpend) {
        Analytics.logEvent("Currency Was Insufficient", goodType, "goodType", 
              good, "good", 
              source, "source", 
              String.valueOf(amountToSpend), "price", 
              getCurrencyName(), "currency", 
              String.valueOf(getBalance()), "currencyAvailable");
        

    }

    public void logGoodBought(int amountSpent, int originalCurrencyTotal, String goodType, String good, String source) {
        if(good != null) {
            Analytics.logEvent("Virtual Good Bought", goodType, "goodType", 
                    good, "good", 
                    source, "source", 
                    String.valueOf(amountSpent), "price", 
                    getCurrencyName(), "currency", 
                    String.valueOf(originalCurrencyTotal), "currencyAvailable");
        }
    }

    /**
     * Example for pins: a base of 100, plus 30 earned, minus 50 spent, gives 80. Tickets take
     * their base from inventory slot -2 instead.
     */
    public int getBalance() {
        return (type == CurrencyType.PINS) ? 
               saveGame.mergeableData.getTotalPremiumCurrency() + currency.premiumEarned.get() - currency.premiumSpent.get() : 
               saveGame.mergeableData.getInventory(-2) + currency.basicEarned.get() - currency.basicSpent.get();
    }

    public CurrencyType getCurrencyType() {
        return type;
    }

    /**
     * Skips the checks in spend, so the caller must already have validated the amount against the
     * balance.
     */
    protected void doSpend(int amount) {
        if(type == CurrencyType.PINS) {
            currency.premiumSpent.add(amount);
            Analytics.logEvent("PINS SPENT", String.valueOf(amount), "pins");
            if(ServicesManager.getInstance().getSignedIn()) {
                QuestManager.submitEvent(QuestManager.getPinSinkEventId(), amount);
            }
        } else {
            currency.basicSpent.add(amount);
            Analytics.logEvent("TICKETS SPENT", String.valueOf(amount), "tickets");
            if(ServicesManager.getInstance().getSignedIn()) {
                QuestManager.submitEvent(QuestManager.getTicketSinkEventId(), amount);
            }
        }
        notifyCurrencyChange();
    }

    public void notifyCurrencyChange() {
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(CURRENCY_CHANGED_NOTIFICATION, 
                                                                           this,
                                                                           null);
    }
    
    /**
     * Posts the change notification without altering any counter.
     */
    public void balanceMayHaveChanged() {
        notifyCurrencyChange();
    }
    
    /**
     * Outcome of spend; handlePurchaseError shows a dialog for each failure and does nothing for
     * SUCCESS.
     */
    public enum CurrencyResult {
        SUCCESS,
        INSUFFICIENT_AMOUNT,
        INVALID_AMOUNT;
        /**
         * Pins take precedence: when both shortfalls are positive, only the pin path runs. The
         * retrier is not called here; it is handed to the pin dialog or the ticket conversion.
         */
        public void handlePurchaseError(SaveGame saveGame, int pins, int tickets, Runnable retrier )
        {
            switch (this)
            {
                case INSUFFICIENT_AMOUNT:
                    if(pins > 0) {
                        // In superclean mode, tapping Yes opens the pro shop at a pin item that
                        // covers the required quantity, instead of showing the standard
                        // not-enough-pins dialog.
                        if(MainApplication.getMainApplication().isSuperclean()) {
                            String getMoreMessage = "Convert \u00A2 to ^ now?";
                            if (AnimationDialog.showDialog(saveGame, 
                                                           "Not enough ^",
                                                           "You don't have enough ^", 
                                                           getMoreMessage, 
                                                           "Yes", 
                                                           "Later") == DialogView.DialogResult.OK) 
                            {
                                ProShopTask task = new ProShopTask(ProShopTask.TaskType.VIEW_ITEM, 
                                                                  PinStore.sharedPinStore().getPurchasableItemForRequiredQuantity(saveGame, pins),
                                                                  "pin",
                                                                  "insufficientPinsDialog",
                                                                  null);
                                saveGame.getProShop().openToTask(task);
                            }
                        } else {
                            NotEnoughPinsDialog.displayNotEnoughPinsDialog(saveGame, pins, retrier);
                        }
                    } else if(tickets > 0) {
                        String getMoreMessage = MainApplication.getMainApplication().isSuperclean() ? 
                                "Convert ^ to \u00A2 now?" :
                                "Get more \u00A2 now?";
                        
                        if (AnimationDialog.showDialog(saveGame, 
                                                       "Not enough \u00A2",
                                                       "You don't have enough \u00A2", 
                                                       getMoreMessage, 
                                                       "Yes", 
                                                       "Later") == DialogView.DialogResult.OK) 
                        {
                            // Converts enough pins to cover the ticket shortfall, passing the
                            // retrier along.
                            PinStore.sharedPinStore().convertPinsToRequiredTicketCount(saveGame, tickets, "insufficientTicketDialog",retrier);
                        }
                    }
                    break;
                // Reached when spend was given a negative amount.
                case INVALID_AMOUNT:
                    AnimationDialog.showDialog(saveGame, 
                                               "Invalid Request",
                                               "The purchase could not be completed because application memory appears to have been corrupted. Please restart the application and try again.", 
                                               "", 
                                               "OK", 
                                               null);
                    break;
            }
        }
    }
}
