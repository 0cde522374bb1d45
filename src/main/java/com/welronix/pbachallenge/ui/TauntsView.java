/*
 * Shows an in-game emote panel for a two-player match, built on the tauntUI.animation file. The
 * private delegate fills named animation slots with player portraits, the show-emotes button and
 * one emote button per style. It also moves each "player" transition sequence on to its resting
 * state when it finishes. Local emotes and opponent taunts both drive the animation by rewriting
 * sequence-name properties across all sequences. Taunts received arrive through the notification
 * center. The turn flag and the ball-selector flag together pick which top-level UI sequence
 * plays. Counters cap both directions at MAX_TAUNTS_PER_GAME.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.TauntStyle;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

public class TauntsView extends View implements GameScene.GameSceneView {
	/**
	 * Cap on taunts per game, applied separately to taunts sent and taunts received.
	 */
	private static final int MAX_TAUNTS_PER_GAME = 20;
	private static String getIconName(TauntStyle taunt) {
		switch(taunt) {
		case ANGRY:
			return "emote_Angry.ctx";
		case CELEBRATE:
			return "emote_Celebratory.ctx";
		case SAD:
			return "emote_Sad.ctx";
		default:
			return "emote_Shocked.ctx";
		}
	}
	
	private static String getSequenceName(TauntStyle taunt) {
		switch(taunt) {
		case ANGRY:
			return "angerAnimation";
		case CELEBRATE:
			return "celebratoryAnimation";
		case SAD:
			return "sadAnimation";
		default:
			return "shockedAnimation";
		}
	}
	
	private Animation animation;
	private AnimationView animationView;
	private Player localPlayer;
	private Player opponent;
	private PlayerImageView opponentImage;
	private AnimationButton showEmotesButton;
	private TauntsViewAnimationDelegate delegate;
	private boolean ballQuickSelectorVisible;
	private boolean localPlayerTurn;
	private int tauntsSent;
	private int tauntsReceived;

	/**
	 * Supplies custom views and button setup for the taunt animation, and advances the player
	 * state machine when a sequence ends.
	 */
	private class TauntsViewAnimationDelegate extends AnimationDelegate {
		@Override
		public View willLoadView(AnimationView animationView,
				AnimatedViewInfo view) {
			if(view.getIdentifier().equals("opponentImage")) {
				// The opponent image is created once and cached, so every reload of that slot
				// reuses the same view. The profile image below is built fresh each time.
				if(opponentImage == null) {
					opponentImage = new PlayerImageView();
					opponentImage.setPlayer(opponent);
				}
				return opponentImage;
			}
			if(view.getIdentifier().equals("profileImage")) {
				PlayerImageView image = new PlayerImageView();
				image.setPlayer(localPlayer);
				return image;
			}
			if(view.getIdentifier().equals("ShowEmotesButton")) {
				// Cached like the opponent image, because emote() and the re-enable callback both
				// use this field directly.
				if(showEmotesButton == null) {
					showEmotesButton = new PBAAnimationButton();
				}
				return showEmotesButton;
			}
			return super.willLoadView(animationView, view);
		}
		
		@Override
		protected void configureAnimationButton(AnimationView animation,
				AnimatedViewInfo animatedView, AnimationButton button,
				Dictionary properties, String styleName) {
			// An identifier such as "emoteButton3" yields the substring "3", which becomes
			// TauntStyle.fromInt(3). A suffix that does not parse falls back to 0.
			if(animatedView.getIdentifier().startsWith("emoteButton")) {
				int tag = PropertyListFetcher.convertToInt(animatedView.getIdentifier().substring("emoteButton".length()), 0);
				TauntStyle taunt = TauntStyle.fromInt(tag);

				String iconName = getIconName(taunt);
				// Each emote button gets its own freshly loaded animation. The angry icon image is
				// substituted with the style's icon, and the "icon" image name is set in every
				// sequence.
				Animation buttonAnimation = Animation.load("button_emote.animation");
				AnimationUtils.addSubstituteImage(buttonAnimation, "emote_Angry.ctx", iconName);
				AnimationUtils.setPropertyInAllSequences(buttonAnimation, "icon", AnimationSequence.Property.IMAGE_NAME, iconName);
				
				button.setAnimation(buttonAnimation);
			} else if(styleName.equals("button_showEmotes") || styleName.equals("button_hideEmotes")) {
				PBAAnimationButton pbaButton = (PBAAnimationButton) button;
				// Show and hide buttons embed a "profileImage" slot, so their own delegate is
				// taught to fill it with the local player's portrait before normal configuration
				// runs.
				pbaButton.getDelegate().setViewCreator("profileImage", new AnimationViewCommonDelegate.CustomViewCreator() {
					@Override
					public View create(AnimationViewCommonDelegate delegate, String type, Dictionary properties, AnimationView animationView, AnimatedViewInfo info) {
						PlayerImageView image = new PlayerImageView();
						image.setPlayer(localPlayer);
						return image;
					}
				});
				super.configureAnimationButton(animation, animatedView, button, properties, styleName);
			} else {
				super.configureAnimationButton(animation, animatedView, button, properties, styleName);
			}
		}

		@Override
		public View didLoadView(AnimationView animationView, View loadedView,
				AnimatedViewInfo view) {
			if(view.getIdentifier().equals("opponent")) {
				// The "opponent" view is made non-interactive so it never captures touches.
				loadedView.setInteractionEnabled(false);
			}
			return null;
		}
		
		@Override
		public void didFinishSequence(AnimationView animationView,
				AnimationSequence sequence) {
			// Each transition sequence, once finished, sets the "player" sub-animation to the
			// matching resting state: expanded, collapsed or emoting.
			if(sequence.getName().equals("collapsed2expanded")) {
				AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "expanded");
			} else if(sequence.getName().equals("expanded2collapsed")) {
				AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "collapsed");
			} else if(sequence.getName().equals("expanded2emoting")) {
				AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "emoting");
			} else if(sequence.getName().equals("playerEmote")) {
				// With taunts left, the panel collapses and the show button is re-enabled after a
				// delay of 1. After the 20th taunt sent, tauntsSent is 20, which is not below the
				// cap, so the panel moves to "disabled" and stays there.
				if(tauntsSent < MAX_TAUNTS_PER_GAME) {
					AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "collapsed");
					Director.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							showEmotesButton.setDisabled(false);
						}
					}, 1);
				} else {
					AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "disabled");
				}
			} else if(sequence.getName().equals("opponentEmote")) {
				// Returns the opponent emote slot to its idle sequence so the next taunt can
				// replay "opponentEmote".
				AnimationUtils.setPropertyInAllSequences(animation, "opponentEmote", AnimationSequence.Property.SEQUENCE_NAME, "opponentEmoteIdle");
			}
		}
	}
	
	public TauntsView(Player local, Player opponent) {
		this.localPlayer = local;
		this.opponent = opponent;
		animation = Animation.load("tauntUI.animation");
		AnimationUtils.setPropertyInAllSequences(animation, "opponentName", AnimationSequence.Property.TEXT, opponent.getName());
		animationView = new AnimationView();
		delegate = new TauntsViewAnimationDelegate();
		animationView.setDelegate(delegate);
		// This view is the target of the animation's buttons, which reach the private showEmotes,
		// hideEmotes and emote methods.
		delegate.setButtonTarget(this);
		
		AnimationSequence seq = animation.getSequence("UI_yourTurn");
		
		// Stretches the animation by how much the screen exceeds the UI_yourTurn sequence, clamped
		// at 0. For example, a 1280-wide screen and a 1024-wide sequence stretch it by 256.
		animation.stretchAnimation(Math.max(Director.screenSize.width - seq.getWidth(), 0), Math.max(Director.screenSize.height - seq.getHeight(), 0));
		animationView.setSequence(seq);
		setPositionAndSize(0, 0, Director.screenSize.width, Director.screenSize.height);
		addSubview(animationView);
		// Anchors the animation view at its right edge and pins that edge to the screen's right
		// edge at y 0.
		animationView.setAnchorPoint(1, 0);
		animationView.setPosition(Director.screenSize.width, 0);
		localPlayerTurn = true;
		ballQuickSelectorVisible = true;
		
		// Registers tauntReceived by name as the handler for PBARemotePlayerReceivedTaunt, with
		// the opponent passed as the notification object.
		NotificationCenter.getDefaultCenter().addObserver(this, "tauntReceived", "PBARemotePlayerReceivedTaunt", opponent);
	}
	
	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.PAUSE_BUTTON;
	}
	
	public void setLocalPlayerTurn(boolean newValue) {
		if(localPlayerTurn != newValue) {
			localPlayerTurn = newValue;
			updateSequence();
		}
	}
	
	public void setBallQuickSelectorVisible(boolean newValue) {
		if(ballQuickSelectorVisible != newValue) {
			ballQuickSelectorVisible = newValue;
			updateSequence();
		}
	}
	
	/**
	 * The local turn chooses between the normal and no-balls variants from the ball selector flag.
	 * The opponent's turn always uses UI_opponentsTurn.
	 */
	private void updateSequence() {
		String seqName;
		if(localPlayerTurn) {
			seqName = ballQuickSelectorVisible ? "UI_yourTurn" : "UI_yourTurn_noBalls";
		} else {
			seqName = "UI_opponentsTurn";
		}
		animationView.setSequence(animation.getSequence(seqName));
	}
	
	private void tauntReceived(Notification note) {
		// The counter still increments past the cap. The 21st and later taunts are counted but not
		// shown.
		tauntsReceived++;
		if(tauntsReceived <= MAX_TAUNTS_PER_GAME) {
			// Expects the notification's user info to hold a TauntStyle under the "taunt" key.
			TauntStyle taunt = (TauntStyle) note.getUserInfo().get("taunt");
			showOpponentTaunt(taunt);
		}
	}
	
	private void showOpponentTaunt(TauntStyle taunt) {
		// Points the opponent emote slot at the style's animation, then starts the "opponentEmote"
		// sequence that plays it.
		AnimationUtils.setProperty(animation, "opponentEmote", "opponentEmoteAnimation", AnimationSequence.Property.SEQUENCE_NAME, getSequenceName(taunt));
		AnimationUtils.setPropertyInAllSequences(animation, "opponentEmote", AnimationSequence.Property.SEQUENCE_NAME, "opponentEmote");
	}
	
	private void showEmotes() {
		AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "collapsed2expanded");
	}
	
	private void hideEmotes() {
		AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "expanded2collapsed");
	}
	
	private void emote(AbstractButton<AnimationButton> button) {
		// The show button is disabled and its state forced to refresh at once, blocking another
		// emote until the "playerEmote" sequence finishes and re-enables it.
		tauntsSent++;
		showEmotesButton.setDisabled(true);
		showEmotesButton.forceStateChange();
		AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "expanded2emoting");
		// The style comes from the pressed button's tag. The same style drives the local animation
		// and the taunt sent to the opponent.
		TauntStyle taunt = TauntStyle.fromInt(button.tag);
		AnimationUtils.setProperty(animation, "playerEmote", "playerEmoteAnimation", AnimationSequence.Property.SEQUENCE_NAME, getSequenceName(taunt));
		RemotePlayer.sendTaunt(taunt);
	}
	
	@Override
	public Node hitTest(float x, float y) {
		Node result = super.hitTest(x, y);
		// Hits on this full-screen view or its bare animation view return null, so touches pass
		// through to views below. Only the animation's inner controls take them.
		if(result == this || result == animationView) {
			result = null;
		}
		return result;
	}
}
