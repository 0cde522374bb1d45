package com.welronix.pbachallenge.ui;

import android.annotation.SuppressLint;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.SpinController;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

/**
 * Static holder for the two on-screen spin buttons and the key and touch input that drives them.
 * All state is static, so there is one set of buttons per process.
 */
public class SpinButtons {
	/**
	 * Named indexes used in place of the numbers 0 and 1
	 */
	private interface Constants {
		/**
		 * The buttons, @see buttons, are an array containing two different
		 * buttons. These are indexes for the two.
		 */
		@SuppressLint("RtlHardcoded")
		public static final int LEFT = 0, RIGHT = 1;
	}

	/**
	 * The array of the 2 spin buttons. This is null until the buttons are first needed.
	 */
	private static RepeatingButton[] buttons;
	/**
	 * Whether the left and right side of the spin is being pressed
	 */
	private static boolean[] down = new boolean[2];

	/**
	 * Whether the buttons are currently visible
	 */
	private static boolean buttonsVisible;
	/**
	 * Time in seconds the spin buttons repeat at when held
	 */
	private static final float REPEAT_INTERVAL = 0.1f;
	/**
	 * The intensity of the click made on the spin buttons
	 */
	private static float clickIntensity = 1f;

	private static SpinButtons instance;
	private static SpinController currentSpinController;
	
	private static RepeatingButton touchForwardButton;

	/** Only used internally as the target of the button actions; all public methods are static */
	private SpinButtons() {
		// nothing to do here
	}

	/**
	 * On the TV variant the buttons are always hidden. Nothing happens when visibility is
	 * unchanged, so repeated calls never add the same button twice.
	 */
	public static void setSpinButtonsVisible(GameScene scene, boolean visible) {
		if(MainApplication.getMainApplication().isTVVariant()) {
			visible = false;
		}
		if (buttonsVisible != visible) {
			buttonsVisible = visible;
			// Creating the buttons can call back into this method with a null scene, but only to
			// hide them, and hiding never reads the scene.
			if (buttonsVisible) {
				makeButtonsIfNecessary();

				scene.addSubview(buttons[Constants.LEFT]);
				scene.addSubview(buttons[Constants.RIGHT]);
			} else {
				buttons[Constants.LEFT].removeFromParent();
				buttons[Constants.RIGHT].removeFromParent();
			}
		}
	}
	
	/**
	 * Check if a point in the scene is within one of the spin buttons, if
	 * the controls hook method preference is 1
	 * @param locationInScene the point in the scene to check
	 * @return whether the controls hook method is 1 and the point collides with one of the spin buttons
	 */
	public static boolean pointWouldHitSpinButtons(Point locationInScene) {
		// When the preference is not 1, this returns false without creating the buttons.
		if (Preferences.getSharedPreferences().getInt("controlsHookMethod") == 1) {
			makeButtonsIfNecessary();
			for(RepeatingButton b: buttons) {
				if(b.getBoundingBox().contains(locationInScene)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Routes a scene touch to one spin button. A DOWN chooses the button by screen half, and MOVE,
	 * UP and CANCEL go to that same button until UP or CANCEL clears it.
	 */
	public static void forwardTouch(Touch touch, TouchEvent event) {
		if(event.getPhase() != TouchEvent.TouchPhase.DOWN && touchForwardButton == null) {
			//no existing touch that's going to the spin buttons
			//and the event is not an initial press, so we should leave it
			return;
		}
		
		switch(event.getPhase()) {
		case DOWN:
			// Exactly half the screen width counts as left. This assumes the buttons already
			// exist, because nothing here creates them.
			if(touch.getPosition().x > Director.screenSize.width * 0.5f) {
				touchForwardButton = buttons[Constants.RIGHT];
			} else {
				touchForwardButton = buttons[Constants.LEFT];
			}
			touchForwardButton.touchBegan(touch, event);
			break;
		case CANCEL:
			touchForwardButton.touchCanceled(touch, event);
			touchForwardButton = null;
			break;
		case MOVE:
			touchForwardButton.touchMoved(touch, event);
			break;
		case UP:
			touchForwardButton.touchEnded(touch, event);
			touchForwardButton = null;
			break;
		}
	}

	/**
	 * Sets the spin controller to which spins are applied
	 * @param spinController SpinController to use
	 */
	public static void setSpinController(SpinController spinController) {
		SpinButtons.currentSpinController = spinController;
	}

	/**
	 * Creates both buttons once and leaves them hidden unless they were already marked visible.
	 */
	private static void makeButtonsIfNecessary() {
		if (buttons == null) {
			buttons = new RepeatingButton[2];

			instance = new SpinButtons();
			
			// A local subclass so the buttons report the spin-button layer to the game scene.
			class SpinButton extends RepeatingButton implements GameScene.GameSceneView {
				public SpinButton(String filename) {
					super(filename);
				}

				@Override
				public GameScene.GameSceneLayers getGameSceneLayer() {
					return GameScene.GameSceneLayers.SPIN_BUTTONS;
				}
			}

			buttons[Constants.LEFT] = new SpinButton("button_hookL.animation");
			buttons[Constants.RIGHT] = new SpinButton("button_hookR.animation");
			
			MainApplication.getMainApplication().addIgnoredHapticButton(buttons[Constants.LEFT]);
			MainApplication.getMainApplication().addIgnoredHapticButton(buttons[Constants.RIGHT]);

			// The targets are named private instance methods, which is why a private instance
			// exists even though every public method is static.
			buttons[Constants.LEFT].setTarget(instance, "left");
			buttons[Constants.RIGHT].setTarget(instance, "right");

			buttons[Constants.LEFT].setRepeatIntervals(REPEAT_INTERVAL, REPEAT_INTERVAL);
			buttons[Constants.RIGHT].setRepeatIntervals(REPEAT_INTERVAL, REPEAT_INTERVAL);
			
			float topBarHeight = TopBar.getSharedTopBar().getHeight();
			
			// Centres the buttons vertically in the space below the top bar. For example, with a
			// screen height of 720, a button height of 120 and a bar height of 80, y =
			// (720-120-80)*0.5+80 = 340.
			int y = (int) ((Director.screenSize.height - buttons[Constants.LEFT].getHeight() - topBarHeight) * 0.5f + topBarHeight);
			buttons[Constants.LEFT].setY(y);
			buttons[Constants.RIGHT].setPosition(Director.screenSize.width - buttons[Constants.RIGHT].getWidth(), y);
			
			// The buttons are created with buttonsVisible forced true, so the hide path runs and
			// the flag ends up false.
			if(!buttonsVisible) {
				//SpinButtons start visible, but we need to run the appropriate logic for them to start as invisible
				buttonsVisible = true;
				setSpinButtonsVisible(null, false);
			}
		}
	}
	
	private void left() {
		if(currentSpinController != null) {
			// Each press or repeat adds -2 times clickIntensity of spin, which is -2 at the
			// default intensity of 1. Presses are ignored while no controller is set.
			currentSpinController.addSpinIntent(-2 * clickIntensity);
		}
	}
	
	private void right() {
		if(currentSpinController != null) {
			currentSpinController.addSpinIntent(2 * clickIntensity);
		}
	}

	/**
	 * Updates the direction and magnitude of the hook's spin based on a key
	 * event.
	 * @param event KeyEvent to get the action details from
	 * @return True if the KeyEvent matters to the spin, otherwise False
	 */
	public static boolean keyEvent(KeyEvent event) {
		boolean use = false;
		int code = event.getKeyCode();
		KeyEvent.Phase phase = event.getPhase();
		int which;
		if (code == KeyEvent.KEY_LEFT) {
			use = true;
			which = Constants.LEFT;
		} else if (code == KeyEvent.KEY_RIGHT) {
			use = true;
			which = Constants.RIGHT;
		} else {
			return use;
		}

		// Any other phase is still reported as used, but it changes nothing.
		switch (phase) {
			case DOWN:
				SpinButtons.setDown(which, true, 1.0f);
				break;
			case UP:
			case CANCELED:
				SpinButtons.setDown(which, false, 1.0f);
				break;
		}
		return true;
	}

	public static void resetSpin() {
		// Resetting is skipped until the buttons exist, so a reset never creates them.
		if (SpinButtons.buttons != null) {
			SpinButtons.setDown(Constants.LEFT, false, 1.0f);
			SpinButtons.setDown(Constants.RIGHT, false, 1.0f);
		}
	}

	private static void setDown(int which, boolean newDown, float intensity) {
		// The intensity is stored even when the pressed state does not change.
		clickIntensity = intensity;
		if (down[which] == newDown) {
			return;
		}
		down[which] = newDown;
		makeButtonsIfNecessary();
		buttons[which].setClicked(newDown);
	}
}
