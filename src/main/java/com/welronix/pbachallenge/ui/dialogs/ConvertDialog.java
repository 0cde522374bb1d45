/*
 * Pins-to-tickets conversion dialog. A caller sets source, type and runOnClose, usually calls
 * setRequiredTickets, and then displays it. The delegate captures the content animation so the
 * amounts can be drawn. More and less step the pin count between 1 and the pin balance, and the
 * right button closes the dialog, spends the pins and awards the tickets. runOnClose runs after
 * the close animation ends.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;

/**
 * Converts pins into tickets at the store's rate. The player picks how many pins to convert,
 * starting from the number a required ticket count needs.
 */
public class ConvertDialog extends ContentDialog {
	public static enum ConvertType {
		PINS_TO_TICKETS
	}

	/**
	 * Used when the store data has no "ticketsPerPin" entry.
	 */
	private static final int DEFAULT_TICKETS_PER_PIN = 100;

	private ConvertType conversionType = ConvertType.PINS_TO_TICKETS;
	/**
	 * Passed to the pin spend along with the conversion type.
	 */
	private String source;
	private Runnable runOnClose;
	/**
	 * Stays 0 unless setRequiredTickets is called.
	 */
	private int requiredFromAmount;
	/** The pins to convert. */
	private int fromAmount = 1;
	private Animation contentAnimation;

	public ConvertDialog(SaveGame saveGame) {
		super(saveGame);
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setConversionType(ConvertType conversionType) {
		this.conversionType = conversionType;
	}

	/**
	 * Runs once the dialog has closed.
	 */
	public void setRunOnClose(Runnable runOnClose) {
		this.runOnClose = runOnClose;
	}

	/**
	 * Sets the pins to convert to the fewest that bring the ticket balance up to requiredTickets.
	 * 
	 * @return false if the player has fewer pins than that
	 */
	public boolean setRequiredTickets(int requiredTickets) {
		// A balance already above the requirement gives 0 missing. For example, needing 600
		// tickets while holding 800 gives 0 required pins, but fromAmount is still 1.
		int missingTickets = Math.max(requiredTickets - saveGame.currency.basic.getBalance(), 0);
		int ticketsPerPin = getTicketsPerPin();
		// Rounded up: 250 missing tickets at 100 per pin take 3 pins.
		requiredFromAmount = (missingTickets + ticketsPerPin - 1) / ticketsPerPin;
		fromAmount = Math.max(requiredFromAmount, 1);
		// Even when this returns false, fromAmount has been set to the required count.
		return requiredFromAmount <= saveGame.currency.premium.getBalance();
	}

	/**
	 * The pins that the required ticket count needs.
	 */
	public int getRequiredFromAmount() {
		return requiredFromAmount;
	}

	private static int getTicketsPerPin() {
		// Read from the store data on every call, so the shown amount and the awarded amount both
		// use the rate in force at that moment.
		return StoreData.getStoreData().getInt("ticketsPerPin", DEFAULT_TICKETS_PER_PIN);
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_convert.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "Convert ^ to \u00A2";
	}

	@Override
	protected String getRightButtonTitle() {
		return "Convert";
	}

	@Override
	protected DialogDelegate createDelegate() {
		return new ConvertDialogDelegate();
	}

	@Override
	protected void dialogDidDisappear() {
		super.dialogDidDisappear();
		if (runOnClose != null) {
			runOnClose.run();
		}
	}

	private void updateAmounts() {
		// Does nothing until the content animation has been captured by the delegate.
		if (contentAnimation != null) {
			// For example, 3 pins at 100 tickets per pin show "3 ^" and "300 ¢".
			AnimationUtils.setPropertyInAllSequences(contentAnimation, "fromAmount", AnimationSequence.Property.TEXT, fromAmount + " ^");
			AnimationUtils.setPropertyInAllSequences(contentAnimation, "toAmount", AnimationSequence.Property.TEXT, fromAmount * getTicketsPerPin() + " \u00A2");
		}
	}

	private class ConvertDialogDelegate extends DialogDelegate {
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo animatedView, AnimationView subAnimationView,
				Animation subAnimation) {
			// Called while the content view is built. Keeping subAnimation here is what lets
			// updateAmounts run from then on.
			contentAnimation = subAnimation;
			updateAmounts();
			return subAnimation.getSequence("content");
		}

		@SuppressWarnings("unused")
		private void more() {
			// The upper bound is the current pin balance, so more pins than the player holds can
			// never be chosen.
			if (fromAmount < saveGame.currency.premium.getBalance()) {
				fromAmount++;
				updateAmounts();
			}
		}

		@SuppressWarnings("unused")
		private void less() {
			// Never goes below one pin.
			if (fromAmount > 1) {
				fromAmount--;
				updateAmounts();
			}
		}

		@SuppressWarnings("unused")
		private void rightButton() {
			// The dialog closes before the spend, and the spend result alone decides whether
			// tickets are awarded.
			dismiss();
			Currency.CurrencyResult result = saveGame.currency.premium.spend(fromAmount, "conversion", conversionType.name(), source);
			if (result == Currency.CurrencyResult.SUCCESS) {
				// Tickets are credited only after the pins were spent successfully.
				saveGame.currency.basic.awardInGame(fromAmount * getTicketsPerPin());
			} else {
				// On failure no tickets are given, and the error is handled with the pin amount
				// that was attempted.
				result.handlePurchaseError(saveGame, fromAmount, 0, null);
			}
		}
	}
}
