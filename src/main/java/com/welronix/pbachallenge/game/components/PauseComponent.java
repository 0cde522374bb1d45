/*
 * Manages pausing a game. It shows a pause button and listens for escape presses and app
 * backgrounding only in states where pausing is allowed, and it shows or hides the pause screen to
 * match whether the controller's state is paused. Pause and resume move the controller to the
 * paused or unpaused variant of its current state, and the resulting didTransition updates both
 * the screen and the allowed flag. As the pause screen's delegate, it also handles forfeit.
 * addedToController must run before any transition, because the stored controller is used
 * throughout.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.PauseScreen;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;

public class PauseComponent extends GameController.GameComponentAdapter implements PauseScreen.PauseScreenDelegate {
    private PauseScreen pauseScreen;

    private EventHandler pauseFromEscapeKeyListener = new EventHandlerAdapter() {
        @Override
        public boolean unhandledEscapePressed(KeyEvent event) {
            // On the TV variant, escape pauses only when focus is at the root layer, so an escape
            // inside a nested focus layer is left unhandled. Other variants always pause, and
            // returning true marks the key as consumed.
            if (!MainApplication.getMainApplication().isTVVariant()
                    || FocusManager.getSharedManager().getCurrentLayer() == FocusManager.getSharedManager()
                            .getRootLayer()) {
                pause();
                return true;
            }
            return false;
        }
    };

    private View pauseButtonHolder;
    /**
     * Holds the pause button in the scene's PAUSE_BUTTON layer, so the whole holder can be added
     * and removed as one view.
     */
    class PauseButtonHolderView extends View implements GameScene.GameSceneView {
        private PauseButtonHolderView() {
            AnimationButton pauseButton = new AnimationButton("button_pause.animation");
            pauseButton.setID("button_pause");
            // The button calls this component's pause method, looked up by name.
            pauseButton.setTarget(PauseComponent.this, "pause");
            addSubview(pauseButton);
            // Pins the holder to the right screen edge, just below the tall top bar, sized exactly
            // to the button.
            setPositionAndSize(Director.screenSize.width - pauseButton.getWidth(), TopBar.getSharedTopBar()
                    .getTallHeight(), pauseButton.getWidth(), pauseButton.getHeight());
        }

        @Override
        public GameScene.GameSceneLayers getGameSceneLayer() {
            return GameScene.GameSceneLayers.PAUSE_BUTTON;
        }

    }

    private boolean pauseScreenVisible;
    private boolean pauseAllowed;
    private GameController controller;

    public PauseComponent() {
        pauseButtonHolder = new PauseButtonHolderView();
        if (MainApplication.getMainApplication().isTVVariant()) {
            // On TV the button is fully transparent but is still added to the scene whenever
            // pausing is allowed, so escape is the way to pause there.
            pauseButtonHolder.setOpacity(0);
        }
    }

    @Override
    public void addedToController(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void didTransition(GameController controller, GameController.GameControllerState oldState,
            GameController.GameControllerState newState) {
        // Visibility of the pause screen tracks isPaused directly.
        setPauseScreenVisible(newState.isPaused());
        // Pausing is allowed only in states that are not paused, not inactive, and not NEW_GAME,
        // GAME_OVER or DISPOSED, so entering pause removes the button and both listeners.
        setPausingAllowed(!newState.isPaused() && !newState.isInactive()
                && newState != GameController.GameControllerState.NEW_GAME
                && newState != GameController.GameControllerState.GAME_OVER
                && newState != GameController.GameControllerState.DISPOSED);
    }

    private void setPausingAllowed(boolean canPause) {
        // The change guard keeps the add and remove calls paired, so the handler and app-pause
        // runnable are never registered twice.
        if (pauseAllowed != canPause) {
            pauseAllowed = canPause;
            GameScene gameScene = controller.saveGame.gameScene;
            if (pauseAllowed) {
                gameScene.addSubview(pauseButtonHolder);
                gameScene.addEventHandler(pauseFromEscapeKeyListener);
                // Backgrounding the app during play then pauses the game through pauseOnAppPause.
                ConcreteApplication.getConcreteApplication().runBeforePause(pauseOnAppPause);
            } else {
                pauseButtonHolder.removeFromParent();
                gameScene.removeEventHandler(pauseFromEscapeKeyListener);
                ConcreteApplication.getConcreteApplication().removeRunnableListener(pauseOnAppPause);
            }
        }
    }

    private void setPauseScreenVisible(boolean visible) {
        if (pauseScreenVisible != visible) {
            pauseScreenVisible = visible;
            // The screen is created on first use and reused afterwards, with this component as its
            // delegate for resume and forfeit.
            if (pauseScreen == null) {
                pauseScreen = new PauseScreen(controller.saveGame);
                pauseScreen.setDelegate(this);
            }
            if (pauseScreenVisible) {
                pauseScreen.displayInParent(controller.saveGame.gameScene, controller, TopBar.getSharedTopBar(),
                        controller.getScoreCard().getScoreCard());
            } else {
                pauseScreen.instantlyHidePauseScreen();
            }
        }
    }

    private Runnable pauseOnAppPause = new Runnable() {
        @Override
        public void run() {
            // Posting to the main thread keeps the controller's state change on that thread,
            // whichever thread runs the before-pause callbacks.
            Director.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    pause();
                }
            });
        }
    };

    public void pause() {
        // setState then drives didTransition, which shows the pause screen and withdraws the pause
        // button.
        controller.setState(controller.getState().getStatePaused(true));
    }

    @Override
    public void resume() {
        controller.setState(controller.getState().getStatePaused(false));
    }

    @Override
    public void forfeit() {
        // The series is recorded as forfeited before disposal, so the DISPOSED transition sees the
        // finished state.
        controller.saveGame.gameStates.finishGameSeries(controller.getGameState(),
                GameState.GameFinishReason.FORFEITED);
        controller.setState(GameController.GameControllerState.DISPOSED);
        MainApplication.getMainApplication().setCurrentGameController(null);
    }
}
