/*
 * Plays a computer opponent's turn without user input. The turn starts when the controller enters
 * SETUP and the current player is this interface's player. The bowl is then deferred until the
 * controller allows another state change and run on the main thread. There the interface becomes
 * the simulation delegate, the player picks a shot against the standing pins and oil pattern, its
 * ball is loaded and prepared, the simulation bowls, and the state moves to BOWLING.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.ui.Director;

public class AIPlayerInterface extends PlayerInterface {

    public AIPlayerInterface(Player aPlayer) {
        super(aPlayer);
    }

    @Override
    public void didTransition(final GameController controller, GameController.GameControllerState oldState, final GameController.GameControllerState newState) {
        if (newState == GameController.GameControllerState.SETUP && controller.getGame().getCurrentPlayer() == getPlayer()) {
            // setState is only called once the controller reports that a transition is possible,
            // since this callback runs during one.
            controller.runWhenStateTransitionPossible(new Runnable() {
                @Override
                public void run() {
                    Director.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            BowlingSimulationComponent simulationComponent = controller.getSimulation();
                            simulationComponent.setDelegate(AIPlayerInterface.this);
                            BowlingSimulation simulation = simulationComponent.getSimulation();
                            Player player = getPlayer();
                            player.prepareToBowlAtPins(simulation.getStandingPins(), simulation.getLane().getOilPattern(), controller.getGame());
                            controller.getBallController().setCurrentBall(player.getBowlingBall(controller.saveGame));
                            controller.getBallController().prepareCurrentBallForBowling(false);
                            simulation.bowl(controller.saveGame, player);
                            controller.setState(GameController.GameControllerState.BOWLING);
                        }});
                }
            });
        }
        // The superclass callback runs for every transition, after any AI turn has been scheduled.
        super.didTransition(controller, oldState, newState);
    }

    @Override
    public void didChangeInterfaceMode(Mode oldMode, Mode newMode) {
        switch (newMode) {
            case SETUP:
                getController().getTurnIndicator().displayOpponentTurn(getPlayer());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean shouldSkip(BowlingSimulationComponent simulationComponent) {
        // Returns true for every component, whatever its state.
        return true;
    }

}
