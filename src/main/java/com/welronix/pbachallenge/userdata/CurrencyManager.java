/*
 * Creates the two Currency accounts for one save game, tickets as basic and pins as premium, and
 * returns the one matching a CurrencyType.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.stores.CurrencyType;

public class CurrencyManager
{
	public final Currency basic;
	public final Currency premium;

    public CurrencyManager(SaveGame saveGame)
    {
        basic = new Currency(saveGame, CurrencyType.TICKETS);
        premium = new Currency(saveGame, CurrencyType.PINS);
    }

    /**
     * Returns null for any type that the switch does not handle.
     */
    public Currency getCurrency(CurrencyType currency) {
    	Currency result = null;
        switch(currency)
        {
        	case TICKETS:
        		result = basic;
        		break;
        	case PINS:
        		result = premium;
                break;
        }
        return result;
    }
}
