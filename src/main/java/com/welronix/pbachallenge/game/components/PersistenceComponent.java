/*
 * Ties a game controller's state changes to saving and disposal. It triggers a full save on
 * entering pause, on leaving NEW_GAME and on reaching GAME_OVER, and it marks the game dirty when
 * a throw starts. It observes the game state's notifications to have the controller write its
 * component data when saving, and to dispose the game on the main thread when invalidated. On
 * disposal it drops its observers, explains a remote finish or update to the player, and returns
 * the scene to the main menu unless the game was already inactive.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

public class PersistenceComponent extends GameController.GameComponentAdapter {
    private GameController controller;

    @Override
    public void addedToController(GameController controller) {
        this.controller = controller;

        GameState gameState = controller.getGameState();
        // Both observers are filtered to this controller's own game state object and dispatch to
        // methods by name.
        NotificationCenter.getDefaultCenter().addObserver(this, "promptGameControllerToSaveComponents",
                "PBAGameStateSaving", gameState);
        NotificationCenter.getDefaultCenter().addObserver(this, "disposeInvalidatedGame",
                "PBAGameStateInvalidated", gameState);
    }

    @Override
    public void willTransition(GameController controller, GameController.GameControllerState fromState,
            GameController.GameControllerState toState) {
        // Only the edge into pause counts, so moving between paused states does not save again.
        if ((toState.isPaused() && !fromState.isPaused()) || fromState == GameController.GameControllerState.NEW_GAME
                || toState == GameController.GameControllerState.GAME_OVER) {
            // SaveManager's saveData is invoked by name on the main thread.
            Director.runOnMainThread(new ReflectionUtils.MethodRunner(SaveManager.getInstance(), "saveData"));
        } else if (fromState == GameController.GameControllerState.SETUP
                && toState == GameController.GameControllerState.BOWLING) {
            controller.getGame().markDirty();
        }
    }

    @Override
    public void didTransition(GameController controller, GameController.GameControllerState fromState,
            GameController.GameControllerState toState) {
        // All observers are dropped on disposal, so no later notification reaches a disposed
        // controller.
        if (toState == GameController.GameControllerState.DISPOSED) {
            NotificationCenter.getDefaultCenter().removeObserver(this);
        }
        // Disposal right after AFTER_GAME_OVER skips both the messages and the return to the menu.
        if (toState == GameController.GameControllerState.DISPOSED
                && fromState != GameController.GameControllerState.AFTER_GAME_OVER) {
            switch (controller.getGameState().getValidity()) {
            case FINISHED_REMOTELY:
                AnimationDialog.showDialog(controller.saveGame, "Game Completed",
                        "You finished the game you were playing on another device.", "Game Completed", "OK", null);
                break;
            case UPDATED:
                AnimationDialog.showDialog(controller.saveGame, "Game Updated",
                        "Game progress saved on another device has been loaded.", "Game Updated", "OK", null);
                break;
            case VALID:
                // A valid game being disposed must no longer be the save's current state, unless
                // the save itself is inactive.
                Asserts.CSAssert(controller.saveGame.gameStates.getCurrentState() != controller.getGameState()
                        || !controller.saveGame.isActive());
                break;
            }

            // If the game was already inactive, the menu and scene controller are left as they
            // are.
            if (!fromState.isInactive()) {
                controller.saveGame.gameScene.getMainMenu().popToRoot();
                controller.saveGame.gameScene.getMainMenu().setOnScreen(true);
                controller.saveGame.gameScene.setController(new MenuController(controller.saveGame));
            }
        }
    }

    void promptGameControllerToSaveComponents(Notification note) {
        // Once the game is over or disposed, saving notifications no longer rebuild component save
        // data.
        if (controller.getState() == GameController.GameControllerState.GAME_OVER
                || controller.getState() == GameController.GameControllerState.DISPOSED) {
            return;
        }

        controller.createSaveData();
    }

    void disposeInvalidatedGame(Notification note) {
        // The dispose transition is posted to the main thread rather than run inside the
        // notification callback.
        Director.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                controller.setState(GameController.GameControllerState.DISPOSED);
            }
        });
    }
}
