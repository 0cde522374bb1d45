/*
 * Parses incoming deep-link URLs; recovery links run at once, while store and promo links leave an
 * id in a static field. CheckForMainMenuActions later consumes at most one pending id per call,
 * promo first, and clears it so each link acts once.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.ui.dialogs.PromoCodeEntryDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;

public class DeepLinkManager {
	public static final String STORE_SCHEME = "pbachallenge://deeplink?store/";
	public static final String PROMO_SCHEME = "pbachallenge://deeplink?promo/";
	public static final String RECOVERY_SCHEME = "pbachallenge://recovery?";
	
	private static String PromoId;
	private static String StoreId;

	public static void HandleURL(String url) {
		if (url.indexOf(STORE_SCHEME) >= 0)
			StoreId = GetIdFromUrl(url, STORE_SCHEME);
		else if (url.indexOf(PROMO_SCHEME) >= 0)
			PromoId = GetIdFromUrl(url, PROMO_SCHEME);
		else if (url.indexOf(RECOVERY_SCHEME) >= 0) {
			String recoveryKey = GetIdFromUrl(url, RECOVERY_SCHEME);
			RecoveryManager.RecoverWithKey(recoveryKey);
		}
	}

	private static String GetIdFromUrl(String url, String scheme) {
        return url.substring(scheme.length());
	}

	public static void CheckForMainMenuActions(SaveGame sg) {
		if (PromoId != null) {
			PromoCodeEntryDialog d = new PromoCodeEntryDialog(sg, PromoId);
			d.display();
			Analytics.getAnalytics().logEventI("deepLinkPromoCode");
			PromoId = null;
		}
		else if (StoreId != null) {
			BowlingBall ball = BowlingBall.getBowlingBall(StoreId);
			if (ball != null && !ball.hidden()) {
				sg.getProShop().openToViewItem(ball.getPurchasableItem(sg, ball.purchasableWithTickets(sg)), "deepLink");
				Analytics.getAnalytics().logEventI("deepLinkProShop");
			}
			else {
				Log.w("Deeplink to store " + ((ball == null) ? "has unknown ball ID" : " has hidden ball") + "! id: " + StoreId);
			}
			// Cleared even when the ball is unknown or hidden, so a bad link is logged once and
			// not retried.
			StoreId = null;
		}
		
	}
}
