/*
 * Base for modal dialogs. display pushes a focus layer, loads the animation, calls
 * animationCreated, builds the delegate and view, calls dialogWillAppear and takes key events.
 * dismiss goes through the delegate to doDismiss, which calls dialogWillDisappear, gives input and
 * focus back and plays the close sequence. When that sequence ends, the delegate's
 * didFinishSequence triggers the final removal and dialogDidDisappear.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Full-screen view showing one dialog animation (file from getAnimationFileName) in its own focus
 * layer. It plays "dialog open" when displayed and "dialog close" when dismissed, then removes
 * itself. The delegate from createDelegate builds its views and receives the button actions; a
 * dialog bound to a save game closes when another game is loaded.
 */
public abstract class Dialog extends View {
	private static final String OPEN_SEQUENCE_NAME = "dialog open";
	private static final String CLOSE_SEQUENCE_NAME = "dialog close";

	public final SaveGame saveGame;
	protected DialogDelegateInterface delegate;
	private Animation animation;
	private AnimationView animationView;
	private FocusLayer myLayer;
	/**
	 * Makes doDismiss run only once. A second back press or a reload during the close animation
	 * would otherwise pop the key view again and restart the close sequence.
	 */
	private boolean dismissed;
	/**
	 * Set before dismiss is called, so dialogWillDisappear and dialogDidDisappear can already read
	 * it.
	 */
	private boolean closedDueToGameReload;

	/**
	 * The delegate of a dialog's animation; dismiss and leftButton may be reached from the
	 * animation's buttons.
	 */
	public static interface DialogDelegateInterface extends AnimationView.Delegate {
		void dismiss();

		void leftButton();
	}

	/**
	 * A delegate for a given dialog, so it can be shared by several dialog types.
	 */
	public static class StaticDialogDelegate extends AnimationDelegate implements DialogDelegateInterface {
		/**
		 * The dialog whose dismissal and close this delegate drives.
		 */
		protected final Dialog parent;

		public StaticDialogDelegate(Dialog parent) {
			this.parent = parent;
		}

		public void dismiss() {
			parent.doDismiss();
		}

		public void leftButton() {
			dismiss();
		}

		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
			super.didFinishSequence(view, sequence);
			// Only the end of the dialog's own close sequence removes it. Other sequences, or
			// sub-views finishing, are ignored.
			if (view == parent.animationView && CLOSE_SEQUENCE_NAME.equals(sequence.getName())) {
				parent.performActionsNecessaryOnDialogClose();
			}
		}
	}

	/**
	 * The delegate of the enclosing dialog.
	 */
	public class DialogDelegate extends StaticDialogDelegate {
		public DialogDelegate() {
			// Binds the delegate to the enclosing instance, which is why subclasses can create it
			// without passing the dialog.
			super(Dialog.this);
		}
	}

	public Dialog(SaveGame saveGame) {
		this.saveGame = saveGame;
	}

	protected abstract String getAnimationFileName();

	/**
	 * Called once in display, after animationCreated, so the delegate can already use the loaded
	 * animation.
	 */
	protected abstract DialogDelegateInterface createDelegate();

	/**
	 * Called once the animation is loaded, before its views are made.
	 */
	protected void animationCreated() {
	}

	protected void dialogWillAppear() {
	}

	protected void dialogWillDisappear() {
	}

	protected void dialogDidDisappear() {
	}

	public void display() {
		// Focus items made with the views go into the dialog's own layer.
		myLayer = FocusManager.getSharedManager().pushLayer();
		// The animation is loaded before animationCreated so subclasses can inspect or change it
		// before any views exist.
		animation = Animation.load(getAnimationFileName(), true);
		animationCreated();
		delegate = createDelegate();
		animationView = new AnimationView();
		// The delegate is set before the first sequence so it receives callbacks for the open
		// sequence too.
		animationView.setDelegate(delegate);
		animationView.setSequence(animation.getSequence(OPEN_SEQUENCE_NAME));
		setSize(Director.screenSize);
		// The screen-sized dialog centres the animation view using MIDDLE_CENTER alignment.
		animationView.setPosition(AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, animationView.getSize(), Director.screenSize));
		addSubview(animationView);
		// Only a dialog bound to a save game watches for reloads. The observer goes away in
		// performActionsNecessaryOnDialogClose.
		if (saveGame != null) {
			NotificationCenter.getDefaultCenter().addObserver(this, "gameDidReload", "SaveManagerDataDidReload", null);
		}
		dialogWillAppear();
		// Added to the key window only after dialogWillAppear has run.
		Director.getKeyWindow().addSubview(this);
		Director.getKeyWindow().setSendKeyEvents(this, true);
		// The scene's key view push here is matched by popKeyView in doDismiss.
		if (saveGame != null)
			saveGame.gameScene.pushKeyView(this);
	}

	/**
	 * Closes the dialog through its delegate.
	 */
	public void dismiss() {
		// Subclass delegates can change what dismissing does; StaticDialogDelegate forwards to
		// doDismiss.
		delegate.dismiss();
	}

	/**
	 * Starts closing: input and focus go at once (key events back to the scene's key view, as AnimationDialog
	 * does), the view when "dialog close" has played.
	 */
	protected void doDismiss() {
		// A dialog that is already closing, or was never displayed, is left alone.
		if (dismissed || animationView == null) {
			return;
		}
		dismissed = true;
		dialogWillDisappear();
		Director.getKeyWindow().setSendKeyEvents(this, false);
		if (saveGame != null)
			saveGame.gameScene.popKeyView(this);
		if (Director.getCurrentScene() instanceof AnimationDialog.KeyViewResetter)
			((AnimationDialog.KeyViewResetter) Director.getCurrentScene()).resetKeyView();
		// Focus leaves at once, although the view stays on screen until the close sequence
		// finishes.
		FocusManager.getSharedManager().removeLayer(myLayer);
		animationView.setSequence(animation.getSequence(CLOSE_SEQUENCE_NAME));
	}

	protected void performActionsNecessaryOnDialogClose() {
		// Runs at the end of the close sequence: it stops observing, removes the view, and only
		// then calls dialogDidDisappear.
		NotificationCenter.getDefaultCenter().removeObserver(this);
		removeFromParent();
		dialogDidDisappear();
	}

	public Animation getAnimation() {
		return animation;
	}

	public AnimationView getAnimationView() {
		return animationView;
	}

	/**
	 * True if the dialog was closed because another game was loaded.
	 */
	protected boolean getClosedDueToGameReload() {
		return closedDueToGameReload;
	}

	@SuppressWarnings("unused")
	private void gameDidReload(Notification note) {
		// A reload of the same save game keeps the dialog open; any other current game, or none,
		// closes it.
		if (saveGame != SaveManager.getCurrentSaveGameOrNull()) {
			closedDueToGameReload = true;
			dismiss();
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// 4 is the back/escape key code
		if (KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode()) == KeyEvent.KEY_BACK) {
			// The back key acts as the left button, which by default dismisses the dialog. The key
			// is consumed either way.
			delegate.leftButton();
			return true;
		}
		return super.keyPressed(event);
	}
}
