/*
 * Runs the first-time welcome dialog. It logs that the dialog was shown, strips the
 * "button_grey_L" view before it appears, and on Amazon builds removes the Google connect button
 * and one font view from the content. The delegate starts the first game the first time the dialog
 * is dismissed. The sign-in path clears that flag first and starts sign-in instead.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class IntroDialog extends ContentDialog {
	public final SaveGame saveGame;
	private GameScene gameSceneController;

	public IntroDialog(SaveGame saveGame, GameScene gameScene) {
		super(saveGame);
		this.saveGame = saveGame;
		gameSceneController = gameScene;
		// Logged at construction, so each new instance counts even if it is never displayed.
		Analytics.logEvent("New user dialog shown");
	}

	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new IntroDialogDelegate();
	}

	protected String getContentFileName() {
		return "dialogcontent_intro_android.animation";
	}

	protected String getDialogTitle() {
		return "Welcome to PBA Bowling Challenge!";
	}

	protected String getLeftButtonTitle() {
		return "No";
	}

	protected String getRightButtonTitle() {
		return "BOWL";
	}

	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
		getAnimation().removeView(getAnimation().getView("button_grey_L"));
	}

	public class IntroDialogDelegate extends Dialog.DialogDelegate {

		/**
		 * Set to true so the first dismiss starts the first game. Cleared once that happens, or by
		 * googleLogin, so the game is launched at most once per delegate.
		 */
		private boolean willDoFirstTimeGame = true;

		public IntroDialogDelegate() {
			super();
		}

		@SuppressWarnings("unused")
		public void rightButton() {
			// Both buttons go through dismiss, so either one starts the first game.
			dismiss();
		}

		@Override
		public void leftButton() {
			dismiss();
		}

		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo animatedView, AnimationView subAnimationView,
				Animation subAnimation) {
			if (MainApplication.getMainApplication().isAmazonBuild()) {
				// Removes the two views from the content sequence itself, before that same
				// sequence is returned for display.
				AnimationSequence content = subAnimation.getSequence("content");
				content.removeView(content.getView("button_googleConnect1"));
				content.removeView(content.getView("font_franchise_blkstrokeNoglyphs_50_bfnt"));
			}
			return subAnimation.getSequence("content");
		}

		@Override
		public void dismiss() {
			super.dismiss();
			// The flag is cleared before calling firstTimeGame, so a dismiss that re-enters from
			// there does not start a second game.
			if (willDoFirstTimeGame) {
				willDoFirstTimeGame = false;
				gameSceneController.firstTimeGame(null);
			}
		}

		@SuppressWarnings("unused")
		private void googleLogin() {
			Analytics.logEvent("Intro signin button clicked");
			// The flag is cleared before dismiss so the overridden dismiss skips the first game.
			// Sign-in starts only after the dialog is dismissed.
			willDoFirstTimeGame = false;
			dismiss();
			gameSceneController.firstTimeSignin();
		}
	}
}
