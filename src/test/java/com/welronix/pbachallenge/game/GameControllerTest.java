/*
 * Builds a GameController by hand with two recording components and a game of two non-human
 * players. It steps the controller through one ball with setState and compares the whole callback
 * log with the expected order. Recorder logs each callback with the controller's current and next
 * state. Rules adds the veto, the zero-pin count and a chained SWEEP_PINS request. The @Before
 * step creates the application and, if none was loaded, fills in an empty build dictionary, so a
 * Game can be built.
 */
package com.welronix.pbachallenge.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController.GameComponent;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.ActiveTournamentData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One ball through the controller's state machine: every component hears every change, before and
 * after it, in component order; a veto cancels a change; a change asked for while one is running
 * waits for it; the throw's player is taken from the game when SETUP starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {
	/**
	 * Both recorders and Rules write to this one list, so its order is what the test checks.
	 */
	private final List<String> log = new ArrayList<String>();

	private class Recorder extends GameComponentAdapter {
		final String name;
		/**
		 * The test flips this and then calls refreshComponentNeedsUpdates, so the controller picks
		 * up the change before update runs.
		 */
		boolean updating;

		Recorder(String name) {
			this.name = name;
		}

		@Override
		public void addedToController(GameController controller) {
			log.add(name + " added");
		}

		@Override
		public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			// Logging getState and getNextState shows that during willTransition the state is
			// still the old one and the next state is the new one.
			log.add(name + " will " + oldState + ">" + newState + " at " + controller.getState() + "/" + controller.getNextState());
		}

		@Override
		public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			log.add(name + " did " + oldState + ">" + newState);
		}

		@Override
		public void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			log.add(name + " canceled " + oldState + ">" + newState);
		}

		@Override
		public boolean needsUpdates(GameController controller) {
			return updating;
		}

		@Override
		public void update(GameController controller, float dt) {
			log.add(name + " update " + dt);
		}
	}

	/** Counts the pins once and sweeps once, as the rules and the simulation do. */
	private class Rules extends Recorder {
		/**
		 * Only the first PINS_COUNTED is vetoed; after that every change passes.
		 */
		boolean holdPins = true;

		Rules() {
			super("rules");
		}

		@Override
		public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			// A false here cancels the change: both components get canceledTransition and neither
			// gets will or did for that attempt.
			if (newState == GameControllerState.PINS_COUNTED && holdPins) {
				holdPins = false;
				return false;
			}
			return true;
		}

		@Override
		public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			super.willTransition(controller, oldState, newState);
			if (newState == GameControllerState.PINS_COUNTED) {
				// Zero pins standing is a strike, recorded in willTransition so the game has it
				// before the change completes.
				controller.getGame().updateGameForPinsStanding(0);
			}
		}

		@Override
		public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			super.didTransition(controller, oldState, newState);
			if (newState == GameControllerState.PINS_COUNTED) {
				// Asked from inside a running change; the log line after it still shows
				// PINS_COUNTED, and hud's did comes before SWEEP_PINS starts, so the request waits
				// for the current change to finish.
				controller.setState(GameControllerState.SWEEP_PINS);
				log.add("asked for SWEEP_PINS in " + controller.getState());
			}
		}
	}

	/** A player of no one on this device, so the game scores it without services. */
	private static class Bowler extends Player {
		Bowler(String name) {
			super(name);
		}

		@Override
		public boolean isHuman() {
			// Not human, so the game treats this player as nobody's on this device.
			return false;
		}
	}

	@Before
	public void createApplication() throws Exception {
		// A game reads the build's cheat settings from the application, and a player's lane
		// limits come from the native physics that the application's class loads. Without a build
		// file in the test's assets the build information is left empty.
		Robolectric.buildActivity(MainApplication.class).get();
		// A private static field, so reflection is needed; it is replaced only when nothing was
		// loaded, which keeps any real build information.
		Field buildInfo = Layout.class.getDeclaredField("buildInfo");
		buildInfo.setAccessible(true);
		if (buildInfo.get(null) == null) {
			buildInfo.set(null, new Dictionary());
		}
	}

	@Test
	public void aBallPassesEveryComponentThroughEachStateInOrder() {
		Player first = new Bowler("first");
		Player second = new Bowler("second");
		// first bowls first, which the check after the ball confirms.
		Game game = new Game(null, new Player[] { first, second }, OilPattern.BLOCK, Game.GameType.QuickplayVsAI);
		ActiveTournamentData seriesData = new ActiveTournamentData();
		// Both game states share one tournament data object; the outer one holds the context the
		// controller plays.
		GameContext context = new GameContext(game, new ActiveGameData((SaveGame) null), new GameState(null, null, null, null, seriesData));
		GameState state = new GameState(null, context, null, null, seriesData);

		Rules rules = new Rules();
		Recorder hud = new Recorder("hud");
		// The component list order is the order in which every callback reaches them: rules, then
		// hud.
		GameController controller = new GameController(state, null, null, null, null, null, null, null, null, null, null,
				Arrays.<GameComponent>asList(rules, hud));
		assertEquals(GameControllerState.NEW_GAME_INACTIVE, controller.getState());

		controller.setState(GameControllerState.NEW_GAME);
		controller.setState(GameControllerState.SETUP);
		controller.setState(GameControllerState.BOWLING);
		hud.updating = true;
		controller.refreshComponentNeedsUpdates(hud);
		// Only hud logs an update, because rules never asks for updates.
		controller.update(0.5f);
		controller.setState(GameControllerState.RAKE_ADDED);
		// Asked twice: the first request is vetoed and the second goes through, followed by the
		// queued SWEEP_PINS.
		controller.setState(GameControllerState.PINS_COUNTED);
		controller.setState(GameControllerState.PINS_COUNTED);
		// The turn has not passed yet; it changes only when SETUP starts.
		assertSame(first, controller.getBowlingPlayer());
		controller.setState(GameControllerState.SETUP);

		assertEquals(Arrays.asList(
				"rules added", "hud added",
				"rules will NEW_GAME_INACTIVE>NEW_GAME at NEW_GAME_INACTIVE/NEW_GAME",
				"hud will NEW_GAME_INACTIVE>NEW_GAME at NEW_GAME_INACTIVE/NEW_GAME",
				"rules did NEW_GAME_INACTIVE>NEW_GAME", "hud did NEW_GAME_INACTIVE>NEW_GAME",
				"rules will NEW_GAME>SETUP at NEW_GAME/SETUP", "hud will NEW_GAME>SETUP at NEW_GAME/SETUP",
				"rules did NEW_GAME>SETUP", "hud did NEW_GAME>SETUP",
				"rules will SETUP>BOWLING at SETUP/BOWLING", "hud will SETUP>BOWLING at SETUP/BOWLING",
				"rules did SETUP>BOWLING", "hud did SETUP>BOWLING",
				"hud update 0.5",
				"rules will BOWLING>RAKE_ADDED at BOWLING/RAKE_ADDED", "hud will BOWLING>RAKE_ADDED at BOWLING/RAKE_ADDED",
				"rules did BOWLING>RAKE_ADDED", "hud did BOWLING>RAKE_ADDED",
				"rules canceled RAKE_ADDED>PINS_COUNTED", "hud canceled RAKE_ADDED>PINS_COUNTED",
				"rules will RAKE_ADDED>PINS_COUNTED at RAKE_ADDED/PINS_COUNTED",
				"hud will RAKE_ADDED>PINS_COUNTED at RAKE_ADDED/PINS_COUNTED",
				"rules did RAKE_ADDED>PINS_COUNTED", "asked for SWEEP_PINS in PINS_COUNTED", "hud did RAKE_ADDED>PINS_COUNTED",
				"rules will PINS_COUNTED>SWEEP_PINS at PINS_COUNTED/SWEEP_PINS",
				"hud will PINS_COUNTED>SWEEP_PINS at PINS_COUNTED/SWEEP_PINS",
				"rules did PINS_COUNTED>SWEEP_PINS", "hud did PINS_COUNTED>SWEEP_PINS",
				"rules will SWEEP_PINS>SETUP at SWEEP_PINS/SETUP", "hud will SWEEP_PINS>SETUP at SWEEP_PINS/SETUP",
				"rules did SWEEP_PINS>SETUP", "hud did SWEEP_PINS>SETUP"), log);
		// The strike passed the turn, and the next throw is the second player's first ball.
		assertSame(second, controller.getBowlingPlayer());
		// The second player's first ball is frame 0, ball 0, both counted from 0.
		assertEquals(0, controller.getFrame());
		assertEquals(0, controller.getBall());
	}
}
