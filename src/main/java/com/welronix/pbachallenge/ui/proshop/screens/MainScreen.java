/*
 * The pro shop's main menu page, built from storeMainMenu.animation, with a content scale taken
 * from the screen height. It can also open a promo code entry dialog for the current save.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.dialogs.PromoCodeEntryDialog;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;

public class MainScreen extends AnimationViewScreen<PurchasableItem> {

	public MainScreen(ProShop proShop, ProShopScene proShopScene,
			ProShopTask initialTask) {
		super(proShop, proShopScene, "main", "storeMainMenu.animation", "storemain", initialTask);
	}

	@Override
	protected float getScaleFactor() {
		// Scaled 336 units are subtracted from the screen height and the rest is divided by 1200.
		// For example, a height of 1536 with an image scale of 1.0 gives (1536 - 336) / 1200 =
		// 1.0.
		return (Director.screenSize.height - Math.round(336 * Layout.DEFAULT_IMAGE_SCALE)) / (float)1200;
	}

	private void promocode() {
		// The dialog is shown as soon as it is built.
		PromoCodeEntryDialog promoDialog = new PromoCodeEntryDialog(saveGame);
		promoDialog.display();
	}
}
