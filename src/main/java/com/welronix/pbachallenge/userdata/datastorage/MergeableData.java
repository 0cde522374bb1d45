/*
 * Records purchase transactions, per-device Tapjoy balances and money-tree data that can be merged
 * with another copy of the save without losing what either copy earned. merge takes the union of
 * transactions by identifier, the larger Tapjoy values per device, the money-tree merge result,
 * the lower first build number and either copy's legacy purchase flag. Currency and item totals
 * are summed on demand and cached in knownBalances. addTransaction, merge, clearTransactions and
 * setTapjoyTotal each drop the cache entries they affect.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseIntArray;

import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.userdata.MoneyTreeManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MergeableData extends ReflectionPLSavable {

	private ArrayList<TransactionData> transactions = new ArrayList<TransactionData>();
	private Dictionary tapjoyBalances = new Dictionary();
	public boolean madeLegacyInAppPurchase;

	public static final String TRANSACTION_ADDED_NOTIFICATION = "MergeableDataTransactionAdded";
	public static final String TRANSACTION_KEY = "Transaction";

	// The lowest build number that has saved this data; merges keep the minimum.
	public int firstBuildNumber = Integer.MAX_VALUE;
	/**
	 * Optional in saved data; merge skips it when the other copy has none.
	 */
	@OptionalField
	public ArrayList<Dictionary> moneyTrees = new ArrayList<Dictionary>();	
	
	/*
	 * Using a sparse array to keep track of sums of balances, so that it
	 * doesn't have to be totaled again and again (and again...). Assumption is
	 * that this data structure remains internal, and any changes to the
	 * transactions happen through addTransaction or merge.
	 */
	@NonSerialized
	private SparseIntArray knownBalances = new SparseIntArray();

	// Special ID for Tapjoy-earned currency.
	private static final int TAPJOY_BALANCE_ID = -3;

	/**
	 * A new save records the running build number, which merge keeps only if it is the lowest
	 * seen.
	 */
	public MergeableData() {
		super((PLStateLoader) null);
        firstBuildNumber = ConcreteApplication.getConcreteApplication().getBuildNumberInt();
	}

	public MergeableData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * Identifiers already present are collected first, so transactions from other that duplicate
	 * one here, or repeat within other, are skipped.
	 */
	public void merge(MergeableData other) {
		HashSet<String> seenTransactions = new HashSet<String>();

		// Notifications for newly added transactions are posted at the end.
		ArrayList<TransactionData> addedTransactions = new ArrayList<TransactionData>();

		for (TransactionData transaction : transactions) {
			String identifier = transaction.identifier;
			seenTransactions.add(identifier);
		}

		for (TransactionData transaction : other.transactions) {
			if (!seenTransactions.contains(transaction.identifier)) {
				seenTransactions.add(transaction.identifier);
				transactions.add(transaction);
				addedTransactions.add(transaction);
			}
		}

		// Per device, keep the larger earned and zero values of the two.
		Set<String> keys = other.tapjoyBalances.keySet();
		// Example: local earned 10 and zero 40, remote earned 15 and zero 35, gives local earned
		// 15 and zero 40. Devices found only in other are simply added.
		for (String key : keys) {
			if (tapjoyBalances.containsKey(key)) {
				TapjoyData local = (TapjoyData) tapjoyBalances.get(key);
				TapjoyData remote = (TapjoyData) other.tapjoyBalances.get(key);
				local.earned.set(Math.max(local.earned.get(), remote.earned
						.get()));
				local.zeroValue.set(Math.max(local.zeroValue.get(),
						remote.zeroValue.get()));
			} else {
				tapjoyBalances.put(key, other.tapjoyBalances.get(key));
			}
		}

		if (other.moneyTrees != null) {
			moneyTrees = MoneyTreeManager.Merge(moneyTrees, other.moneyTrees);
		}

		// The union can change every total, so the whole cache is dropped rather than single keys.
		knownBalances.clear();

		firstBuildNumber = Math.min(firstBuildNumber, other.firstBuildNumber);
		madeLegacyInAppPurchase = madeLegacyInAppPurchase
				|| other.madeLegacyInAppPurchase;

		for (TransactionData transaction : addedTransactions) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
					TRANSACTION_ADDED_NOTIFICATION,
					this,
					Dictionary.dictionaryWithObjectsAndKeys(transaction,
							TRANSACTION_KEY));
		}
	}

	/**
	 * Sums the merged Tapjoy earnings, the inventory for item code -1 and the money-tree awards,
	 * each of which may be served from its cache.
	 */
	public int getTotalPremiumCurrency() {
		return getTapjoyMergedCurrency() + getInventory(-1)
				+ MoneyTreeManager.GetTotalCurrencyAwardedFromAllMoneyTrees(moneyTrees);
	}

	/**
	 * indexOfKey gives a negative index when nothing is cached; the earned values of all devices
	 * are then summed and stored under TAPJOY_BALANCE_ID.
	 */
	public int getTapjoyMergedCurrency() {
		int balance = 0;
		int index = knownBalances.indexOfKey(TAPJOY_BALANCE_ID);

		if (index < 0) {
			for (Object data : tapjoyBalances.values()) {
				balance += ((TapjoyData) data).earned.get();
			}
			knownBalances.put(TAPJOY_BALANCE_ID, balance);
		} else {
			balance = knownBalances.valueAt(index);
		}
		return balance;
	}

	/**
	 * Reads only the entry keyed by this device's persistent ID, or 0 when the device has none.
	 */
	public int getLocalTapjoyCurrency() {
		ConcreteApplication application = ConcreteApplication
				.getConcreteApplication();
		String persistedId = application.getPersistentID();
		TapjoyData balance = (TapjoyData) tapjoyBalances.get(persistedId);

		return balance == null ? 0 : balance.earned.get();
	}

	/**
	 * Example: two transactions holding 5 and 3 of a code give 8, which stays cached until a
	 * change touching that code deletes it.
	 */
	public int getInventory(int itemCode) {
		int balance = 0;
		int index = knownBalances.indexOfKey(itemCode);

		if (index < 0) {
			for (TransactionData transaction : transactions) {
				balance += transaction.get(itemCode);
			}
			knownBalances.put(itemCode, balance);
		} else {
			balance = knownBalances.valueAt(index);
		}

		return balance;
	}

	public int getCount() {
		return transactions.size();
	}

	/**
	 * A linear scan looks for an equal identifier; a duplicate is ignored and returns false
	 * without a notification.
	 */
	public boolean addTransaction(TransactionData transaction) {
		boolean addSuccessful = false;
		boolean alreadyContainedTransaction = false;
		for (TransactionData existing : transactions) {
			if (existing.identifier.equals(transaction.identifier)) {
				alreadyContainedTransaction = true;
				break;
			}
		}

		if (!alreadyContainedTransaction) {
			transactions.add(transaction);
			addSuccessful = true;
			// Only the cached totals for the item codes this transaction holds are deleted; other
			// totals stay valid.
			int keys = transaction.contents.size();
			for (int i = 0; i < keys; i++) {
				knownBalances.delete(transaction.contents.keyAt(i));
			}
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
					TRANSACTION_ADDED_NOTIFICATION,
					this,
					Dictionary.dictionaryWithObjectsAndKeys(transaction,
							TRANSACTION_KEY));
		}
		return addSuccessful;
	}

	public void clearTransactions(SaveGame gameCopy) {

		knownBalances.clear();

		transactions.clear();

	}

	/*
	 * Records this device's Tapjoy total. The first value seen for a device
	 * becomes its zero value; any increase over it is added to the earned
	 * amount.
	 * 
	 * @returns Amount added to the tapjoy balance
	 */
	public int setTapjoyTotal(int tapjoyTotal) {
		boolean fromZero = false;
		int balanceAdded = 0;

		ConcreteApplication application = ConcreteApplication
				.getConcreteApplication();
		String persistedId = application.getPersistentID();
		TapjoyData balance = (TapjoyData) tapjoyBalances.get(persistedId);
		
		// A device seen for the first time takes the reported total as its zero value, so nothing
		// it held before counts as earned. Example: a first report of 50 sets zero to 50 and adds
		// 0, a later 70 adds 20, and a later 60 adds nothing.
		if (balance == null) {
			fromZero = true;
			balance = new TapjoyData();
			balance.zeroValue.set(tapjoyTotal);
		}

		if (balance.zeroValue.get() < tapjoyTotal) {
			balanceAdded = tapjoyTotal - balance.zeroValue.get();
			balance.earned.add(balanceAdded);
			balance.zeroValue.set(tapjoyTotal);
			Analytics.logEvent("PINS GAINED", String.valueOf(balanceAdded),
					"pins");

			if (ServicesManager.getInstance().getSignedIn() && !fromZero) {
				// Not submitted when this device's balance was just created.
				QuestManager.submitEvent(QuestManager.getPinSourceEventId(),
						balanceAdded);
			}
		}
		// Stored even when nothing was added so that a new device keeps its zero value; the cached
		// Tapjoy sum is dropped either way.
		tapjoyBalances.put(persistedId, balance);
		knownBalances.delete(TAPJOY_BALANCE_ID);
		
		return balanceAdded;
	}

	public ArrayList<TransactionData> getTransactions() {
		return transactions;
	}

	/**
	 * Any transaction at all, or the legacy flag, counts as a purchase.
	 */
	public boolean getMadeInAppPurchase() {
		return (transactions.size() > 0) || madeLegacyInAppPurchase;
	}

	public boolean validate() {
		// Remove transactions with duplicate identifiers.
		int size = transactions.size();
		// Keeps the first transaction for each identifier. Example: A, B, A, A: at i 0 the A at
		// index 2 is removed, indexChecked steps back so the A shifted into index 2 is checked and
		// removed as well, leaving A, B.
		for (int i = 0; i < size; i++) {
			String id = transactions.get(i).identifier;
			for (int indexChecked = i + 1; indexChecked < size; indexChecked++) {
				if (id.equals(transactions.get(indexChecked).identifier)) {
					transactions.remove(indexChecked);
					indexChecked--;
					size--;
				}
			}
		}
		// The result is discarded; the call fills the currency cache entries.
		getTotalPremiumCurrency();

		return true;
	}
}
