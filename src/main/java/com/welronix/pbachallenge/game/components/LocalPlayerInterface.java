/*
 * Drives one local player's turn from the controller's mode changes. SETUP places the ball and
 * camera and shows a ball roll view, the quick ball selector and, once, the interactive controls
 * tutorial; BOWLING hides them, and any other mode tears them down. The roll view reports back
 * through the delegate methods, and a throw passes power and angle through actuallyRollBall into
 * the simulation before switching the controller to BOWLING. The spin controller is built when the
 * interface joins a controller, is paused while the game is paused or inactive, and supplies the
 * hook input during the roll.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.SpinController;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.ui.InteractiveControlsTutorial;
import com.welronix.pbachallenge.ui.QuickBallSelector;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.pbachallenge.views.BallRollView;
import com.welronix.pbachallenge.views.GamePadBallRollView;
import com.welronix.pbachallenge.views.MultistepBallRollView;
import com.welronix.pbachallenge.views.TiltSwipeBallRollView;

/**
 * The interface of a player on this device: during setup the player places the ball, picks a
 * ball and throws it through a ball roll view; while it rolls the spin controller takes the
 * player's hook.
 */
public class LocalPlayerInterface extends PlayerInterface implements BallRollView.Delegate {
	protected final SaveGame saveGame;

	/**
	 * Created in addedToController and used afterwards without null checks, so methods that use it
	 * must not run before the interface is added.
	 */
	private SpinController spinController;
	private BallRollView ballRollView;
	private QuickBallSelector ballSelector;
	/**
	 * Lives through the SETUP and BOWLING of a turn, and is removed once a throw finishes or the
	 * interface leaves the controller.
	 */
	private InteractiveControlsTutorial controlsTutorial;

	public LocalPlayerInterface(SaveGame saveGame, Player player) {
		super(player);
		this.saveGame = saveGame;
	}

	@Override
	public void addedToController(GameController controller) {
		spinController = new SpinController(controller.getSimulation().getSimulation(), controller.getGameContext());
		super.addedToController(controller);
	}

	@Override
	public void removedFromController(GameController controller) {
		// Dropping the roll view also clears its delegate, so no further input reaches this
		// interface after removal.
		setBallRollView(null);
		setBallSelectorVisible(false);
		removeControlsTutorial();
		spinController.setPaused(true);
		super.removedFromController(controller);
	}

	protected SpinController getSpinController() {
		return spinController;
	}

	@Override
	public void didTransition(GameController controller, GameController.GameControllerState fromState,
			GameController.GameControllerState toState) {
		// Spin input stops while the game is paused or not shown.
		spinController.setPaused(toState.isPaused() || toState.isInactive());
		super.didTransition(controller, fromState, toState);
	}

	@Override
	protected void didChangeInterfaceMode(PlayerInterface.Mode oldMode, PlayerInterface.Mode newMode) {
		switch (newMode) {
		case SETUP:
			getController().getTurnIndicator().displayYourTurn();
			CameraController camera = getController().getAlley().getAlleyView().getCameraController();
			getController().getAnimations().setCurrentCameraAnimation(camera.createSetupCameraAnimation());
			getController().getBallController().setCurrentBall(getBall());
			getController().getBallController().setBallSetupPosition(getPlayer().getPosition());
			getController().getHook().setDelegate(this);
			setBallRollView(createBallRollView());
			ballRollView.setVisible(true);
			setBallSelectorVisible(true);
			Tutorials.display(saveGame, Tutorials.Message.CONTROLS, true);
			// The null check keeps a second tutorial from being added when SETUP comes round again
			// while one is still shown.
			if (Tutorials.getInteractiveControlsNeedsDisplay() && controlsTutorial == null) {
				controlsTutorial = new InteractiveControlsTutorial(saveGame, getController());
				saveGame.gameScene.addSubview(controlsTutorial);
				controlsTutorial.showArrows();
			}
			break;
		case BOWLING:
			// The roll view stays, hidden, so touches that start on it reach the spin buttons.
			if (ballRollView != null) {
				ballRollView.setVisible(false);
			}
			setBallSelectorVisible(false);
			getController().getTurnIndicator().stopDisplayingYourTurn();
			if (controlsTutorial != null) {
				controlsTutorial.hideSwipeAndFlick();
				controlsTutorial.showOrHideTurnIfNecessary();
			}
			break;
		default:
			setBallRollView(null);
			setBallSelectorVisible(false);
			// The tutorial counts as seen only after a throw was made while it was showing.
			// Leaving SETUP any other way keeps it for the next turn.
			if (controlsTutorial != null && oldMode == PlayerInterface.Mode.BOWLING) {
				Tutorials.setInteractiveControlsDisplayed(true);
				removeControlsTutorial();
			}
			break;
		}
	}

	/**
	 * Touch screens throw with a swipe or a flick of the device; with focus navigation a
	 * connected controller uses the game pad view and a remote the step-by-step view.
	 */
	private BallRollView createBallRollView() {
		AlleyView alleyView = getController().getAlley().getAlleyView();
		if (!MainApplication.getMainApplication().hasFocusNavigation()) {
			return new TiltSwipeBallRollView(alleyView);
		}
		if (MainApplication.getMainApplication().isControllerPresent()) {
			return new GamePadBallRollView(saveGame, alleyView);
		}
		return new MultistepBallRollView(saveGame, alleyView);
	}

	private void setBallRollView(BallRollView view) {
		// Setting the same view again does nothing.
		if (ballRollView != view) {
			if (ballRollView != null) {
				// The old view's delegate is cleared before removal, so a late callback from it no
				// longer reaches this interface.
				ballRollView.setDelegate(null);
				ballRollView.removeFromParent();
			}
			ballRollView = view;
			if (ballRollView != null) {
				ballRollView.setDelegate(this);
				saveGame.gameScene.addSubview(ballRollView);
				ballRollView.updateCoordinates();
			}
		}
	}

	private void setBallSelectorVisible(boolean visible) {
		// Each showing builds a new selector and hiding discards it; repeated calls with the same
		// value do nothing.
		if (visible && ballSelector == null) {
			ballSelector = new QuickBallSelector(saveGame, getPlayer());
			saveGame.gameScene.addSubview(ballSelector);
		} else if (!visible && ballSelector != null) {
			ballSelector.removeFromParent();
			ballSelector = null;
		}
	}

	private void removeControlsTutorial() {
		if (controlsTutorial != null) {
			controlsTutorial.hideTurnAndRemoveFromParent();
			controlsTutorial = null;
		}
	}

	@Override
	public void ballRolled(float speed, float angle) {
		// A roll reported in any mode other than SETUP is ignored. The angle is stored on the
		// player first, because the simulation is given the player.
		if (getInterfaceMode() == PlayerInterface.Mode.SETUP) {
			getPlayer().setAngle(angle);
			actuallyRollBall(speed, getPlayer().getPosition());
		}
	}

	/**
	 * Throws the current ball from initialPosition with power from 0 to 1 of the ball's range, and
	 * moves the game on to BOWLING.
	 */
	protected void actuallyRollBall(float power, float initialPosition) {
		Player player = getPlayer();
		BallController ballController = getController().getBallController();
		BowlingBall ball = ballController.getCurrentBall();
		// Position and speed go on the player before bowl is called, since the throw is handed to
		// the simulation as the player.
		player.setPosition(initialPosition);
		player.setSpeed(BowlingBall.getSpeedFromUser(power, ball.getEffectivePower()));

		ballController.prepareCurrentBallForBowling(true);
		// The spin controller is set up for this ball before bowling begins, so spin input during
		// the roll uses that ball's values.
		spinController.configureForBall(ball);
		spinController.beginBowling();
		BowlingSimulationComponent simulation = getController().getSimulation();
		// The delegate is set before bowl so that simulation callbacks from this throw reach this
		// interface. The state change comes last, once the throw is under way.
		simulation.setDelegate(this);
		simulation.getSimulation().bowl(saveGame, player);
		getController().setState(GameController.GameControllerState.BOWLING);
	}

	/**
	 * A throw too slow to count leaves the ball in setup for another try.
	 */
	@Override
	public void ballNotRolled() {
	}

	/**
	 * Puts the ball back at the player's last position.
	 */
	@Override
	public void resetBall() {
		ballPositioned(getPlayer().getPosition());
	}

	@Override
	public void useBall(BowlingBall ball) {
		getPlayer().setBowlingBall(saveGame, ball);
	}

	@Override
	public BowlingBall getBall() {
		return getPlayer().getBowlingBall(saveGame);
	}

	@Override
	public float getBallPosition() {
		return getPlayer().getPosition();
	}

	@Override
	public void ballPositioned(float position) {
		getPlayer().setPosition(position);
		getController().getBallController().setBallSetupPosition(getPlayer().getPosition());
		// The first placement made while the arrows show moves the tutorial on to the swipe or
		// flick step.
		if (controlsTutorial != null && controlsTutorial.showingArrows()) {
			controlsTutorial.hideArrows();
			controlsTutorial.showSwipeOrFlick();
		}
	}

	/**
	 * Shows once how the chosen way of throwing works.
	 */
	@Override
	public void wrongInputMethodUsed() {
		saveGame.gameScene.addSubview(InteractiveControlsTutorial.makeSingleSwipeOrFlickView(getController()));
	}

	@Override
	public void changeToMultistepBallRollView() {
		// Does nothing when the current view is already of this kind, so it is not rebuilt and
		// added again.
		if (!(ballRollView instanceof MultistepBallRollView)) {
			setBallRollView(new MultistepBallRollView(saveGame, getController().getAlley().getAlleyView()));
		}
	}

	@Override
	public void changeToGamePadBallRollView() {
		if (!(ballRollView instanceof GamePadBallRollView)) {
			setBallRollView(new GamePadBallRollView(saveGame, getController().getAlley().getAlleyView()));
		}
	}

	@Override
	public float getCurrentHookInput() {
		return spinController.getEffectiveSpinInput();
	}

	/**
	 * During a throw the ball in play, otherwise the player's chosen ball.
	 */
	@Override
	public float getHookRating() {
		GameController.GameControllerState state = getController().getState().getStateBasic();
		// BOWLING, RAKE_ADDED and SWEEP_PINS count as during a throw; every other state uses
		// getBall.
		if (state == GameController.GameControllerState.BOWLING || state == GameController.GameControllerState.RAKE_ADDED
				|| state == GameController.GameControllerState.SWEEP_PINS) {
			return getController().getBallController().getCurrentBall().getHook();
		}
		return getBall().getHook();
	}
}
