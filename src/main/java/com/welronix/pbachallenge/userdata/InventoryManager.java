/*
 * Tracks each item's balance as three parts: a count from the mergeable transaction data plus an
 * earned total minus a spent total, the last two kept in the save game's inventory data. spend and
 * awardInGame change only the earned and spent totals and then post a balance-changed notification
 * carrying the item id. Transactions added to the mergeable data cause the same notification for
 * each item they contain. Every public method first calls saveGame.checkThread().
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.userdata.datastorage.InventoryData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InventoryManager
{
	public static final String ITEM_ID_KEY = "id";
	public static final String BALANCE_CHANGED_NOTIFICATION = "InventoryDataBalanceChanged";
	
	private final SaveGame saveGame;
	private MergeableData transactions;
	private InventoryData inventory;
	
	public InventoryManager(SaveGame saveGame)
	{
		this.saveGame = saveGame;
		
		transactions = saveGame.mergeableData;
		inventory = saveGame.gameData.inventory;
		
		// The handler is given by name as a string, so this must match the method name
		// inventoryBalanceChanged.
		NotificationCenter.getDefaultCenter().addObserver(this, "inventoryBalanceChanged", "MergeableDataTransactionAdded", transactions);
	}
	
	public int get(int id)
	{
		saveGame.checkThread();
		
		// For example, a transaction count of 3 with 4 earned and 2 spent gives 5, and spending 5
		// then raises spent to 7 for a balance of 0.
		return transactions.getInventory(id)+inventory.getEarned(id)-inventory.getSpent(id);
	}
	
	public boolean spend(int id, int amount)
	{
		saveGame.checkThread();
		
		if (id <= 0)
		{
			throw new IllegalArgumentException("Invalid item ID: "+id);
		}
		if (amount < 0)
		{
			throw new IllegalArgumentException("Spent amounts must be postive, but was "+amount);
		}
		
		int current = get(id);
		// An amount of 0 passes this check whenever the balance is not negative and returns true
		// without recording anything or posting a notification.
		if (current < amount)
		{
			return false;
		}
		
		if (amount > 0)
		{
			inventory.setSpent(id, inventory.getSpent(id)+amount);
			noteBalanceChanged(id);
		}
		return true;
	}
	
	public void awardInGame(int id, int amount)
	{
		saveGame.checkThread();
		
		if (id <= 0)
		{
			throw new IllegalArgumentException("Invalid item ID: "+id);
		}
		if (amount > 0)
		{
			inventory.setEarned(id, inventory.getEarned(id)+amount);
			noteBalanceChanged(id);
		}
		else if (amount < 0)
		{
			throw new IllegalArgumentException("Awards must be positive, but was "+amount);
		}
	}
	
	private void noteBalanceChanged(int id)
	{
		NotificationCenter.getDefaultCenter().postNotification(BALANCE_CHANGED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(id, ITEM_ID_KEY));
	}
	
	private void inventoryBalanceChanged(Notification note)
	{
		TransactionData data = (TransactionData)note.getUserInfo().get("Transaction");
		int count = data.contents.size();
		for (int i = 0; i < count; i++)
		{
			// Keys of zero or below are skipped, the same ids that spend and awardInGame reject.
			if (data.contents.keyAt(i) <= 0) continue;
			
			NotificationCenter.getDefaultCenter().postNotification(BALANCE_CHANGED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(data.contents.keyAt(i), ITEM_ID_KEY));
		}
	}	
}
