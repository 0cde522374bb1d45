/*
 * Shows the tournament dialog over the game scene, both before a game and after a tournament ends,
 * and decides where play goes when it closes. The constructor picks the results to show.
 * configureAnimationsForTournament then fills the left pane, which holds either a pinfall
 * standings list or an elimination bracket, and the right pane, which holds either pre-game facts
 * or final results. An inner animation delegate supplies custom views, button titles, player
 * images and button actions as the animations load. Closing plays the close sequence, and the
 * onClose runnable stored beforehand then starts the next game, opens a menu, or restores the
 * earlier scene controller.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.Bracket;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Circuit.CircuitType;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.Tournament.Type;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.GameScene.Controller;
import com.welronix.pbachallenge.scene.GameScene.GameSceneLayers;
import com.welronix.pbachallenge.scene.GameScene.GameSceneView;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughEnergyDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.focus.ScrollViewFocusLeaf;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.GameState.GameFinishReason;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.pbachallenge.util.ShareContext;
import com.welronix.pbachallenge.util.ShareUtil;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.ResourceLoader;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView.DialogResult;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

/**
 * Dialog view placed on the game scene's dialog layer; it owns the loaded animations and the
 * results snapshot that its inner delegate reads while building views.
 */
public class TournamentOverviewScreen extends View implements GameSceneView {
	/**
	 * Set when the screen is attached to a window and cleared when it is detached, so
	 * getCurrentScreen returns null whenever no overview is showing.
	 */
	static private TournamentOverviewScreen currentScreen;
	/**
	 * Identifiers of the three stat bars in the elimination pre-game pane; the delegate fills them
	 * from the opponent ratings captured in configureRightPaneElimination.
	 */
	private static final String HOOK_BAR_IDENTIFIER = "hookBar";
	private static final String POWER_BAR_IDENTIFIER = "powerBar";
	private static final String CONTROL_BAR_IDENTIFIER = "controlBar";
	private static final String BOWLER_LIST_ROW_ID_PREFIX = "bowlerListRow";
	private static final String ELIMINATION_BRACKET_ID_PREFIX = "elimBracket";
	private static final String ROUND_SELECTOR_BUTTON_ID_PREFIX = "button_tourneyRound";
	private static final String CONTINUE_BUTTON_IDENTIFIER = "button_blue_R";
	private static final String REPLAY_BUTTON_IDENTIFIER = "button_grey_R2";
	private static final String RESULTS_SELECTOR_BUTTON_IDENTIFIER = "button_tourneyRound_flipped";
	/**
	 * Prefix lengths used as substring offsets to parse the numeric suffix of an identifier, e.g.
	 * "bowlerListRow3" yields index 3.
	 */
	private static final int BOWLER_LIST_ROW_INDEX_START = BOWLER_LIST_ROW_ID_PREFIX.length();
	private static final int ELIMINATION_BRACKET_INDEX_START = ELIMINATION_BRACKET_ID_PREFIX.length();
	/**
	 * Image names authored into the animations that are swapped at load time for the tournament's
	 * own trophy, star and oil pattern images.
	 */
	private static final String TROPHY_PLACEHOLDER_IMAGE = "trophy_regionalMW_gold.ctx";
	private static final String STAR_IMAGE_PLACEHOLDER = "star_gold_large.ctx";
	private static final String OIL_PLACEHOLDER_IMAGE = "oil_large_chameleon.ctx";
	
	/**
	 * Controller with empty hooks, installed while the dialog is up so the scene does nothing
	 * under it; the previous controller is saved in didMoveFromWindow.
	 */
	public static final Controller CONTROLLER = new Controller() {

		@Override
		public void activate(GameScene scene) {
		}

		@Override
		public void deactivate(GameScene scene) {
		}
		
	};

	/**
	 * Elimination tournaments only; it stays null for score tournaments, which never read it.
	 */
	private Bracket bracket;
	private GameState state;

	/**
	 * Guards setupResultsList, which adds rows to the shared left-pane sequence; running it twice
	 * would add the rows again and grow the sequence size again.
	 */
	private boolean resultsLayoutDone;
	/**
	 * Opponent ratings read by applyStaticConfig when the power, hook and control bars are built,
	 * so they must be set before the right pane loads.
	 */
	private float opponentPower;

	private float opponentHook;
	private float opponentControl;

	/**
	 * Round index shown in the left pane; a value equal to the total round count means the final
	 * results list is shown instead of a bracket.
	 */
	private int displayedRound;

	private Animation leftPane;
	private AnimationSequence rightSequence;
	private Animation rightPane;
	private AnimationView scrollViewContent;
	private Animation dialogAnimation;

	private AnimationView dialog;
	/**
	 * Created in configureAnimationsForTournament and used by both animation views;
	 * didMoveFromWindow needs it to exist already.
	 */
	TournamentOverviewAnimationDelegate delegate;
	/**
	 * True while the open or close sequence plays; next, nextNoDing, closeAndContinue, replay and
	 * back do nothing while it is set, so only one transition runs at a time.
	 */
	private boolean animating;
	/**
	 * Lazily loaded per-slot animations, indexed by bracket slot and by finishing place, so that
	 * each row or slot is loaded once.
	 */
	private Animation[] bowlerBracketAnimations;
	private Animation[] bowlerRowAnimations;
	/**
	 * Action that runs once when the close sequence finishes; it is cleared after running.
	 */
	private Runnable onClose;
	/**
	 * Titles applied to the blue and grey buttons in applyStaticConfig;
	 * configureAnimationsForTournament changes the blue one for finished or view-only screens.
	 */
	private String blueButtonTitle = "PLAY*";
	private String grayButtonTitle = "REPLAY*";
	/**
	 * True when the screen only shows standings mid-series; closing then restores the previous
	 * controller instead of advancing play.
	 */
	private boolean forViewingOnly;

	public final SaveGame saveGame;
	private TournamentResult currentResults;
	/**
	 * Controller that was active before this screen took over; it is only restored on the
	 * view-only close path.
	 */
	private Controller previousController;

	public TournamentOverviewScreen(GameState aState) {
		this(aState, false);
	}

	/**
	 * The order matters: results must be chosen before configureAnimationsForTournament reads
	 * them, and the dialog's size is only known after its open sequence is set, which the centring
	 * below relies on.
	 */
	public TournamentOverviewScreen(GameState gameState, boolean aForViewingOnly) {
		saveGame = gameState.saveGame;
		setSize(Director.screenSize);
		forViewingOnly = aForViewingOnly;
		dialog = new AnimationView();
		scrollViewContent = new AnimationView();
		addSubview(dialog);
		
		leftPane = Animation.load("gamedisplay_contentLeft.animation", true);
		dialogAnimation = Animation.load("gamedisplays.animation", true);

		state = gameState;
		// A view-only score screen works on a copy of the results that includes the round now
		// being bowled, so the live standings are left unchanged.
		if (forViewingOnly && state.getTournament().getType() == Type.SCORE) {
			currentResults = new TournamentResult(state.getTournamentResult());
			int playerCount = currentResults.getPlayerCount();
			int roundsPlayed = currentResults.getRoundsPlayed();
			// Counting the partial round makes it part of the standings; for example, with 2
			// rounds played the scores go into round index 2 and roundsPlayed becomes 3.
			currentResults.setRoundsPlayed(roundsPlayed+1);
			Game game = state.getCurrentGameContext().game();
			Scores scores = game.getScoresForPlayer(game.getHumanPlayer());
			int frame = scores.getFrame();
			for (int i=0; i<playerCount; i++) {
				// The human gets the real score through the current frame.
				if ("human".equals(currentResults.getPlayerID(i))) {
					int score = scores.getScoreThroughFrame(frame);
					currentResults.setScoreForPlayer(score, i, roundsPlayed);
				} else {
					// Opponents get an estimate. Frame 0 gives 0, frames 1 to 8 scale the round
					// score already stored for them, and frame 9 or later keeps that stored score
					// unchanged.
					if (frame == 0) {
						currentResults.setScoreForPlayer(0, i, roundsPlayed);
					} else if (frame < 9) {
						int score = currentResults.getScoreForPlayer(i, roundsPlayed);
						score = getScoreAtBeginningOfFrame(frame, score);
						currentResults.setScoreForPlayer(score, i, roundsPlayed);
					}
				}
			}
		} else {
			// Normal case: the state's results are shown as returned.
			currentResults = state.getTournamentResult();
		}
		
		configureAnimationsForTournament();
		
		// Stays true until didFinishSequence sees the open sequence end, so buttons ignore taps
		// during the intro.
		animating = true;
		dialog.setSequence(dialogAnimation.getSequence("GameInfoDisplay_open"));
		
		// The dialog is centred horizontally and centred vertically in the space below the top
		// bar. For example, with a 720-high screen, the bar ending at 100 and a 500-high dialog,
		// dialogHeight is 620 and y = 60 + 100 = 160. The TV variant uses the bar's short height
		// and only 95% of the screen.
		TopBar topbar = TopBar.getSharedTopBar();
		float topBarHeight = topbar.getY() + topbar.getHeight();
		float dialogHeight = Director.screenSize.height;
		if (MainApplication.getMainApplication().isTVVariant()) {
			topBarHeight = topbar.getShortHeight();
			dialogHeight = 0.95f*Director.screenSize.height;
		}
		dialogHeight -= topBarHeight;
		dialog.setPosition((int) (0.5f*(Director.screenSize.width-dialog.getWidth())), (int) (0.5f*(dialogHeight-dialog.getHeight())) + topBarHeight);
	}

	/**
	 * Estimates an opponent's running score at a frame from their final round score. A resource
	 * table is loaded once into the static cache; if loading fails, the cache becomes an empty
	 * array so the fallback is used from then on. The table is indexed by score * 8 + frame - 1,
	 * which assumes frame is 1 to 8, as the constructor guarantees.
	 */
	private static int getScoreAtBeginningOfFrame(int frame, int score) {
		if (SCORES_AT_FRAME == null) {
			try {
				SCORES_AT_FRAME = IOUtils.streamToByteArray(ResourceLoader.getInstance().loadResourceNamed("random_frame_scores.bin"));
			} catch (Exception e) {
				SCORES_AT_FRAME = new byte[] {};
			}
		}
		// Only a table of exactly 301 rows of 8 bytes is used, one row per score from 0 to 300;
		// the byte is masked so it reads as 0 to 255.
		if (SCORES_AT_FRAME.length == 301*8) {
			// We've got a nice table to work with
			return SCORES_AT_FRAME[score*8 + frame - 1] & 0xFF;
		} else {
			// Linear fallback: for a score of 200 at frame 4 it gives 200 * 4 / 10 = 80, using
			// integer division.
			return score*frame/10;
		}
	}
	/**
	 * Shared by every screen once loaded; a null value means loading has not yet been tried.
	 */
	static byte[] SCORES_AT_FRAME;

	@Override
	public GameSceneLayers getGameSceneLayer() {
		return GameSceneLayers.DIALOG;
	}

	/**
	 * A null old window is treated as attachment. The screen takes over the scene's controller and
	 * key handling and wires focus navigation. The original controller is kept only if none was
	 * saved yet, so attaching again never saves CONTROLLER itself.
	 */
	@Override
	public void didMoveFromWindow(Window oldWindow) {
		if (oldWindow == null) {
			currentScreen = this;
			if (previousController == null)
				previousController = saveGame.gameScene.getController();
			saveGame.gameScene.setController(CONTROLLER);
			saveGame.gameScene.pushKeyView(this);
			
			// The delegate registers focus items for the dialog and the scroll content; up from
			// the main content goes to the pro shop button and down goes to the bottom buttons.
			FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
			delegate.updateFocusLayer(layer, dialog, scrollViewContent);
			FocusGroup group = layer.getFocusGroup("mainContent", true);
			group.setNextFocus(NavigationType.UP, "button_proshop");
			group.setNextFocus(NavigationType.DOWN, "bottomButtons");
			
			TopBar.getSharedTopBar().setFocusNavigationLeft("mainContent");
			TopBar.getSharedTopBar().setFocusNavigationMiddle(null);
			TopBar.getSharedTopBar().setFocusNavigationRight(null);
		} else {
			// On detachment the key view is popped, but the controller is left as onClose set it.
			currentScreen = null;
			saveGame.gameScene.popKeyView(this);
		}
	}
	
	/**
	 * An unfinished, playable tournament backs out to the main menu; a finished or view-only one
	 * continues without the confirm sound. The key is always reported as handled.
	 */
	@Override
	public boolean escapePressed(KeyEvent e) {
		if (!currentResults.finished() && !forViewingOnly)
			delegate.back();
		else
			delegate.nextNoDing();
		
		return true;
	}

	public static TournamentOverviewScreen getCurrentScreen() {
		return currentScreen;
	}
	
	/**
	 * Clears the animating flag first so that an open animation still running cannot block the
	 * close path that escapePressed starts.
	 */
	public void closeForMultiplayer() {
		if (animating) {
			animating = false;
		}
		escapePressed(null);
	}

	/**
	 * Builds the left pane, the right pane and the dialog for the tournament's type and progress,
	 * and installs the delegate that the loaded views call.
	 */
	private void configureAnimationsForTournament() {
		String tournamentTitle = state.getTournament().getName() + " - " + state.getTournament().getLocation();
		AnimationUtils.setPropertyInAllSequences(dialogAnimation, "tourneyName", Property.TEXT, tournamentTitle);

		// Before any round, in the superclean build, or when view-only, the replay and share
		// controls are removed. Mid-tournament, only replay and the share label go, so the share
		// buttons still appear with their "after game" text.
		if (currentResults.getRoundsPlayed() == 0 || MainApplication.getMainApplication().isSuperclean() || forViewingOnly) {
			dialogAnimation.removeView(dialogAnimation.getView(REPLAY_BUTTON_IDENTIFIER));
			dialogAnimation.removeView(dialogAnimation.getView("text_share_png"));
			dialogAnimation.removeView(dialogAnimation.getView("button_facebook"));
			dialogAnimation.removeView(dialogAnimation.getView("button_twitter"));
			dialogAnimation.removeView(dialogAnimation.getView("button_google"));
		} else if (!currentResults.finished()) {
			dialogAnimation.removeView(dialogAnimation.getView(REPLAY_BUTTON_IDENTIFIER));
			dialogAnimation.removeView(dialogAnimation.getView("text_share_png"));
		}

		// Platform capability checks remove share buttons the device cannot use; they apply on top
		// of the removals above.
		if (!MainApplication.getMainApplication().hasGoogleGameServices())
			dialogAnimation.removeView(dialogAnimation.getView("button_google"));
		
		if (!MainApplication.getMainApplication().canViewURLs())
			AnimationUtils.removeView(dialogAnimation, "button_twitter");
		
		if (MainApplication.getMainApplication().isTVVariant()) {
			AnimationUtils.removeView(dialogAnimation, "button_facebook");
		}
		
		// The grey left button is only offered while a playable tournament is unfinished; the blue
		// button's title shows whether it resumes or moves on.
		if (currentResults.finished() || forViewingOnly) {
			dialogAnimation.removeView(dialogAnimation.getView("button_grey_L2"));
			if (forViewingOnly)
				blueButtonTitle = "Resume <";
			else
				blueButtonTitle = "Next <";
		}

		// The delegate is set on both views before any sequence is given to scrollViewContent,
		// because assigning a sequence asks the delegate for the custom views.
		delegate = new TournamentOverviewAnimationDelegate();
		dialog.setDelegate(delegate);
		scrollViewContent.setDelegate(delegate);
		Type type = state.getTournament().getType();
		String headerName;
		// Score tournaments use the pinfall header. Elimination tournaments pick the round-button
		// header by game count: 3 games give elimRound4Buttons and 2 give elimRound3Buttons; any
		// other count is logged and falls back to the 3-game header.
		if (type == Type.SCORE)
			headerName = "pinfallHeader";
		else {
			int gameCount = state.getTournament().getNumberOfGames();
			if (gameCount == 3)
				headerName = "elimRound4Buttons";
			else if (gameCount == 2)
				headerName = "elimRound3Buttons";
			else {
				System.err.println("Unsupported number of games in elimination tournament: " + gameCount + "("+state.getTournament().getIdentifier()+")");
				headerName = "elimRound4Buttons"; // punt
			}
		}
		AnimationUtils.setPropertyInAllSequences(leftPane, "header", Property.SEQUENCE_NAME, headerName);
		// One cached row per player: the human plus every opponent.
		bowlerRowAnimations = new Animation[state.getTournament().getNumberOfOpponents()+1];
		// Elimination starts on the latest round played; once every round is played,
		// displayEliminationRound shows the results list instead.
		if (type == Type.SCORE) {
			setupResultsList();
			scrollViewContent.setSequence(leftPane.getSequence("tourneyResults"));
		} else {
			bracket = currentResults.getBracket();
			displayEliminationRound(currentResults.getRoundsPlayed());
		}

		// The star image is put both into the image swap table and directly on the large star
		// view.
		StarState starState = state.getTournament().getStarState(saveGame);
		String starImage = starState.getImageName();
		
		AnimationUtils.addSubstituteImage(dialogAnimation, STAR_IMAGE_PLACEHOLDER, starImage);
		AnimationUtils.setPropertyInAllSequences(dialogAnimation, "starLarge", Property.IMAGE_NAME, starImage);

		// A pre-game pane is shown while play continues or when view-only; otherwise the final
		// results pane is shown.
		if (forViewingOnly || !currentResults.finished()) {
			if (type == Type.SCORE) {
				rightPane = Animation.load("gamedisplay_contentRight_pinfallPreGame.animation", true);
				rightSequence = configureRightPanePinfall();
			} else {
				rightPane = Animation.load("gamedisplay_contentRight_elimPreGame.animation", true);
				rightSequence = configureRightPaneElimination();
			}
		} else {
			// When the saved best place is less than or equal to this run's place, the star
			// animation is scheduled 0.25 into the open sequence.
			if (saveGame.tournamentResults.getBestPlace(state.getTournament().getIdentifier()) <= currentResults.getPlaceForPlayer(currentResults.getPlayerIndex("human"))) {
				// new star for this tourney
				AnimationSequence openSequence = dialogAnimation.getSequence("GameInfoDisplay_open");
				AnimatedViewInfo starView = dialogAnimation.getView("StarAni");
				openSequence.setProperty(starView, Property.SEQUENCE_NAME, 0.25f, "StarAni");
			}
			rightPane = Animation.load("gamedisplay_contentRight_tourneyResults.animation", true);
			rightSequence = configureRightPaneResults();
		}
	}

	/**
	 * Shows the bracket for one round, or the results list when round is at or past the total. The
	 * sequence is picked by how many players remain: 8 players in round 0 gives 4 - log2(8) = 1,
	 * so "elimRound1Brackets" is used. playerCount >> (round + 1) games are labelled; 8 players in
	 * round 0 gives 4.
	 */
	private void displayEliminationRound(int round) {
		displayedRound = round;
		if (round >= currentResults.getTotalRounds()) {
			setupResultsList();
			scrollViewContent.setSequence(leftPane.getSequence("tourneyResults"));
		} else {
			int playerCount = currentResults.getPlayerCount();
			if (bowlerBracketAnimations == null)
				bowlerBracketAnimations = new Animation[playerCount];
			int sequenceNumber = 4 - MathUtilities.log2(playerCount>>round);
			AnimationSequence sequence = leftPane.getSequence("elimRound"+sequenceNumber+"Brackets");
			// The bracket sequence is only rebuilt when it is not already showing, so selecting
			// the current round again does nothing.
			if (scrollViewContent.getSequence() != sequence) {
				int gamesThisRound = (playerCount >> (round+1));
				for (int i=0; i<gamesThisRound; i++) {
					AnimatedViewInfo view = sequence.getView("winnerLabel"+(i+1));
					String text = "";
					// Winner names appear only for rounds already played; labels for later rounds
					// are blanked.
					if (currentResults.getRoundsPlayed() > round) {
						int playerIndex = bracket.getWinner(round, i);
						String id = currentResults.getPlayerID(playerIndex);
						Player player = Player.getPlayer(id);
						text = player.getName();
					}
					sequence.setProperty(view, Property.TEXT, 0, text);
				}
				// For unplayed rounds the winner heading is removed from the shared sequence; the
				// null check stops a second removal.
				if (currentResults.getRoundsPlayed() <= round) {
					AnimatedViewInfo view = sequence.getView("winnerText");
					if (view != null) {
						sequence.removeView(view);
					}
				}
				scrollViewContent.setSequence(sequence);
			}
		}

		// The content size changes with the sequence, so the scroll range is reset; before the
		// scroll view exists there is no superview and this step is skipped.
		ScrollView scrollView = (ScrollView) scrollViewContent.getSuperview();
		if (scrollView != null) {
			scrollView.resetScrollSize();
		}
	}

	/**
	 * The authored list has rows 0 and 1; rows 2 onward are cloned at the same x with spacing dy =
	 * row1y - row0y. For example, with row0 at 10 and row1 at 40, dy is 30 and row 5 sits at 160;
	 * 8 rows grow the height by 6 * 30 = 180.
	 */
	private void setupResultsList() {
		if (!resultsLayoutDone) {
			resultsLayoutDone = true;
			AnimationSequence seq = leftPane.getSequence("tourneyResults");
			AnimatedViewInfo row0 = seq.getView(BOWLER_LIST_ROW_ID_PREFIX+0);
			AnimatedViewInfo row1 = seq.getView(BOWLER_LIST_ROW_ID_PREFIX+1);
			float row0y = seq.getFloatProperty(row0, Property.POSITION_Y, 0);
			float row1y = seq.getFloatProperty(row1, Property.POSITION_Y, 0);
			float rowHeight = seq.getFloatProperty(row0, Property.SIZE_Y, 0);
			float yAnchor = seq.getFloatProperty(row0, Property.ANCHOR_Y, 0);
			Dictionary config = seq.getStaticConfig(row0);
			float x = seq.getFloatProperty(row0, Property.POSITION_X, 0);
			float dy = row1y - row0y;

			Tournament tournament = state.getTournament();
			int neededRows = 1+tournament.getNumberOfOpponents();
			KeyFrame frame = new KeyFrame(0);

			int advancedPlayers = tournament.getNumberOfAdvancedPlayers();
			for (int i=2; i<neededRows; i++) {
				AnimatedViewInfo info = new AnimatedViewInfo(leftPane, BOWLER_LIST_ROW_ID_PREFIX+i, AnimatedViewInfo.Type.CUSTOM);
				leftPane.addView(info);
				seq.addView(info);
				frame.value = x;
				seq.addKeyFrame(info, Property.POSITION_X, 0, frame);
				frame.value = row0y + i*dy;
				seq.addKeyFrame(info, Property.POSITION_Y, 0, frame);
				seq.setStaticConfig(config, info);

				// No ghosts when viewing old results
				if (!forViewingOnly && currentResults.finished() && advancedPlayers >= 2) {
					if (i>=advancedPlayers) {
						frame.value = 0.5f;
						seq.addKeyFrame(info, Property.COLOR_ALPHA, 0, frame);
					}
				}
			}
			Size seqSize = seq.getSize(null);
			seqSize.height += (neededRows-2)*dy;
			seq.setSize(seqSize);
			AnimatedViewInfo top = seq.getView("bracket_top");
			AnimatedViewInfo bottom = seq.getView("bracket_bottom");
			AnimatedViewInfo advanceText = seq.getView("text_advance");
			// With 3 or more advancing, the advance marker and the brackets around it are
			// stretched to reach the cut row. Example: row0y 10, row1y 40, dy 30, row height 28,
			// anchor 0.5 and 4 advancing give row1Bottom 54, row3Top 115 and dheight 61. The text
			// moves down 30; each bracket grows by hDiff = 30; the top bracket moves 15 and the
			// bottom one 45.
			if (!forViewingOnly && advancedPlayers >= 3 && currentResults.finished()) {
				float row1Bottom = row1y + rowHeight*yAnchor;
				float row3Top = row0y + (advancedPlayers - 1 + yAnchor)*dy;
				float dheight = row3Top - row1Bottom;
				float y = seq.getFloatProperty(advanceText, Property.POSITION_Y, 0);
				frame.value = y + (int)(dheight/2);
				seq.addKeyFrame(advanceText, Property.POSITION_Y, 0, frame);

				y = seq.getFloatProperty(top, Property.POSITION_Y, 0);
				float height = seq.getFloatProperty(top, Property.SIZE_Y, 0);
				int hDiff = (int)dheight/2;
				float dy2 = 0;
				// When hDiff is odd, integer halving loses half a pixel, so dy2 adds 0.5 back; for
				// example, 31 gives 15 + 0.5.
				if ((hDiff&1) != 0)
					dy2 = 0.5f;
				frame.value = hDiff+height;
				seq.addKeyFrame(top, Property.SIZE_Y, 0, frame);
				frame.value = y+dy2+hDiff/2;
				seq.addKeyFrame(top, Property.POSITION_Y, 0, frame);

				y = seq.getFloatProperty(bottom, Property.POSITION_Y, 0);
				height = seq.getFloatProperty(bottom, Property.SIZE_Y, 0);
				frame.value = hDiff+height;
				seq.addKeyFrame(bottom, Property.SIZE_Y, 0, frame);
				frame.value = y+dy2+hDiff/2+(int)dheight/2;
				seq.addKeyFrame(bottom, Property.POSITION_Y, 0, frame);
			} else {
				// The authored brackets fit exactly 2 advancing players, so they are kept only
				// then, on a finished, playable screen; in every other case they are removed.
				if (forViewingOnly || advancedPlayers != 2 || !currentResults.finished()) {
					seq.removeView(top);
					seq.removeView(bottom);
					seq.removeView(advanceText);
				}
			}
		}
	}

	/**
	 * Fills the text shared by both pre-game panes: "1 round" is singular and other counts are
	 * plural, and the advance label is removed when fewer than 2 players advance.
	 */
	private void configureSharedPregame(AnimationSequence sequence) {
		int rounds = currentResults.getTotalRounds();
		String text = rounds + (rounds == 1 ? " round" : " rounds");
		sequence.setProperty(sequence.getView("totalRounds"), Property.TEXT, 0, text);
		AnimatedViewInfo advanceText = sequence.getView("advanceNumber");
		int advance = state.getTournament().getNumberOfAdvancedPlayers();
		if (advance < 2) {
			sequence.removeView(advanceText);
		} else {
			sequence.setProperty(advanceText, Property.TEXT, 0, "Top " + advance + " advance");
		}
	}

	private AnimationSequence configureRightPanePinfall() {
		AnimationSequence sequence = rightPane.getSequence("contentRight_PinfallPreGame");
		configureSharedPregame(sequence);

		sequence.setProperty(sequence.getView("totalBowlers"), Property.TEXT, 0, (state.getTournament().getNumberOfOpponents()+1) + " bowlers");
		// The view-only constructor already counted the round in progress, so it adds 0 here;
		// normal play adds 1 to name the upcoming round. Either way the same round number is
		// shown.
		sequence.setProperty(sequence.getView("roundText"), Property.TEXT, 0, "Round "+(currentResults.getRoundsPlayed()+(forViewingOnly?0:1)));
		String place = getOrdinalPlaceString();
		sequence.setProperty(sequence.getView("placeText"), Property.TEXT, 0, place + " Place");
		// The profile image reads the player from this static config in applyStaticConfig.
		sequence.setStaticConfig(Dictionary.dictionaryWithObjectsAndKeys(HumanPlayer.getPlayer("human"), "player"), sequence.getView("profileImage"));

		// The oil image is swapped in the swap table and also set on the view.
		String oilImagePath = state.getTournament().getOilPattern().getPreGameImageName();
		AnimationUtils.addSubstituteImage(rightPane, OIL_PLACEHOLDER_IMAGE, oilImagePath);
		AnimationUtils.setProperty(rightPane, sequence, "oilImage", Property.IMAGE_NAME, oilImagePath);
		return sequence;
	}

	/**
	 * Fills the elimination pre-game pane for the human's next opponent, found by scanning the
	 * current round's games for the human's slot and taking the other slot (1 - j). If the human
	 * is not found, player index 0 is used.
	 */
	private AnimationSequence configureRightPaneElimination() {
		AnimationSequence sequence = rightPane.getSequence("contentRight_ElimPreGame");
		configureSharedPregame(sequence);
		sequence.setProperty(sequence.getView("roundMatchupText"), Property.TEXT, 0, "Round "+(currentResults.getRoundsPlayed()+1)+" Matchup");
		
		int humanPlayerIndex = currentResults.getPlayerIndex("human");
		int opponentIndex = 0;
		Bracket bracket = currentResults.getBracket();
		int currentRound = currentResults.getRoundsPlayed();
		int gamesThisRound = bracket.getNumberOfGamesInRound(currentRound);
		for (int i=0; i<gamesThisRound; i++) {
			for (int j=0; j<2; j++) {
				if (bracket.getPlayer(currentRound, i, j) == humanPlayerIndex) {
					opponentIndex = bracket.getPlayer(currentRound, i, 1-j);
					break;
				}
			}
		}
		String opponentID = currentResults.getPlayerID(opponentIndex);
		Player opponent = Player.getPlayer(opponentID);
		sequence.setProperty(sequence.getView("opponentName"), Property.TEXT, 0, opponent.getName());
		sequence.setProperty(sequence.getView("proStatus"), Property.TEXT, 0, opponent.getSkillLevelName());
		sequence.setStaticConfig(Dictionary.dictionaryWithObjectsAndKeys(opponent, "player"), sequence.getView("opponentImage"));
		// Kept for the stat bars, which are built later by the delegate.
		opponentPower = opponent.getPowerRating();
		opponentHook = opponent.getHookRating();
		opponentControl = opponent.getAccuracyRating();

		String oilImagePath = state.getTournament().getOilPattern().getPreGameImageName();
		AnimationUtils.addSubstituteImage(rightPane, OIL_PLACEHOLDER_IMAGE, oilImagePath);
		AnimationUtils.setProperty(rightPane, sequence, "oilImage", Property.IMAGE_NAME, oilImagePath);
		return sequence;
	}

	private String getOrdinalPlaceString() {
		int place = currentResults.getPlaceForPlayer(currentResults.getPlayerIndex("human"));
		return place + StringUtils.getOrdinalSuffix(place);
	}

	/**
	 * Fills the end-of-tournament pane. The trophy hint is removed when this place earns a trophy.
	 * Otherwise it names the required place, except that a required place of 3 keeps the authored
	 * text. The trophy image follows the player's place.
	 */
	private AnimationSequence configureRightPaneResults() {
		boolean hasTrophy = state.getTournament().hasTrophy();
		AnimationSequence sequence;
		int place = currentResults.getPlaceForPlayer(currentResults.getPlayerIndex("human"));
		if (!hasTrophy) {
			sequence = rightPane.getSequence("endTourneyNoTrophy");
		} else {
			sequence = rightPane.getSequence("endTourneyTrophy");
			if (state.getTournament().hasTrophyForPlace(place)) {
				sequence.removeView(sequence.getView("trophyText"));
			} else {
				int requiredPlace = state.getTournament().getMinimumTrophyPlace();
				if (requiredPlace == 1) {
					AnimationUtils.setProperty(rightPane, sequence, "trophyText", Property.TEXT, "Place 1st to win a trophy");
				} else if (requiredPlace != 3) {
					AnimationUtils.setProperty(rightPane, sequence, "trophyText", Property.TEXT, "Place in top "+requiredPlace+" to win a trophy");
				}
			}
			String trophyImagePath = state.getTournament().getTrophyImage(place);
			AnimationUtils.addSubstituteImage(rightPane, TROPHY_PLACEHOLDER_IMAGE, trophyImagePath);
			AnimationUtils.setProperty(rightPane, sequence, "trophyImage", Property.IMAGE_NAME, trophyImagePath);
		}
		String placeString = place + StringUtils.getOrdinalSuffix(place) + " Place";
		sequence.setProperty(sequence.getView("playerPlace"), Property.TEXT, 0, placeString);

		String synopsis;
		// With no advancement rule, only the place picks the message. Otherwise, by Java
		// precedence, the test is (advance < 2 and first place) or place <= advance. For example,
		// advance 4 with place 3 advances, and advance 1 with place 2 falls through to "Place
		// 1st".
		int advance = state.getTournament().getNumberOfAdvancedPlayers();
		if (advance == 0) {
			if (place == 1)
				synopsis = "Congratulations, you won!";
			else if (place == 2)
				synopsis = "Congratulations! So close to first place!";
			else if (place == 3)
				synopsis = "Congratulations on a respectable finish.";
			else {
				synopsis = "Better luck next time!";
			}
		} else if (advance < 2 && place == 1 || place <= advance) {
			Circuit circuit = Circuit.getCircuitContainingTournament(state.getTournament());
			// The last tournament in the circuit gets the unlocked-circuit message instead of the
			// next-tournament one.
			if (circuit.getIndexOfTournament(state.getTournament())+1 < circuit.getTournamentCount()) {
				synopsis = "Congratulations, you advance to the next tournament!";
			} else {
				synopsis = "Congratulations, you've unlocked a new circuit!";
			}
		} else {
			if (advance >= 2)
				synopsis = "Place in the top "+advance+" to advance to the next tournament.";
			else
				synopsis = "Place 1st to advance to the next tournament.";
		}
		sequence.setProperty(sequence.getView("synopsisText"), Property.TEXT, 0, synopsis);
		
		boolean challengeComplete = saveGame.tournamentResults.getChallengeComplete(state.getTournament().getIdentifier());
		// A completed challenge shows the reward sequence for its type, with the amount written
		// into that reward sequence; otherwise the complete text and the reward are removed.
		if (challengeComplete) {
			sequence.removeView(sequence.getView("incompleteText"));
			String rewardSequenceName = null;
			switch (state.getTournament().getChallengeRewardType()) {
			case PINS:
				rewardSequenceName = "challengePinReward";
				break;
			case TICKETS:
				rewardSequenceName = "challengeTicketReward";
				break;
			case EXP:
				rewardSequenceName = "challengeExpReward";
				break;
			}
			sequence.setProperty(sequence.getView("challengeReward"), Property.SEQUENCE_NAME, 0, rewardSequenceName);
			AnimationSequence rewardSequence = rightPane.getSequence(rewardSequenceName);
			rewardSequence.setProperty(rewardSequence.getView("rewardAmount"), Property.TEXT, 0, String.valueOf(state.getTournament().getChallengeRewardAmount()));
		} else {
			sequence.removeView(sequence.getView("completeText"));
			sequence.removeView(sequence.getView("challengeReward"));
		}
		
		sequence.setStaticConfig(Dictionary.dictionaryWithObjectsAndKeys(HumanPlayer.getPlayer("human"), "player"), sequence.getView("profileImage"));
		sequence.setProperty(sequence.getView("challengeDescription"), Property.TEXT, 0, state.getTournament().getChallengeDescription());
		
		return sequence;
	}

	/**
	 * Builds and configures custom views for both animation views and holds the button actions.
	 * next and replay are bound by method name in setTarget, and checkEnergyFee re-invokes actions
	 * by name through reflection, so renaming those methods breaks them without a compile error.
	 */
	private class TournamentOverviewAnimationDelegate extends AnimationDelegate {
		/**
		 * Set by replay to the new series state, so the close action continues that state instead
		 * of the one this screen was opened with.
		 */
		private GameState stateForOnClose;

		/**
		 * The blue and grey buttons only get titles and focus entries. Other views get the base
		 * configuration, then the round selectors, the stat bars and any player image are set up
		 * by identifier.
		 */
		@Override
		public void applyStaticConfig(AnimationView view, AnimatedViewInfo info, View viewToConfigure) {
			String id = info.getIdentifier();
			boolean doFocusNavigation = MainApplication.getMainApplication().hasFocusNavigation();
			if (id.equals(REPLAY_BUTTON_IDENTIFIER)) {
				AnimationButton button = (AnimationButton) viewToConfigure;
				button.setTitle(grayButtonTitle);
				if (doFocusNavigation)
					updateFocusItem(view, info, viewToConfigure);
			} else if (id.equals(CONTINUE_BUTTON_IDENTIFIER)) {
				AnimationButton button = (AnimationButton) viewToConfigure;
				button.setTitle(blueButtonTitle);
				if (doFocusNavigation)
					updateFocusItem(view, info, viewToConfigure);
			} else {
				super.applyStaticConfig(view, info, viewToConfigure);
				AnimatedViewInfo.Type type = info.getType();
				if (type == AnimatedViewInfo.Type.CUSTOM) {
					// The results tab is enabled only after the tournament finishes and is
					// selected when displayedRound equals the total round count.
					if (id.equals(RESULTS_SELECTOR_BUTTON_IDENTIFIER)) {
						AnimationButton button = (AnimationButton)viewToConfigure;
						button.setTitle("Results");
						button.setBehavior(AbstractButton.Behavior.RADIO);
						button.setDisabled(!currentResults.finished());
						if (displayedRound == currentResults.getTotalRounds())
							button.setSelected(true);
					} else if (id.startsWith(ROUND_SELECTOR_BUTTON_ID_PREFIX)) {
						AnimationButton button = (AnimationButton) viewToConfigure;
						button.setTitle("Round "+button.tag);
						button.setBehavior(AbstractButton.Behavior.RADIO);
						button.setDisabled(currentResults.getRoundsPlayed()+1 < button.tag);
						if (displayedRound+1 == button.tag)
							button.setSelected(true);
					} else if (id.equals(POWER_BAR_IDENTIFIER))
						((PowerBar) viewToConfigure).setValue(0.1f*opponentPower, false);
					else if (id.equals(HOOK_BAR_IDENTIFIER))
						((PowerBar) viewToConfigure).setValue(0.1f*opponentHook, false);
					else if (id.equals(CONTROL_BAR_IDENTIFIER))
						((PowerBar) viewToConfigure).setValue(0.1f*opponentControl, false);
				}
				// Any player image takes its player from the "player" entry that the pane
				// configuration stored in its static config.
				if (viewToConfigure instanceof PlayerImageView) {
					PlayerImageView playerImage = (PlayerImageView) viewToConfigure;
					Player player = (Player) view.getSequence().getStaticConfig(info).get("player");
					playerImage.setPlayer(player);
				}
			}
		}

		/**
		 * Both coloured buttons are built from the animation named by their "style" config. The
		 * grey button always shows the fee; the blue button shows it only while a playable
		 * tournament is unfinished. A negative fee, or no fee to show, removes the energy label.
		 */
		@Override
		public View willLoadView(AnimationView view, AnimatedViewInfo info) {
			View returnValue = null;
			String id = info.getIdentifier();
			if (id.equals(REPLAY_BUTTON_IDENTIFIER) || id.equals(CONTINUE_BUTTON_IDENTIFIER)) {
				Animation buttonAnimation = Animation.load(view.getSequence().getStaticConfig(info).getString("style") + ".animation", true);
				
				boolean isBlueButton = CONTINUE_BUTTON_IDENTIFIER.equals(id);
				
				int energyCost = -1;
				if (!isBlueButton || (!currentResults.finished() && !forViewingOnly))
					energyCost = state.getTournament().getEnergyFee();

				if (energyCost >= 0) {
					AnimationUtils.setPropertyInAllSequences(buttonAnimation, "energyAmount", Property.TEXT, String.valueOf(energyCost));
				} else {
					buttonAnimation.removeView(buttonAnimation.getView("energyAmount"));
				}
				PBAAnimationButton button = new PBAAnimationButton(buttonAnimation);
				
				if (isBlueButton)
					button.setTarget(this, "next");
				else
					button.setTarget(this, "replay");
				returnValue = button;
			} else if (id.equals("playerImage") || id.equals("opponentImage") || id.equals("profileImage")) {
				returnValue = new PlayerImageView();
			} else
				returnValue = super.willLoadView(view, info);
			return returnValue;
		}

		/**
		 * Only the view named scrollView gets scrollViewContent as its content, with clipping and
		 * a vertical bar.
		 */
		@Override
		protected void configureScrollViewContent(AnimationView view, AnimatedViewInfo info, ScrollView scrollView, Dictionary staticConfig) {
			if (info.getIdentifier().equals("scrollView")) {
				scrollView.setContentView(scrollViewContent);
				scrollView.setClippingEnabled(true);
				scrollView.setShowsVerticalScrollBar(true);
			}
		}

		/**
		 * Bracket slot n is game n / 2, side n % 2; for example, elimBracket5 is game 2, side 1.
		 * Unplayed rounds and winners are shown red, and losers grey. The slot's name, place and
		 * player image are written into the chosen sequence.
		 */
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView view, AnimatedViewInfo info, AnimationView owner, Animation customAnimation) {
			AnimationSequence returnValue;
			String id = info.getIdentifier();
			if (id.equals("leftContentView")) {
				returnValue = customAnimation.getSequence("scrollView");
			} else if (id.equals("rightContent")) {
				returnValue = rightSequence;
			} else if (id.startsWith(ELIMINATION_BRACKET_ID_PREFIX)) {
				int index = Integer.parseInt(id.substring(ELIMINATION_BRACKET_INDEX_START));
				if (bowlerBracketAnimations[index] == null)
					bowlerBracketAnimations[index] = Animation.load("elimBracket.animation", true);
				int bracketColumn = index/2;
				int playerInGame = index % 2;
				String bracketSequenceName;
				if (displayedRound >= currentResults.getRoundsPlayed())
					bracketSequenceName = "bracket_red";
				else {
					if (bracket.getWinner(displayedRound, bracketColumn) == bracket.getPlayer(displayedRound, bracketColumn, playerInGame))
						bracketSequenceName = "bracket_red";
					else
						bracketSequenceName = "bracket_grey";
				}
				returnValue = bowlerBracketAnimations[index].getSequence(bracketSequenceName);
				int player = bracket.getPlayer(displayedRound, bracketColumn, playerInGame);
				String playerID = currentResults.getPlayerID(player);
				Player p = Player.getPlayer(playerID);
				returnValue.setProperty(returnValue.getView("bowlerName"), Property.TEXT, 0, p.getName());
				int place = currentResults.getPlaceForPlayer(player);
				returnValue.setProperty(returnValue.getView("bowlerRank"), Property.TEXT, 0, String.valueOf(place));
				returnValue.setStaticConfig(Dictionary.dictionaryWithObjectsAndKeys(p, "player"), returnValue.getView("playerImage"));
			} else {
				returnValue = super.getCustomViewSequence(view, info, owner, customAnimation);
			}
			return returnValue;
		}

		/**
		 * Row n shows the player in place n + 1. Each row is filled once when first loaded and
		 * then reused, so later result changes do not reach a row already built.
		 */
		@Override
		protected Animation getCustomViewAnimation(AnimationView view, AnimatedViewInfo info, AnimationView owner, String customAnimationName) {
			Animation returnValue;
			String id = info.getIdentifier();
			if (id.equals("leftContentView")) {
				returnValue = leftPane;
			} else if (id.equals("rightContent")) {
				returnValue = rightPane;
			} else if (id.startsWith(BOWLER_LIST_ROW_ID_PREFIX)) {
				int index = Integer.parseInt(id.substring(BOWLER_LIST_ROW_INDEX_START));
				if (bowlerRowAnimations[index] == null) {
					bowlerRowAnimations[index] = Animation.load("bowlerListRow.animation", true);
					int player = currentResults.getPlayerForPlace(index+1);
					String playerID = currentResults.getPlayerID(player);
					Player p = Player.getPlayer(playerID);
					AnimationSequence row = bowlerRowAnimations[index].getSequence("bowlerListRow");
					row.setStaticConfig(Dictionary.dictionaryWithObjectsAndKeys(p, "player"), row.getView("playerImage"));
					row.addKeyFrame(row.getView("bowlerName"), Property.TEXT, 0, p.getName());
					row.addKeyFrame(row.getView("bowlerRank"), Property.TEXT, 0, String.valueOf(index+1));
					int score = currentResults.getScoreForPlayer(player);
					Game currentGame = null;
					if (state != null && state.getCurrentGameContext() != null)
						currentGame = state.getCurrentGameContext().game();
					
					// On a view-only screen, opponents' scores get "+" while the human is before
					// frame 9 or there is no game, because those scores are estimates.
					final String scoreAppend = (forViewingOnly && !"human".equals(playerID) && (currentGame == null || currentGame.getScoresForPlayer(currentGame.getHumanPlayer()).getFrame() < 9)) ? "+" : "";
					
					row.addKeyFrame(row.getView("bowlerScore"), Property.TEXT, 0, String.valueOf(score)+scoreAppend);
				}
				returnValue = bowlerRowAnimations[index];
			} else if (id.startsWith(ELIMINATION_BRACKET_ID_PREFIX)) {
				int index = Integer.parseInt(id.substring(ELIMINATION_BRACKET_INDEX_START));
				if (bowlerBracketAnimations[index] == null)
					bowlerBracketAnimations[index] = Animation.load("elimBracket.animation", true);
				returnValue = bowlerBracketAnimations[index];
			} else
				returnValue = super.getCustomViewAnimation(view, info, owner, customAnimationName);
			return returnValue;
		}

		/**
		 * When the close sequence ends, the onClose action runs before the screen removes itself.
		 * When the open sequence ends, focus moves to the continue button and a screenshot is
		 * taken.
		 */
		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
			if (sequence.getName().equals("GameInfoDisplay_close")) {
				animating = false;
				if (onClose != null) {
					onClose.run();
					onClose = null;
				}
				TournamentOverviewScreen.this.removeFromParent();
			} else if (sequence.getName().equals("GameInfoDisplay_open")) {
				animating = false;
				FocusManager.getSharedManager().getCurrentLayer().setFocus(CONTINUE_BUTTON_IDENTIFIER, NavigationType.PROGRAMMATIC);
				saveGame.updateScreenshot();
			}

			super.didFinishSequence(view, sequence);
		}

		/**
		 * The analytics event is logged before the animating check; the confirm sound plays only
		 * when the action can go ahead.
		 */
		private void next() {
			if (NewUserHandler.getGamesPlayed()==0) {
				Analytics.logEvent("Energy for first game spent");
			}
			if (!animating) {
				SoundManager.playConfirm();
				nextNoDing();
			}
		}
		/**
		 * Energy is charged only when a playable tournament is unfinished; if payment fails, the
		 * purchase dialog can re-run this method by name.
		 */
		private void nextNoDing() {
			if (!animating && (currentResults.finished() || forViewingOnly || checkEnergyFee("nextNoDing"))) {
				closeAndContinue();
			}
		}
		/**
		 * Starts the close sequence and chooses what runs after it. View-only screens restore the
		 * saved controller; otherwise the next game starts, or the series is finished and the
		 * menus open. Focus is cleared so nothing takes input during the close.
		 */
		private void closeAndContinue() {
			if (!animating) {
				animating = true;
				dialog.setSequence(dialogAnimation.getSequence("GameInfoDisplay_close"));
				if (forViewingOnly) {
					onClose = new Runnable() {
						@Override
						public void run() {
							saveGame.gameScene.setController(previousController);
							previousController = null;
						}
					};
				} else {
					onClose = new Runnable() {
						@Override
						public void run() {
							GameState stateToContinue;
							if (stateForOnClose != null) {
								stateToContinue = stateForOnClose;
							} else
								stateToContinue = state;
							// A paid fee first removes the dialog and shows the energy tutorial,
							// then the next game starts under a new controller from the factory.
							if (stateToContinue.getSeries().canStartNewGameInSeries()) {
								if (state.getTournament().getEnergyFee() > 0) {
									TournamentOverviewScreen.this.removeFromParent();
									Tutorials.display(saveGame, Tutorials.Message.ENERGY, true);
								}
								stateToContinue.startNextGame();
								Controller controller = GameControllerFactory.makeController(stateToContinue);
								saveGame.gameScene.setController(controller);
							} else {
								Tournament tournament = stateToContinue.getTournament();
								int advancedPlayers = tournament.getNumberOfAdvancedPlayers();
								int place = stateToContinue.getTournamentResult().getPlaceForPlayer(stateToContinue.getTournamentResult().getPlayerIndex("human"));
								boolean advancedToNextRound;
								// With no advancement rule, places 1 to 3 count as advancing;
								// otherwise the place must be within the advancing count.
								if (advancedPlayers == 0) {
									advancedToNextRound = (place <= 3);
								} else {
									advancedToNextRound = (place <= advancedPlayers);
								}

								if (advancedToNextRound) {
									Circuit circuit = Circuit.getCircuitContainingTournament(tournament);
									int myIndex = circuit.getIndexOfTournament(tournament);
									// After a circuit's last tournament, the next circuit of the
									// same list opens, or completedSeries decides when it was the
									// last circuit of its type. Otherwise the next tournament
									// opens.
									if (myIndex+1 >= circuit.getTournamentCount()) {
										int circuitIndex = Circuit.getIndexOfCircuit(circuit.getType(), circuit);
										boolean completedCareer = false;
										if (circuitIndex+1 >= Circuit.getCircuitCount(circuit.getType())) {
											completedCareer = true;
										}
										Circuit circuitToMoveOnTo;
										if (completedCareer) {
											circuitToMoveOnTo = completedSeries(circuit);
										} else {
											circuitToMoveOnTo = Circuit.getCircuit(Circuit.getIndexOfCircuit(circuit)+1);
										}
										CircuitList.openToCircuit(saveGame, circuitToMoveOnTo);
									} else {
										Tournament nextTournament = circuit.getTournament(myIndex+1);
										TournamentList.openToTournament(saveGame, nextTournament);
									}
								}
								// Closing the series always ends by finishing it as completed and
								// returning to the menu controller, whether or not the player
								// advanced.
								SoundManager.setMusic("music.ogg", SoundManager.CrossfadeStyle.FADE_OUT);
								saveGame.gameStates.finishGameSeries(stateToContinue, GameState.GameFinishReason.COMPLETED);
								saveGame.gameScene.getMainMenu().setOnScreen(true);
								saveGame.gameScene.setController(new MenuController(saveGame));
								TopBar.setTopBarShowing(true);
								MainApplication.getMainApplication().showRateInterstitial();
							}
						}
					};
				}
				FocusManager.getSharedManager().getCurrentLayer().setDefaultFocus(null);
				FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem)null, NavigationType.PROGRAMMATIC);
			}
		}

		/**
		 * Only career circuits check the bonus circuits. nextBonusCircuit becomes the first bonus
		 * circuit whose star state is not GOLD. Since that makes anyComplete false, the offer
		 * dialog is shown whenever such a circuit exists. Accepting moves there; declining, or all
		 * bonus circuits being gold, keeps the completed circuit.
		 */
		private Circuit completedSeries(Circuit circuit) {
			Circuit circuitToMoveOnTo = circuit;
			if (circuit.getType() == CircuitType.CAREER) {
				// Check the bonus circuits, and then fire off a dialog if they aren't all Bronze or if they aren't all Gold
				int bonusCircuitCount = Circuit.getCircuitCount(CircuitType.BONUS);
				boolean complete = true;
				boolean anyComplete = true;
				boolean anyStarted = false;
				Circuit nextBonusCircuit = null;
				for (int i=0; i<bonusCircuitCount; i++) {
					Circuit c = Circuit.getCircuit(CircuitType.BONUS, i);
					StarState state = c.getStarState(saveGame);
					anyComplete &= (state == StarState.GOLD);
					complete &= StarState.min(StarState.BRONZE, state) == StarState.BRONZE;
					anyStarted |= complete;
					if (!anyStarted) {
						int tournamentCount = c.getTournamentCount();
						for (int j=0; j<tournamentCount; j++) {
							if (StarState.min(StarState.BRONZE, c.getTournament(j).getStarState(saveGame)) == StarState.BRONZE) {
								anyStarted = true;
								break;
							}
						}
					}
					if (!anyComplete && nextBonusCircuit == null) {
						nextBonusCircuit = c;
					}
				}
				if (nextBonusCircuit != null) {
					TournamentOverviewScreen.this.removeFromParent();
					if (!anyStarted || !complete || !anyComplete) {
						String message = "Go for GOLD in the Bonus Circuits!";
						String completedCareerCircuit = circuit.getName();
						if (AnimationDialog.showDialog(saveGame, "But wait... there's more!", "Congratulations! You've completed the "+completedCareerCircuit+", but more challenges await!", message, "GO!", "No Thanks") == DialogResult.OK) {
							circuitToMoveOnTo = nextBonusCircuit;
						}
					}
				}
			}
			return circuitToMoveOnTo;
		}

		/**
		 * Replay charges the fee first, then finishes the old series and starts a new one. If the
		 * new state is not accepted as current, it is discarded and stateForOnClose stays null, so
		 * closing continues the old state.
		 */
		private void replay() {
			if (!animating) {
				if (checkEnergyFee("replay")) {
					// We need to finish off the old gamestate (as re-created below) manually.
					saveGame.gameStates.finishGameSeries(state, GameFinishReason.COMPLETED);
					
					GameSeries series = new GameSeries.TournamentGameSeries(saveGame, state.getTournament());
					GameState gameState = new GameState(state.saveGame, series);
					if (saveGame.gameStates.addCurrentState(gameState)) {
						// This is the one that will actually be continued.
						stateForOnClose = gameState;
					} else
						gameState.discardWithoutUsing(saveGame);
					
					closeAndContinue();
				}
			}
		}

		/**
		 * A negative fee is treated as 0. On failure, a purchase dialog is shown with a callback
		 * that looks up the named method on this delegate and calls it, and false is returned so
		 * the caller stops.
		 */
		private boolean checkEnergyFee(final String methodToRestartAfterEnergyPurchase) {
			boolean spendEnergy;
			int fee = state.getTournament().getEnergyFee();
			if (fee < 0)
				fee = 0;
			if (saveGame.energy.spendEnergy(fee)) {
				spendEnergy = true;
			} else {
				NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(saveGame, fee, new Runnable() {

					@Override
					public void run() {
						ReflectionUtils.executeMethod(ReflectionUtils.findMethod(TournamentOverviewAnimationDelegate.this, methodToRestartAfterEnergyPurchase), TournamentOverviewAnimationDelegate.this);
					}
					
				});
				spendEnergy = false;
			}
			return spendEnergy;
		}

		/**
		 * The average keeps one truncated decimal: a total of 451 over 3 rounds gives 10 * 451 / 3
		 * = 1503, shown as 150.3. An unfinished tournament also passes the rounds played as an
		 * argument.
		 */
		private ShareContext makeShareContext() {
			String place = getOrdinalPlaceString();
			String challenge = state.getTournament().getName();
			int score = currentResults.getScoreForPlayer(currentResults.getPlayerIndex("human"));
			int roundsPlayed = currentResults.getRoundsPlayed();
			String averageScoreString;
			if (roundsPlayed == 1) {
				averageScoreString = "(Score: " + score + ")";
			} else {
				int averageScore = 10*score/roundsPlayed;
				averageScoreString = "(Average Score: " + (averageScore*0.1f) + ")";
			}
			return currentResults.finished() ? new ShareContext(place, challenge, averageScoreString) : new ShareContext(place, String.valueOf(roundsPlayed), challenge, averageScoreString);
		}

		/**
		 * Finished results use the final-place template; unfinished ones use the in-progress
		 * template with the "current" argument.
		 */
		private void shareFacebook() {
			ShareContext shareContext = makeShareContext();
			if (currentResults.finished()) {
				ShareUtil.shareFacebook(shareContext, null, "I got %s place in %s in PBA\u00ae Bowling Challenge\u2122 on Android!", "Download it FREE and see how well you can do!");
			} else {
				ShareUtil.shareFacebook(shareContext, new String[] {"current"}, "I'm in %s place after game %s of %s in PBA\u00ae Bowling Challenge\u2122 on Android!", "Download it FREE and see how well you can do!");
			}
		}

		private void shareGoogle() {
			ShareContext shareContext = makeShareContext();
			if (currentResults.finished()) {
				ShareUtil.shareGoogle(shareContext, null, "I got %s place in %s in PBA\u00ae Bowling Challenge\u2122 on Android! Download it FREE and see how well you can do!");
			} else {
				ShareUtil.shareGoogle(shareContext, new String[] {"current"}, "I'm in %s place after game %s of %s in PBA\u00ae Bowling Challenge\u2122 on Android! Download it FREE and see how well you can do!");
			}
		}
		private void shareTwitter() {
			ShareContext shareContext = makeShareContext();
			if (currentResults.finished()) {
				ShareUtil.shareTwitter(shareContext, null, "I got %s place in %s in PBA\u00ae Bowling Challenge\u2122! %s", null);
			} else {
				ShareUtil.shareTwitter(shareContext, new String[] {"current"}, "I'm in %s place after game %s of %s in PBA\u00ae Bowling Challenge\u2122! %s", null);
			}
		}

		/**
		 * The total round count is the value displayEliminationRound treats as the results list.
		 */
		private void displayResults() {
			displayEliminationRound(currentResults.getTotalRounds());
		}

		/**
		 * Round buttons carry 1-based tags, converted here to a 0-based round index.
		 */
		private void displayRound(AbstractButton<AnimationButton> button) {
			displayEliminationRound(button.tag-1);
		}

		private void gotoMainMenu() {
			SoundManager.setMusic("music.ogg", SoundManager.CrossfadeStyle.FADE_OUT);
			saveGame.gameScene.setController(new MenuController(saveGame));
			saveGame.gameScene.getMainMenu().setOnScreen(true);
		}
		
		/**
		 * The series is discarded only if no game in it has started; closing then returns to the
		 * main menu.
		 */
		private void back() {
			if (!animating) {
				animating = true;
				if (state.getSeries().gamesStarted() == 0) {
					Log.i("Finishing tournament (back)");
					saveGame.gameStates.finishGameSeries(state, GameState.GameFinishReason.DISCARDED);
				}
				dialog.setSequence(dialogAnimation.getSequence("GameInfoDisplay_close"));
				onClose = new Runnable(){

					@Override
					public void run() {
						gotoMainMenu();
						MainApplication.getMainApplication().showRateInterstitial();
					}};
			}
		}
		
		/**
		 * The scroll view's focus leaf is replaced with the subclass below, unless it is already
		 * that subclass.
		 */
		@Override
		protected FocusableItem updateFocusItem(AnimationView owner, AnimatedViewInfo info, View view, Dictionary staticConfig, FocusableItem existingLeaf, String identifier) {
			if (info.getIdentifier().equals("scrollView") && !(existingLeaf instanceof MainContentScrollViewFocusLeaf)) {
				existingLeaf = new MainContentScrollViewFocusLeaf();
			}
			return super.updateFocusItem(owner, info, view, staticConfig, existingLeaf, identifier);
		}
		
		private class MainContentScrollViewFocusLeaf extends ScrollViewFocusLeaf {

			public MainContentScrollViewFocusLeaf() {
				super("scrollView");
			}

			/**
			 * When the content is less than one pixel taller than the viewport, up and down jump
			 * out of the list: down goes to the bottom buttons, and up goes to the header group
			 * or, if there is none, the pro shop button. Every other case keeps the normal
			 * scrolling focus.
			 */
			@Override
			public FocusableItem forwardFocus(NavigationType type) {
				ScrollView scroll = getScrollView();
				View content = scroll.getContentView();
				if ((content.getHeight() - scroll.getHeight()) < 1) {
					// No scrolling is possible
					if (type == NavigationType.DOWN) {
						return layer.getFocusItem("bottomButtons");
					} else if (type == NavigationType.UP) {
						FocusableItem headerGroup = layer.getFocusItem("headerGroup");
						if (headerGroup == null)
							headerGroup = layer.getFocusItem("button_proshop");
						return headerGroup;
					}
				}
				return super.forwardFocus(type);
			}
			
		}
	}
}
