/*
 * Lets the player type a promo code, optionally pre-filled, and on submit sends it to the
 * follow-up dialog. The delegate tracks the field's text as it changes. rightButton checks the
 * code and opens PromoCodeDiscountDialog only for a valid discount promo. Every other non-empty
 * code, including invalid ones, goes to PromoCodeResultDialog, which shows the outcome.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.widget.EditText;

import com.welronix.pbachallenge.game.PromoCode;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class PromoCodeEntryDialog extends ContentDialog {
	public PromoCodeEntryDialog(SaveGame saveGame) {
		super(saveGame);
		this.saveGame = saveGame;
	}
	
	/**
	 * Text placed in the input field when it is created; null leaves the field as set up by the
	 * base delegate.
	 */
	public String StartingCode;
	
	public PromoCodeEntryDialog(SaveGame saveGame, String StartingCode) {
		super(saveGame);
		this.saveGame = saveGame;
		this.StartingCode = StartingCode;
	}
	
	@Override
	protected Dialog.DialogDelegate createDelegate() {
		return new PromoCodeEntryDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_promo_entry.animation";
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
		return "submit";
	}
	
	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
	}
	
	public final SaveGame saveGame;
	public class PromoCodeEntryDialogDelegate extends Dialog.DialogDelegate {
		
		@Override
		public void leftButton() {
			dismiss();
		}
		
		public void rightButton() {
			// The entry dialog closes first, so the result or discount dialog is shown in its
			// place; an empty or untouched code just closes it.
			dismiss();
			if (code != null && !code.isEmpty()) {
				boolean standardPopup = true;
				// verify
				String error = PromoCode.CanUsePromo(code, saveGame);
				if (error == null) {
					PromoCode promo = PromoCode.GetPromo(code);
					// A discount is only chosen when CanUsePromo returns no error. Invalid codes
					// stay on the standard popup, which reports the error message.
					if (promo.IsDiscount()) {
						standardPopup = false;
					}
				}

				// display result
				if (standardPopup) {
					PromoCodeResultDialog dialog = new PromoCodeResultDialog(saveGame, code);
					dialog.display();
				} else {
					PromoCodeDiscountDialog dialog = new PromoCodeDiscountDialog(saveGame, code);
					dialog.display();
				}
			}
		}
		
		@Override
		public void dismiss() {
			super.dismiss();
		}
		
		@Override
		protected EditText setupEditText(Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo aVInfo){
			nativeTextInput = super.setupEditText(staticConfig, animationView, aVInfo);
			if (StartingCode != null) {
				nativeTextInput.setText(StartingCode);
			}
			return nativeTextInput;
		}
		
		
		private EditText nativeTextInput;
		/**
		 * Kept in step with the input field by onTextFieldTextChanged; it stays null until that
		 * callback fires.
		 */
		String code;
		@Override
		protected void onTextFieldTextChanged(EditText editText, CharSequence s,
				int start, int before, int count) {
			code = s.toString();
		}
	}
}
