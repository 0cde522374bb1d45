/*
 * Shows one day's harvest from a money tree, described by a dictionary with pinsPerDay, totalDays
 * and daysRemaining entries. The heading and award texts are built each time the delegate is asked
 * for the content sequence. Every dismissal through the delegate, including the claim button,
 * calls AwardDailyPins with the same dictionary.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class MoneyTreeClaimDialog extends ContentDialog {
	Dictionary TreeDict;
	SaveGame SaveGame;

	public MoneyTreeClaimDialog(SaveGame saveGame, Dictionary tree) {
		super(saveGame);
		SaveGame = saveGame;
		TreeDict = tree;
	}

	private void SetupDialog(Animation animation) {
		int rewardForDay = TreeDict.getInt("pinsPerDay");
		// The day number counts the days already elapsed, plus one. With totalDays 7 and
		// daysRemaining 3 this gives day 5. The heading reads "Your pins from day 5  of 7 are
		// here!", including the double space, and pinsPerDay 100 gives "+100 ^".
		int dayNum = (TreeDict.getInt("totalDays") - TreeDict.getInt("daysRemaining"));
		dayNum += 1;
		String topText = "Your pins from day " + dayNum + "  of ";
		int totalDays = TreeDict.getInt("totalDays");
		topText += (totalDays + " are here!");
		AnimationUtils.setPropertyInAllSequences(animation, "topText", AnimationSequence.Property.TEXT, topText);
		AnimationUtils.setPropertyInAllSequences(animation, "awardAmount", AnimationSequence.Property.TEXT, "+" + rewardForDay + " ^");
	}

	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new MoneyTreeClaimDialogDelegate();
	}

	protected String getContentFileName() {
		return "dialogcontent_money_tree_claim.animation";
	}

	protected String getDialogTitle() {
		return "MONEY TREE HARVEST!";
	}

	protected String getLeftButtonTitle() {
		return "";
	}

	protected String getRightButtonTitle() {
		return "claim";
	}

	@Override
	protected void dialogWillAppear() {

		super.dialogWillAppear();
	}

	public class MoneyTreeClaimDialogDelegate extends Dialog.DialogDelegate {
		public MoneyTreeClaimDialogDelegate() {
			super();
		}

		@SuppressWarnings("unused")
		public void rightButton() {
			// The award happens inside the overridden dismiss rather than here.
			dismiss();

		}

		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo animatedView, AnimationView subAnimationView,
				Animation subAnimation) {

			// The texts are written into the sub-animation before its content sequence is
			// returned, so they are set on every request.
			SetupDialog(subAnimation);
			return subAnimation.getSequence("content");
		}

		@Override
		public void dismiss() {
			super.dismiss();

			// Runs after the dialog is dismissed. Each call to this dismiss requests the award
			// again.
			SaveGame.moneyTreeManager.AwardDailyPins(TreeDict);

		}
	}

}
