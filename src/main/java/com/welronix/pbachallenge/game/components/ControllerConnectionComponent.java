/*
 * Pauses play when the gamepad goes away during a state that needs input, and resumes when one
 * comes back or the player picks Ignore. Connection is tracked through attach and detach
 * notifications plus joystick events on the game scene, all registered when the component is
 * added. A detach pauses the current input state, or only flags it while inactive. didTransition
 * later turns a flagged entry into a basic input state into its paused form and shows the
 * reconnect dialog, while shouldTransition blocks unpausing meanwhile. resumeGame clears the flag
 * and unpauses unless the player had already paused.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/** Pauses the game when the game controller gets disconnected.
 */
public class ControllerConnectionComponent extends GameController.GameComponentAdapter {
    /** Returns true for states where the player is being asked to interact with something onscreen */
    private static boolean stateSuppliesInput(GameController.GameControllerState state) {
        // Only BOWLING and SETUP qualify; callers pass getStateBasic() where the state may be a
        // paused or inactive variant.
        return state == GameController.GameControllerState.BOWLING || state == GameController.GameControllerState.SETUP;
    }
    
    private GameController controller;
    private EventHandler gamepadEventHandler;
    private boolean hasGamepad; // True if controller currently connected
    /**
     * Becomes false only when the player picks Ignore. While it is false, a disconnect or entry
     * into input causes no pause until a joystick event or connection sets it again.
     */
    private boolean hadGamepad; // True if controller had been connected at some point in the past
    private boolean pausedBecauseOfGamepadDisconnected;
    private boolean alsoPausedNormally; // If controller disconnected while the game was also paused
    private AnimationDialog reconnectGamepadDialog;
    
    
    @Override
    public void addedToController(GameController controller) {
        this.controller = controller;
        hasGamepad = GamePad.getDefaultGamePad() != null;
        hadGamepad = hasGamepad;
        NotificationCenter.getDefaultCenter().addObserver(this, "gamepadConnected", "CSGamePadAttached", null);
        // The detach observer is tied to the current default gamepad; if none exists yet,
        // gamepadConnected registers it later.
        if (hasGamepad()) {
            NotificationCenter.getDefaultCenter().addObserver(this, "gamepadDisconnected", "CSGamePadDetached", GamePad.getDefaultGamePad());
        }

        gamepadEventHandler = new EventHandlerAdapter() {
            @Override
            public boolean joystickEvent(JoystickEvent event) {
                // Any joystick input counts as proof that a gamepad is present and resumes a
                // disconnect pause.
                gamepadEventOccured(event.getGamePad());
                return false;
            }
        };
        controller.saveGame.gameScene.addEventHandler(gamepadEventHandler);
    }
    
    @Override
    public void removedFromController(GameController controller) {
        this.controller = null;
        NotificationCenter.getDefaultCenter().removeObserver(this);
        controller.saveGame.gameScene.removeEventHandler(gamepadEventHandler);
    }
    
    @Override
    public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
        // While paused because of a gamepad disconnect, don't allow unpausing into an active state
        // unless the transition comes from an inactive state.
        if (!newState.hasMultipleStates() || newState.isInactive() || !pausedBecauseOfGamepadDisconnected || newState != newState.getStatePaused(false))
            return true;
        
        return oldState.isInactive();
    }
    
    @Override
    public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
        if (newState == GameControllerState.GAME_OVER || newState == GameControllerState.DISPOSED) {
            // Unregistering here sets controller to null, so later detach callbacks no longer
            // pause a finished game.
            removedFromController(controller);
        }
    }
    
    @Override
    public void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
        // Drops the flag when a pause transition is canceled, so the game is not left waiting for
        // a pause that never happened.
        if (pausedBecauseOfGamepadDisconnected && newState.isPaused()) {
            pausedBecauseOfGamepadDisconnected = false;
        }
    }
    
    @Override
    public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
        // Cleared on every completed transition, so it only describes the state that was current
        // when the detach arrived.
        alsoPausedNormally = false;
        if (!newState.hasMultipleStates())
            return;
        
        // Only entering an input state from a non-input state starts a pause here, for example
        // SETUP entered after the previous ball's sweep.
        boolean goingIntoInput = !stateSuppliesInput(oldState) && stateSuppliesInput(newState);
        if (!pausedBecauseOfGamepadDisconnected && goingIntoInput && hadGamepad && !hasGamepad()) {
            // We're starting into a state where controller input is needed, but there isn't one
            pausedBecauseOfGamepadDisconnected = true;
        }
        
        if (pausedBecauseOfGamepadDisconnected) {
            // A paused state shows the dialog after 0.25 s. An unpaused basic input state is
            // switched to its paused form, which comes back through here and shows the dialog.
            if (newState.isPaused()) {
                showReconnectDialog(true);
            } else if ((oldState.isInactive() || !oldState.isPaused()) && newState == newState.getStateBasic() && stateSuppliesInput(newState)) {
                // If this state supplies input, switch to a paused state
                controller.setState(newState.getStatePaused(true));
            }
        }
    }
    
    /** Returns true if a gamepad is known to be connected or one is currently available
     */
    private boolean hasGamepad() {
        // The field can lag behind the device list, so the live default gamepad is also checked.
        return hasGamepad || GamePad.getDefaultGamePad() != null;
    }
    
    private void showReconnectDialog(boolean afterDelay) {
        Director.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The null check keeps a single dialog open; the field is cleared when the dialog
                // closes.
                if (reconnectGamepadDialog == null) {
                    reconnectGamepadDialog = AnimationDialog.createDialog(controller.saveGame, "Controller Disconnected", "Your game controller has been disconnected. Check your Bluetooth connection.", "Connect a controller to continue", null, "Ignore");
                    reconnectGamepadDialog.showNonModal(new Runnable() {
                        @Override
                        public void run() {
                            DialogView.DialogResult result = reconnectGamepadDialog.getResult();
                            // DISMISSED follows resumeGame closing the dialog on reconnect. Any
                            // other result is Ignore, which forgets the gamepad and resumes.
                            if (result == DialogView.DialogResult.DISMISSED) { // Connected gamepad
                            } else { // Ignore
                                hasGamepad = hadGamepad = false;
                                resumeGame();
                            }
                            
                            reconnectGamepadDialog = null;
                        }
                    });
                }
            }
        }, afterDelay ? 0.25f : 0.0f);
    }
    
    private void resumeGame() {
        if (reconnectGamepadDialog != null) {
            reconnectGamepadDialog.dismiss();
        }
        pausedBecauseOfGamepadDisconnected = false;
        // If the player had paused before the disconnect, the game stays paused.
        if (!alsoPausedNormally)
            controller.setState(controller.getState().getStatePaused(false));
        alsoPausedNormally = false;
    }
    
    private void gamepadEventOccured(GamePad gamePad) {
        hadGamepad = true;
        if (pausedBecauseOfGamepadDisconnected && controller.getState().isPaused()) {
            resumeGame();
        }
    }
    
    void gamepadConnected(Notification note) {
        // Acts only when GamePad reports no default gamepad, watching the attached object for its
        // own detach.
        if (GamePad.getDefaultGamePad() == null) {
            hasGamepad = true;
            hadGamepad = true;
            NotificationCenter.getDefaultCenter().addObserver(this, "gamepadDisconnected", "CSGamePadDetached", note.getObject());
            
            Director.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (controller != null && pausedBecauseOfGamepadDisconnected) {
                        resumeGame();
                    }
                }
            });
        }
    }
    
    void gamepadDisconnected(Notification note) {
        // Each detach observer is removed for its own gamepad, so a later connection must register
        // a fresh one.
        NotificationCenter.getDefaultCenter().removeObserver(this, "CSGamePadDetached", note.getObject());
        Director.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hasGamepad = false;
                GameControllerState state = controller != null ? controller.getState() : null;
                // controller is null after removal, and the state is reduced to its basic form
                // before the input check.
                if (controller != null && hadGamepad && stateSuppliesInput(state.getStateBasic())) {
                    // Pause because of gamepad disconnect
                    // Use the currently input-requiring state, pausing if necessary.
                    if (state.isPaused()) {
                        // Records whether the player had paused first, so resumeGame leaves such a
                        // pause in place.
                        alsoPausedNormally = !pausedBecauseOfGamepadDisconnected;
                        pausedBecauseOfGamepadDisconnected = true;
                        showReconnectDialog(false);
                    } else if (state.isInactive()) {
                        // When we resume, we'll go to the paused version of the state we're currently in.
                        pausedBecauseOfGamepadDisconnected = true;
                    } else {
                        // An active input state is paused directly; didTransition then shows the
                        // reconnect dialog.
                        pausedBecauseOfGamepadDisconnected = true;
                        controller.setState(state.getStatePaused(true));
                    }
                }
            }
        });
    }
}
