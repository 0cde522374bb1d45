/*
 * Shows a full-screen dialog for a bowling ball award. It fills every sequence of its animation
 * with the message, the ball's name, the ball's bonus description for the save game and the ball's
 * icon, then centres the animation on the screen. Focusable content built in the constructor goes
 * into a focus layer that is detached and kept in myLayer until show() adds the view to the key
 * window and pushes that layer back. A close sequence ends with the view and its layer being
 * removed. Cloud-save notifications hide the dialog while its save is unavailable and show it
 * again when that same save game becomes current.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

public class FreeBallDialog extends View {
    private final SaveGame saveGame;
    private Animation animation;
    private AnimationView animationView;
    private FreeBallDialogAnimationDelegate delegate;
    /**
     * Focus layer that holds this dialog's content while it is off screen. show() pushes it and
     * each removal path removes it.
     */
    private FocusLayer myLayer;
    /**
     * Set only when a save-not-ready notice arrives while the dialog is in a window, so a dialog
     * that was never shown is not shown by a later save-ready notice.
     */
    private boolean restoreWhenSaveReady;

    public FreeBallDialog(SaveGame saveGame, BowlingBall ball, String message) {
        this.saveGame = saveGame;
        // A fresh layer is pushed so that anything registered with the focus manager while the
        // views are built goes into it rather than into the layer below.
        FocusManager.getSharedManager().pushLayer();
        animation = Animation.load("dialog_specialBall.animation", true);
        animationView = new AnimationView();
        setSize(Director.screenSize);

        delegate = new FreeBallDialogAnimationDelegate();
        animationView.setDelegate(delegate);
        configureAnimation(ball, message);
        animationView.setSequence(animation.getSequence("dialog open"));
        Point p = AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, animationView.getSize(), Director.screenSize);
        animationView.setPosition((int) p.x, (int) p.y);
        addSubview(animationView);
        // The layer is popped right after building, so the dialog takes no focus until show()
        // pushes it back.
        myLayer = FocusManager.getSharedManager().popLayer();
        // The method names given here match saveNotReady and saveReady below. Renaming either
        // method means changing these strings too.
        NotificationCenter.getDefaultCenter().addObserver(this, "saveNotReady", "SaveManagerCloudSaveNotReady", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "saveReady", "SaveManagerCloudSaveReady", null);
    }

    private void saveNotReady(Notification note) {
        Director.runOnMainThread(new Runnable() {

            public void run() {
                // getWindow() is non-null only while the view is attached. The check runs on the
                // main thread, together with the removal.
                restoreWhenSaveReady = getWindow() != null;
                if (restoreWhenSaveReady) {
                    removeFromParent();
                    FocusManager.getSharedManager().removeLayer(myLayer);
                }
            }

        });
    }

    private void saveReady(Notification note) {
        // The dialog comes back only if the save game that is now current is the one it was built
        // for. A save switched in meanwhile leaves it hidden, with the flag still set.
        if (restoreWhenSaveReady && saveGame == SaveManager.getInstance().getCurrentSaveGame()) {
            restoreWhenSaveReady = false;
            show();
        }
    }

    private void configureAnimation(BowlingBall ball, String message) {
        // Each text is written into every sequence, so the open and close sequences show the same
        // content.
        AnimationUtils.setPropertyInAllSequences(animation, "dialogText", AnimationSequence.Property.TEXT, message);
        AnimationUtils.setPropertyInAllSequences(animation, "ballName", AnimationSequence.Property.TEXT, ball.getName());
        // The bonus text depends on the save game as well as on the ball.
        AnimationUtils.setPropertyInAllSequences(animation, "ballStat", AnimationSequence.Property.TEXT, ball.getBonusDescription(saveGame));

        String ballImage = ball.getIconName();
        // The placeholder icon image in the animation file is swapped for this ball's icon.
        AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", ballImage);
        AnimationUtils.setPropertyInAllSequences(animation, "unlockedBallImage", AnimationSequence.Property.IMAGE_NAME, ballImage);
    }

    public void show() {
        // The view is added to the window before its focus layer is pushed back.
        Director.getKeyWindow().addSubview(this);
        FocusManager.getSharedManager().pushLayer(myLayer);
    }

    private class FreeBallDialogAnimationDelegate extends AnimationDelegate {

        /**
         * Replaces the current sequence with the close sequence. Removal waits for that sequence
         * to finish.
         */
        private void close() {
            animationView.setSequence(animation.getSequence("dialog close"));
        }

        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            // Only the end of the close sequence tears the dialog down. The end of the open
            // sequence leaves it on screen.
            if (sequence.getName().equals("dialog close")) {
                removeFromParent();
                FocusManager.getSharedManager().removeLayer(myLayer);
            }
        }

    }

}
