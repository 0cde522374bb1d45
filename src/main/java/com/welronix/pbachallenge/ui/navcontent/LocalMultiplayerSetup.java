/*
 * Turns the quickplay setup into a two-player game on one device. The constructor fixes the
 * opponent at the no-computer entry, and the delegate takes over that slot. Its text field shows
 * and edits the shared local player's custom name, storing each change and posting a name-updated
 * notification with this setup as sender. The opponent's label comes from the same shared player,
 * so it follows the edits. A game without a computer opponent is played by the shared human player
 * and the shared local player.
 */
package com.welronix.pbachallenge.ui.navcontent;

import android.widget.EditText;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.LocalPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

/**
 * Setup for a game of two players on this device: the second player is the shared local player,
 * whose name is entered in the opponent slideout, so no computer opponent is chosen.
 */
public class LocalMultiplayerSetup extends QuickplaySetup {
	/**
	 * Must not get an initializer: one would run after the superclass constructor and reset the
	 * delegate that createDelegate made during it.
	 */
	private LocalMultiplayerSetupAnimationDelegate delegate;

	public LocalMultiplayerSetup(SaveGame saveGame, Animation mainAnimation) {
		super(saveGame);
		// mainAnimation belongs to the superclass, so it is only set once super(saveGame) has
		// returned, and nothing run inside that constructor sees it.
		this.mainAnimation = mainAnimation;
		// Index 0 is the entry without a computer opponent.
		setOpponent(0);
	}

	@Override
	public String getAnalyticsSource() {
		return "localMultiplayerSetup";
	}

	@Override
	protected QuickplaySetupAnimationDelegate createDelegate() {
		// Called from the superclass constructor, before this class's fields are set.
		if (delegate == null) {
			delegate = new LocalMultiplayerSetupAnimationDelegate();
		}
		return delegate;
	}

	public String getOpponentName() {
		return LocalPlayer.getSharedLocalPlayer().getName();
	}

	@Override
	public String getSelectedItemName(Mode mode) {
		// Only the opponent mode is redirected to the local player's name; every other mode keeps
		// the superclass's label.
		return (mode == Mode.OPPONENT) ? getOpponentName() : super.getSelectedItemName(mode);
	}

	private class LocalMultiplayerSetupAnimationDelegate extends QuickplaySetupAnimationDelegate {
		@Override
		protected EditText setupEditText(Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo animatedView) {
			EditText nameField = super.setupEditText(staticConfig, animationView, animatedView);
			// The field starts with the stored custom name, so a name entered in an earlier
			// session reappears.
			nameField.setText(LocalPlayer.getSharedLocalPlayer().getCustomName());
			return nameField;
		}

		@Override
		protected void onTextFieldTextChanged(EditText editText, CharSequence text, int start, int lengthBefore, int lengthAfter) {
			// Stored on every change with no confirm step, so the name in use is always the
			// field's current text; the notification lets views showing the name refresh.
			LocalPlayer.getSharedLocalPlayer().setCustomName(text.toString());
			NotificationCenter.getDefaultCenter().postNotification(MultiplayerSetup.PLAYER_NAME_UPDATED_NOTIFICATION, LocalMultiplayerSetup.this);
		}

		@Override
		protected Player[] getPlayersForNoOpponent() {
			// The human player comes first and the local player second.
			return new Player[] { HumanPlayer.getSharedHumanPlayer(), LocalPlayer.getSharedLocalPlayer() };
		}
	}
}
