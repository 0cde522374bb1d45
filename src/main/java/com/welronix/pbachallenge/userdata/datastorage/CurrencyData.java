package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Stores information about the user's currency as well as earnings and 
 * spending.  This data is saved when possible and is used when the save
 * is lost to refill the currency without a total loss of game progress.
 */
public class CurrencyData extends ReflectionPLSavable {
	/**
	 * The quantity of basic currency that a user should have at the first
	 * launch of the game.
	 */
	public static final int INITIAL_BASIC = 100;
	/**
	 * The quantity of premium currency that a user should have at the first
	 * launch of the game.
	 */
	public static final int INITIAL_PREMIUM = 5;

	/**
	 * Earned totals start at the initial grant, so the balance is earned minus spent. For example,
	 * with 100 earned and 0 spent the balance is 100.
	 */
	public SecureValue basicEarned = new SecureValue(INITIAL_BASIC);
	public SecureValue basicSpent = new SecureValue(0);
	
	public SecureValue premiumEarned = new SecureValue(INITIAL_PREMIUM);
	public SecureValue premiumSpent = new SecureValue(0);
	
	public CurrencyData() {
		super((PLStateLoader)null);
	}
	
	public CurrencyData(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	/**
	 * A null other always counts as different, unlike most sibling classes.
	 */
	public boolean differsFrom(CurrencyData other) {
		return other == null || !basicEarned.equals(other.basicEarned) || !basicSpent.equals(other.basicSpent)
				|| !premiumEarned.equals(other.premiumEarned) || !premiumSpent.equals(other.premiumSpent);
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public boolean hasNontrivialData() {
		// Data is trivial only when all four totals still equal the first-launch values.
		return !(basicEarned.get() == INITIAL_BASIC 
				&& basicSpent.get() == 0 
				&& premiumEarned.get() == INITIAL_PREMIUM 
				&& premiumSpent.get() == 0);
	}
}
