/*
 * Tells the player they lack pins and offers the pro shop's pin item or a video ad, plus a Tapjoy
 * offers button when the application has offers. The buttons record an action and dismiss with a
 * background fade. When a sequence finishes, the delegate either opens the shop, passing the
 * completion block, or plays the ad and runs the block only when the ad completes.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.RGBAColor;

public class NotEnoughPinsDialog extends Dialog {
    public static void displayNotEnoughPinsDialog(SaveGame saveGame, int requiredFee, Runnable completionBlock) {
        NotEnoughPinsDialog dialog = new NotEnoughPinsDialog(saveGame, requiredFee, completionBlock);
        dialog.display();
    }

    public final SaveGame saveGame;

    private static Object refillListener;

    /**
     * Starts at -1, which matches none of the delegate's action constants, so a finished sequence
     * does nothing until a button sets the action.
     */
    private int action = -1;
    private int pins;
    private Runnable completionBlock;

    public NotEnoughPinsDialog(final SaveGame saveGame, int pins, Runnable completionBlock) {
	// The completion block runs when the store closes or a watched ad has paid out.
	super(saveGame);
	this.saveGame = saveGame;
	this.pins = pins;
	this.completionBlock = completionBlock;
    }

    @Override
    protected String getAnimationFileName() {
	return "dialog_tapjoy.animation";
    }

    @Override
    protected void animationCreated() {
	// Without offers, the Tapjoy button is removed, and the two remaining buttons become each
	// other's nextLeft and nextRight in the "dialog open" sequence.
	if (!MainApplication.getMainApplication().hasTapjoyOffers()) {
	    // remove the Tapjoy offers button
	    Animation animation = getAnimation();
	    animation.removeView(animation.getView("button_tapjoy"));

	    AnimationUtils.setStaticProperty(animation, "dialog open", "button_blue_R", "nextLeft", "button_grey_L");
	    AnimationUtils.setStaticProperty(animation, "dialog open", "button_grey_L", "nextRight", "button_blue_R");
	}
    }

    @Override
    protected Dialog.DialogDelegate createDelegate() {
	return new NotEnoughPinsDelegate();
    }

    @Override
    public void display() {
	super.display();
	// Dims the background to 75% black over the open sequence, and dismiss() fades it back to
	// clear.
	addAction(new BackgroundColorAction(this, getAnimationView().getSequence().getDuration(), new RGBAColor(0, 0, 0,
		.75f)));
    }

    private class NotEnoughPinsDelegate extends DialogDelegate {
	private static final int ACTION_NONE = 0;
	private static final int ACTION_STORE = 1;
	private static final int ACTION_WATCH = 2;
	private void watch() {
	    action = ACTION_WATCH;
	    dismiss();
	}
	@SuppressWarnings("unused" /* used in an animation callback */)
	private void rightButton() {
	    action = ACTION_STORE;
	    dismiss();
	}
	@Override
	public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
	    super.didFinishSequence(view, sequence);
	    switch (action) {
	    case ACTION_STORE:
		// The shop opens to the pin item that covers the required count.
		saveGame.getProShop().openToTask(ProShopTask.createViewItemTask(
			PinStore.sharedPinStore().getPurchasableItemForRequiredQuantity(saveGame, pins),
			"insufficientPinsDialog"), completionBlock);
		break;
	    case ACTION_WATCH:
		AdManager.watchAd(saveGame, AdManager.Point.INSUFFICIENT_PINS, new AdManager.WatchAdResultListener() {
		    @Override
		    public void watchAdFinished(SaveGame saveGame, String adType, AdManager.WatchAdResult result) {
			// The ad result goes to AdManager first, before the completion block is considered.
			AdManager.handleWatchAdCallback(saveGame, adType, result);
			if (result == AdManager.WatchAdResult.COMPLETED && completionBlock != null)
			    completionBlock.run();
		    }
		});
		break;
	    }
	}

	@Override
	public void leftButton() {
	    // ACTION_NONE matches no case in didFinishSequence, so declining only closes the dialog.
	    action = ACTION_NONE;
	    dismiss();
	}

	@Override
	public void dismiss() {
	    super.dismiss();
	    addAction(new BackgroundColorAction(NotEnoughPinsDialog.this, getAnimationView().getSequence().getDuration(),
		    new RGBAColor(0, 0, 0, 0)));
	}
    }
}
