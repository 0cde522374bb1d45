/*
 * Shows the end-of-match results for a two-player online bowling game and drives what happens
 * next. The constructor fills the results animation with the outcome, both names, head-to-head
 * stats and points earned, then asks the leaderboard for the top rows; these arrive through a
 * callback that fills the "ranks" sequence. Room and rival notifications switch the rematch button
 * between its challenged and disabled sequences. An inner animation delegate supplies player
 * images and reacts to the open and close sequences finishing. Its buttons close the screen with a
 * runnable that either returns to the menu or starts a rematch.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.gameservices.RemoteParticipant;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughEnergyDialog;
import com.welronix.pbachallenge.ui.navmenus.MultiplayerMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.ShareContext;
import com.welronix.pbachallenge.util.ShareUtil;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MultiplayerResultScreen extends View implements GameScene.GameSceneView
{
    /**
     * Number of leaderboard rows the "ranks" sequence has views for, indexed 0 to 4 in the view
     * identifiers.
     */
    private static final int MAX_SCORES = 5;

    private Game game;
    /**
     * True while the close sequence is pending, so repeat close requests are ignored; cleared when
     * the open or close sequence finishes.
     */
    private boolean animating;
    /**
     * Runs once after the close sequence ends and is then cleared; a newer closeThenRun call
     * replaces it.
     */
    private Runnable runOnClose;
    private AnimationView animationView;
    private Animation animation;
    private MultiplayerResultScreenAnimationDelegate delegate;
    /**
     * Player for each leaderboard row, by the same index as the "playerImageN" views that
     * willLoadView builds.
     */
    private Player rankedPlayers[];
    /**
     * Set by the notification handlers and read by updateCustomView and rematch to style the
     * button and block a rematch.
     */
    private boolean rematchRequested, opponentLeft;
    /**
     * Both false means a tie; set once in configureAnimation and used for texts, the opponent's
     * bonus and the share key.
     */
    private boolean won, lost;
    public final SaveGame saveGame;
    private GameState gameState;

    private static MultiplayerResultScreen currentScreen;
    /**
     * Empty controller installed while this screen is attached, so the game scene's controller
     * does nothing on activate or deactivate.
     */
    public static final GameScene.Controller CONTROLLER =  new GameScene.Controller()
    {
        public void activate (GameScene gameScene)
        {
        }

        public void deactivate (GameScene gameScene)
        {
        }
    };

    public MultiplayerResultScreen (GameState gameState, Game game)
    {
        saveGame = gameState.saveGame;

        setInteractionEnabled(true);
        setSize(Director.screenSize);

        this.gameState = gameState;
        this.game = game;

        // The animation must be loaded before configureAnimation, which writes texts into all of
        // its sequences.
        animation = Animation.load("gamedisplay_mpResults.animation", true);
        configureAnimation();

        animationView = new AnimationView();
        delegate = new MultiplayerResultScreenAnimationDelegate();
        animationView.setDelegate(delegate);
        animationView.setSequence(animation.getSequence("GameInfoDisplay_open"));
        addSubview(animationView);

        TopBar topBar = TopBar.getSharedTopBar();
        // Centres the panel vertically between the bottom of the top bar and the screen bottom;
        // e.g. top 100, bottom 1080, panel 600 high gives y = (980 - 600) / 2 + 100 = 290.
        float top = topBar.getY() + topBar.getHeight();
        float bottom = Director.screenSize.height;

        // The TV layout uses the bar's short height as the top and keeps the panel out of the
        // lowest 5% of the screen.
        if (MainApplication.getMainApplication().isTVVariant())
        {
            top = topBar.getShortHeight();
            bottom *= .95f;
        }

        float height = bottom - top;
        animationView.setPosition((int)((Director.screenSize.width - animationView.getWidth()) * 0.5f), (int)((height - animationView.getHeight()) * 0.5f) + top);

        // Each observer is filtered to one sender, the rival or the room, so notifications from
        // other rooms or players are not received.
        NotificationCenter.getDefaultCenter().addObserver(this, "rematchRequested", "PBARemotePlayerRematchRequested", game.getRemotePlayer());
        NotificationCenter.getDefaultCenter().addObserver(this, "roomStateChanged", "PBARoomStateChanged", game.getRoom().getRoom());
        NotificationCenter.getDefaultCenter().addObserver(this, "remotePlayerLeft", "PBARoomPeerLeft", game.getRoom().getRoom());

        // Checked after the observers are added, so a rival who left or asked for a rematch before
        // this screen existed is still shown.
        if (game.getRoom().getRoom().getConnectedPeerCount() <= 0)
        {
            remotePlayerLeft(null);
        }
        else if (game.getRemotePlayer().getWantsRematch())
        {
            rematchRequested(null);
        }
    }

    /**
     * Marks the rival's rematch request and swaps the rematch button to its challenged sequence.
     */
    private void rematchRequested (Notification n)
    {
        rematchRequested = true;
        AnimationUtils.setPropertyInAllSequences(animation, "rematch", Property.SEQUENCE_NAME, "rematch_challenged");
    }

    /**
     * Any room state change is handled the same as the rival leaving.
     */
    private void roomStateChanged (Notification n)
    {
        remotePlayerLeft(null);
    }

    /**
     * Disables the rematch option for good; nothing in this class sets opponentLeft back to false.
     */
    private void remotePlayerLeft (Notification n)
    {
        opponentLeft = true;
        AnimationUtils.setPropertyInAllSequences(animation, "rematch", Property.SEQUENCE_NAME, "rematch_disabled");
    }

    @Override
    public void didMoveFromWindow (Window oldWindow)
    {
        // A null old window is taken as the screen being attached, so it installs the empty
        // controller and becomes the shared current screen; any other move clears it.
        if (oldWindow == null)
        {
            saveGame.gameScene.setController(CONTROLLER);
            currentScreen = this;
        }
        else
            currentScreen = null;
    }

    /**
     * Attaches the screen to the current scene, which starts the open sequence set in the
     * constructor.
     */
    public void show ()
    {
        Director.getCurrentScene().addSubview(this);
    }

    public GameScene.GameSceneLayers getGameSceneLayer ()
    {
        return GameScene.GameSceneLayers.DIALOG;
    }

    /**
     * Decides the result and writes every text property the animation shows before the view plays
     * it.
     */
    private void configureAnimation ()
    {
        HumanPlayer humanPlayer = game.getHumanPlayer();
        RemotePlayer remotePlayer = game.getRemotePlayer();
        int myScore = game.getScoresForPlayer(humanPlayer).getScoreThroughFrame(9);
        int remoteScore = game.getScoresForPlayer(remotePlayer).getScoreThroughFrame(9);
        // A rival forfeit counts as a win whatever the scores; e.g. 120 against 180 with a forfeit
        // gives won true and lost false. Equal scores without a forfeit leave both false.
        won = myScore > remoteScore || game.getOpponentForfeit();
        lost = myScore < remoteScore && !game.getOpponentForfeit();

        String title = "TIE";
        if (won)
            title = "VICTORY!";
        else if (lost)
            title = "DEFEAT";
        AnimationUtils.setPropertyInAllSequences(animation, "mpResultsTitle", Property.TEXT, title);

        // A tie leaves both win/lose labels empty.
        String left = "";
        String right = "";
        if (won)
        {
            left = "WIN";
            right = "LOSE";
        }
        else if (lost)
        {
            left = "LOSE";
            right = "WIN";
        }

        AnimationUtils.setPropertyInAllSequences(animation, "player1winLose", Property.TEXT, left);
        AnimationUtils.setPropertyInAllSequences(animation, "player2winLose", Property.TEXT, right);

        AnimationUtils.setPropertyInAllSequences(animation, "player1name", Property.TEXT, humanPlayer.getName());
        AnimationUtils.setPropertyInAllSequences(animation, "player2name", Property.TEXT, remotePlayer.getName());

        // Fill in the stats
        StatsData stats = saveGame.gameData.stats;
        // Head-to-head stats are keyed by the rival's player ID, so all totals below refer to this
        // one opponent.
        String playerId = game.getRemotePlayer().getParticipant().getPlayerID();
        AnimationUtils.setPropertyInAllSequences(animation, "player1winNum", Property.TEXT, String.valueOf(stats.getWinsAgainstRival(playerId)));
        AnimationUtils.setPropertyInAllSequences(animation, "player1tiesNum", Property.TEXT, String.valueOf(stats.getTiesAgainstRival(playerId)));
        AnimationUtils.setPropertyInAllSequences(animation, "player1lossNum", Property.TEXT, String.valueOf(stats.getLossesAgainstRival(playerId)));

        int gamesPlayed = stats.getGamesFinishedAgainstRival(playerId);
        String averageText = "";
        // Averages are skipped with no finished games, which also avoids dividing by zero; e.g.
        // 900 points over 5 games gives "180.0 AVG".
        if (gamesPlayed > 0)
        {
            averageText = String.format(Locale.getDefault(), "%.1f AVG", ((float)stats.getScoreAgainstRival(playerId))/gamesPlayed);
        }
        AnimationUtils.setPropertyInAllSequences(animation, "player1avgNum", Property.TEXT, averageText);
        AnimationUtils.setPropertyInAllSequences(animation, "player2winNum", Property.TEXT, String.valueOf(stats.getWinsByRival(playerId)));
        AnimationUtils.setPropertyInAllSequences(animation, "player2tiesNum", Property.TEXT, String.valueOf(stats.getTiesByRival(playerId)));
        AnimationUtils.setPropertyInAllSequences(animation, "player2lossNum", Property.TEXT, String.valueOf(stats.getLossesByRival(playerId)));
        
        gamesPlayed = stats.getGamesFinishedByRival(playerId);
        averageText = "";
        if (gamesPlayed > 0)
        {
            averageText = String.format(Locale.getDefault(), "%.1f AVG", ((float)stats.getScoreOfRival(playerId))/gamesPlayed);
        }
        AnimationUtils.setPropertyInAllSequences(animation, "player2avgNum", Property.TEXT, averageText);

        // Fill in how many points you got!
        AnimationUtils.setPropertyInAllSequences(animation, "gameScoreNum", Property.TEXT, "+" + myScore);
        // The win bonus is added only on a win, and the new total is this game's score plus that
        // bonus; e.g. 180 with a win shows "+180", "+bonus" and "+(180 + bonus)".
        AnimationUtils.setPropertyInAllSequences(animation, "winBonusNum", Property.TEXT, "+" + (won ? StatsData.MULTIPLAYER_SCORE_WIN_BONUS : 0));
        AnimationUtils.setPropertyInAllSequences(animation, "newTotalNum", Property.TEXT, "+" + (myScore + (won ? StatsData.MULTIPLAYER_SCORE_WIN_BONUS : 0)));

        loadLeaderboard();
    }

    /**
     * Shows the loading sequence in the "ranks" slot until the async load reports back.
     */
    private void loadLeaderboard ()
    {
        AnimationUtils.setPropertyInAllSequences(animation, "ranks", Property.SEQUENCE_NAME, "loadingMain");

        LeaderboardsManager.ScoreLoadListener listener = new LeaderboardsManager.ScoreLoadListener()
        {
            public void scoresLoaded (List<LeaderboardsManager.Score> scores)
            {
                leaderboardScoresLoaded(scores);
            }

            public void scoresFailedToLoad ()
            {
                // On failure the loading sequence stays up and only its text changes to
                // "Error...".
                AnimationUtils.setProperty(animation, "loadingMain", "loadingText", Property.TEXT, "Error...");
            }
        };

        LeaderboardsManager.loadLeaderboardScoresForMultiplayerResults(MAX_SCORES, listener);
    }

    /**
     * Fills the leaderboard rows from the loaded scores and then swaps the "ranks" slot from
     * loading to the filled sequence.
     */
    private void leaderboardScoresLoaded (List<LeaderboardsManager.Score> scores)
    {
        int numScores = scores.size();
        // Removes the views of the rows that have no score; e.g. 3 scores removes rows 3 and 4 of
        // each kind.
        for (int i = numScores; i < MAX_SCORES; i++)
        {
            // Big-hammer solution to empty or partially-full leaderboards
            AnimationUtils.removeView(animation, "rank" + i);
            AnimationUtils.removeView(animation, "playerImage" + i);
            AnimationUtils.removeView(animation, "bowlerScore" + i);
            AnimationUtils.removeView(animation, "bowlerName" + i);
            AnimationUtils.removeView(animation, "rankHighlight" + i);
        }
        if (numScores >= MAX_SCORES)
            AnimationUtils.removeView(animation, "noFriends");
        else
        {
            // Center the 'no friends' label in the space below the last displayed row
            float baseline = AnimationUtils.getMaxY(animation, "ranks", "rankHighlight" + (numScores - 1));
            // Midpoint between the bottom of the last shown row and the bottom of the sequence;
            // e.g. baseline 300 in a 500-high sequence gives 400.
            float nodeCentre = (animation.getSequence("ranks").getSize(null).height - baseline) * 0.5f + baseline;
            // Snap the centre so that the label's edges land on whole pixels
            int viewHeight = (int)AnimationUtils.getFloatProperty(animation, "ranks", "noFriends", Property.SIZE_Y);
            // With an odd height the centre must sit on a half pixel for both edges to be whole;
            // e.g. height 21 and centre 100.7 becomes 100.5, edges 90 and 111. With height 20 it
            // becomes 100, edges 90 and 110.
            if ((viewHeight & 1) == 1)
            {
                nodeCentre = ((int)(nodeCentre)) + 0.5f;
            }
            else
            {
                nodeCentre = (int)(nodeCentre);
            }
            AnimationUtils.setProperty(animation, "ranks", "noFriends", Property.POSITION_Y, nodeCentre);
        }

        rankedPlayers = new Player[MAX_SCORES];

        // The dictionaries come back in display order, which may differ from the server order
        // after local scores are raised.
        Dictionary[] displayDictionaries = createDisplayDictionariesForScores(scores);
        AnimationSequence sequence = animation.getSequence("ranks");
        for (int i = 0; i < numScores; i++)
        {
            Dictionary dict = displayDictionaries[i];
            AnimationUtils.setProperty(animation, sequence, "rank" + i, Property.TEXT, String.valueOf(dict.getInt("rank")));
            AnimationUtils.setProperty(animation, sequence, "bowlerScore" + i, Property.TEXT, dict.getString("formattedValue"));
            AnimationUtils.setProperty(animation, sequence, "bowlerName" + i, Property.TEXT, dict.getString("bowlerName"));
            // Only the local player's row keeps its highlight.
            if (!dict.getBoolean("me"))
                AnimationUtils.removeView(animation, "rankHighlight" + i);
            rankedPlayers[i] = (Player)dict.get("player");
        }

        AnimationUtils.setPropertyInAllSequences(animation, "ranks", Property.SEQUENCE_NAME, "ranks");
    }

    /**
     * Builds one dictionary per score with rank, formatted and raw value, name, Player and a
     * local-player flag, raising the rival's and the local player's scores to their newest totals
     * and moving those rows up to stay sorted.
     */
    private Dictionary[] createDisplayDictionariesForScores (List<LeaderboardsManager.Score> scores)
    {
        int numScores = scores.size();
        List<Dictionary> displayDictionaries = new ArrayList<>();

        // Find the other player, if any
        RemotePlayer remotePlayer = game.getRemotePlayer();
        String opponentId = remotePlayer.getPlayerID();
        for (int i = 0; i < numScores; i++)
        {
            Dictionary dict = new Dictionary();
            displayDictionaries.add(dict);
            LeaderboardsManager.Score score = scores.get(i);

            // Information from the server
            long rank = score.getRank();
            String formattedValue = score.getDisplayScore();
            long value = score.getRawScore();
            RemoteParticipant participant = score.getScoreHolder();
            String name = participant.getDisplayName();
            String playerId = participant.getPlayerID();
            // Determine whether you are contained in this score
            boolean me = score.isLocalPlayerScore();
            boolean opponent = (opponentId != null && opponentId.equals(score.getScoreHolderPlayerID()));

            // The local player and the current rival reuse their existing Player objects; every
            // other row gets a new RemotePlayer wrapping the leaderboard participant.
            Player player = me ? HumanPlayer.getSharedHumanPlayer() : (opponent ? remotePlayer : new RemotePlayer(saveGame, participant));

            int gameScore = (int)value;
            // Do this first so that we can make sure that the opponent isn't
            // listed below/above themselves.	
            if (opponent)
            {
                // The rival's total is their score before this match plus this game's score, plus
                // the win bonus when the local player lost.
                gameScore = game.getScoresForPlayer(remotePlayer).getScoreThroughFrame(9) + remotePlayer.getStartingMultiplayerScore() + (lost ? StatsData.MULTIPLAYER_SCORE_WIN_BONUS : 0);
            }
            else if (me)
            {
                // Use the total from StatsData.
                gameScore = saveGame.gameData.stats.getMultiplayerLeaderboardScore();
            }

            // Server values are only raised, never lowered. Example: rows A 500 rank 1 and B 400
            // rank 2, then the local player at 300 rank 3 with a stats total of 450. The walk
            // bumps B to rank 3, stops at A since 500 >= 450, and gives the local row rank 2 in
            // list index 1.
            if (gameScore > value)
            {
                value = gameScore;
                // Uses the default locale's number format, so large totals get grouping
                // separators.
                formattedValue = NumberFormat.getInstance().format(gameScore);

                // See if it needs to move up.
                int actualIndex = i - 1;
                while (actualIndex >= 0)
                {
                    Dictionary otherScore = displayDictionaries.get(actualIndex);
                    // Ties stop the walk, so a raised score never passes an equal one above it.
                    if (otherScore.getInt("value") >= value)
                    {
                        break;
                    }
                    otherScore.putInt("rank", otherScore.getInt("rank") + 1);
                    rank -= 1;
                    actualIndex--;
                }
                // Only moves the entry when at least one row above was passed.
                if (i != actualIndex + 1)
                {
                    // Move the dictionary up.
                    displayDictionaries.remove(i);
                    displayDictionaries.add(actualIndex + 1, dict);
                }
            }
            // Stored after any move; the dict reference is the same object, so its position in the
            // list does not matter here.
            dict.putInt("rank", (int)rank);
            dict.putString("formattedValue", formattedValue);
            dict.putInt("value", (int)value);
            dict.putString("bowlerName", name);
            dict.putObject("player", player);
            dict.putBoolean("me", me);
        }

        return displayDictionaries.toArray(new Dictionary[displayDictionaries.size()]);
    }

    /**
     * Plays the close sequence and keeps the runnable until the delegate sees that sequence
     * finish; calls while a close is pending are ignored.
     */
    public void closeThenRun (Runnable runnable)
    {
        if (!animating)
        {
            animating = true;
            runOnClose = runnable;
            animationView.setSequence(animation.getSequence("GameInfoDisplay_close"));
        }
    }

    public static MultiplayerResultScreen getCurrentScreen ()
    {
        return currentScreen;
    }

    /**
     * Clears the pending flag first so a close already in progress is restarted with the
     * multiplayer-exit runnable in place of its own.
     */
    public void closeForMultiplayer ()
    {
        if (animating)
        {
            animating = false;
        }
        close(false);
    }

    /**
     * popMenu is true for the "next" button, which returns the menu to its root;
     * closeForMultiplayer leaves the menu stack as it is.
     */
    private void close (final boolean popMenu)
    {
        closeThenRun(new Runnable()
        {
            public void run ()
            {
                if (popMenu)
                {
                    saveGame.gameScene.getMainMenu().popToRoot();
                }
                // Leaves the room and ends the game series as completed before handing control
                // back to the menu.
                game.getRoom().getRoom().leave();

                saveGame.gameStates.finishGameSeries(gameState, GameState.GameFinishReason.COMPLETED);
                saveGame.gameScene.getMainMenu().setOnScreen(true);
                saveGame.gameScene.setController(new MenuController(saveGame));

                // Releases the save lock held during the multiplayer session; must run after the
                // series is finished above.
                SaveManager.getInstance().setLockedOpenForMultiplayer(false);
            }
        });
    }

    private class MultiplayerResultScreenAnimationDelegate extends AnimationDelegate
    {
        @Override
        public void didFinishSequence (AnimationView animationView, AnimationSequence sequence)
        {
            String name = sequence.getName();
            // The view is removed before the runnable runs, and the runnable is cleared afterwards
            // so it cannot run twice.
            if (name.equals("GameInfoDisplay_close"))
            {
                animating = false;
                removeFromParent();
                if (runOnClose != null)
                {
                    runOnClose.run();
                    runOnClose = null;
                }
            }
            else if (name.equals("GameInfoDisplay_open"))
                animating = false;
        }

        @Override
        public View willLoadView (AnimationView animationView, AnimatedViewInfo viewInfo)
        {
            String id = viewInfo.getIdentifier();
            View view = null;
            // "playerImageBig" is checked before "playerImage" because the shorter prefix also
            // matches the big identifiers; "playerImageBig1" is the local player and any other
            // number the rival.
            if (id.startsWith("playerImageBig"))
            {
                int num = Integer.parseInt(id.substring("playerImageBig".length()));
                view = new PlayerImageView();
                if (num == 1)
                    ((PlayerImageView)view).setPlayer(HumanPlayer.getSharedHumanPlayer());
                else
                    ((PlayerImageView)view).setPlayer(game.getRemotePlayer());
            }
            else if (id.startsWith("playerImage"))
            {
                // The number after the prefix indexes rankedPlayers, so "playerImage2" shows the
                // third leaderboard row's player.
                int num = Integer.parseInt(id.substring("playerImage".length()));
                view = new PlayerImageView();
                ((PlayerImageView)view).setPlayer(rankedPlayers[num]);
            }
            else
                view = super.willLoadView(animationView, viewInfo);

            return view;
        }

        @Override
        public void updateCustomView (String type, Dictionary customData, AnimationView animationView, AnimatedViewInfo viewInfo, View view)
        {
            super.updateCustomView(type, customData, animationView, viewInfo, view);
            String id = viewInfo.getIdentifier();
            // The rematch button shows as selected only while the rival has asked and is still
            // present, and is disabled once they leave.
            if (id.equals("button_rematch"))
            {
                ((AnimationButton)view).setSelected(rematchRequested && !opponentLeft);
                ((AnimationButton)view).setDisabled(opponentLeft);
            }
        }

        // The following private methods are looked up by name from the animation's buttons.
        private void next ()
        {
            close(true);
        }

        /**
         * Does nothing once the rival has left. Without enough energy for the entry fee it shows
         * the energy dialog and retries itself from the dialog's callback, so a top-up leads
         * straight back here.
         */
        private void rematch ()
        {
            if (!opponentLeft)
            {
                SoundManager.playConfirm();
                int entryFee = saveGame.multiplayer.getEntryFee();
                if (saveGame.energy.getEnergy() < entryFee)
                {
                    // We don't have enough energy.  If we can get some, make sure to re-run the method when they're done.
                    NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(saveGame, entryFee, new Runnable()
                    {
                        public void run ()
                        {
                            // Try again!
                            rematch();
                        }
                    });
                }
                else
                {
                    // The request is sent before the close sequence starts; the menu changes
                    // happen only after it ends.
                    RemotePlayer.sendRematchRequest();

                    closeThenRun(new Runnable()
                    {
                        public void run ()
                        {
                            saveGame.gameScene.getMainMenu().popToRoot();
                            // Expiry is allowed only for this one validity check, so a stale
                            // challenge can be dropped before the multiplayer menu opens.
                            saveGame.multiplayer.setChallengeExpirationAllowed(true);
                            saveGame.multiplayer.checkChallengeValidity();
                            saveGame.multiplayer.setChallengeExpirationAllowed(false);
                            saveGame.gameScene.getMainMenu().pushMenu(new MultiplayerMenu(saveGame.gameScene.getMainMenu(), gameState), false);
                            saveGame.gameScene.getMainMenu().setOnScreen(true);
                            saveGame.gameScene.setController(new MenuController(saveGame));
                        }
                    });
                }
            }
        }

        /**
         * Builds the share data: rival name, match score as "mine-theirs" such as "180-150", and
         * the head-to-head record as "wins-ties-losses" such as "3-1-2".
         */
        private ShareContext makeShareContext ()
        {
            RemotePlayer p = (game == null) ? null : game.getRemotePlayer();
            String id = (p != null) ? p.getParticipant().getPlayerID() : null;

            StatsData stats = saveGame.gameData.stats;

            return new ShareContext(game.getRemotePlayer().getName(), game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9) + "-"
                    + game.getScoresForPlayer(game.getRemotePlayer()).getScoreThroughFrame(9), stats.getWinsAgainstRival(id) + "-" + stats.getTiesAgainstRival(id) + "-"
                    + stats.getLossesAgainstRival(id));
        }

        /**
         * Picks the share text key from the result, using "tie" when neither won nor lost is set.
         */
        private String getSpecificShareDictKey ()
        {
            return won ? "win" : (lost ? "loss" : "tie");
        }

        /**
         * Each share method passes the same context with "multiplayer" and the result key; the %s
         * slots in the texts are filled from the context values.
         */
        private void shareFacebook ()
        {
            ShareUtil.shareFacebook(makeShareContext(), new String[]{"multiplayer", getSpecificShareDictKey()}, "I played %s in PBA® Bowling Challenge™ on Android! The score was %s. Now the record is %s!",
                    "Download it FREE and challenge me!");
        }

        private void shareTwitter ()
        {
            ShareUtil.shareTwitter(makeShareContext(), new String[]{"multiplayer", getSpecificShareDictKey()}, "I played %s in PBA® Bowling Challenge™! Download it FREE and challenge me!", "text");
        }

        private void shareGoogle ()
        {
            ShareUtil.shareGoogle(makeShareContext(), new String[]{"multiplayer", getSpecificShareDictKey()}, "I played %s in PBA® Bowling Challenge™ on Android! Download it FREE and challenge me!");
        }
    }
}
