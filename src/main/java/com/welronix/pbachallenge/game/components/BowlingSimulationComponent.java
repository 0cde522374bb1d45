/*
 * Keeps one shared physics simulation in step with a game controller's bowling states. The
 * constructor claims the single active slot and subscribes to three simulation notifications: rake
 * added, pins counted and rake sweep finished. These drive the controller into RAKE_ADDED or
 * PINS_COUNTED, or restore the pins through finishRakeSweep. Transition callbacks decide whether
 * per-frame updates run, take saved pins off the deck after counting, and reset the simulation on
 * DISPOSED. DISPOSED also frees the slot, so it must happen before another instance is
 * constructed. Skipping steps the simulation in fixed increments until the state, frame, ball or
 * bowler changes.
 */
package com.welronix.pbachallenge.game.components;

import static com.welronix.system.crashreport.Asserts.CSAssert;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Drives the shared BowlingSimulation for a game and moves the GameController
 * through the bowling states in response to the simulation's notifications.
 * 
 * Only one instance may be active at a time, since there is a single BowlingSimulation.
 *
 */
public class BowlingSimulationComponent extends GameComponentAdapter {
	public interface Delegate {
		boolean shouldUpdateSimulation(BowlingSimulationComponent component, float dt);
		boolean shouldSkip(BowlingSimulationComponent component);
	}
	
	/**
	 * Set by the constructor and cleared only on the DISPOSED transition, so constructing a second
	 * component before that fails the assertion.
	 */
	private static BowlingSimulationComponent activeComponent;
	
	private GameController controller;
	/**
	 * Created by the first constructor and kept across instances, so lane, pin and rake state
	 * carry over until the DISPOSED reset.
	 */
	public static BowlingSimulation simulation;
	private Delegate delegate;
	
	private boolean physicsActive;
	private boolean physicsFinished;
	private boolean skippedPhysics;
	private boolean pinsTemporarilyRemoved; // either saved or knocked down which needs to be reset after physics finishes
	/**
	 * Set when a transition into PINS_COUNTED is canceled, which ends the fast-forward loop in
	 * actuallySkip. Cleared once RAKE_ADDED really moves to PINS_COUNTED.
	 */
	private boolean forceStopSkippingAnimations;
	/**
	 * True when the component was added while the controller sat in SWEEP_PINS_INACTIVE, as when a
	 * game is restored mid-sweep. The first SWEEP_PINS transition consumes it.
	 */
	private boolean loadedInSweepPins;
	
	public void setDelegate(Delegate newDelegate) {
		this.delegate = newDelegate;
	}
	
	public Delegate getDelegate() {
		return delegate;
	}
	
	public BowlingSimulationComponent() {
		CSAssert(activeComponent == null); // the previous component has not been disposed yet!
		activeComponent = this;
		
		if( simulation == null ) {
			simulation = new BowlingSimulation();
		}
		
		// Observers are tied to the shared simulation as sender and are removed only on DISPOSED.
		NotificationCenter.getDefaultCenter().addObserver(this, "rakeAdded", "PBBowlingSimulationRakeAdded", simulation);
		NotificationCenter.getDefaultCenter().addObserver(this, "pinsCounted", "PBBowlingSimulationPinsCounted", simulation);
		NotificationCenter.getDefaultCenter().addObserver(this, "rakeFinished", "PBBowlingSimulationRakeSweepFinished", simulation);
	}
	
	@Override
	public void addedToController(GameController controller) {
		Game game = controller.getGame();
		simulation.getLane().setOilPattern(game.getOilPattern());
		
		this.controller = controller;
		this.loadedInSweepPins = controller.getState() == GameControllerState.SWEEP_PINS_INACTIVE;
	}
	
	@Override
	public void skipAnimations(GameController controller) {
		// Skipping only applies while the ball rolls or the rake is down. It applies once per
		// ball, since skippedPhysics is cleared only on SETUP to BOWLING.
		if( skippedPhysics || !(controller.getState() == GameControllerState.BOWLING || controller.getState() == GameControllerState.RAKE_ADDED) ) {
			return;
		}
		
		// A delegate decides for both states; without one, only RAKE_ADDED can be skipped.
		if( delegate != null ) {
			if( delegate.shouldSkip(this) ) {
				actuallySkip();
			}
		} else if( controller.getState() == GameControllerState.RAKE_ADDED ){
			actuallySkip();
		}
	}
	
	private void actuallySkip() {
		// Set before the work is queued, so a repeated skip request during the wait queues no
		// second loop.
		skippedPhysics = true;
		controller.runWhenStateTransitionPossible(new Runnable() {
			@Override
			public void run() {
				// 24 seconds at 1/9 second per step allows about 216 updates before the assertion
				// fires and the loop gives up.
				final float maxTime = 24.0f;
				final float timeStep = 1.0f/9.0f;
				
				float usedTime = 0;
				int frame = controller.getFrame();
				int ball = controller.getBall();
				Player player = controller.getBowlingPlayer();
				while( true ) {
					GameControllerState currentState = controller.getState();
					// Each update can post simulation notifications that change the controller
					// state, for example pinsCounted moving it to PINS_COUNTED; that ends the loop
					// normally.
					if( (currentState == GameControllerState.BOWLING || currentState == GameControllerState.RAKE_ADDED) && 
						frame == controller.getFrame() && ball == controller.getBall() && player == controller.getBowlingPlayer() &&
						!forceStopSkippingAnimations) {
						if( usedTime > maxTime ) {
							// if the sim still isn't done we give up here
							// to avoid looping forever.
							CSAssert(false);
							break;
						}
						simulation.update(timeStep);
						usedTime += timeStep;
					} else {
						break;
					}
				}
			}
			
		});
	}
	
	@Override
	public void willTransition(GameController controller, GameController.GameControllerState oldState,
			GameController.GameControllerState newState) {
		// Only the start of a new ball clears the skip and finished flags.
		if( oldState == GameControllerState.SETUP && newState == GameControllerState.BOWLING ) {
			skippedPhysics = false;
			physicsFinished = false;
		}
		// SWEEP_PINS counts as active so the rake keeps being stepped. Walls are set from the
		// location on every such transition.
		physicsActive = newState == GameControllerState.BOWLING || newState == GameControllerState.RAKE_ADDED ||
						newState == GameControllerState.SWEEP_PINS;
		
		if( physicsActive ) {
			if( controller.getGame().getLocation().hasWalls() ) {
				simulation.addWalls();
			} else {
				simulation.removeWalls();
			}
		}
		
		// needsUpdates reads physicsActive, so the controller must re-query it after each
		// transition.
		controller.refreshComponentNeedsUpdates(this);
	}
	
	@Override
	public void didTransition(GameController controller,
			GameController.GameControllerState oldState,
			GameController.GameControllerState newState) {
		if( oldState == GameControllerState.RAKE_ADDED && newState == GameControllerState.PINS_COUNTED ) {
			forceStopSkippingAnimations = false;
			
			// Pins the rules save are pulled from the deck right after counting. The ball then
			// ends directly if it was skipped, or goes on to the sweep otherwise.
			int pinsToSave = controller.getRules().getPinsToSave();
			// Both the save and reset masks are read per pin index 0 to 9 through Pins.getPin.
			for( int i = 0; i < 10; i++ ) {
				if( Pins.getPin(pinsToSave, i) ) {
					simulation.removePin(i);
				}
			}
			pinsTemporarilyRemoved = true;
			if (skippedPhysics) {
				controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
			} else {
				controller.setState(GameControllerState.SWEEP_PINS);
			}
		
		} else if( newState == GameControllerState.SWEEP_PINS && oldState == GameControllerState.SWEEP_PINS_INACTIVE && loadedInSweepPins ) {
			loadedInSweepPins = false;
			
			// A game was loaded in SWEEP_PINS_INACTIVE, so skip the sweep and
			// jump immediately to ADVANCE_AFTER_BOWLING
			controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
			pinsTemporarilyRemoved = true; // re-set the pins when the sweep finishes
			
		} else if( newState == GameControllerState.ADVANCE_AFTER_BOWLING ) {
			// This runs on every entry to ADVANCE_AFTER_BOWLING and also on the rake-finished
			// notification. Because pinsTemporarilyRemoved is cleared on the first call, the pins
			// are restored only once.
			finishRakeSweep();
			
		} else if( newState == GameControllerState.DISPOSED ) {
			// Returns the shared simulation to a full, unraked rack with no gold pins, ready for
			// the next component.
			simulation.removeRake();
			simulation.resetRakeTrigger();
			for( int i = 0; i < 10; i++ ) {
				simulation.resetPin(i);
			}
			simulation.setPinsGold(Pins.ALL_PINS, false);
			
			CSAssert(activeComponent == this);
			activeComponent = null;
			NotificationCenter.getDefaultCenter().removeObserver(this);
		}
	}
	
	@Override
	public void canceledTransition(GameController controller,
			GameController.GameControllerState oldState,
			GameController.GameControllerState newState) {
		if( newState == GameControllerState.PINS_COUNTED ) {
			forceStopSkippingAnimations = true;
		} else if( oldState == GameControllerState.PINS_COUNTED && newState == GameControllerState.ADVANCE_AFTER_BOWLING ) {
			// If advancing straight from PINS_COUNTED is refused, the sweep runs instead.
			controller.setState(GameControllerState.SWEEP_PINS);
		}
	}
	
	@Override
	public boolean needsUpdates(GameController controller) {
		return physicsActive && !physicsFinished;
	}
	
	@Override
	public void update(GameController controller, float dt) {
		// Without a delegate, every frame steps the simulation by dt.
		if( this.delegate == null || delegate.shouldUpdateSimulation(this, dt) ) {
			simulation.update(dt);
		}
	}
	
	/** From Physics */
	void rakeAdded(Notification note) {
		controller.setState(GameControllerState.RAKE_ADDED);
	}
	
	/** From Physics */
	void pinsCounted(Notification note) {
		controller.setState(GameControllerState.PINS_COUNTED);
	}

	/** From Physics */
	void rakeFinished(Notification note) {
		finishRakeSweep();
	}

	
	private void finishRakeSweep() {
		Log.i("finishRakeSweep (physicsActive = %s, pinsTemporarilyRemoved = %s, pinsToSave = %d, pinsToReset = %d)", 
				physicsActive, pinsTemporarilyRemoved, controller.getRules().getPinsToSave(), controller.getRules().getPinsToReset());
		
		// Setting physicsFinished makes needsUpdates false until the next SETUP to BOWLING
		// transition.
		if( physicsActive ) {
			physicsFinished = true;
			controller.refreshComponentNeedsUpdates(this);
		}
		
		if( pinsTemporarilyRemoved ) {
			pinsTemporarilyRemoved = false;

			int pinsToSave = controller.getRules().getPinsToSave();
			int pinsToReset = controller.getRules().getPinsToReset();
			
			// With no saved pins, pins in the reset mask return to their start positions and gold
			// is cleared. Otherwise each pin is added, steadied and synced to the alley if it is
			// in the reset mask, or removed if not. For example, a reset mask holding only pin 0
			// leaves just pin 0 standing.
			if( pinsToSave == 0x00 ) {
				for( int i = 0; i < 10; i++ ) {
					if( Pins.getPin(pinsToReset, i) ) {
						simulation.resetPin(i);
					}
				}
				
				simulation.setPinsGold(Pins.ALL_PINS, false);
			} else {
				for( int i = 0; i < 10; i++ ) {
					if( Pins.getPin(pinsToReset, i) ) {
						simulation.addPin(i);
						simulation.steadyPin(i);
						controller.getAlley().updatePinFromPhysics(i);
					} else {
						simulation.removePin(i);
					}
				}
			}
		}
	}
	
	public BowlingSimulation getSimulation() {
		return this.simulation;
	}
	
	@Override
	public Dictionary save(GameController controller) {
		return Dictionary.dictionaryWithObjectsAndKeys(
				simulation.getSaveData(), "simulation");
	}
	
	@Override
	public void load(GameController controller, Dictionary savedData) {
		// A save with no "simulation" entry leaves the simulation as it is.
		Dictionary simData = savedData.getDictionary("simulation", false);
		if( simData != null ) {
			simulation.loadSaveData(simData);
		}
	}
}
