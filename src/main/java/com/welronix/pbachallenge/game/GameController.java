/*
 * Runs one bowling game as a set of components driven by a state machine. Every change goes
 * through setState: any component may veto it, then each one is told before and after it. Changes
 * asked for during a transition are queued and run afterwards. While attached to a GameScene, the
 * controller adds a never-ending Action that updates the components asking for updates each frame,
 * and a touch handler that skips animations. createSaveData writes the basic state, the throw and
 * each component's data into the GameState, and the constructor reads them back in inactive form.
 * DISPOSED is final and detaches everything.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.components.AlleyComponent;
import com.welronix.pbachallenge.game.components.BallController;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.pbachallenge.game.components.GameRules;
import com.welronix.pbachallenge.game.components.HookIndicatorComponent;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.game.components.ScoreCardComponent;
import com.welronix.pbachallenge.game.components.SoundsComponent;
import com.welronix.pbachallenge.game.components.TurnIndicatorComponent;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.action.Action;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs one game in play. It holds the game's components, moves them all through the
 * GameControllerState machine (each may veto a change, then all are told before and after it),
 * updates the components that ask for it every frame while active, and saves and restores their
 * state with the GameState.
 */
public class GameController implements GameScene.Controller {

	/**
	 * The states of a game. NEW_GAME, SETUP, BOWLING, RAKE_ADDED and SWEEP_PINS also have a
	 * PAUSED form (the pause screen is up) and an INACTIVE form (the controller is not the
	 * scene's controller); the others are passed through at once and have no such forms. The
	 * ordinal is saved, so the order is fixed.
	 */
	public enum GameControllerState {
		/**
		 * getStatePaused and getStateInactive reach the variants at offsets 1 and 2 from the basic
		 * state's ordinal, so each triple must stay in the order basic, paused, inactive.
		 */
		NEW_GAME(true),
		NEW_GAME_PAUSED(NEW_GAME, true, false),
		NEW_GAME_INACTIVE(NEW_GAME, false, true),
		SETUP(true),
		SETUP_PAUSED(SETUP, true, false),
		SETUP_INACTIVE(SETUP, false, true),
		BOWLING(true),
		BOWLING_PAUSED(BOWLING, true, false),
		BOWLING_INACTIVE(BOWLING, false, true),
		RAKE_ADDED(true),
		RAKE_ADDED_PAUSED(RAKE_ADDED, true, false),
		RAKE_ADDED_INACTIVE(RAKE_ADDED, false, true),
		/**
		 * A state without variants: pausing or deactivating it returns it unchanged.
		 */
		PINS_COUNTED(false),
		SWEEP_PINS(true),
		SWEEP_PINS_PAUSED(SWEEP_PINS, true, false),
		SWEEP_PINS_INACTIVE(SWEEP_PINS, false, true),
		ADVANCE_AFTER_BOWLING(false),
		GAME_OVER(false),
		AFTER_GAME_OVER(false),
		/**
		 * Terminal: setState ignores every change once this state is reached.
		 */
		DISPOSED(false);

		/**
		 * Null for a basic state; getStateBasic then returns the state itself.
		 */
		private final GameControllerState basic;
		private final boolean multipleStates;
		private final boolean paused;
		private final boolean inactive;

		GameControllerState(boolean multipleStates) {
			this.basic = null;
			this.multipleStates = multipleStates;
			this.paused = false;
			this.inactive = false;
		}

		/**
		 * A variant is declared right after its basic state, paused first, then inactive.
		 */
		GameControllerState(GameControllerState basic, boolean paused, boolean inactive) {
			this.basic = basic;
			this.multipleStates = true;
			this.paused = paused;
			this.inactive = inactive;
		}

		public GameControllerState getStateBasic() {
			return basic == null ? this : basic;
		}

		public boolean hasMultipleStates() {
			return multipleStates;
		}

		public boolean isPaused() {
			return paused;
		}

		public boolean isInactive() {
			return inactive;
		}

		/**
		 * The paused or unpaused form of this state; a state without forms returns itself.
		 */
		public GameControllerState getStatePaused(boolean shouldBePaused) {
			if (!multipleStates) {
				return this;
			}
			if (shouldBePaused) {
				// E.g. BOWLING has ordinal 6, so this returns ordinal 7, BOWLING_PAUSED. From
				// BOWLING_INACTIVE it also goes through the basic state, so the result is paused
				// but no longer inactive.
				return values()[getStateBasic().ordinal() + 1];
			}
			// Unpausing only strips a paused form; an inactive form is returned as it is.
			return paused ? getStateBasic() : this;
		}

		/**
		 * The inactive or active form of this state; a state without forms returns itself.
		 */
		public GameControllerState getStateInactive(boolean shouldBeInactive) {
			if (!multipleStates) {
				return this;
			}
			if (shouldBeInactive) {
				// E.g. SETUP has ordinal 3, so this returns ordinal 5, SETUP_INACTIVE. A paused
				// state becomes inactive only, because the two forms never combine.
				return values()[getStateBasic().ordinal() + 2];
			}
			// Activating only strips an inactive form; a paused form stays paused.
			return inactive ? getStateBasic() : this;
		}
	}

	/**
	 * One part of a game. Every callback receives the controller it belongs to.
	 */
	public interface GameComponent {
		void addedToController(GameController controller);

		void removedFromController(GameController controller);

		/**
		 * Returning false vetoes the change; every component is then told canceledTransition.
		 */
		boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		/**
		 * Called once every component has allowed the change. getState() still returns the old
		 * state, and getNextState() returns the new one.
		 */
		void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		/**
		 * Called after the state has been set and, when entering SETUP, after the throw has been
		 * read again from the game.
		 */
		void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		void skipAnimations(GameController controller);

		/**
		 * Asked when the component is added and whenever refreshComponentNeedsUpdates names it.
		 */
		boolean needsUpdates(GameController controller);

		/**
		 * Called only for components currently in the updating list, once per scene frame while
		 * the controller is attached.
		 */
		void update(GameController controller, float dt);

		/**
		 * The component's part of the saved game, or null for nothing.
		 */
		Dictionary save(GameController controller);

		/**
		 * Called during construction, after addedToController, and only when the saved data has an
		 * entry under the component's class name.
		 */
		void load(GameController controller, Dictionary data);
	}

	/**
	 * A GameComponent that allows every transition and does nothing otherwise.
	 */
	public static class GameComponentAdapter implements GameComponent {
		@Override
		public void addedToController(GameController controller) {
		}

		@Override
		public void removedFromController(GameController controller) {
		}

		@Override
		public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			return true;
		}

		@Override
		public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		}

		@Override
		public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		}

		@Override
		public void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		}

		@Override
		public void skipAnimations(GameController controller) {
		}

		@Override
		public boolean needsUpdates(GameController controller) {
			return false;
		}

		@Override
		public void update(GameController controller, float dt) {
		}

		@Override
		public Dictionary save(GameController controller) {
			return null;
		}

		@Override
		public void load(GameController controller, Dictionary data) {
		}
	}

	/** Key of the controller's own entry in the saved dictionary; components use their class name. */
	private static final String SAVE_KEY = "GameController";

	public final SaveGame saveGame;

	private final GameState gameState;
	private final GameContext gameContext;

	private final GameRules rules;
	private final BallController ballController;
	private final AlleyComponent alley;
	private final BowlingSimulationComponent simulation;
	private final GameAnimations animations;
	private final RewardAnimationsComponent rewards;
	private final ScoreCardComponent scoreCard;
	private final HookIndicatorComponent hook;
	private final TurnIndicatorComponent turnIndicator;
	private final SoundsComponent sounds;
	/**
	 * All components in notification order: the named ones that are not null, then the others.
	 * Emptied on dispose.
	 */
	private final List<GameComponent> components = new ArrayList<GameComponent>();
	/**
	 * The components that get update calls, kept in step with their needsUpdates answers by
	 * refreshComponentNeedsUpdates.
	 */
	private final List<GameComponent> updatingComponents = new ArrayList<GameComponent>();

	/**
	 * Starts inactive because the controller exists before any scene activates it.
	 */
	private GameControllerState state = GameControllerState.NEW_GAME_INACTIVE;
	/** The state being entered during a transition; otherwise the current state. */
	private GameControllerState nextState = state;
	/**
	 * True while components are being asked and told about a change; setState and
	 * runWhenStateTransitionPossible queue work while it is set.
	 */
	private boolean transitioning;
	/**
	 * Runs in order once the current transition ends. A queued setState may itself queue more,
	 * which the same draining loop picks up.
	 */
	private final List<Runnable> runAfterTransition = new ArrayList<Runnable>();

	/** The throw in progress: set from the game each time SETUP is entered, and saved. */
	private Player bowlingPlayer;
	private int frame;
	private int ball;

	private GameScene activeScene;

	/**
	 * An Action with infinite duration and no progress, so the scene keeps calling it every frame
	 * until the controller removes it.
	 */
	private final Action updater = new Action() {
		@Override
		public void update(float dt) {
			GameController.this.update(dt);
		}

		@Override
		public float getDuration() {
			return Float.POSITIVE_INFINITY;
		}

		@Override
		public float getElapsed() {
			return 0;
		}
	};

	/** A tap on the scene that nothing else takes skips the running animations. */
	private final EventHandler skipHandler = new EventHandlerAdapter() {
		@Override
		public boolean unhandledTouchesBegan(Touch[] touches, TouchEvent event) {
			skipAnimations();
			return false;
		}
	};

	/**
	 * The controller starts inactive: in NEW_GAME_INACTIVE for a new game, or in the inactive form
	 * of the state saved in the GameState, whose components then load their saved parts.
	 */
	public GameController(GameState gameState, GameRules rules, BallController ballController, AlleyComponent alley,
			BowlingSimulationComponent simulation, GameAnimations animations, RewardAnimationsComponent rewards,
			ScoreCardComponent scoreCard, HookIndicatorComponent hook, TurnIndicatorComponent turnIndicator,
			SoundsComponent sounds, List<GameComponent> otherComponents) {
		this.gameState = gameState;
		this.saveGame = gameState.saveGame;
		this.gameContext = gameState.getCurrentGameContext();
		this.rules = rules;
		this.ballController = ballController;
		this.alley = alley;
		this.simulation = simulation;
		this.animations = animations;
		this.rewards = rewards;
		this.scoreCard = scoreCard;
		this.hook = hook;
		this.turnIndicator = turnIndicator;
		this.sounds = sounds;

		// The factory passes null for a component that it could not build; the game runs without it.
		for (GameComponent component : Arrays.asList(rules, ballController, alley, simulation, animations, rewards,
				scoreCard, hook, turnIndicator, sounds)) {
			if (component != null) {
				components.add(component);
			}
		}
		// Extra components come after the built-in ones, so they are asked and told about
		// transitions last.
		components.addAll(otherComponents);

		// The throw is first taken from the game, then overwritten below by the saved throw when
		// there is one.
		takeThrowFromGame();
		Dictionary savedData = gameState.getGameControllerState(true);
		Dictionary ownData = savedData == null ? null : savedData.getDictionary(SAVE_KEY, false);
		if (ownData != null) {
			// The saved basic state is restored in its inactive form, e.g. a saved 6 (BOWLING)
			// becomes BOWLING_INACTIVE, and waits for activate().
			state = GameControllerState.values()[ownData.getInt("state")].getStateInactive(true);
			nextState = state;
			bowlingPlayer = getGame().getPlayer(ownData.getInt("bowlingPlayerIndex"));
			frame = ownData.getInt("frame");
			ball = ownData.getInt("ball");
		}

		// All components are added before any of them loads, so a loading component can already
		// reach the others through the controller.
		for (GameComponent component : components) {
			component.addedToController(this);
		}
		if (savedData != null) {
			for (GameComponent component : components) {
				Dictionary componentData = savedData.getDictionary(component.getClass().getName(), false);
				if (componentData != null) {
					component.load(this, componentData);
				}
			}
		}
		// Asked only after loading, so each component's answer can depend on its restored data.
		for (GameComponent component : components) {
			refreshComponentNeedsUpdates(component);
		}
	}

	/**
	 * Checks that a GameState's saved controller part can be resumed: a known state that can be
	 * left inactive, a player of the game and a frame of 0 to 9.
	 */
	public static boolean validateState(GameState state) {
		if (!state.validate()) {
			return false;
		}
		GameContext context = state.getCurrentGameContext();
		// No current game means nothing to resume, which counts as valid.
		if (context == null) {
			return true;
		}
		Dictionary savedData = state.getGameControllerState(false);
		// No saved controller data means a fresh start, which is also valid.
		if (savedData == null) {
			return true;
		}
		Dictionary ownData = savedData.getDictionary(SAVE_KEY, false);
		// Saved data without the controller's own entry cannot be resumed.
		if (ownData == null) {
			return false;
		}
		int stateIndex = ownData.getInt("state", -1);
		int playerIndex = ownData.getInt("bowlingPlayerIndex", -1);
		int savedFrame = ownData.getInt("frame", -1);
		// Only states that have variants can be restored inactive, so e.g. state 12, PINS_COUNTED,
		// fails. The ball number is not checked.
		return stateIndex >= 0 && stateIndex < GameControllerState.values().length
				&& GameControllerState.values()[stateIndex].hasMultipleStates()
				&& playerIndex >= 0 && playerIndex < context.game().getPlayerCount()
				&& savedFrame >= 0 && savedFrame <= 9;
	}

	private void takeThrowFromGame() {
		Game game = getGame();
		// The current player's scores give the frame and the balls already thrown.
		bowlingPlayer = game.getCurrentPlayer();
		Scores scores = game.getScoresForPlayer(bowlingPlayer);
		frame = scores.getFrame();
		ball = scores.getBalls();
	}

	@Override
	public void activate(GameScene scene) {
		// The updater and skip handler are attached only once and never to a disposed controller;
		// a second activate only changes the state.
		if (activeScene == null && state != GameControllerState.DISPOSED) {
			activeScene = scene;
			scene.addAction(updater);
			scene.addEventHandler(skipHandler);
		}
		// E.g. BOWLING_INACTIVE becomes BOWLING. A state without variants stays as it is, and
		// setState then ignores the call.
		setState(state.getStateInactive(false));
	}

	@Override
	public void deactivate(GameScene scene) {
		// The inactive state is set while the controller is still attached; only then are the
		// updater and handler removed.
		setState(state.getStateInactive(true));
		detachFromScene();
	}

	private void detachFromScene() {
		if (activeScene != null) {
			activeScene.removeAction(updater);
			activeScene.removeEventHandler(skipHandler);
			activeScene = null;
		}
	}

	/**
	 * Asks every component whether the change may happen, then tells them all before and after
	 * it. A change asked for during a transition is made once that transition is over; a change
	 * to the current state, or any change once DISPOSED, is ignored.
	 */
	public void setState(final GameControllerState newState) {
		// A request made during a transition is queued and retried when the transition ends,
		// instead of nesting inside it.
		if (transitioning) {
			runWhenStateTransitionPossible(new Runnable() {
				@Override
				public void run() {
					setState(newState);
				}
			});
			return;
		}
		if (newState == state || state == GameControllerState.DISPOSED) {
			return;
		}

		GameControllerState oldState = state;
		// A copy, so components added or removed during the callbacks do not disturb this round.
		List<GameComponent> notified = new ArrayList<GameComponent>(components);
		transitioning = true;
		// Set before asking, so every callback can see the target through getNextState().
		nextState = newState;
		try {
			boolean allowed = true;
			for (GameComponent component : notified) {
				// The first veto stops the asking: later components are not consulted, but all of
				// them get canceledTransition.
				if (!component.shouldTransition(this, oldState, newState)) {
					allowed = false;
					break;
				}
			}
			if (allowed) {
				for (GameComponent component : notified) {
					component.willTransition(this, oldState, newState);
				}
				// Changed between willTransition and didTransition, so those two callbacks see the
				// old and the new state through getState().
				state = newState;
				// Entering SETUP starts a new throw: player, frame and ball are read from the game
				// before didTransition runs.
				if (newState == GameControllerState.SETUP) {
					takeThrowFromGame();
				}
				for (GameComponent component : notified) {
					component.didTransition(this, oldState, newState);
				}
			} else {
				// A vetoed change leaves the state as it was and points nextState back at it.
				nextState = oldState;
				for (GameComponent component : notified) {
					component.canceledTransition(this, oldState, newState);
				}
			}
		} finally {
			// Reset even if a callback throws, so later changes are still accepted. In that case
			// the queued runnables wait until the next setState that completes.
			transitioning = false;
		}

		// Disposal runs after the flag is cleared, so removedFromController callbacks may call
		// setState; those calls are ignored because the state is DISPOSED.
		if (state == GameControllerState.DISPOSED) {
			dispose();
		}
		// Queued runnables run in order, each outside a transition, so a setState inside one takes
		// effect at once.
		while (!transitioning && !runAfterTransition.isEmpty()) {
			runAfterTransition.remove(0).run();
		}
	}

	/**
	 * A disposed controller stops updating, lets its components go and is no longer the
	 * application's current controller, so the next game builds a new one.
	 */
	private void dispose() {
		detachFromScene();
		// Clears the application's reference only if it still points here, so a newer controller
		// is left in place.
		if (MainApplication.getMainApplication().getCurrentGameController() == this) {
			MainApplication.getMainApplication().setCurrentGameController(null);
		}
		// The lists are emptied before the removedFromController calls, so
		// refreshComponentNeedsUpdates can no longer add any of these components back.
		updatingComponents.clear();
		List<GameComponent> removed = new ArrayList<GameComponent>(components);
		components.clear();
		for (GameComponent component : removed) {
			component.removedFromController(this);
		}
	}

	/**
	 * Runs at once when no transition is in progress, otherwise once the current one is over.
	 */
	public void runWhenStateTransitionPossible(Runnable runnable) {
		if (transitioning) {
			runAfterTransition.add(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Re-asks a component whether it wants updates, after something it depends on has changed.
	 */
	public void refreshComponentNeedsUpdates(GameComponent component) {
		// A component no longer in the controller is always treated as not needing updates.
		boolean needsUpdates = components.contains(component) && component.needsUpdates(this);
		boolean updating = updatingComponents.contains(component);
		if (needsUpdates && !updating) {
			updatingComponents.add(component);
		} else if (!needsUpdates && updating) {
			updatingComponents.remove(component);
		}
	}

	/**
	 * One frame: every component that wants updates gets one, in component order.
	 */
	public void update(float dt) {
		// Iterates over a copy so components can change the updating list mid-frame. One removed
		// earlier in this frame is skipped, and one added waits for the next frame.
		for (GameComponent component : new ArrayList<GameComponent>(updatingComponents)) {
			if (updatingComponents.contains(component)) {
				component.update(this, dt);
			}
		}
	}

	public void skipAnimations() {
		// A copy, so a component may change the list while skipping.
		for (GameComponent component : new ArrayList<GameComponent>(components)) {
			component.skipAnimations(this);
		}
	}

	/**
	 * Skips on a later pass of the main thread, outside whatever is running now.
	 */
	public void skipAnimationsLater() {
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				skipAnimations();
			}
		});
	}

	/**
	 * Stores the controller's and every component's part in the GameState.
	 */
	public void createSaveData() {
		Dictionary data = new Dictionary();
		// Only the basic state's ordinal is written, e.g. BOWLING_PAUSED saves as 6, so a resumed
		// game never starts paused. The player is saved by index, which validateState checks
		// against the game's player count.
		data.putDictionary(SAVE_KEY, Dictionary.dictionaryWithObjectsAndKeys(
				state.getStateBasic().ordinal(), "state",
				getGame().getPlayerIndex(bowlingPlayer), "bowlingPlayerIndex",
				frame, "frame",
				ball, "ball"));
		for (GameComponent component : components) {
			// A component that returns null leaves no entry, so on loading it gets no load call.
			Dictionary componentData = component.save(this);
			if (componentData != null) {
				data.putDictionary(component.getClass().getName(), componentData);
			}
		}
		// The whole dictionary replaces whatever the GameState held before.
		gameState.setGameControllerState(data);
	}

	public GameControllerState getState() {
		return state;
	}

	public GameControllerState getNextState() {
		// Equals getState() except while a transition is being asked about or carried out.
		return nextState;
	}

	public GameState getGameState() {
		return gameState;
	}

	public GameContext getGameContext() {
		return gameContext;
	}

	public Game getGame() {
		return gameContext.game();
	}

	public Player getBowlingPlayer() {
		return bowlingPlayer;
	}

	public int getFrame() {
		return frame;
	}

	public int getBall() {
		return ball;
	}

	public List<GameComponent> getComponents() {
		// A read-only view that follows later changes to the list; it is empty after disposal.
		return Collections.unmodifiableList(components);
	}

	public GameRules getRules() {
		return rules;
	}

	public BallController getBallController() {
		return ballController;
	}

	public AlleyComponent getAlley() {
		return alley;
	}

	public BowlingSimulationComponent getSimulation() {
		return simulation;
	}

	public GameAnimations getAnimations() {
		return animations;
	}

	public RewardAnimationsComponent getRewards() {
		return rewards;
	}

	public ScoreCardComponent getScoreCard() {
		return scoreCard;
	}

	public HookIndicatorComponent getHook() {
		return hook;
	}

	public TurnIndicatorComponent getTurnIndicator() {
		return turnIndicator;
	}

	public SoundsComponent getSounds() {
		return sounds;
	}
}
