package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer.BallState;
import com.welronix.pbachallenge.object.balldisplay.BombBallDisplayer;
import com.welronix.pbachallenge.object.balldisplay.LightningBallDisplayer;
import com.welronix.pbachallenge.object.balldisplay.SplitBallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BombBall;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.CrazyBall;
import com.welronix.pbachallenge.physics.LightningBall;
import com.welronix.pbachallenge.physics.SplitBall;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;

/**
 * Handles the player's current bowling ball, which may be a special ball,
 * a mimic ball, or a regular ball, together with its displayer and physics
 * objects. It also sends the special trigger events for the balls.
 */
public class BallController extends GameComponentAdapter {
	/**
	 * Current ball the player has selected. This can be null.
	 */
	private BowlingBall currentBall;
	
	/**
	 * The balls whose special unlock conditions were met after the last bowled ball
	 * and that still need to be displayed.
	 */
	private List<BowlingBall> unlockedBowlingBallsNeedingDisplay;
	
	/**
	 * The ball dispayer representing the current ball on the screen. 
	 * @see #currentBall
	 */
	private BallDisplayer displayer;
	
	/**
	 * The physics object that this ball controller has created for the
	 * {@link #currentBall}. 
	 */
	private Ball physics;
	
	/**
	 * A reference to the GameController that this component was attached to
	 */
	private GameController controller;
	
	/**
	 * Standing pins when this ball started bowling
	 */
	private int startConfig;
	
	
	/**
	 * Standing pins when this ball finished bowling.
	 */
	private int endConfig;
	
	/**
	 * When the ball is being set up, this will store the position along
	 * the alley where we are currently. It is passed on to every new displayer.
	 */
	private float ballSetupPosition;
	
	@Override
	public void addedToController(GameController aController) {
		this.controller = aController;
		
		// bombExploded is called by name, so renaming it stops the notifications; the observer is
		// removed in removedFromController.
		NotificationCenter.getDefaultCenter().addObserver(this, "bombExploded", PBBallExploded, null);
	}

	@Override
	public void removedFromController(GameController controller) {
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	/**
	 * Get the balls that were unlocked by the last bowled ball and need to be displayed.
	 * @return the balls, or null if none have been checked yet
	 */
	public List<BowlingBall> getUnlockedBowlingBallsNeedingDisplay() {
		return unlockedBowlingBallsNeedingDisplay;
	}

	/**
	 * The player's current bowling ball.
	 */
	public BowlingBall getCurrentBall() {
		return currentBall;
	}
	
	/**
	 * The bowling ball has changed (either the user switched balls or changed players), so
	 * we need to dispose the previous displayer and physics ball and rebuild the ball displayer.
	 */
	public void setCurrentBall(BowlingBall bowlingBall) {
		// Setting the same ball again is a no-op, so the displayer and physics survive a repeated
		// selection.
		if (currentBall != bowlingBall) {
			if (currentBall != null) {
				// Detach the old ball's sounds before currentBall is replaced; after the swap the
				// old ball can no longer be reached.
				currentBall.getSounds().ballRemoved(controller.getSounds().getSounds());
			}
			currentBall = bowlingBall;
			if (displayer != null) {
				displayer.setState(BallDisplayer.BallState.DISPOSED);
			}
			displayer = null;
			
			if (physics != null) {
				physics.remove();
			}
			physics = null;
			
			// With a null ball no displayer is created, so displayer and physics stay null until a
			// ball is set.
			validateBallDisplayer();
			updateSounds();
		}
	}
	
	
	@Override
	public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Trigger events and unlock checks run only for a local human player, so computer and
		// remote players never count bonus progress.
		if (newState == GameControllerState.PINS_COUNTED) {
			if (controller.getBowlingPlayer().isHuman() && controller.getBowlingPlayer().isLocal()) {
				// endConfig must be read before the BOWLED event, because the trigger dictionary
				// reports it.
				endConfig = controller.getSimulation().getSimulation().getStandingPins();
				currentBall.sendBonusEvent(SpecialTrigger.Event.BOWLED, controller.saveGame, controller.getGameContext(), getSpecialTriggerDictionary(currentBall));
				
				unlockedBowlingBallsNeedingDisplay = BowlingBall.checkSpecialUnlockConditions(controller.getGameContext());
			}
			
		} else if (newState == GameControllerState.RAKE_ADDED) {
			// RAKE_ADDED and ADVANCE_AFTER_BOWLING assume a throw was prepared, so displayer and
			// physics are non-null here.
			currentBall.getSounds().ballRollEnded(displayer.getState() == BallState.IN_GUTTER, controller.getSounds().getSounds());
			physics.reachedEnd();
			
		} else if (newState == GameControllerState.ADVANCE_AFTER_BOWLING) {
			physics.bowlingFinished();
			displayer.setState(BallState.AFTER_FINISH);
			
		}
	}
	
	@Override
	public void didTransition(GameController controller,
			GameControllerState oldState, GameControllerState newState) {
		if (newState == GameControllerState.NEW_GAME) {
			GameContext game = controller.getGameContext();
			for (BowlingBall ball : BowlingBall.getBowlingBalls()) {
				ball.sendBonusEvent(SpecialTrigger.Event.GAME_STARTED, controller.saveGame, game, getSpecialTriggerDictionary(ball));
			}
		
		} else if (newState == GameControllerState.SETUP) {
			validateBallDisplayer();
			// A ball left in AFTER_FINISH goes back to setup, and one never added starts adding;
			// other states are left as they are.
			if (displayer.getState() == BallState.AFTER_FINISH) {
				displayer.setState(BallState.SETUP);
			} else if (displayer.getState() == BallState.NOT_ADDED) {
				displayer.setState(BallState.ADDING);
			}
			
		} else if (newState == GameControllerState.BOWLING) {
			setBallSetupPosition(0);
			
		} else if (newState == GameControllerState.GAME_OVER) {
			// The ball is cleared before GAME_ENDED is sent, which releases its displayer, physics
			// and sounds.
			setCurrentBall(null);
			GameContext game = controller.getGameContext();
			for (BowlingBall ball : BowlingBall.getBowlingBalls()) {
				ball.sendBonusEvent(SpecialTrigger.Event.GAME_ENDED, controller.saveGame, game, getSpecialTriggerDictionary(ball));
			}
		
		} else if (newState == GameControllerState.DISPOSED) {
			setCurrentBall(null);
		}
		
		
		// The hidden variant of the state is applied after every transition, hiding the ball while
		// the controller is inactive or the game is over.
		if (displayer != null) {
			displayer.setState(displayer.getState().getStateHidden(newState.isInactive() || newState == GameControllerState.GAME_OVER));
		}
	}
	
	/**
	 * Special triggers have their own data they need in order to know if they should upgrade:
	 * <table>
	 *   <tr>
	 *     <td>ball<td><td>The ball that's upgrading</td>
	 *   </tr>
	 *   <tr>
	 *     <td>scores<td><td>The {@link Scores} for the current player</td>
	 *   </tr>
	 *   <tr>
	 *     <td>frame<td><td>The frame number currently in progress</td>
	 *   </tr>
	 *   <tr>
	 *     <td>frameball<td><td>The ball number within the current frame</td>
	 *   </tr>
	 *   <tr>
	 *     <td>player<td><td>The player who is currently bowling</td>
	 *   </tr>
	 *   <tr>
	 *     <td>location<td><td>The game location</td>
	 *   </tr>
	 *   <tr>
	 *     <td>gameContext<td><td>The {@link GameContext} in which the game is played</td>
	 *   </tr>
	 *   <tr>
	 *     <td>startConfig<td><td>The standing pins when the ball was thrown</td>
	 *   </tr>
	 *   <tr>
	 *     <td>endConfig<td><td>The standing pins after the ball was bowled</td>
	 *   </tr>
	 * </table>
	 * Without a bowling player only ball, location and gameContext are present.
	 * @param ball the ball that is being upgraded
	 */
	private Dictionary getSpecialTriggerDictionary(BowlingBall ball) {
		Game game = controller.getGame();
		Location location = game.getLocation();
		Player player = controller.getBowlingPlayer();
		Dictionary result;
		// Without a bowling player there are no scores, frame or pin configs to report, so only
		// the three player-independent keys are sent.
		if (player != null) {
			Scores scores = game.getScoresForPlayer(player);
			result = Dictionary.dictionaryWithObjectsAndKeys(
					ball, "ball",
					scores, "scores",
					controller.getFrame(), "frame",
					controller.getBall(), "frameball",
					player, "player",
					location, "location",
					controller.getGameContext(), "gameContext",
					startConfig, "startConfig",
					endConfig, "endConfig"
					);
		} else {
			result = Dictionary.dictionaryWithObjectsAndKeys(
					ball, "ball",
					location, "location",
					controller.getGameContext(), "gameContext"
					);
		}
		return result;
	}
	
	/**
	 * If the bowler is a local human, the ball will be used, so it
	 * needs to count the use and the powerup engine needs the correct start config.
	 * If it's not a local human, the ball will have to be mimicable.
	 */
	public void prepareCurrentBallForBowling(boolean byLocalHuman) {
		// Use counts, startConfig and the THROW event apply only to a local human; other bowlers
		// just make the ball mimicable.
		if (byLocalHuman) {
			if (currentBall instanceof SpecialBall) {
				((SpecialBall)currentBall).use(controller.saveGame);
			}
			controller.saveGame.gameData.stats.incrementUseCountForBall(currentBall, controller.getGameContext());
			
			// startConfig is taken before the THROW event so that the triggers see the pins
			// standing at the throw; endConfig is reset to 0 until the pins are counted.
			startConfig = controller.getSimulation().getSimulation().getStandingPins();
			endConfig = 0;
			currentBall.sendBonusEvent(SpecialTrigger.Event.THROW, controller.saveGame, controller.getGameContext(), getSpecialTriggerDictionary(currentBall));
			updateSounds();
		} else {
			currentBall.makeMimicable();
		}
		// Both the displayer and the physics ball must exist before they are linked and the
		// displayer switches to BOWLING.
		validateBallDisplayer();
		validatePhysicsBall();
		physics.setMidasTouchProbability(currentBall.getMidasTouchProbability());
		physics.setGravity(controller.getGame().getLocation().getGravity());
		displayer.setPhysics(physics);
		displayer.setState(BallState.BOWLING);
	}
	
	
	
	@Override
	public void skipAnimations(GameController controller) {
		// Skipping only activates the physics for a local human during BOWLING, so a computer or
		// remote throw is never cut short.
		if (controller.getState() == GameController.GameControllerState.BOWLING && controller.getGame().getCurrentPlayer().isLocalHuman()) {
			physics.activate();
		}
	}

	/**
	 * Ensures that the displayer for the current ball is valid, or creates a new one.
	 */
	private void validateBallDisplayer() {
		// A displayer that is no longer valid is disposed and replaced by a new one, which starts
		// in SETUP at the stored setup position.
		if (currentBall != null && (displayer == null || !displayer.isValid())) {
			if (displayer != null) {
				displayer.setState(BallState.DISPOSED);
			}
			displayer = allocBallDisplayer(null);
			displayer.setSetupPosition(ballSetupPosition);
			displayer.setState(BallState.SETUP);
		}
	}
	
	/**
	 * Allocate a ball displayer based on the current ball's {@link BowlingBall.SpecialType}, using the savedData
	 * if it is not null.
	 */
	private BallDisplayer allocBallDisplayer(Dictionary savedData) {
		BallDisplayer result;
		// BOMB and CRAZY balls share the bomb displayer, while each physics ball has its own type.
		switch (currentBall.getSpecialType()) {
		case SPLIT:
			result = savedData != null ? new SplitBallDisplayer(savedData)
			        : new SplitBallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
			break;
		case LIGHTNING:
			result = savedData != null?  new LightningBallDisplayer(savedData)
			        : new LightningBallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
			break;
		case BOMB:
		case CRAZY:
			result = savedData != null ? new BombBallDisplayer(savedData)
			        : new BombBallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
	        break;
		case NONE:
			result = savedData != null ? new BallDisplayer(savedData)
			        : new BallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
			break;
		default:
			result = savedData != null ? new BallDisplayer(savedData) :
			        new BallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
			break;
		}
		return result;
	}
	
	/**
	 * Gets the ball displayer for the current ball, allowing other classes to change its appearance. 
	 */
	public BallDisplayer getBallDisplayer() {
		return displayer;
	}
	
	/**
	 * Get the Ball physics object representing the ball
	 */
	public Ball getPhysicsBall() {
		return physics;
	}

	private void validatePhysicsBall() {
		// The old physics ball is removed and the simulation cleared before the new ball is
		// created, so the simulation never holds two balls.
		if (physics == null || !physics.isValid()) {
			BowlingSimulation sim = controller.getSimulation().getSimulation();
			if (physics != null) {
				physics.remove();
			}
			sim.setPhysicsBall(null);
			// A special type not listed here leaves physics at its previous value, or null.
			switch (currentBall.getSpecialType()) {
			case SPLIT:
				physics = new SplitBall(currentBall, sim);
				break;
			case LIGHTNING:
				physics = new LightningBall(currentBall, sim);
				break;
			case BOMB:
				physics = new BombBall(currentBall, sim);
				break;
			case CRAZY:
				physics = new CrazyBall(currentBall, sim);
				break;
			case NONE:
				physics = new Ball(currentBall.getMass(), currentBall.isGooseEgg(), currentBall, sim);
				break;
			}
			sim.setPhysicsBall(physics);
			physics.add();
		}
	}
	
	/**
	 * Set the offset of the ball when it's in the setup position because the alley has scrolled.
	 * The value is also applied to any displayer created later. The default value is 0.
	 */
	public void setBallSetupPosition(float x) {
		ballSetupPosition = x;
		if (displayer != null) {
			displayer.setSetupPosition(x);
		}
	}
	
	/**
	 * Reattach the current ball's sounds, applying the overrides of the game's location.
	 */
	private void updateSounds(){
		if (currentBall != null){
			// The ball is detached first so that a repeated call does not attach its sounds twice.
			currentBall.getSounds().ballRemoved(controller.getSounds().getSounds());
			currentBall.updateSounds();
			currentBall.getSounds().applyAlleySoundOverrides(controller.getGame().getLocation());
			currentBall.getSounds().ballAdded(controller.getSounds().getSounds());
		}
	}
	
	private static final String PBBallExploded = "PBBallExploded";
	void bombExploded(Notification note) {
		// Only explosions of this controller's own physics ball mark the current frame and ball as
		// blown up.
		if (note.getObject() == physics) {
			controller.getGameContext().gameData().setPinsBlownUp(true, controller.getFrame(), controller.getBall());
		}
	}
	
	

	@Override
	public Dictionary save(GameController controller) {
		Dictionary d = new Dictionary();
		
		// The displayer and physics are saved only together, because load rebuilds the displayer
		// around the saved physics object.
		if (displayer != null && physics != null) {
			Dictionary displayerData = new Dictionary();
			displayer.saveData(displayerData);
			d.put("displayer", displayerData);
			d.put("physics", physics);
		}
		
		// A ball with no identifier can be restored only for a computer player; otherwise an
		// assertion is raised, but only when there is a displayer and physics that would be lost.
		if (currentBall != null) {
			if (currentBall.getIdentifier() != null) {
				d.put("currentBallIdentifier", currentBall.getIdentifier());
			} else if (controller.getBowlingPlayer() instanceof ComputerPlayer) {
				// The AI player's ball has no identifier; on loading it is taken from the
				// computer player again, so we only need to differentiate between strikeBall
				// and spareBall.
				ComputerPlayer aiPlayer = (ComputerPlayer)controller.getBowlingPlayer();
				if (currentBall == aiPlayer.getSpareBall()) {
					d.putBoolean("currentBallIsAIPlayerSpareBall", true);
				}
			} else if (displayer != null && physics != null) {
				// Only an error if there is a displayer and physics to restore.
				Asserts.CSAssert(false, "Unable to save ball. Loading will not work correctly");
			}
		}
		Dictionary ballData = new Dictionary();
		// Balls whose getSaveGameData returns null are left out; on load each ball still receives
		// its entry, which may then be absent.
		for (BowlingBall b : BowlingBall.getBowlingBalls()) {
			Dictionary gameData = b.getSaveGameData();
			if (gameData != null) {
				ballData.putDictionary(b.getIdentifier(), gameData);
			}
		}
		d.putDictionary("ballData", ballData);
		String lastMimicableBall = BowlingBall.getLastMimicableBall();
		if (lastMimicableBall != null) {
			d.putString("lastMimicableBall", lastMimicableBall);
		}
		// endConfig is not saved, because it is set again when the pins are counted after each
		// throw.
		d.putInt("startConfig", startConfig);
		return d;
	}
	

	@Override
	public void load(GameController controller, Dictionary savedData) {
		// Load the saved data of all balls.
		Dictionary ballData = savedData.getDictionary("ballData", false);
		if (ballData != null) {
			for (BowlingBall b : BowlingBall.getBowlingBalls()) {
				b.loadGameData(controller.saveGame, ballData.getDictionary(b.getIdentifier(), false));
			}
		}
		// We must set the mimicable ball BEFORE selecting the current ball, because it may be the current ball.
		String lastMimicableBallID = savedData.getString("lastMimicableBall");
		BowlingBall lastMimicableBall = BowlingBall.getBowlingBall(lastMimicableBallID);
		if (lastMimicableBall != null) {
			lastMimicableBall.makeMimicable();
		}
		String ballIdentifier = savedData.getString("currentBallIdentifier");
		
		if (ballIdentifier != null) {
			currentBall = BowlingBall.getBowlingBall(ballIdentifier);
			if (currentBall == null) {
				Asserts.CSAssert(false, "Ball %s not found when loading BallController", ballIdentifier);
				currentBall = BowlingBall.getRegularBalls()[0];
			} 
		} else if (controller.getGame().getComputerPlayer() != null) {
			if (savedData.getBoolean("currentBallIsAIPlayerSpareBall")) {
				currentBall = controller.getGame().getComputerPlayer().getSpareBall();
			} else {
				currentBall = controller.getGame().getComputerPlayer().getStrikeBall();
			}
		} else {
			currentBall = BowlingBall.getRegularBalls()[0];
		}
		
		Object savedDisplayer = savedData.get("displayer");
		Object savedPhysics = savedData.get("physics");
		// Restore only when each saved value is absent or has the expected type; any other
		// combination leaves displayer and physics untouched.
		if ((savedDisplayer == null && savedPhysics == null) || 
				((savedDisplayer == null || savedDisplayer instanceof Dictionary) && (savedPhysics == null || savedPhysics instanceof Ball))) {
			physics = (Ball)savedPhysics;
			if (physics != null) {
				physics.setGravity(controller.getGame().getLocation().getGravity());
			}
			if (savedDisplayer instanceof Dictionary) {
				displayer = allocBallDisplayer((Dictionary)savedDisplayer);
				displayer.setPhysics(physics);
			}
		} else {
			Asserts.CSAssert(false, "Bizarre objects in saved data %s, %s",
			        savedDisplayer, savedPhysics);
		}
		startConfig = savedData.getInt("startConfig", 0);
		
		// The physics ball is attached to the simulation only after startConfig and the displayer
		// are restored, and the displayer is initialised after that, so it sees the restored
		// physics.
		if (physics != null) {
			physics.addToSimulationAfterLoading(controller.getSimulation().getSimulation());
		}
		if (displayer != null) {
			displayer.initAfterLoading(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
		}
	
		// Sounds are reattached last, once currentBall is settled, so the location's sound
		// overrides apply to the loaded ball.
		updateSounds();
	}
	
}
