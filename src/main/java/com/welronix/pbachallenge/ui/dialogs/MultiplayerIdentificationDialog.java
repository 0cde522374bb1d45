/*
 * Shows a modal prompt, built from an animation file, that closes shortly after its toggle value
 * changes. display() dims the background to 75% black over the open sequence and starts the modal
 * input handler on the main thread. When the "dialog close" sequence finishes, the delegate runs
 * the dialog's close actions and stops that handler, pairing the stop with the start in display().
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.ui.MultiplayerIdentificationAnimationDelegate;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;

public class MultiplayerIdentificationDialog extends Dialog {
	public MultiplayerIdentificationDialog(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected String getAnimationFileName() {
		return "dialog_gplusmulti.animation";
	}

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new MultiplayerIdentificationDelegate();
	}

	@Override
	public void display() {
		super.display();
		addAction(new BackgroundColorAction(this, getAnimationView()
				.getSequence().getDuration(), new RGBAColor(0, 0, 0, .75f)));
		Director.runOnMainThread(new Runnable() {
			public void run() {
				Director.startRunningModalInputHandler();
			}
		});
	}

	private class MultiplayerIdentificationDelegate extends
			MultiplayerIdentificationAnimationDelegate implements
			DialogDelegateInterface {

		@Override
		protected void setValue(boolean newState) {
			super.setValue(newState);
			// Turning off interaction blocks further taps during the eighth-of-a-second wait
			// before "dismiss" is invoked by name on this delegate.
			MultiplayerIdentificationDialog.this.setInteractionEnabled(false);
			MultiplayerIdentificationDialog.this.addAction(new WaitAction(1f / 8).thenRun(this, "dismiss"));
		}

		@Override
		public void didFinishSequence(AnimationView view,
				AnimationSequence sequence) {
			if (sequence.getName().equals("dialog close")) {
				MultiplayerIdentificationDialog.this.performActionsNecessaryOnDialogClose();
				Director.stopRunningModalInputHandler();
			}
		}

		@Override
		public void dismiss() {
			MultiplayerIdentificationDialog.this.doDismiss();
			// Drops any notification registrations held by this delegate so it receives none after
			// dismissal.
			NotificationCenter.getDefaultCenter().removeObserver(this);
			// Fades the background back to fully transparent over the same duration used to dim
			// it.
			MultiplayerIdentificationDialog.this.addAction(new BackgroundColorAction(
					MultiplayerIdentificationDialog.this, MultiplayerIdentificationDialog.this.getAnimationView()
							.getSequence().getDuration(), new RGBAColor(0, 0,
							0, 0)));
		}

		@Override
		public void leftButton() {
			dismiss();
		}
	}
}
