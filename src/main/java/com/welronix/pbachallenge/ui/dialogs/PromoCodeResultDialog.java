/*
 * Checks a submitted promo code, grants its reward on success and shows what was won, or else
 * shows why the code failed. The delegate's getCustomViewSequence runs SetupDialog on the content
 * sub-animation. SetupDialog calls CanUsePromo, and when that returns null it gives the reward and
 * fills the subtitle and image for the promo type. A non-null result is shown as the failure
 * message and logged. dialogWillAppear removes the grey left button, so only the continue button
 * is left.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.PromoCode;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class PromoCodeResultDialog extends ContentDialog {
	public PromoCodeResultDialog(SaveGame saveGame, String code) {
		super(saveGame);
		this.saveGame = saveGame;
		this.code = code;
	}
	
	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new PromoCodeResultDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_promo_result.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "";
	}
	
	@Override
	protected String getLeftButtonTitle() {
		return "cancel";
	}
	
	@Override
	protected String getRightButtonTitle() {
		return "continue";
	}
	
	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
		
        getAnimation().removeView(getAnimation().getView("button_grey_L"));
	}
	
	public final SaveGame saveGame;
	public final String code;
	
	private void SetupDialog(Animation animation) {
		
		// A null result means the code is valid; any other value is the message shown to the
		// player.
		String errorMsg = PromoCode.CanUsePromo(code, saveGame);
		if (errorMsg == null) {
			AnimationUtils.setPropertyInAllSequences(animation, "title",
					AnimationSequence.Property.TEXT, "success!");

			Analytics.logEvent("Promo Code Redeemed", PromoCode.ConvertToCaseInsensitiveFormat(code), "codeUsed");
			
			PromoCode promo = PromoCode.GetPromo(code);
			// The reward is granted here, while the dialog content is built, before the player
			// presses anything.
			promo.GiveReward(saveGame);

			// Ball and pro player promos show that item's image. Pins and the remaining types only
			// show a count and have their image removed.
			if (promo.promoType == PromoCode.PromoType.Ball) {
				BowlingBall ball = BowlingBall.getBowlingBall(promo.ItemID);
				String iconName = ball.getIconName();
				AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", iconName);
				AnimationUtils.setPropertyInAllSequences(animation, "itemImage", AnimationSequence.Property.IMAGE_NAME, iconName);
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						AnimationSequence.Property.TEXT, "You unlocked the " + ball.getName() + " ball!");
			} else if (promo.promoType == PromoCode.PromoType.ProPlayer) {
				ComputerPlayer player = ComputerPlayer.getPlayer(promo.ItemID);
				String iconName = player.getQuickplayImageName();
				AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", iconName);
				AnimationUtils.setPropertyInAllSequences(animation, "itemImage", AnimationSequence.Property.IMAGE_NAME, iconName);
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						AnimationSequence.Property.TEXT, "You unlocked the player " + player.getName() + "!");
			} else if (promo.promoType == PromoCode.PromoType.Pins) {
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						AnimationSequence.Property.TEXT, "You won " + promo.Quantity + " gold pins!");
				animation.removeView(animation.getView("itemImage"));
			} else {
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						AnimationSequence.Property.TEXT, "You won " + promo.Quantity + " tickets!");
				animation.removeView(animation.getView("itemImage"));
			}

		} else {
			AnimationUtils.setPropertyInAllSequences(animation, "title",
					AnimationSequence.Property.TEXT, "sorry, that didn't work!");
			AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
					AnimationSequence.Property.TEXT, errorMsg);
			// The error text itself is logged so failed redemptions can be grouped by reason.
			Analytics.logEvent("Promo Code Redemption Failed", errorMsg, "error");
			animation.removeView(animation.getView("itemImage"));
		}
	}
	public class PromoCodeResultDialogDelegate extends Dialog.DialogDelegate {
		
		@Override
		protected AnimationSequence getCustomViewSequence(
				AnimationView animationView, AnimatedViewInfo viewInfo,
				AnimationView subAView, Animation subAnimation) {

			// Builds the content on the sub-animation; the "content" sequence it returns is what
			// the dialog plays.
			SetupDialog(subAnimation);
			return subAnimation
					.getSequence("content");
		}
		
		
		@Override
		public void leftButton() {
			dismiss();
		}
		
		public void rightButton() {
			dismiss();
		}
		@Override
		public void dismiss() {
			super.dismiss();
		}

	}
}
