/*
 * Base for ball roll views driven by keys rather than touch. It puts an invisible focus leaf for
 * itself into the root focus layer and makes it the default focus. When focus arrives it pushes
 * itself as a key view, resets the ball and asks the window to send it key events; when focus
 * leaves it pops itself and calls the cancelUpdates hook. moveBall turns a step into a lateral
 * ball position, and switchToScreenNavigation moves focus to the HUD item that matches the current
 * ball.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.ui.InteractiveControlsTutorial;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Window;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Log;

public abstract class NonTouchScreenBallRollView extends BallRollView {
    public final SaveGame saveGame;
    private FocusLeaf myItem;
    /**
     * Keeps the push and the pop to one each, however many times focusChanged runs.
     */
    private boolean keyViewOnStack = false;
    protected InteractiveControlsTutorial arrowsView;
    
    public NonTouchScreenBallRollView(SaveGame saveGame, AlleyView alleyView) {
        super(alleyView);
        this.saveGame = saveGame;
        myItem = new FocusLeaf("ballRollView");
        myItem.setView(this);
        myItem.setFocusStyle(FocusableItem.Style.INVISIBLE);
        myItem.setTarget(this);
        // The focus leaf calls focusChanged on this view by name.
        myItem.setOnFocusChanged("focusChanged");
        
        arrowsView = new InteractiveControlsTutorial(saveGame, null);
    }
    
    protected boolean moveBall(float directionAndMagnitude) {
        float position = delegate.getBallPosition();
        // Maps lane position to 0..1, with the centre at 0.5. At the centre a step of 1 gives
        // 0.505, which is placed at 0.005 × LANE_WIDTH.
        float originalPercent = (position / Lane.LANE_WIDTH) + 0.5f;
        float newPercent = originalPercent + directionAndMagnitude * 0.005f;
        if (newPercent > 1) {
            newPercent = 1;
        } else if (newPercent < 0) {
            newPercent = 0;
        }

        // The delegate is called only on a real change; at either edge this returns false.
        if (newPercent != originalPercent) {
            delegate.ballPositioned((newPercent - 0.5f) * Lane.LANE_WIDTH);
            return true;
        }
        return false;
    }

    @Override
    public void didMoveFromWindow(Window oldWindow) {
        if (getWindow() != null) {
            // focusChanged runs as soon as the view is attached and again after 0.6 s.
            addAction(new CallFunctionAction(this, "focusChanged").thenWait(0.6f).thenRun(this, "focusChanged"));
        }
    }

    private void focusChanged() {
        if (myItem.getHasFocus()) {
            if (!keyViewOnStack) {
                saveGame.gameScene.pushKeyView(this);
                keyViewOnStack = true;
            }
            delegate.resetBall();
            Window window = getWindow();
            if (window != null) {
                window.setSendKeyEvents(this, true);
            } else {
                Log.w("Window null when we were asked to steal key events.");
            }
        } else {
            if (keyViewOnStack) {
                keyViewOnStack = false;
                saveGame.gameScene.popKeyView(this);
            }
            // Lets subclasses stop repeating input once focus is gone.
            cancelUpdates();
        }
    }

    protected void cancelUpdates() {}

    protected void switchToScreenNavigation() {
        // Below experience level 2 nothing happens, and focus stays here.
        if (saveGame.experienceManager.getLevel() >= 2) {
            BowlingBall ball = delegate.getBall();
            String target = null;
            if (ball instanceof SpecialBall) {
                // A special ball targets its index in the special-ball list; otherwise the five
                // favourite slots are checked by identity, and "hud" is the fallback.
                int index = CollectionUtilities.indexOfInstance(BowlingBall.getSpecialBalls(), ball);
                if (index >= 0) {
                    target = "specialball" + index;
                }
            }
            if (target == null) {
                for (int i = 0; i < 5; i++) {
                    BowlingBall possibility = saveGame.favorites.getBallForSlot(i);
                    if (ball == possibility) {
                        target = "favorite" + i;
                        break;
                    }
                }
            }
            if (target == null) {
                target = "hud";
            }
            FocusManager.getSharedManager().getCurrentLayer().setFocus(target, FocusDisplayer.NavigationType.PROGRAMMATIC);
        }
    }

    @Override
    public void updateCoordinates() {
        // Each call registers the leaf in the root layer, makes it the default and focuses it
        // without animation.
        FocusLayer layer = FocusManager.getSharedManager().getRootLayer();

        layer.addFocusItem(myItem);
        layer.setDefaultFocus(myItem);
        layer.setFocus(myItem, FocusDisplayer.NavigationType.PROGRAMMATIC, false);
    }
}
