/*
 * Fills the multiplayer info slide-out from the save game's multiplayer data and handles its enter
 * button. setupMultiplayerInfo reads today's index once, then writes the challenge text, reward
 * amount, a reward icon picked from the reward type, the completion state and today's win count
 * into named views of the menu's animation. Values are written once per call; nothing here updates
 * them later. The delegate shares the menu's focus layer and runs the enter action.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.gameservices.MultiplayerManager;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.userdata.MultiplayerDataManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;

/**
 * Fills the multiplayer slide-out panel with today's multiplayer challenge and its reward; its
 * enter button opens the opponent picker.
 */
public class MultiplayerInfo {
	private MenuView view;
	private MultiplayerInfoAnimationDelegate delegate = new MultiplayerInfoAnimationDelegate();

	public MultiplayerInfo(MenuView view) {
		this.view = view;
		delegate.setFocusLayer(view.getMenuFocusLayer());
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	public void setupMultiplayerInfo() {
		Animation animation = view.getAnimation();
		AnimationSequence sequence = animation.getSequence("slideout_multiplayerInfo");
		MultiplayerDataManager multiplayer = view.saveGame.multiplayer;
		// Read once so the reward amount and reward type come from the same day.
		int today = multiplayer.getToday();

		AnimationUtils.setProperty(animation, sequence, "challengeDescription", Property.TEXT, multiplayer.getChallengeDescription());
		// This overload names the containing view challengeReward and its child instead of taking
		// the slide-out sequence.
		AnimationUtils.setProperty(animation, "challengeReward", "rewardAmt", Property.TEXT, String.valueOf(multiplayer.getRewardAmount(today)));
		String imageName;
		switch (multiplayer.getRewardType(today)) {
		case TICKETS:
			imageName = "currency_ticket_small.ctx";
			break;
		case ENERGY:
			imageName = "energy_bolt.ctx";
			break;
		case PINS:
			imageName = "currency_pin_small_rotated.ctx";
			break;
		// Any other reward type gets text_exp.ctx.
		default:
			imageName = "text_exp.ctx";
			break;
		}
		AnimationUtils.setProperty(animation, "challengeReward", "rewardType", Property.IMAGE_NAME, imageName);

		boolean challengeComplete = multiplayer.getChallengeCompleted();
		// The two alphas swap the views: a complete challenge hides the reward (0) and shows
		// completeText (1), an incomplete one the reverse; both views stay in the layout.
		AnimationUtils.setProperty(animation, sequence, "challengeReward", Property.COLOR_ALPHA, challengeComplete ? 0f : 1f);
		AnimationUtils.setProperty(animation, sequence, "completeText", Property.COLOR_ALPHA, challengeComplete ? 1f : 0f);
		AnimationUtils.setProperty(animation, sequence, "winsToday", Property.TEXT, String.valueOf(multiplayer.getWinsToday()));
	}

	private class MultiplayerInfoAnimationDelegate extends AnimationDelegate {
		@SuppressWarnings("unused")
		private void multiplayerEnter() {
			// The confirm sound plays before the player picker opens.
			SoundManager.playConfirm();
			MultiplayerManager.getMultiplayerManager().showSelectPlayersUI();
		}
	}
}
