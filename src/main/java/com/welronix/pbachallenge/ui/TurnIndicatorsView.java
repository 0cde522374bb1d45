/*
 * Overlays turn banners on the game scene: a centred "your turn" banner, an opponent banner
 * anchored to the lower right, and a two-player panel for local multiplayer. Each show method adds
 * this container to the game scene and attaches the relevant animation view. The delegate detaches
 * a view when its closing sequence ends, and the container removes itself once it has no children
 * left. The view ignores touches, and player images are created lazily when the animation asks for
 * them.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.LocalPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Size;

public class TurnIndicatorsView extends View implements GameScene.GameSceneView {

	private Animation animation; 
	private AnimationView animationView;

	private Player opponent;
	private PlayerImageView opponentImage;
	private final SaveGame saveGame;
	private TurnIndicatorsAnimationDelegate delegate;
	private PlayerImageView[] localMultiplayerImages;
	private AnimationView localMultiplayerView;

	public TurnIndicatorsView(SaveGame theSaveGame) {
		saveGame = theSaveGame;
		animation = Animation.load("turnIndicators.animation", true);
		
		Size localPlayerSizeFromAnimationEditor = animation.getSequence("localMultiplayer").getSize(null);
		// Stretches the animation by the gap between the screen size and the authored
		// localMultiplayer size. For example, a 1280x720 screen with 1024x768 authoring stretches
		// by 256 and -48.
		animation.stretchAnimation(Director.screenSize.width - localPlayerSizeFromAnimationEditor.width, Director.screenSize.height - localPlayerSizeFromAnimationEditor.height);
		
		animationView = new AnimationView();
		delegate = new TurnIndicatorsAnimationDelegate();
		animationView.setDelegate(delegate);

		addSubview(animationView);

		setSize(Director.screenSize);
		// Banners are display-only and take no input.
		setInteractionEnabled(false);
	}

	public void displayYourTurn() {
		displayTurn("YOUR TURN!");
	}

	public void displayTurn(String turnString) {
		saveGame.gameScene.addSubview(this);

		AnimationSequence yourTurnSequence = animation.getSequence("yourTurn");
		AnimationUtils.setProperty(animation, yourTurnSequence, "yourTurnText", Property.TEXT, turnString);
		AnimationUtils.setProperty(animation, yourTurnSequence, "yourTurnTextGlow", Property.TEXT, turnString);
		animationView.setSequence(yourTurnSequence);
		// Resetting the time to 0 restarts the banner even if it is already playing.
		animationView.setCurrentTime(0);

		centerAnimationView();
	}
	
	public void clearYourTurn() {
		animationView.removeFromParent();
		// The container stays in place if the local multiplayer panel is still attached.
		removeFromParentIfEmpty();
	}

	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.TURN_INDICATOR;
	}

	private void centerAnimationView() {
		// Re-adds the banner view, which clearYourTurn or the delegate may have detached.
		addSubview(animationView);

		animationView.setPosition((int) ((Director.screenSize.width - animationView.getWidth()) * 0.5f), (int) ((Director.screenSize.height - animationView.getHeight()) * 0.5f));
	}

	public void displayOpponentTurn(Player theOpponent) {
		opponent = theOpponent;
		// Updates an image that already exists; otherwise willLoadView creates it with this
		// opponent.
		if(opponentImage != null)
			opponentImage.setPlayer(opponent);
		AnimationUtils.setPropertyInAllSequences(animation, "opponentName", Property.TEXT, opponent.getName());
		
		GameScene gameScene = saveGame.gameScene;
		gameScene.addSubview(this);
		animationView.setSequence(animation.getSequence("opponentTurnIn"));
		anchorAnimationViewToLowerRight();
	}

	private void anchorAnimationViewToLowerRight() {
		addSubview(animationView);

		animationView.setPosition((int) (Director.screenSize.width - animationView.getWidth()), (int) (Director.screenSize.height - animationView.getHeight()));
	}

	public void finishOpponentTurn() {
		// The delegate detaches the banner when this sequence ends.
		animationView.setSequence(animation.getSequence("opponentTurnOut"));
	}
	
	public void hideLocalMultiplayerTurn() {
		if(localMultiplayerView != null)
			localMultiplayerView.setSequence(animation.getSequence("localMultiplayerOut"));
	}

	public void configureLocalMultiplayer() {
		// Creates the panel view and its two image slots only once; the names are refreshed on
		// every call.
		if(localMultiplayerView == null) {
			localMultiplayerView = new AnimationView();
			localMultiplayerView.setDelegate(delegate);
			localMultiplayerImages = new PlayerImageView[2];
		}
		
		AnimationUtils.setPropertyInAllSequences(animation, "opponentName1", Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
		AnimationUtils.setPropertyInAllSequences(animation, "opponentName2", Property.TEXT, LocalPlayer.getSharedLocalPlayer().getName());
	}
	
	public void showLocalMultiplayer(boolean isSelfsTurn) {
		saveGame.gameScene.addSubview(this);

		if(localMultiplayerView == null) {
			configureLocalMultiplayer();
		}
		
		// Various sequences will be shown at start of sequence.
		// Which sequence that is depends on whose turn it is.
		// Just set all properties of all sequences to pick the
		// appropriate version of the user's and opponent's name.
		AnimationUtils.setPropertyInAllSequences(animation, "player1name", Property.SEQUENCE_NAME, isSelfsTurn ? "player1turn" : "player1notTurn");
		// For example, isSelfsTurn true shows player1turn and player2notTurn, and false swaps
		// them.
		AnimationUtils.setPropertyInAllSequences(animation, "player2name", Property.SEQUENCE_NAME, isSelfsTurn ? "player2notTurn" : "player2turn");

		localMultiplayerView.setSequence(animation.getSequence("localMultiplayer"));

		addSubview(localMultiplayerView);
	}

	private void removeFromParentIfEmpty() {
		// Keeps the container while either the banner or the panel is still attached.
		if(getChildren().size() == 0) {
			removeFromParent();
		}
	}
	
	private class TurnIndicatorsAnimationDelegate extends AnimationDelegate {
		public void didFinishSequence(AnimationView thisAnimationView, AnimationSequence finishedSequence) {
			String sequenceName = finishedSequence.getName();
			// Only closing sequences detach views, so opponentTurnIn and localMultiplayer stay on
			// screen.
			if(sequenceName.equals("yourTurn") || sequenceName.equals("opponentTurnOut")) {
				thisAnimationView.removeFromParent();
				removeFromParentIfEmpty();
			}
			else if(sequenceName.equals("localMultiplayerOut")) {
				localMultiplayerView.removeFromParent();
				removeFromParentIfEmpty();
			}
		}

		public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
			String identifier = viewInfo.getIdentifier();
			// The single opponent image is reused by every sequence that loads it.
			if (identifier.equals("opponentImage")) {
				if (opponentImage == null) {
					opponentImage = new PlayerImageView();
					opponentImage.setPlayer(opponent);
				}
				return opponentImage;
			}
			else if (identifier.startsWith("opponentImage")) {
				// Numbered ids pick a slot by their last digit: opponentImage1 gives 0 and the
				// human player, and opponentImage2 gives 1 and the local player. The array comes
				// from configureLocalMultiplayer, which showLocalMultiplayer runs first.
				int n = identifier.charAt(identifier.length() - 1) - '1';
				if (localMultiplayerImages[n] == null) {
					localMultiplayerImages[n] = new PlayerImageView();
					localMultiplayerImages[n].setPlayer(n == 0 ? HumanPlayer.getSharedHumanPlayer() : LocalPlayer.getSharedLocalPlayer());
				}
				return localMultiplayerImages[n];
			}

			return super.willLoadView(animationView, viewInfo);
		}
	}
	
}
