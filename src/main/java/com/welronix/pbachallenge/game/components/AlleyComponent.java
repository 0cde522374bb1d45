/*
 * Keeps the 3D alley view in step with the game controller's state. Before any active state it
 * makes sure the game's venue is loaded. When the venue package cannot be loaded, it vetoes the
 * transition and shows a download prompt. While a game is displayed it binds the ten pin models to
 * the physics pins and listens for pin swap and gild notifications; on the way back to an inactive
 * state it unbinds and resets them. Only one instance may exist at a time, tracked in a static
 * field set by the constructor and cleared on DISPOSED. addedToController must run before any
 * transition because most methods read controller.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.Preferences;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.Map;

public class AlleyComponent extends GameController.GameComponentAdapter {

    private final SaveGame saveGame;
    private GameController controller;

    /**
     * Guards setAlleyDisplayingGame so binding and observer registration happen once per change of
     * display state.
     */
    private boolean displayingGame;

    private static AlleyComponent currentAlleyComponent;

    public AlleyComponent(SaveGame aSaveGame) {
        saveGame = aSaveGame;
        Asserts.CSAssert(currentAlleyComponent == null);
        currentAlleyComponent = this;
    }

    @Override
    public void addedToController(GameController aController) {
        controller = aController;
    }

    @Override
    public boolean shouldTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
        // Active, non-disposed states need the game's venue in the view; a venue that differs and
        // cannot be loaded blocks the transition.
        if (!newState.isInactive() && newState != GameController.GameControllerState.DISPOSED) {
            AlleyView alley = getAlleyView();
            Location alleyLocation = controller.getGame().getLocation();
            if (alley.getAlleyLocation() != alleyLocation) {
                boolean locationLoaded = VenuePackageLoader.getInstance().canLoadLocation(alleyLocation);
                if(!locationLoaded) {
                    // The first callback abandons the game and returns to the menu root with a
                    // fresh MenuController.
                    new VenueDownloadPromptDialog(saveGame, alleyLocation, 0, new Runnable() {

                        @Override
                        public void run() {
                            saveGame.gameScene.getMainMenu().popToRoot();
                            saveGame.gameScene.getMainMenu().setOnScreen(true);
                            saveGame.gameScene.setController(new MenuController(saveGame));
                        }}, new Runnable() {

                        @Override
                        public void run() {
                            //call should transition again to load the venue.
                            controller.setState(newState);
                        }}).display();
                    // Returning false cancels this transition; the dialog's retry callback is what
                    // resumes it.
                    return false;
                }
            }
        }

        return super.shouldTransition(controller, oldState, newState);
    }

    @Override
    public void willTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
        if (!newState.isInactive() && newState != GameController.GameControllerState.DISPOSED) {
            AlleyView alley = getAlleyView();
            Location alleyLocation = controller.getGame().getLocation();
            // Blocks until the alley has loaded the game's venue before the oil is set.
            waitAlleyLoaded();
            // Only entering from an inactive state records the venue, so it is saved once per move
            // into active play rather than on every later transition.
            if(oldState.isInactive()) {
                Preferences.getSharedPreferences().set("gameLastVenue",alleyLocation.getIdentifier());
            }
            alley.setOil(controller.getGame().getOilPattern());
        }
    }

    @Override
    public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
        if (newState == GameController.GameControllerState.DISPOSED) {
            setAlleyDisplayingGame(false);
            AlleyView alley = getAlleyView();
            alley.removeAllParticles();
            // Releases the single-instance slot so a new AlleyComponent can be constructed.
            Asserts.CSAssert(currentAlleyComponent == this);
            currentAlleyComponent = null;
        } else {
            // Display binding only changes when crossing between inactive and active states;
            // active-to-active transitions keep the pins bound.
            if (oldState.isInactive() != newState.isInactive()) {
                setAlleyDisplayingGame(!newState.isInactive());
            }

            AlleyView alley = getAlleyView();

            if (newState == GameController.GameControllerState.PINS_COUNTED) {
                BowlingSimulation simulation = controller.getSimulation().getSimulation();
                int standingPins = simulation.getStandingPins();
                // Marks as knocked over every one of the ten pins for which Pins.getPin reports it
                // is no longer standing in the simulation's result.
                for (int i = 0; i < 10; i++) {
                    if (!Pins.getPin(standingPins, i)) {
                        alley.pinKnockedOver(i);
                    }
                }
            }
            if(newState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING) {
                updatePinVisibility();
            }
            if(newState == GameController.GameControllerState.GAME_OVER) {
                alley.setLightState(1);
            } else {
                // Light state is 3 once the current player has at least one ball recorded,
                // otherwise 1; for example, getBalls() of 0 gives 1 and 4 gives 3. GAME_OVER
                // always uses 1.
                alley.setLightState(controller.getGame().getScoresForPlayer(controller.getGame().getCurrentPlayer()).getBalls() != 0 ? 3 : 1);
            }
            alley.setPaused(newState.isPaused());
        }
    }

    public AlleyView getAlleyView() {
        return saveGame.gameScene.getAlley();
    }

    /**
     * If the view shows a different venue, the scene is switched to it immediately. When the
     * package cannot load, a download prompt with no callbacks is shown first. The method then
     * blocks on the view's own load.
     */
    public void waitAlleyLoaded() {
        AlleyView alley = getAlleyView();
        Location alleyLocation = controller.getGame().getLocation();

        if (alley.getAlleyLocation() != alleyLocation) {            
            boolean locationLoaded = VenuePackageLoader.getInstance().canLoadLocation(alleyLocation);
            if(!locationLoaded) {
                VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(saveGame, alleyLocation, null, null);
                alleyLocation = Location.getLocation("the_dive"); //fall back to a safe default venue if this one can't be loaded
            }
            controller.saveGame.gameScene.setLocationImmediately(alleyLocation);
        }

        alley.waitAlleyLoaded();
    }

    private void setAlleyDisplayingGame(boolean displayGame) {
        // No-op when the state is unchanged, which keeps notification observers from being added
        // twice.
        if (displayingGame != displayGame) {
            displayingGame = displayGame;

            setPinsBoundToPhysics(displayGame);

            AlleyView alley = getAlleyView();
            if(!displayGame) {
                // Leaving the game switches the camera to the menu animation for the current
                // venue.
                CameraController camera = alley.getCameraController();
                camera.setCurrentAnimation(camera.createMenuCameraAnimation(alley.getAlleyLocation()));
                alley.setLightState(1);
            } else {
                alley.setLightState(controller.getGame().getScoresForPlayer(controller.getGame().getCurrentPlayer()).getBalls() != 0 ? 3 : 1);
            }
            alley.setGameOnlyItemsVisible(displayGame);
        }
    }

    private void setPinsBoundToPhysics(boolean bind) {
        AlleyView alley = getAlleyView();
        if (bind) {
            BowlingSimulation simulation = controller.getSimulation().getSimulation();
            // Observers are registered by method name, so renaming pinsSwapped or pinsGilded
            // breaks these subscriptions; both listen to this simulation.
            NotificationCenter.getDefaultCenter().addObserver(this, "pinsSwapped", "PBBowlingSimulationPinsSwapped", simulation);
            NotificationCenter.getDefaultCenter().addObserver(this, "pinsGilded", "PBBowlingSimulationPinsGilded", simulation);
            for (int i = 0; i < 10; i++) {
                PinModel model = alley.getPin(i);
                Pin pin = simulation.getBowlingPin(i);
                model.setGilded(pin.isGilded());
                // Pins that are standing or added are visible. The model takes the physics
                // transform, then the physics pin is given the model's motion state.
                model.setVisible(simulation.isPinStanding(i) || simulation.isPinAdded(i));
                model.updateFromPhysics(pin);
                pin.setMotionState(model.getMotionState(true));
            }
        } else {
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBBowlingSimulationPinsSwapped", null);
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBBowlingSimulationPinsGilded", null);
            // Unbound models go back to their rack positions with rotation reset, visible and not
            // gilded.
            for (int i = 0; i < 10; i++) {
                PinModel model = alley.getPin(i);
                model.resetRotation();
                model.setPosition(Pins.getPinCenter(i));
                model.setVisible(true);
                model.setGilded(false);
            }
        }
    }

    private void updatePinVisibility() {
        AlleyView alley = getAlleyView();
        // After a bowl only the pins the rules will reset are shown.
        int pins = controller.getRules().getPinsToReset();
        for(int i = 0; i < 10; i++) {
            PinModel pin = alley.getPin(i);
            pin.setVisible(Pins.getPin(pins, i));
        }
    }

    public void updatePinFromPhysics(int i) {
        AlleyView alley = getAlleyView();
        PinModel model = alley.getPin(i);
        Pin pin =  controller.getSimulation().getSimulation().getBowlingPin(i);
        model.updateFromPhysics(pin);
    }


    /**
     * Resyncs all ten gild flags from the simulation, ignoring the notification's contents.
     */
    void pinsGilded(Notification note) {
        AlleyView alley = getAlleyView();
        BowlingSimulation simulation = controller.getSimulation().getSimulation();
        for(int i = 0; i < 10; i++) {
            PinModel pin = alley.getPin(i);
            pin.setGilded(simulation.getBowlingPin(i).isGilded());
        }
    }

    void pinsSwapped(Notification note) {
        AlleyView alley = getAlleyView();
        Map<String, ?> userInfo = note.getUserInfo();
        // Missing entries become -1, so a swap needs both. For example, pin1 2 and pin2 5 swaps
        // models 2 and 5, while a lone pin1 does nothing.
        int pin1 = PropertyListFetcher.convertToInt(userInfo.get("pin1"), -1);
        int pin2 = PropertyListFetcher.convertToInt(userInfo.get("pin2"), -1);
        if (pin1 != -1 && pin2 != -1) {
            alley.swapPins(pin1, pin2);
        }
    }
}
