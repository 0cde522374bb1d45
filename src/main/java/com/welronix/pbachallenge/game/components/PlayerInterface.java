/*
 * Base per-player component that maps the controller's state to an interface mode and drives the
 * camera for this player's throws. Before each transition it sets the mode from the target state
 * when the game's current player is this player, otherwise NONE, and it calls the
 * didChangeInterfaceMode hook only on a real change. After a transition it starts a follow-ball
 * camera on SETUP to BOWLING and a post-bowl camera on BOWLING to RAKE_ADDED. When added while its
 * player is the bowler, it becomes the hook delegate once a transition is possible and catches up
 * the camera later. It also answers the simulation and hook delegate queries and applies ball
 * changes posted for its player.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

public class PlayerInterface extends GameController.GameComponentAdapter implements
        BowlingSimulationComponent.Delegate, HookIndicatorComponent.Delegate {
    private GameController controller;
    private Player player;
    /**
     * Set when this interface is added while its player is the bowler. It is cleared only after a
     * catch-up camera animation is applied, so the catch-up happens at most once.
     */
    private boolean setupCameraActionsWhenActivated;

    private Mode interfaceMode = Mode.NONE;

    public PlayerInterface(Player player) {
        this.player = player;

        // The observer is filtered to this player object and removed again in
        // removedFromController.
        NotificationCenter.getDefaultCenter().addObserver(this, "ballChanged", "PBAPlayerBallChanged",
                player);
    }

    @Override
    public void addedToController(GameController controller) {
        this.controller = controller;

        if (controller.getBowlingPlayer() == player) {
            setupCameraActionsWhenActivated = true;
            // The hook delegate is assigned later, once the controller reports that a state
            // transition is possible.
            controller.runWhenStateTransitionPossible(new Runnable() {

                @Override
                public void run() {
                    PlayerInterface.this.controller.getHook().setDelegate(PlayerInterface.this);
                }
            });
        }
    }

    @Override
    public void removedFromController(GameController controller) {
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    @Override
    public void willTransition(GameController controller, GameController.GameControllerState fromState,
            GameController.GameControllerState toState) {
        // The mode follows the game's current player, and every other interface is forced back to
        // NONE.
        if (controller.getGame().getCurrentPlayer() == player) {
            setInterfaceMode(getModeForState(toState));
            controller.getSounds().getSounds().currentPlayer = player;
        } else {
            setInterfaceMode(Mode.NONE);
        }
    }

    @Override
    public void didTransition(GameController controller, GameController.GameControllerState fromState,
            GameController.GameControllerState toState) {
        if (controller.getGame().getCurrentPlayer() == player) {
            if (fromState == GameController.GameControllerState.BOWLING
                    && toState == GameController.GameControllerState.RAKE_ADDED) {
                // After a throw, this player's turn gets the post-bowl camera, e.g. BOWLING to
                // RAKE_ADDED.
                controller.getAnimations().setCurrentCameraAnimation(createPostBowlAnimation());
            }

            if (fromState == GameController.GameControllerState.SETUP
                    && toState == GameController.GameControllerState.BOWLING) {
                controller.getAnimations().setCurrentCameraAnimation(createBowlingAnimation());
            }

            if (setupCameraActionsWhenActivated) {
                CameraController.CameraAnimation cameraAction = null;
                GameController.GameControllerState state = controller.getState();

                // BOWLING gets the follow-ball camera, and RAKE_ADDED or SWEEP_PINS get the
                // post-bowl camera. Any other state leaves the flag set, so the catch-up retries
                // on the next transition.
                if (state == GameController.GameControllerState.BOWLING) {
                    cameraAction = createBowlingAnimation();
                }
                if (state == GameController.GameControllerState.RAKE_ADDED
                        || state == GameController.GameControllerState.SWEEP_PINS) {
                    cameraAction = createPostBowlAnimation();
                }
                if (cameraAction != null) {
                    setupCameraActionsWhenActivated = false;
                    controller.getAnimations().setCurrentCameraAnimation(cameraAction);
                }
            }
        }
    }

    public Player getPlayer() {
        return player;
    }

    public GameController getController() {
        return controller;
    }

    public Mode getInterfaceMode() {
        return interfaceMode;
    }

    /**
     * Hook for subclasses, called only when the mode actually changes and after the new mode is
     * stored.
     */
    protected void didChangeInterfaceMode(Mode oldMode, Mode newMode) {

    }

    protected CameraController.CameraAnimation createBowlingAnimation() {
        CameraController cameraController = getController().getAlley().getAlleyView().getCameraController();
        return cameraController.createFollowBallCameraAnimation(
                CameraController.FollowBallAnimationStyle.ZOOM_FROM_RIGHT,
                getController().getBallController().getBallDisplayer());
    }

    protected CameraController.CameraAnimation createPostBowlAnimation() {
        return controller.getAlley().getAlleyView().getCameraController().createPostAIBowlCameraAnimation();
    }

    /**
     * RAKE_ADDED still counts as BOWLING mode, and every state not listed maps to NONE.
     */
    private static Mode getModeForState(GameController.GameControllerState state) {
        Mode mode;
        switch (state) {
        case SETUP:
            mode = Mode.SETUP;
            break;
        case BOWLING:
            mode = Mode.BOWLING;
            break;
        case RAKE_ADDED:
            mode = Mode.BOWLING;
            break;
        default:
            mode = Mode.NONE;
            break;
        }
        return mode;
    }

    private void setInterfaceMode(Mode newMode) {
        Mode oldMode = this.interfaceMode;
        if (oldMode != newMode) {
            this.interfaceMode = newMode;
            didChangeInterfaceMode(oldMode, newMode);
        }
    }

    @Override
    public float getCurrentHookInput() {
        // The base interface supplies no hook input.
        return 0;
    }

    @Override
    public float getCurrentBallSpeed() {
        Ball physicsBall = controller.getSimulation().getSimulation().getPhysicsBall();
        // The physics ball writes its linear velocity into the array; the speed is its length,
        // e.g. (3, 0, 4) gives 5.
        float[] linearVelocity = new float[] { 0, 0, 0 };
        physicsBall.getLinearVelocity(linearVelocity);
        return new Point3D(linearVelocity[0], linearVelocity[1], linearVelocity[2]).getMagnitude();
    }

    @Override
    public boolean isHookActive() {
        GameController.GameControllerState state = controller.getState();
        // Compares the basic form of the state, so any variant whose basic state is BOWLING counts
        // as active.
        return state.getStateBasic() == GameController.GameControllerState.BOWLING;
    }

    @Override
    public float getHookRating() {
        return 0;
    }

    protected void ballChanged(final Notification note) {
        // Off the main thread, the same notification is re-posted to the main thread and handled
        // there.
        if (Director.isMainThread()) {
            // A ball change outside SETUP mode is ignored and not queued for later.
            if (getInterfaceMode() == Mode.SETUP) {
                // The new ball comes from the notification's "ball" entry, and the hook rating
                // display is refreshed for it.
                getController().getBallController().setCurrentBall((BowlingBall) note.getUserInfo().get("ball"));
                getController().getHook().updateHookRatingDisplay();
            }
        } else {
            Director.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    ballChanged(note);
                }
            });
        }
    }

    @Override
    public boolean shouldSkip(BowlingSimulationComponent simulation) {
        // The simulation is skipped while the rake is being added.
        if (controller.getState() == GameController.GameControllerState.RAKE_ADDED) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldUpdateSimulation(BowlingSimulationComponent simulation, float dt) {
        return true;
    }

    public enum Mode {
        NONE, SETUP, BOWLING
    }
}
