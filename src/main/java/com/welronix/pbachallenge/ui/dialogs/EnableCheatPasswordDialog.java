/*
 * Builds a password-masked dialog with an Enable button on top of ContentDialog, supplying its
 * content file, title and right-button label. Its delegate sets up the text field and handles the
 * right button by closing this dialog and opening a separate non-modal notice.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.text.InputType;
import android.widget.EditText;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

/**
 * Asks for the password that enables cheats. The game holds no password to check an entry
 * against, so no entry is accepted and cheats stay as they are.
 */
public class EnableCheatPasswordDialog extends ContentDialog {

	public EnableCheatPasswordDialog(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_cheat_password.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "Enable Cheats";
	}

	@Override
	protected String getRightButtonTitle() {
		return "Enable";
	}

	@Override
	protected DialogDelegate createDelegate() {
		return new EnableCheatPasswordDialogDelegate();
	}

	private class EnableCheatPasswordDialogDelegate extends DialogDelegate {
		@Override
		protected EditText setupEditText(Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo animatedView) {
			EditText passwordField = super.setupEditText(staticConfig, animationView, animatedView);
			// The text class combined with the password variation makes the field mask the
			// characters typed; only the input type is changed on the field the base setup
			// returns.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			return passwordField;
		}

		@SuppressWarnings("unused")
		private void rightButton() {
			dismiss();
			AnimationDialog.createDialog(saveGame, "Cheats", "Incorrect password.", "Cheats not enabled", "OK", null).showNonModal(null);
		}
	}
}
