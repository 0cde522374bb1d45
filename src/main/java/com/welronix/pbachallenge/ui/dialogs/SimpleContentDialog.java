/*
 * A general dialog whose content file, title and button labels are all supplied to the constructor
 * and returned as given by the matching getters.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;

public class SimpleContentDialog extends ContentDialog {
	private String _contentName;
	private String _title;
	private String _leftButton;
	private String _rightButton;
	
	public SimpleContentDialog(SaveGame saveGame, String contentName, String title, String leftButton, String rightButton) {
		super(saveGame);
		this._contentName = contentName;
		this._title = title;
		this._leftButton = leftButton;
		this._rightButton = rightButton;
	}

	@Override
	protected DialogDelegate createDelegate() {
		return new SimpleContentDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return this._contentName;
	}

	@Override
	protected String getDialogTitle() {
		return this._title;
	}

	@Override
	protected String getLeftButtonTitle() {
		return this._leftButton;
	}

	@Override
	protected String getRightButtonTitle() {
		return this._rightButton;
	}
	
	private class SimpleContentDialogDelegate extends Dialog.DialogDelegate {
		
		private void rightButton() {
			dismiss();
		}

	}
}
