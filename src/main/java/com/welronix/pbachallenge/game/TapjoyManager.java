/*
 * Connects the Tapjoy offer SDK to the save game: completed paid actions are reported by ID, and
 * recheckTapjoyPoint fetches the network's balance asynchronously and hands it to the current save
 * game's premium currency.
 */
package com.welronix.pbachallenge.game;

import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.Tapjoy;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.util.Log;

/**
 * The game's side of the offer network: reports the paid actions the player completes, and turns
 * the network's running pin total into pins for the current save game.
 */
public class TapjoyManager {
	private static final String TAG = "TapjoyManager";

	private TapjoyManager() {
	}

	public static void finishPaidAction(String actionID) {
		Tapjoy.actionComplete(actionID);
	}

	/**
	 * Asks the network for the total it has awarded; the part not yet counted is added to the
	 * current save game's pins on the main thread.
	 */
	public static void recheckTapjoyPoint() {
		Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
			@Override
			public void onGetCurrencyBalanceResponse(String currencyName, final int balance) {
				// The save game is updated only on the main thread. With no current save game the
				// balance is dropped, and a failed request is only logged.
				Director.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
						if (saveGame != null) {
							saveGame.currency.premium.updateTotalAwardedFromOffers(balance);
						}
					}
				});
			}

			@Override
			public void onGetCurrencyBalanceResponseFailure(String error) {
				Log.tagW(TAG, "Unable to get the offer balance: %s", error);
			}
		});
	}
}
