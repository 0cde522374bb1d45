/*
 * Shows a small "Loading" dialog whose only button is Cancel. display(Runnable) stores a cancel
 * callback before showing the dialog. Pressing Cancel runs that callback at most once and then
 * dismisses the dialog. Clipping is turned on for the content in both the open and close
 * sequences.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;

public class LoadingDialog extends ContentDialog {
	private Runnable cancelCallback;

	public LoadingDialog(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected Dialog.DialogDelegateInterface createDelegate() {
		return new Delegate();
	}

	@Override
	protected com.welronix.pbachallenge.ui.dialogs.ContentDialog.DialogSize getDialogSize() {
		return DialogSize.SMALL;
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_loading.animation";
	}

	@Override
	protected String getLeftButtonTitle() {
		return "Cancel";
	}

	@Override
	protected String getRightButtonTitle() {
		return null;
	}

	@Override
	protected String getDialogTitle() {
		return "Loading";
	}

	protected void animationCreated() {
		super.animationCreated();
		// Sets CLIPPING to 1 on "contentseq" in both the open and the close sequence.
		AnimationUtils.setProperty(getAnimation(), "dialog open", "contentseq", AnimationSequence.Property.CLIPPING, 1);
		AnimationUtils.setProperty(getAnimation(), "dialog close", "contentseq", AnimationSequence.Property.CLIPPING, 1);
	}

	public void display(Runnable cancelCallback) {
		// The callback is stored before the dialog shows, so it is already in place when Cancel is
		// pressed. A null callback makes Cancel only dismiss.
		this.cancelCallback = cancelCallback;
		super.display();
	}

	protected void canceled() {
		if (cancelCallback != null) {
			// The callback is cleared after it runs, so a repeated cancel does nothing until
			// display is called again.
			cancelCallback.run();
			cancelCallback = null;
		}
	}

	private class Delegate extends Dialog.DialogDelegate {
		@Override
		public void leftButton() {
			// The caller's callback runs before the dialog is dismissed.
			canceled();
			dismiss();
		}
	}
}
