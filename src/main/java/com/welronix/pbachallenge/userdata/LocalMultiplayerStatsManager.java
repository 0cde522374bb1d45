package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.userdata.datastorage.LocalMultiplayerData;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.Store;
import com.welronix.util.Log;

/**
 * This is used to help with stats for local multiplayer games. The local multiplayer state is
 * written to the store whenever it changes, and is read back when a save game is opened.
 */

public class LocalMultiplayerStatsManager 
{
	private static final String STORE_NAME = "localMultiplayerChanges";
		
	private static LocalMultiplayerData localData = null;
	
	/**
	 * Memory is checked before the store, so data carried over from an earlier session is switched
	 * to the newly opened game instead of being reloaded.
	 */
	public static void saveGameOpened(SaveGame openedGame)
	{
		// No in memory local data, check the filestore
		if (localData == null)
		{
			try
			{
				byte[] data = Store.readData(STORE_NAME);
				if (data != null && data.length > 0)
				{
					localData = (LocalMultiplayerData)ReflectionPLSavable.fromData(data);
				}
			}
			catch (Exception ex)
			{
				Log.e("Couldn't load local multiplayer data", ex);
			}
		}
		
		if (localData == null)
		{
			localData = new LocalMultiplayerData(openedGame);
		}
		else
		{
			localData.switchTo(openedGame);
		}
	}
	
	public static void saveGameClosed()
	{
		// Clearing both memory and the store keeps the next open from picking up this game's
		// state.
		localData = null;
		Store.writeData(null, STORE_NAME);
	}
	
	public static void updateMultiplayerState(SaveGame saveGame, boolean inMultiplayerGame, int currentMultiplayerScore)
	{
		boolean dataChanged = false;
		
		if (localData == null)
		{
			localData = new LocalMultiplayerData(saveGame);
			dataChanged = true;
		}
		
		// The store is written only on a real change or on first creation, so repeated identical
		// updates cause no writes.
		if (localData.update(inMultiplayerGame, currentMultiplayerScore) || dataChanged)
		{
			Store.writeData(localData.toData(), STORE_NAME);
		}
	}
	
}
