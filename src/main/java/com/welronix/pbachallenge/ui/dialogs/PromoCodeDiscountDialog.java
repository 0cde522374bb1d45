/*
 * Shows a redeemed discount promo for one bowling ball and lets the player buy that ball at the
 * promo price with pins or tickets. The delegate's getCustomViewSequence calls SetupDialog on the
 * content sub-animation. SetupDialog fills in text and images, stores the animation and ball, and
 * records the discounted prices. The buy handlers, removePurchaseArea and applyStaticConfig then
 * read that shared state. A successful purchase marks the ball owned, strips the price views,
 * retitles the dismiss button to Continue and makes later stat bars blue instead of grey.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.PromoCode;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

import java.util.Collections;

public class PromoCodeDiscountDialog extends ContentDialog {
	public PromoCodeDiscountDialog(SaveGame saveGame, String code) {
		super(saveGame);
		this.saveGame = saveGame;
		this.code =code;
		
		
	}
	
	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new PromoCodeDiscountDialogDelegate();
	}
	
	@Override
	protected String getContentFileName() {
		return "dialogcontent_promo_discount.animation";
	}
	
	@Override
	protected DialogSize getDialogSize() {
		return ContentDialog.DialogSize.LARGE;
	}

	@Override
	protected String getDialogTitle() {
		return "SUCCESS!";
	}
	
	@Override
	protected String getLeftButtonTitle() {
		return "";
	}
	
	@Override
	protected String getRightButtonTitle() {
		return "no thanks";
	}
	
	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
	}
	
	public final SaveGame saveGame;
	/**
	 * Content sub-animation saved by SetupDialog; removePurchaseArea removes views from it after a
	 * purchase, so SetupDialog must have run before either buy handler.
	 */
	private Animation animation;
	public final String code;
	/**
	 * Assigned only when the promo type is DiscountBall; the buy handlers, removePurchaseArea and
	 * applyStaticConfig all read it.
	 */
	private BowlingBall ball;
	
	/**
	 * Discounted prices copied from the promo. The buy handlers spend these amounts, while the
	 * ball's own prices are only displayed as the old prices.
	 */
	private int pricePins;
	private int priceTickets;
	
	private void SetupDialog(Animation animation) {
		this.animation = animation;
		
		AnimationUtils.setPropertyInAllSequences(animation, "title",
				AnimationSequence.Property.TEXT, "success!");
		
		// The redemption is logged with the case-normalized code as soon as the content is built,
		// whether or not the player goes on to buy the ball.
		Analytics.logEvent("Promo Code Redeemed", PromoCode.ConvertToCaseInsensitiveFormat(code), "codeUsed");
		PromoCode promo = PromoCode.GetPromo(code);
		if (promo.promoType == PromoCode.PromoType.DiscountBall) {
			ball = BowlingBall.getBowlingBall(promo.ItemID);
			String iconName = ball.getIconName();
			AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", iconName);
			AnimationUtils.setPropertyInAllSequences(animation, "itemImage", AnimationSequence.Property.IMAGE_NAME, iconName);
			// A non-empty custom message replaces the generated subtitle; otherwise the subtitle
			// is built from the discount description and the ball name.
			if (promo.DiscountCustomMessage != null && !promo.DiscountCustomMessage.isEmpty()) {
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						AnimationSequence.Property.TEXT, promo.DiscountCustomMessage);
				
			} else {
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						AnimationSequence.Property.TEXT, promo.DiscountDescription+" discount on the " + ball.getName() + "  ball!");
				
			}
			AnimationUtils.setPropertyInAllSequences(animation, "saleAmount",
					AnimationSequence.Property.TEXT, promo.DiscountDescription+"  OFF!");
			

			
			String ballName = ball.getName().toUpperCase();
			// The mass is converted from kilograms and rounded to a whole number; for example, a
			// converted value of 15.6 rounds to 16 and the label reads "(16 LBS)".
			String weightStr = "(" + (int)Math.round(Units.kgToPounds(ball.getMass())) + " LBS)";
			AnimationUtils.setPropertyInAllSequences(animation, "ballname", AnimationSequence.Property.TEXT,
					ballName + " " + weightStr);
			// A ball with no bonus description shows "none" rather than an empty label.
			String bonusDescription = ball.getBonusDescription(saveGame);
			if (bonusDescription == null)
				bonusDescription = "none";
			AnimationUtils.setPropertyInAllSequences(animation, "bonus", AnimationSequence.Property.TEXT, bonusDescription);

			int originalPriceTickets = ball.getTicketPrice();
			int originalPricePins = ball.getPinPrice();
			pricePins = promo.DiscountPinPrice;
			priceTickets = promo.DiscountTicketPrice;

			AnimationUtils.setPropertyInAllSequences(animation, "tickets", AnimationSequence.Property.TEXT, String.valueOf(priceTickets));
			AnimationUtils.setPropertyInAllSequences(animation, "pins", AnimationSequence.Property.TEXT, String.valueOf(pricePins));
			AnimationUtils.setPropertyInAllSequences(animation, "oldPriceTickets", AnimationSequence.Property.TEXT, String.valueOf(originalPriceTickets));
			AnimationUtils.setPropertyInAllSequences(animation, "oldPricePins", AnimationSequence.Property.TEXT, String.valueOf(originalPricePins));
			
			
			// Only one of two areas stays visible: the ticket price row when tickets are allowed,
			// or a message with the level needed before tickets can be used. removePurchaseArea
			// relies on this split later.
			if (ball.purchasableWithTickets(saveGame)) {
				animation.removeView(animation.getView("cannotBuyWithTickets"));
			} else {
				animation.removeView(animation.getView("oldPriceTickets"));
				animation.removeView(animation.getView("slashPins1"));
				animation.removeView(animation.getView("tickets"));
				animation.removeView(animation.getView("currency_ticket_png"));
				animation.removeView(animation.getView("buytickets"));
				int level = ball.getLevel();
				AnimationUtils.setPropertyInAllSequences(animation, "cannotBuyWithTickets", AnimationSequence.Property.TEXT, "cannot buy with tickets until you reach level " + level);
			}
		}
		
		
		
		
		
		
		
	}
	private PowerBar powerBar;
	private PowerBar controlBar;
	private PowerBar hookBar;
	
	public class PromoCodeDiscountDialogDelegate extends Dialog.DialogDelegate {
		
		@Override
		protected AnimationSequence getCustomViewSequence(
				AnimationView animationView, AnimatedViewInfo viewInfo,
				AnimationView subAView, Animation subAnimation) {

			// This is the hook where the dialog's state gets filled in; the returned "content"
			// sequence is what the dialog plays.
			SetupDialog(subAnimation);
			return subAnimation
					.getSequence("content");
		}
		
		
		@Override
		public void leftButton() {
			dismiss();
		}
		
		
		/**
		 * Buys the ball for the discounted pin price from the premium currency. It returns early
		 * if the ball is already owned, so a second tap after purchasing spends nothing.
		 */
		void buypins() {
			
			BowlingBall ball = PromoCodeDiscountDialog.this.ball;
			int amount = pricePins;
			if (ball.owned(saveGame))
				return;
			
			// Input is blocked while the spend runs and re-enabled on both the success and failure
			// paths.
			Director.getKeyWindow().setInteractionEnabled(false);
			Currency.CurrencyResult result = saveGame.currency.premium.spend(amount, "ball", ball.getIdentifier(), "promoCodeDiscount");
			
			if (result == Currency.CurrencyResult.SUCCESS) {
				successfullyPurchasedBall(ball);
				Director.getKeyWindow().setInteractionEnabled(true);
			} else {
				Director.getKeyWindow().setInteractionEnabled(true);
				// The pin amount goes in the first amount slot and zero in the second; buytickets
				// passes them the other way round.
				result.handlePurchaseError(saveGame, amount, 0, null);
			}
		}
		void buytickets() {
			
			BowlingBall ball = PromoCodeDiscountDialog.this.ball;
			int amount = priceTickets;
			if (ball.owned(saveGame))
				return;
			
			Director.getKeyWindow().setInteractionEnabled(false);
			// Same flow as buypins, but it spends the discounted ticket price from the basic
			// currency.
			Currency.CurrencyResult result = saveGame.currency.basic.spend(amount, "ball", ball.getIdentifier(), "promoCodeDiscount");
			
			if (result == Currency.CurrencyResult.SUCCESS) {
				successfullyPurchasedBall(ball);
				Director.getKeyWindow().setInteractionEnabled(true);
			} else {
				Director.getKeyWindow().setInteractionEnabled(true);
				result.handlePurchaseError(saveGame, 0, amount, null);
			}
		}
		
		/**
		 * Records the ball as owned both in the viewing-state data and on the ball itself, then
		 * rebuilds the view so no purchase controls remain.
		 */
		private void successfullyPurchasedBall(BowlingBall ball) {
			TapjoyManager.finishPaidAction("YOUR_TAPJOY_PAID_ACTION_ID");
			saveGame.bowlingBalls.setBallStateOnDetailLastViewed(ball.getNumericIdentifier(),
					BowlingBallData.ViewingState.OWNED);
			ball.setOwned(saveGame, true);
			removePurchaseArea();
			setDimissButtonText("Continue");
			// Later applyStaticConfig calls see this flag and style stat bars blue instead of
			// grey.
			useGreyPowerBarColor = false;
		}
		
		/**
		 * Writes the title into every sequence's static config for the right blue button. It
		 * merges the title into an existing config, or creates a config that holds only the title
		 * when none exists.
		 */
		private void setDimissButtonText(String text) {
			AnimatedViewInfo viewInfo = PromoCodeDiscountDialog.this.getAnimation().getView("button_blue_R");
			for (AnimationSequence sequence : PromoCodeDiscountDialog.this.getAnimation().getSequences()) {
				Dictionary dict = sequence.getStaticConfig(viewInfo);
				if (dict != null) {
					dict.putObject("title", text);
					sequence.setStaticConfig(dict, viewInfo);
				} else {
					sequence.setStaticConfig(Dictionary.wrap(Collections.singletonMap("title", text)), viewInfo);
				}
			}
		}
		
		/**
		 * The first branch repeats the ticket test from SetupDialog, so it removes whichever
		 * ticket area that method left in place. After that it removes all the pin price and sale
		 * views.
		 */
		private void removePurchaseArea() {
			if (ball.purchasableWithTickets(saveGame)) {
				animation.removeView(animation.getView("oldPriceTickets"));
				animation.removeView(animation.getView("slashPins1"));
				animation.removeView(animation.getView("tickets"));
				animation.removeView(animation.getView("currency_ticket_png"));
				animation.removeView(animation.getView("buytickets"));
			} else {
				animation.removeView(animation.getView("cannotBuyWithTickets"));
			}
			animation.removeView(animation.getView("saleAmount"));
			animation.removeView(animation.getView("buypins"));
			animation.removeView(animation.getView("currency_pin_png"));
			animation.removeView(animation.getView("oldPricePins"));
			animation.removeView(animation.getView("slashPins"));
			animation.removeView(animation.getView("pins"));
			animation.removeView(animation.getView("saleAmount1"));
			
			
		}
		
		public void rightButton() {
			dismiss();
		}

		
		@Override
		public void dismiss() {
			super.dismiss();
		}
		
		/**
		 * Starts true so stat bars look grey until the ball is bought.
		 */
		boolean useGreyPowerBarColor = true;
		@Override
		public void applyStaticConfig(AnimationView animationView,
				AnimatedViewInfo aVInfo, com.welronix.ui.View view) {
			super.applyStaticConfig(animationView, aVInfo, view);
			
			String identifier = aVInfo.getIdentifier();
			// The colour is chosen each time a view is configured, so only bars configured after a
			// purchase turn blue.
			String color = useGreyPowerBarColor ? "powerbar_grey.animation" : "powerbar_blue.animation";
			if(identifier.equals("powerBar")) {
				powerBar = (PowerBar) view;
				// Stats are scaled by 0.1; for example, a power of 7 fills 0.7 of the bar.
				setupBar(powerBar, ball.getPower() * 0.1f, color);
			} else if(identifier.equals("hookBar")) {
				hookBar = (PowerBar) view;
				setupBar(hookBar, ball.getHook() * 0.1f, color);
			} else if(identifier.equals("controlBar")) {
				controlBar = (PowerBar) view;
				setupBar(controlBar, ball.getControl() * 0.1f, color);
			}
		}
		
		/**
		 * The bar is reset to zero without animation and then animated up to the value, so it
		 * always fills up from empty.
		 */
		void setupBar(PowerBar bar, float value, String color){
			bar.setValue(0, false);
			bar.setValue(value, true);
			bar.setStyle(color);
		}
		
	}
	
	
	
}
