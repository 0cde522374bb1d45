/*
 * Shows a modal list of saved game states that conflict, one row per state, and hands the row the
 * user picks to a delegate. The constructor builds the row views and stretches the scrolling
 * template inside a focus layer that it pushes, pops and keeps for later. Static fields hold one
 * current dialog and a set of waiting dialogs. show either makes this dialog current or closes the
 * current one and retries once that one posts its did-hide notification. Actual display is also
 * gated by a static flag set through setConflictDialogAllowed.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Display game conflicts to the user and let the user decide how to handle them
 * @see ConflictDialogDelegate
 */
@Deprecated
public class ConflictDialog extends View {
  /**
   * Posted with the dialog as the object once its "dialog close" sequence finishes; show uses it
   * to chain a waiting dialog after the current one.
   */
  public static final String CONFLICT_DIALOG_DID_HIDE_NOTIFICATION = "PBAConflictDialogDidHide";
  /**
   * Posted from doShow just before the dialog is added to the key window.
   */
  public static final String CONFLICT_DIALOG_WILL_SHOW_NOTIFICATION = "PBAConflictDialogWillShow";

  /**
   * The method is called from resume after close has started, so the dialog is already animating
   * out when the delegate runs.
   */
  public static interface ConflictDialogDelegate {
    /**
     * Get the selected game state, any others should be flagged for deletion
     *
     * @param dialog the conflict dialog that is resolving
     * @param resolvedConflict the game state that should be resumed
     * @param conflicts the full set of game states with conflicts
     */
    void resolveConflict(ConflictDialog dialog, GameState resolvedConflict, List<GameState> conflicts);
  }

  private AnimationView view;
  private Animation animation;
  private ConflictDialogAnimationDelegate animationDelegate;
  private FocusLayer myLayer;

  private ScrollView scrollView;
  private AnimationView scrollviewContent;
  /**
   * Same length and order as statesInConflict; each slot is filled lazily by makeGameView and then
   * reused.
   */
  private AnimationView[] rows;

  private List<GameState> statesInConflict;
  private ConflictDialogDelegate dialogDelegate;
  /**
   * Set when close starts and never cleared, so later close calls and resume presses are ignored.
   */
  private boolean animating;
  /**
   * Set by doShow and never reset, which keeps the dialog from being added to the window or
   * pushing its focus layer twice.
   */
  private boolean shown;

  /**
   * Starts false, so a dialog can become current but stays hidden until
   * setConflictDialogAllowed(true) is called.
   */
  private static boolean conflictDialogsCanShow;
  /**
   * Cleared only when the current dialog's close sequence finishes.
   */
  private static ConflictDialog currentDialog;
  private static Set<ConflictDialog> waitingDialogs = new HashSet<ConflictDialog> ();

  /**
   * Construct a conflict dialog with the given state data
   *
   * @param states the states which are in conflict
   * @param delegate the object that will get the resolution result
   */
  public ConflictDialog(List<GameState> states, ConflictDialogDelegate delegate) {
    // Pushes a fresh layer so focus items created while the animations load land in it; it is
    // popped below and kept as myLayer.
    FocusManager.getSharedManager().pushLayer();

    statesInConflict = states;
    dialogDelegate = delegate;
    view = new AnimationView();
    animation = Animation.load("conflictDialog_scrolling.animation", true);
    animationDelegate = new ConflictDialogAnimationDelegate();
    view.setDelegate(animationDelegate);

    // Needs animationDelegate and animation in place, because it builds rows through the delegate
    // and edits the loaded "content" sequence.
    setRowCount(states.size());
    view.setSequence(animation.getSequence("dialog open"));

    // The layer stays off the focus stack until doShow pushes it again.
    myLayer = FocusManager.getSharedManager().popLayer();

    setSize(Director.screenSize);
    addSubview(view);
    view.setPosition(AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, view.getSize(), Director.screenSize));
  }

  /**
   * Builds one row view per state and then resizes the "content" template, which holds two row
   * slots, "row0" and "row1". Their Y gap gives the spacing: with row0 at 10 and row1 at 70, dy is
   * 60, so four states add row2 at 130 and row3 at 190.
   */
  private void setRowCount(int count) {
    rows = new AnimationView[count];
    int i;
    for (i = 0; i < count; ++i)
      animationDelegate.makeGameView(i);

    AnimationSequence seq = animation.getSequence("content");
    AnimatedViewInfo row0 = seq.getView("row0");
    AnimatedViewInfo row1 = seq.getView("row1");
    float y0 = seq.getFloatProperty(row0, Property.POSITION_Y, 0);
    float dy = seq.getFloatProperty(row1, Property.POSITION_Y, 0) - y0;

    for (i = 2; i < count; ++i) {
      AnimatedViewInfo viewInfo = new AnimatedViewInfo(animation, "row" + i, row0.getType());
      seq.copyView(row0, viewInfo);
      seq.setProperty(viewInfo, Property.POSITION_Y, 0, (i * dy) + y0);
    }
    // With fewer than two states the extra template slots are removed, for example only "row1"
    // when count is 1.
    for (i = count; i < 2; ++i)
      seq.removeView(seq.getView("row" + i));

    // The height changes by (count - 2) * dy, so it shrinks when count is below two. Example: 4
    // rows with dy 60 add 120.
    seq.setHeight(seq.getHeight() + (count - 2) * dy);

  }

  /** 
   * Toggle whether conflict dialogs should be shown immediately or queued.  When dialogs become
   * allowed again, the current dialog is shown.
   */
  public static void setConflictDialogAllowed(boolean shouldBeAllowed) {
    // Acts only on a real change. Enabling shows the current dialog, and doShow does nothing if it
    // is already on screen.
    if (conflictDialogsCanShow != shouldBeAllowed) {
      conflictDialogsCanShow = shouldBeAllowed;
      if (shouldBeAllowed && currentDialog != null) {
        currentDialog.doShow();
      }
    }
  }

  /**
   * Put the dialog on the queue to be displayed to the user.  If there is already a dialog on the
   * screen, that one is closed and this one is shown once it has hidden.
   */
  public void show() {
    // A current dialog that was never displayed is replaced outright instead of being closed.
    if (currentDialog == null || currentDialog.shown == false) {
      // Clear out any dialogs that had been previously queued because they should have been shown
      //  if we're on the path to show them
      waitingDialogs.clear();
      currentDialog = this;
      if (conflictDialogsCanShow) {
        doShow();
      }
    } else {
      // This dialog waits for the current one's did-hide notification, which leads to
      // previousDialogDidHide and another call to show.
      waitingDialogs.add(this);
      NotificationCenter.getDefaultCenter().addObserver(this, "previousDialogDidHide", CONFLICT_DIALOG_DID_HIDE_NOTIFICATION, currentDialog);
      // Does nothing if the current dialog is already closing, but the observer registered above
      // still fires when that close finishes.
      currentDialog.close();
    }
  }

  /**
   * Close the currently-displayed dialog
   */
  public static void closeCurrentDialog() {
    // Observers are removed first so that no waiting dialog reappears when the current one posts
    // did-hide.
    for (ConflictDialog d : waitingDialogs) {
      NotificationCenter.getDefaultCenter().removeObserver(d);
    }
    waitingDialogs.clear();
    if (currentDialog != null) {
      currentDialog.close();
    }
  }

  private void doShow() {
    if (!shown) {
      shown = true;
      NotificationCenter.getDefaultCenter().postNotification(CONFLICT_DIALOG_WILL_SHOW_NOTIFICATION, this);
      Director.getKeyWindow().addSubview(this);

      // Restores the layer captured in the constructor so focus moves onto this dialog's buttons.
      FocusManager.getSharedManager().pushLayer(myLayer);
    }
  }

  /**
   * Reached only through the observer registered in show, which names this method by string.
   */
  @SuppressWarnings("unused")
  private void previousDialogDidHide(Notification note) {
    waitingDialogs.remove(this);
    // Only show this dialog while still signed in
    if (ServicesManager.getInstance().getSignedIn()){
      // currentDialog is already null by now, so this call takes the direct path and this dialog
      // becomes current.
      show();
    }
  }

  /**
   * Starts the close animation and removes the focus layer at once, so input leaves the dialog
   * immediately. Clearing currentDialog and removing the view wait until didFinishSequence.
   */
  private void close() {
    if (!animating) {
      animating = true;
      view.setSequence(animation.getSequence("dialog close"));
      FocusManager.getSharedManager().removeLayer(myLayer);
    }
  }

  /**
   * One instance serves the outer view, the scroll content view and every row view.
   */
  private class ConflictDialogAnimationDelegate extends AnimationDelegate {

    @Override
    public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
      if (sequence.getName().equals("dialog close")) {
        // Cleared before posting so that a waiting dialog's show, run from the notification, finds
        // no current dialog.
        currentDialog = null;
        NotificationCenter.getDefaultCenter().postNotification(CONFLICT_DIALOG_DID_HIDE_NOTIFICATION, ConflictDialog.this);
        removeFromParent();
      }
    }

    @Override
    public View willLoadView(AnimationView view, AnimatedViewInfo viewInfo) {
      // Replaces the "opponentImage" view with a PlayerImageView, which makeGameView relies on
      // when it casts.
      if (viewInfo.getIdentifier().equals("opponentImage"))
        return new PlayerImageView();
      return super.willLoadView(view, viewInfo);
    }

    @Override
    protected View createCustomView(String type, Dictionary customProperties, AnimationView animationView, AnimatedViewInfo viewInfo) {
      String id = viewInfo.getIdentifier();
      // Maps slot ids "row<N>" to the prebuilt row views, so "row3" gives index 3. An unparsable
      // suffix falls back to index 0.
      if (id.startsWith("row") && id.length() > 3) {
        return makeGameView(PropertyListFetcher.convertToInt(id.substring(3), 0));
      }

      return super.createCustomView(type, customProperties, animationView, viewInfo);
    }

    @Override
    protected void configureScrollViewContent(AnimationView view, AnimatedViewInfo content, ScrollView scrollView, Dictionary config) {
      // Created once; later calls reuse the same content view.
      if (scrollviewContent == null) {
        scrollviewContent = new AnimationView();
        scrollviewContent.setDelegate(this);
        scrollviewContent.setSequence(animation.getSequence("content"));
      }
      ConflictDialog.this.scrollView = scrollView;
      scrollView.setClippingEnabled(true);
      scrollView.getContentView().addSubview(scrollviewContent);
      // Sizing the content and then resetting the scroll size makes the scroll range follow the
      // height set in setRowCount.
      scrollView.getContentView().sizeToFit();
      scrollView.resetScrollSize();
    }

    /**
     * Each row loads its own copy of the row animation and configures it before setting the
     * sequence, so text, image swaps and view removals apply before the views are built.
     */
    private View makeGameView(int i) {
      if (rows[i] == null) {
        String rowInfoFilename = "resumeGameRow.animation";

        rows[i] = new AnimationView();

        Animation animation = Animation.load(rowInfoFilename, true);
        GameState game = statesInConflict.get(i);
        configureGameInfo(animation, game, i);
        rows[i].setDelegate(this);
        rows[i].setSequence(animation.getSequence("gameInfo"));

        if (game != null && game.getCurrentGameContext() != null && game.getCurrentGameContext().game() != null) {
          PlayerImageView pview = (PlayerImageView) rows[i].getViewWithID("opponentImage");
          if (pview != null)
            pview.setPlayer(game.getCurrentGameContext().game().getNonHumanPlayer());
        }

        // The tag stores the state index, which resume and focusOnRow read. configureGameInfo has
        // already renamed the button with the row suffix.
        rows[i].getView("button_resume" + i).tag = i;
      }
      return rows[i];
    }

    /**
     * Fills one row from a save. saveData, its series and that series' location are dereferenced
     * without checks.
     */
    private void configureGameInfo(Animation animation, GameState saveData, int row) {
      AnimationSequence sequence = animation.getSequence("gameInfo");
      String locationImage = saveData.getSeries().getLocation().getQuickplayImageName();
      if (locationImage != null) { // can be null
      	AnimationUtils.addSubstituteImage(animation, "location_quickplay_theDive.ctx", locationImage);
      } else {
    	  Asserts.CSAssert(false, "No location available for %s (%s)", saveData.getSeries(), saveData.getSeries().getLocation());
      }

      String device;
      // Shows "LOCAL SAVE" when the save's device ID matches this device's persistent ID;
      // otherwise the device name, or "OTHER SAVE" when that is null.
      if (ConcreteApplication.getConcreteApplication().getPersistentID().equals(saveData.getDeviceID()))
        device = "LOCAL SAVE";
      else {
        device = saveData.getDeviceName();
        if (device == null)
          device = "OTHER SAVE";
      }

      AnimationUtils.setProperty(animation, sequence, "local", Property.TEXT, device);
      AnimationUtils.setProperty(animation, sequence, "location", Property.IMAGE_NAME, locationImage);
      AnimationUtils.setProperty(animation, sequence, "tournamentName", Property.TEXT, saveData.getSeries().getSeriesDisplayName());
      Date date = saveData.getSaveDate();
      // The date is formatted with the default locale's short date and time styles; a missing date
      // shows an empty string.
      String info = (date != null) ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date) : "";
      AnimationUtils.setProperty(animation, sequence, "date", Property.TEXT, info);
      if (saveData.getTournament() != null) {
        TournamentResult tournamentResults = saveData.getTournamentResult();
        int playerIndex = tournamentResults.getPlayerIndex("human");
        int place = tournamentResults.getPlaceForPlayer(playerIndex);
        // Example: place 2 gives "2" plus its ordinal suffix plus " place".
        info = place + StringUtils.getOrdinalSuffix(place) + " place";
        AnimationUtils.setProperty(animation, sequence, "place", Property.TEXT, info);
      } else
        animation.removeView(animation.getView("place"));

      TournamentResult tournamentResult = saveData.getTournamentResult();
      int round;
      // Example: 600 points over 3 rounds shows "200.0 average". Without a result or played rounds
      // the view is removed.
      if (null != tournamentResult && (round = tournamentResult.getRoundsPlayed()) > 0) {
        AnimationUtils.setProperty(animation, sequence, "average", Property.TEXT,
            String.format("%.1f average", (float) tournamentResult.getScoreForPlayer(tournamentResult.getPlayerIndex("human"))
                / round));
      } else
        animation.removeView(animation.getView("average"));

      String currentSequenceType;
      GameContext gameContext = saveData.getCurrentGameContext();
      Game currentGame = (gameContext == null) ? null : gameContext.game();
      // No game in progress means the save is "betweenRounds"; a game with more than one player is
      // "elimination"; a single player is "pinfall".
      if (currentGame == null)
        currentSequenceType = "betweenRounds";
      else if (currentGame.getPlayerCount() > 1)
        currentSequenceType = "elimination";
      else
        currentSequenceType = "pinfall";
      AnimationUtils.setProperty(animation, sequence, "currentGameDetails", Property.SEQUENCE_NAME, currentSequenceType);
      AnimationSequence currentSequence = animation.getSequence(currentSequenceType);

      if (tournamentResult != null) {
        // The round in progress is one past the rounds played: 2 played shows "Round 3".
        info = "Round " + (tournamentResult.getRoundsPlayed() + 1);
        AnimationUtils.setProperty(animation, currentSequence, "round", Property.TEXT, info);
      } else
        animation.removeView(animation.getView("round"));

      if (currentGame != null) {
        Scores scores = currentGame.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer());
        // The frame index is zero-based, so index 4 shows "Frame 5".
        info = "Frame " + (scores.getFrame() + 1);
        AnimationUtils.setProperty(animation, currentSequence, "frame", Property.TEXT, info);

        info = "Score: " + scores.getScoreThroughFrame(9);
        AnimationUtils.setProperty(animation, currentSequence, "score", Property.TEXT, info);

        Player opponent = currentGame.getNonHumanPlayer();
        if (opponent != null) {
          AnimationUtils.setProperty(animation, currentSequence, "opponentName", Property.TEXT, opponent.getName());
          AnimationUtils.setProperty(animation, currentSequence, "proStatus", Property.TEXT, opponent.getSkillLevelName());
        }

      }

      // Gives each row's button a unique id and links up and down focus to its neighbours by id.
      // Only row 0 gets default focus.
      AnimatedViewInfo button = sequence.getView("button_resume");
      button.setIdentifier("button_resume" + row);
      Dictionary styles = sequence.getStaticConfig(button);
      styles.putString("nextUp", "button_resume" + (row - 1));
      styles.putString("nextDown", "button_resume" + (row + 1));
      styles.putBoolean("defaultFocus", (row == 0));
      sequence.setStaticConfig(styles, button);
    }

    /**
     * Only reacts when the item gains focus and the scroll view exists. Row 0 scrolls to the top,
     * and other rows scroll their view into sight.
     */
    private void focusOnRow(FocusNavigationItem focusItem) {
      if (focusItem.getHasFocus() && scrollView != null) {
        FocusLeaf leaf = (FocusLeaf) focusItem;
        int row = leaf.getView().tag;
        if (row == 0)
          scrollView.scrollToPage(0, 0, true);
        else if (row == rows.length)
          scrollView.scrollToPage(0, scrollView.getPageCountY(), true);
        else {
          View scrollToView = rows[row];
          if (scrollToView != null) {
            scrollView.scrollViewToVisible(scrollToView, true);
          }
        }
      }
    }

    /**
     * The animating guard ignores a second press during the close. The delegate receives the state
     * at the button's tag together with the full list.
     */
    private void resume(AbstractButton<AnimationButton> button) {
      if (!animating) {
        close();
        dialogDelegate.resolveConflict(ConflictDialog.this, statesInConflict.get(button.tag), statesInConflict);
      }
    }
  }

}
