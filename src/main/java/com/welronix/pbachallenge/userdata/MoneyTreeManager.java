/*
 * Keeps money trees as dictionaries in saveGame.mergeableData.moneyTrees, each paying a fixed
 * number of pins per day for a set number of days. HarvestMoneyTrees shows a claim dialog for
 * every tree that has days left and was not used since local midnight. AwardDailyPins spends one
 * day of a tree and stamps it with today's midnight. The pins paid are never stored: the static
 * helpers compute them from the day counts, and Merge reconciles a local tree list with a server
 * list by identifier.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.ui.dialogs.MoneyTreeClaimDialog;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MoneyTreeManager
{
	public static final String TOTAL_DAYS_KEY = "totalDays";
	public static final String DAYS_REMAINING_KEY = "daysRemaining";
	public static final String PINS_PER_DAY_KEY = "pinsPerDay";
	public static final String IDENTIFIER_KEY = "identifier";
	public static final String LAST_DAY_USED_KEY = "lastDayUsed";
	
	private final SaveGame saveGame;
	
	public MoneyTreeManager(SaveGame saveGame)
	{
		this.saveGame = saveGame;
	}
	
	public void AddMoneyTree(int totalPinAmount, int numberOfDays, String transactionId)
	{
		Dictionary dict = new Dictionary();
		dict.put(TOTAL_DAYS_KEY, numberOfDays);
		dict.put(DAYS_REMAINING_KEY, numberOfDays);
		// Integer division drops the remainder, so 100 pins over 3 days pays 33 a day, and a
		// numberOfDays of 0 throws ArithmeticException.
		dict.put(PINS_PER_DAY_KEY, totalPinAmount / numberOfDays);
		dict.put(IDENTIFIER_KEY, "g" + transactionId);
		// A last-used time of 0 is earlier than any midnight after 1970, so a new tree can be
		// claimed on the day it is added.
		dict.put(LAST_DAY_USED_KEY, 0);
		
		saveGame.mergeableData.moneyTrees.add(dict);
	}
	
	public void HarvestMoneyTrees()
	{
		for (Dictionary moneyTree : saveGame.mergeableData.moneyTrees)
		{
			if(CanConsume(moneyTree.getLong(LAST_DAY_USED_KEY)) && moneyTree.getInt(DAYS_REMAINING_KEY) > 0)
			{
				ShowClaimDialog(moneyTree);
			}
		}
	}
	
	public void AwardDailyPins(Dictionary moneyTree)
	{
		int daysRemaining = moneyTree.getInt(DAYS_REMAINING_KEY) - 1;
		// A tree already at 0 days is left unchanged.
		if (daysRemaining < 0) return;
		
		moneyTree.put(DAYS_REMAINING_KEY, daysRemaining);
		// Stamping today's midnight makes CanConsume false for the rest of the day, because it is
		// true only when the current midnight is strictly later.
		long midnight = GetMidnightTime(TimeUtils.currentTime());
		moneyTree.put(LAST_DAY_USED_KEY, midnight);
		saveGame.currency.premium.notifyCurrencyChange(); //Update the UI
	}
	
	private void ShowClaimDialog(Dictionary moneyTree)
	{
		MoneyTreeClaimDialog dialog = new MoneyTreeClaimDialog(saveGame, moneyTree);
		dialog.display();
	}
	
	private boolean CanConsume(long lastDayUsed)
	{
		long midnight = GetMidnightTime(TimeUtils.currentTime());
		return midnight > lastDayUsed;		
	}
	
	private long GetMidnightTime(long beforeDate)
	{
		// The calendar uses the default time zone, so a day starts at local midnight.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(beforeDate);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		
		return cal.getTimeInMillis();
	}
	
	public boolean HasActiveTree()
	{
		if (saveGame.mergeableData.moneyTrees.size() > 0)
		{
			for (Dictionary dict : saveGame.mergeableData.moneyTrees)
			{
				if (dict.getInt(DAYS_REMAINING_KEY) > 0) return true;
			}
		}
		
		return false;
	}
	
	private static int GetCurrencyAwardedFromMoneyTree(Dictionary moneyTree)
	{
		int daysRemaining = moneyTree.getInt(DAYS_REMAINING_KEY);
		int pinsPerDay = moneyTree.getInt(PINS_PER_DAY_KEY);
		int totalDays = moneyTree.getInt(TOTAL_DAYS_KEY);
		
		// For example, 5 total days with 2 remaining at 20 pins a day gives (5 - 2) * 20 = 60.
		return (totalDays - daysRemaining) * pinsPerDay;
	}
	
	public static int GetTotalCurrencyAwardedFromAllMoneyTrees(ArrayList<Dictionary> moneyTreeArray)
	{
		int awarded = 0;
		for (Dictionary moneyTree : moneyTreeArray)
		{
			awarded += GetCurrencyAwardedFromMoneyTree(moneyTree);
		}
		
		return awarded;
	}
	
	private static boolean ContainsTree(ArrayList<Dictionary> moneyTreeArray, String identifier)
	{
		for (Dictionary moneyTree : moneyTreeArray)
		{
			if (moneyTree.getString(IDENTIFIER_KEY).equals(identifier)) return true;
		}
		
		return false;
	}
	
	public static ArrayList<Dictionary> Merge(ArrayList<Dictionary> localMoneyTreeArray, ArrayList<Dictionary> serverMoneyTreeArray)
	{
		// A null local list becomes a copy of the server list, so the caller keeps the returned
		// list.
		if (localMoneyTreeArray == null)
		{
			localMoneyTreeArray = new ArrayList<>(serverMoneyTreeArray);
		}
		else
		{
			for (Dictionary serverMoneyTree : serverMoneyTreeArray)
			{
				if (ContainsTree(localMoneyTreeArray, serverMoneyTree.getString(IDENTIFIER_KEY)))
				{
					for (Dictionary localMoneyTree : localMoneyTreeArray)
					{
						if (localMoneyTree.getString(IDENTIFIER_KEY).equals(serverMoneyTree.getString(IDENTIFIER_KEY)))
						{
							// The lower count of days remaining wins, because it records more days
							// already claimed; the last-used time is not merged.
							if (serverMoneyTree.getInt(DAYS_REMAINING_KEY) < localMoneyTree.getInt(DAYS_REMAINING_KEY))
							{
								localMoneyTree.put(DAYS_REMAINING_KEY, serverMoneyTree.getInt(DAYS_REMAINING_KEY));
							}
						}
					}
					
				}
				else
				{
					// The server's dictionary object itself is appended, so the local list and the
					// server list share it.
					localMoneyTreeArray.add(serverMoneyTree);
				}
			}
		}
		
		return localMoneyTreeArray;
	}
}
