package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Data stored for Favorites
 */
public class FavoritesData extends ReflectionPLSavable {
	public static final int NUMBER_OF_FAVORITES_SLOTS = 5;
	
	// 0 if there is nothing favorited here, or otherwise the ID of the bowling ball that
	// is in the favorite slot (either the base ball or the ID of the special bowling ball).
	private int[] favorites;
	
	/**
	 * Empty constructor
	 */
	public FavoritesData() {
		super((PLStateLoader)null);
		// Every slot starts at 0, which means empty.
		favorites = new int[NUMBER_OF_FAVORITES_SLOTS];
	}
	
	/**
	 * Initialize based on a State Loader
	 * @param stateLoader the PLStateLoader
	 */
	public FavoritesData(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	
	/**
	 * Get the bowling ball saved in a favorite slot.
	 * @param slot the slot
	 * @return 0 if there is nothing in that favorites slot, or the base ball ID if one
	 * 	is set, or the ID of a special ball if one is set.
	 */
	public int getFavorite(int slot) {
		// The slot must be 0 to NUMBER_OF_FAVORITES_SLOTS-1, or an ArrayIndexOutOfBoundsException
		// is thrown.
		return favorites[slot];
	}
	
	/**
	 * Set the bowling ball saved in a favorite slot
	 * @param slot the favorite slot to set
	 * @param ball 0 if you want to clear the slot, the base ball to set the slot to a normal
	 * 	bowling ball, or the ID of a special ball.
	 */
	public void setFavorite(int slot, int ball) {
		favorites[slot] = ball;
	}

	/**
	 * This assumes both arrays hold at least NUMBER_OF_FAVORITES_SLOTS entries.
	 */
	public boolean differsFrom(FavoritesData other) {
		for (int i = 0; i < NUMBER_OF_FAVORITES_SLOTS; i++) {
			if (favorites[i] != other.favorites[i]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean validate() {
		// This rejects a loaded array of the wrong length. It assumes favorites is not null.
		return favorites.length == NUMBER_OF_FAVORITES_SLOTS;
	}
}
