/*
 * Shows a bowling scorecard for one or two players, bottom-centred on screen. The card is one
 * AnimationView playing scoreDisplay1p or scoreDisplay2p. Its delegate builds a cached
 * AnimationView for each player frame, and every score write goes into that frame's own animation
 * through AnimationUtils. setGameContext must come first: it picks the players, Scores and
 * tournament data and subscribes to score notifications, which then redraw turn marks and running
 * totals on the main thread. An optional rankings button sits to the right of the card and joins
 * the focus layer while shown.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

public class ScoreCard extends View implements GameScene.GameSceneView {
	
	/**
	 * Image name used inside scoreDisplay.animation for the star; updateStarImage swaps it for the
	 * tournament's star image.
	 */
	private static final String PLACEHOLDER_STAR_IMAGE = "star_gold_large.ctx";
	
	/**
	 * Supplies the card's child views as the animation loads: player portraits, and one
	 * AnimationView per frame taken from frameViews, so reloading the sequence reuses the same
	 * views and their text.
	 */
	private class ScoreCardAnimationDelegate extends AnimationDelegate {
		private static final String FRAME_IDENTIFIER_PREFIX = "frame";
		
		/**
		 * Set when a p1Score or p2Score view loads, so the frameN views loaded after it are filed
		 * under that player; this relies on the container loading before its frames.
		 */
		private int indexOfPlayerBeingCreated;
		
		@Override
		public View willLoadView(AnimationView animationView,
				AnimatedViewInfo animatedViewInfo) {
			View ret = null;
			AnimatedViewInfo.Type type = animatedViewInfo.getType();
			String identifier = animatedViewInfo.getIdentifier();
			if (identifier.equals("p1Score")) {
				indexOfPlayerBeingCreated = 0;
			} else if (identifier.equals("p2Score")) {
				indexOfPlayerBeingCreated = 1;
			} else if (identifier.equals("profileImage")) {
				if (playerImageOne == null) {
					playerImageOne = new PlayerImageView();
				}
				playerImageOne.setPlayer(playerOne);
				return playerImageOne;
			} else if (identifier.equals("player2Image")) {
				if (playerImageTwo == null) {
					playerImageTwo = new PlayerImageView();
				}
				playerImageTwo.setPlayer(playerTwo);
				return playerImageTwo;
			}
			
			// Frame identifiers are one-based: "frame7" parses to 7 and becomes frameIndex 6;
			// "frame10" becomes 9, the only frame built from frame10.animation.
			if (type == AnimatedViewInfo.Type.CUSTOM && identifier.startsWith(FRAME_IDENTIFIER_PREFIX)) {
				int frameIndex = Integer.parseInt(identifier.substring(FRAME_IDENTIFIER_PREFIX.length()))-1;
				if (frameViews[indexOfPlayerBeingCreated][frameIndex] == null) {
					AnimationView view = frameViews[indexOfPlayerBeingCreated][frameIndex] = new AnimationView();
					String fileName = frameIndex == 9 ? "frame10.animation" : "frame.animation";
					Animation animation = Animation.load(fileName, true);
					// Filled before first display so a newly loaded frame already shows the
					// current scores.
					updateFrameAnimation(indexOfPlayerBeingCreated, frameIndex, animation);
					view.setSequence(animation.getSequence("frame"));
				}
				ret = frameViews[indexOfPlayerBeingCreated][frameIndex];
			} else {
				ret = super.willLoadView(animationView, animatedViewInfo);
			}
			return ret;
		}
		
		@Override
		public void applyStaticConfig(AnimationView animationView,
				AnimatedViewInfo animatedViewInfo, View newView) {
			String identifier = animatedViewInfo.getIdentifier();
			if (identifier.equals("profileImage")) {
				PlayerImageView playerImage = (PlayerImageView) newView;
				playerImage.setPlayer(playerOne);
			} else if (identifier.equals("player2Image")) {
				PlayerImageView playerImage = (PlayerImageView) newView;
				playerImage.setPlayer(playerTwo);
			}
			super.applyStaticConfig(animationView, animatedViewInfo, newView);
		}
		
		/**
		 * Both overrides hand back the frame view's own prebuilt sequence and animation, so the
		 * card plays the per-player frame animation instead of loading a shared one.
		 */
		@Override
		protected AnimationSequence getCustomViewSequence(
				AnimationView animationView, AnimatedViewInfo animatedViewInfo,
				AnimationView customView, Animation polyMorphAnimation) {
			return customView.getSequence();
		}
		
		@Override
		protected Animation getCustomViewAnimation(
				AnimationView animationView, AnimatedViewInfo animatedViewInfo,
				AnimationView customView, String extension) {
			return customView.getSequence().getAnimation();
		}
	}
	
	private GameContext gameContext;
	private AnimationView scorecardView;
	private Animation animation;
	/**
	 * Player and frame currently pulsing; -1 in either means none.
	 */
	private int flashyPlayer = -1;
	private int flashyFrame = -1;
	/**
	 * Two players by ten frames, filled lazily by the delegate; a null slot means the view has not
	 * loaded, and updates to it are skipped.
	 */
	private AnimationView[][] frameViews = new AnimationView[][] { new AnimationView[10], new AnimationView[10] };
	/**
	 * Index 1 stays null in a single-player game, which the update methods treat as nothing to
	 * draw.
	 */
	private Scores[] scores = new Scores[2];
	private ScoreCardAnimationDelegate animationDelegate;
	
	private Player playerOne;
	private Player playerTwo;
	
	private PlayerImageView playerImageOne;
	private PlayerImageView playerImageTwo;
	
	private AnimationButton rankingsButton;
	private ButtonFocusLeaf rankingsButtonFocus;
	
	public ScoreCard() {
		scorecardView = new AnimationView();
		animation = Animation.load("scoreDisplay.animation", true);
		animationDelegate = new ScoreCardAnimationDelegate();
		scorecardView.setDelegate(animationDelegate);
		scorecardView.setSequence(animation.getSequence("scoreDisplay1p"));
		addSubview(scorecardView);
		sizeToFit();
		// Input stays off until the rankings button is shown.
		setInteractionEnabled(false);
	}
	
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.SCORE_CARD;
	}

	/**
	 * Must be called before setTournamentStandingsButtonVisible or updateStarImage, which read
	 * gameContext without a null check.
	 */
	public void setGameContext(GameContext context) {
		this.gameContext = context;
		Tournament tournament = context.tournament();
		Game game = context.game();
		int playerCount = game.getPlayerCount();
		playerOne = game.getPlayer(0);
		playerTwo = null;
		
		if (playerCount > 1) {
			playerTwo = game.getPlayer(1);
		}
		
		// Also subscribes to both players' score notifications and switches to the one- or
		// two-player sequence.
		setScores(game.getScoresForPlayer(playerOne), playerTwo != null ? game.getScoresForPlayer(playerTwo) : null);
		AnimationUtils.setPropertyInAllSequences(animation, "p1Name", AnimationSequence.Property.TEXT, playerOne.getName());
		if (playerTwo != null) {
			AnimationUtils.setPropertyInAllSequences(animation, "p2Name", AnimationSequence.Property.TEXT, playerTwo.getName());
		}
				
		setYouWinVisible(false);
		
		if (playerImageOne != null) {
			playerImageOne.setPlayer(playerOne);
		}
		if (playerImageTwo != null) {
			playerImageTwo.setPlayer(playerTwo);
		}
		
		// Without a tournament the star is hidden through alpha 0 and the name left blank rather
		// than removed from the layout.
		if (tournament == null) {
			AnimationUtils.setPropertyInAllSequences(animation, "starImage", AnimationSequence.Property.COLOR_ALPHA, 0);
			AnimationUtils.setPropertyInAllSequences(animation, "tourneyName", AnimationSequence.Property.TEXT, "");
		} else {
			AnimationUtils.setPropertyInAllSequences(animation, "starImage", AnimationSequence.Property.COLOR_ALPHA, 1);
			AnimationUtils.setPropertyInAllSequences(animation, "tourneyName", AnimationSequence.Property.TEXT, tournament.getName());
			
			updateStarImage(tournament);
		}
		
		setTournamentStandingsButtonVisible(false);
	}
	
	/**
	 * Forced off when there is no tournament. The button and its focus leaf are built once on
	 * first show and only hidden afterwards.
	 */
	public void setTournamentStandingsButtonVisible(boolean flag) {
		if (gameContext.tournament() == null) {
			flag = false;
		}
		if (flag && rankingsButton == null) {
			rankingsButton = new PBAAnimationButton("button_rankings.animation");
			addSubview(rankingsButton);
			rankingsButtonFocus = new ButtonFocusLeaf("button_rankings");
			rankingsButtonFocus.setButton(rankingsButton);
			rankingsButtonFocus.setNextFocus(FocusDisplayer.NavigationType.UP, "pauseMenuGroup");
			rankingsButton.setVisible(false);
			rankingsButton.addListener(new AnimationButton.Listener() {
				public void buttonClicked(AnimationButton button) {
					Tournament tournament = gameContext.tournament();
					// Opens the overview only when both a tournament and its result exist;
					// otherwise the click does nothing.
					if (tournament == null) {
						return;
					}
					TournamentResult result = gameContext.tournamentResult();
					if (result == null) {
						return;
					}
					TournamentOverviewScreen tournamentOverview = new TournamentOverviewScreen(gameContext.state(), true);
					getScene().addSubview(tournamentOverview);
				}
			});
		}
		if (flag) {
			// Sits just right of the card, vertically centred on it. The view widens by the
			// button: a 600-wide card and a 100-wide button give 700, and updatePosition recentres
			// on that width.
			rankingsButton.setPosition(scorecardView.getWidth(), scorecardView.getY() + (scorecardView.getHeight() - rankingsButton.getHeight()) / 2);
			setWidth(scorecardView.getWidth() + rankingsButton.getWidth());
			// The visibility check keeps repeated calls from adding the focus leaf to the layer
			// twice.
			if (!rankingsButton.isVisible()) {
				FocusManager.getSharedManager().getCurrentLayer().addFocusItem(rankingsButtonFocus);
				rankingsButton.setVisible(true);
			}
		} else {
			setWidth(scorecardView.getWidth());
			if (rankingsButton != null) {
				rankingsButton.setVisible(false);
				// The leaf is removed only if it is in a layer, as it has none before its first
				// show.
				if (rankingsButtonFocus.getFocusLayer() != null) {
					rankingsButtonFocus.getFocusLayer().removeFocusItem(rankingsButtonFocus);
				}
			}
		}
		setInteractionEnabled(flag);
		
		updatePosition();
	}
	
	public void updateStarImage(Tournament tournament) {
		if (tournament != null) {
			StarState state = tournament.getStarState(gameContext.state().saveGame);
			String image = state.getImageName();
			// Substituting the placeholder covers every reference to it in the animation, beyond
			// the starImage property set next.
			AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_STAR_IMAGE, image);
			AnimationUtils.setPropertyInAllSequences(animation, "starImage", AnimationSequence.Property.IMAGE_NAME, image);
		}
	}
	
	private void setScores(Scores playerOne, Scores playerTwo) {
		// Dropping every observation by this view first stops a previous game's Scores from still
		// updating the card.
		NotificationCenter.getDefaultCenter().removeObserver(this);
		scores[0] = playerOne;
		scores[1] = playerTwo;
		for (int i = 0; i < 2; i++) {
			if (scores[i] != null) {
				NotificationCenter.getDefaultCenter().addObserver(this, "scoreChangedNote", "PBAScoresChanged", scores[i]);
				NotificationCenter.getDefaultCenter().addObserver(this, "progressChangedNote", "PBAScoresProgressChanged", scores[i]);
			}
		}
		// Redraws only frame views already loaded; unloaded ones are filled when the delegate
		// creates them.
		updateAllDisplays();
		
		AnimationSequence seq = animation.getSequence(playerTwo == null ? "scoreDisplay1p" : "scoreDisplay2p");
		scorecardView.setSequence(seq);
		// The two sequences can differ in size, so the view is refit after the switch.
		sizeToFit();
	}
	
	private void updateAllDisplays() {
		for (int scoresIndex = 0; scoresIndex < 2; scoresIndex++) {
			if (scores[scoresIndex] != null) {
				for (int frameIndex = 0; frameIndex <= 9; frameIndex++) {
					AnimationView frameView = frameViews[scoresIndex][frameIndex];
					if (frameView != null) {
						updateFrameAnimation(scoresIndex, frameIndex, frameView.getSequence().getAnimation());
					}
				}
			}
		}
	}
	
	void progressChangedNote(Notification note) {
		Asserts.CSAssert(Director.isMainThread());
		
		Scores changed = (Scores) note.getObject();
		// Any Scores other than player one's is taken as player two's.
		int scoresIndex = (changed == scores[0]) ? 0 : 1;
		// The frame number from the notification, 0 if missing; its turn marks are redrawn, then
		// the totals of all frames before the player's current frame.
		int lastCompleteFrameIndex = PropertyListFetcher.convertToInt(note.getUserInfo().get("frame"), 0);
		int frameIndexToUpdate = scores[scoresIndex].getFrame();
		updateFrameAnimation(scoresIndex, lastCompleteFrameIndex, null);
		for (int frameIndex = 0; frameIndex < frameIndexToUpdate; frameIndex++) {
			updateTotalAnimation(scoresIndex, frameIndex, null);
		}
	}
	
	void scoreChangedNote(Notification note) {
		Asserts.CSAssert(Director.isMainThread());
		
		Scores changed = (Scores) note.getObject();
		int scoresIndex = (changed == scores[0]) ? 0 : 1;
		int frameIndex = PropertyListFetcher.convertToInt(note.getUserInfo().get("frame"), 0);
		updateScores(scoresIndex, frameIndex);
	}
	
	/**
	 * Earlier totals are refreshed too, since a frame whose total was blank may become
	 * determinable with this roll; the given frame gets its marks and its total.
	 */
	private void updateScores(int scoresIndex, int frameIndex) {
		for (int i = 0; i < frameIndex; i++) {
			updateTotalAnimation(scoresIndex, i, null);
		}
		updateFrameAnimation(scoresIndex, frameIndex, null);
	}
	
	public void setYouWinVisible(boolean flag) {
		// The youWin child exists only in the two-player sequence; a null sequence name clears it.
		AnimationUtils.setProperty(animation, "scoreDisplay2p", "youWin", AnimationSequence.Property.SEQUENCE_NAME, flag ? "youWin" : null);
	}
	
	public void displayAtBottom(View parent) {
		// Rewinds the card's animation so it plays from its start each time it is shown.
		scorecardView.setCurrentTime(0);
		updatePosition();
		parent.addSubview(this);
	}
	
	private void updatePosition() {
		// Centred horizontally, with the offset truncated to an int, and flush with the bottom of
		// the screen.
		setPosition((int) ((Director.screenSize.width - getWidth()) * .5f), Director.screenSize.height - getHeight());
	}
	
	/**
	 * Writes each turn's mark, the split rings and then the frame total. With a null animation it
	 * falls back to the loaded view's animation, and returns if there is none.
	 */
	private void updateFrameAnimation(int scoresIndex, int frameIndex, Animation frameAnimation) {
		Scores scoresToUse = scores[scoresIndex];
		if (scoresToUse == null) {
			return;
		}
		if (frameAnimation == null) {
			if (frameViews[scoresIndex][frameIndex] == null) {
				return;
			}
			frameAnimation = frameViews[scoresIndex][frameIndex].getSequence().getAnimation();
		}
		// The tenth frame, index 9, has three turn boxes; all others have two.
		int numTurnScores = (frameIndex == 9) ? 3 : 2;
		for (int turnIndex = 0; turnIndex < numTurnScores; turnIndex++) {
			int subscore = scoresToUse.getSubscore(frameIndex, turnIndex);
			String scoreText;
			// Zero is checked first, so a zero never shows as X or /; it shows "-" when
			// isZeroMeaningful is true and a blank box otherwise.
			if (subscore == 0) {
				scoreText = scoresToUse.isZeroMeaningful(frameIndex, turnIndex) ? "-" : "";
			} else if (scoresToUse.isStrike(frameIndex, turnIndex)) {
				scoreText = "X";
			} else if (scoresToUse.isSpare(frameIndex, turnIndex)) {
				scoreText = "/";
			} else {
				scoreText = String.valueOf(subscore);
			}
			AnimationUtils.setPropertyInAllSequences(frameAnimation, "scoreTurn" + (turnIndex+1), AnimationSequence.Property.TEXT, scoreText);
			
			// The first turn of each frame uses splitRing and the tenth frame's second turn uses
			// splitRing1; other turns have no ring. Each ring is either fully shown or hidden.
			String splitDisplayer = null;
			if (turnIndex == 0) {
				splitDisplayer = "splitRing";
			} else if (frameIndex == 9 && turnIndex == 1) {
				splitDisplayer = "splitRing1";
			}
			if (splitDisplayer != null) {
				float splitAlpha = scoresToUse.isSplit(frameIndex, turnIndex) ? 1 : 0;
				AnimationUtils.setProperty(frameAnimation, "frameScore", splitDisplayer, AnimationSequence.Property.COLOR_ALPHA, splitAlpha);
			}
		}
		updateTotalAnimation(scoresIndex, frameIndex, frameAnimation);
	}
	
	/**
	 * Shows the running total through this frame, or a blank until canCompletelyDetermineScore is
	 * true for it.
	 */
	private void updateTotalAnimation(int scoresIndex, int frameIndex, Animation frameAnimation) {
		Scores scoresToUse = scores[scoresIndex];
		if (scoresToUse == null) {
			return;
		}
		if (frameAnimation == null) {
			if (frameViews[scoresIndex][frameIndex] == null) {
				return;
			}
			frameAnimation = frameViews[scoresIndex][frameIndex].getSequence().getAnimation();
		}
		String totalText;
		if (scoresToUse.canCompletelyDetermineScore(frameIndex)) {
			int score = scoresToUse.getScoreThroughFrame(frameIndex);
			totalText = String.valueOf(score);
		} else {
			totalText = "";
		}
		AnimationUtils.setPropertyInAllSequences(frameAnimation, "scoreFrame", AnimationSequence.Property.TEXT, totalText);
	}

	/**
	 * Pass a negative index to stop pulsing. Repeating the current pair does nothing; otherwise
	 * the old frame's score goes back to the steady frameScore sequence before the new one
	 * switches to frameScorePulse.
	 */
	public void setFlashyScore(int playerIndex, int frameIndex) {
		if (playerIndex == flashyPlayer && frameIndex == flashyFrame) {
			return;
		}
		
		if (flashyPlayer >= 0 && flashyFrame >= 0) {
			AnimationView oldView = frameViews[flashyPlayer][flashyFrame];
			if (oldView != null) {
				Animation oldAnimation = oldView.getSequence().getAnimation();
				AnimationUtils.setProperty(oldAnimation, "frame", "frameScore", AnimationSequence.Property.SEQUENCE_NAME, "frameScore");
			}
		}
		
		flashyPlayer = playerIndex;
		flashyFrame = frameIndex;
		
		if (flashyPlayer >= 0 && flashyFrame >= 0) {
			// If this frame view has not loaded, the pair is still recorded but no pulse is
			// applied.
			AnimationView newView = frameViews[flashyPlayer][flashyFrame];
			if (newView != null) {
				Animation newAnimation = newView.getSequence().getAnimation();
				AnimationUtils.setProperty(newAnimation, "frame", "frameScore", AnimationSequence.Property.SEQUENCE_NAME, "frameScorePulse");
			}
		}
	}
}
