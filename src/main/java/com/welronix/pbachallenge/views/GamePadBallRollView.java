/*
 * Game-pad input for rolling the ball. While either stick's x axis is off center, the ball moves
 * each frame. Pushing the left stick fully one way on y and then fully the other way within
 * MAX_THROW_DURATION throws the ball, with speed set by how quickly that happens and angle set by
 * left-stick x. The shoulder buttons cycle through favorite balls, X clicks the bomb-ball button,
 * Enter switches to screen navigation, and a key whose KEY_MAP value is 0 switches to the
 * multistep view.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.JoystickUtils;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;

public class GamePadBallRollView extends NonTouchScreenBallRollView {
	
	boolean inputActive;
	private boolean cocked;
	private boolean uncocked;
	private long uncockedTime;
	private GamePad lastGamePad;
	private long MAX_THROW_DURATION = 700;
	private long MIN_THROW_DURATION = 100;

	public GamePadBallRollView(SaveGame saveGame, AlleyView sourceView) {
		super(saveGame, sourceView);
	}
	
	public boolean needsUpdates(){
		return inputActive || super.needsUpdates();
	}
	
	public void update(float timeDelta) {
		super.update(timeDelta);
		// Passes 100 × dt × the summed x axes; with both sticks fully right over 1/60 s, that is
		// about 3.33.
		if(inputActive)
			moveBall(timeDelta * 100 * (JoystickUtils.readXLeftJoystick(lastGamePad) + JoystickUtils.readXRightJoystick(lastGamePad) ));
	}
	
	public boolean keyEvent(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		boolean useEvent = true;
		
		if (KeyEvent.KEY_MAP.get(keyCode) == KeyEvent.KEY_ENTER) {
			if (keyEvent.getPhase() == KeyEvent.Phase.PRESSED)
				switchToScreenNavigation();
		} else if (keyCode == KeyEvent.KEY_BUTTON_L1 || keyCode == KeyEvent.KEY_BUTTON_R1) {
			// cycle through the favorite balls
			if (keyEvent.getPhase() == KeyEvent.Phase.PRESSED)
				changeSelectedFavoriteBall(keyCode == KeyEvent.KEY_BUTTON_L1);
		} else {
			if (keyCode == KeyEvent.KEY_BUTTON_X && keyEvent.getPhase() == KeyEvent.Phase.PRESSED)
				selectBombBall();
			// The event is still passed to the superclass after asking for the multistep view.
			if (KeyEvent.KEY_MAP.get(keyCode) == 0) {
				delegate.changeToMultistepBallRollView();
			}
			useEvent = super.keyEvent(keyEvent);
		}
		
		return useEvent;
	}
	
	private void changeSelectedFavoriteBall(boolean previous) {
		if (saveGame.favorites.isSlotUnlocked(0)) {
			// Over slots 0 to 4, adding 4 modulo 5 steps back one slot, and adding 1 steps forward
			// one slot.
			final int increment = previous ? 4 : 1;
			int currentSlotIndex = saveGame.favorites.getSlotForBall(delegate.getBall());
			final int loop;
			// If the ball is in no slot, going forward checks slots 0 through 4 and stops at 4,
			// while going back starts from 0, checks 4 down to 0 and stops at 0. If it is in a
			// slot, the search wraps round and ends on that slot.
			if (currentSlotIndex < 0) {
				if (previous) {
					currentSlotIndex = 0;
					loop = 0;
				} else {
					loop = 4;
				}
			} else {
				loop = currentSlotIndex;
			}
			BowlingBall nextBall;
			
			do {
				currentSlotIndex = (currentSlotIndex + increment) % 5;
				nextBall = saveGame.favorites.getBallForSlot(currentSlotIndex);
				
			} while (nextBall == null && currentSlotIndex != loop);
			
			if (nextBall != null) {
				delegate.useBall(nextBall);
			}
		}
	}

  private void selectBombBall() {
    BowlingBall ball = BowlingBall.getBombBall();
		if (ball.owned(saveGame)) {
		  FocusManager fm = FocusManager.getSharedManager();
		  ButtonFocusLeaf bombBallLeaf =((ButtonFocusLeaf)fm.getCurrentLayer().getFocusItem("specialball2"));
		   bombBallLeaf.getButton().click();
		}
  }

  public boolean joystickEvent(JoystickEvent joystickEvent){
		lastGamePad = joystickEvent.getGamePad();
		// Reads needsUpdates before inputActive changes, so setNeedsUpdates(!old) is called only
		// when the result flips.
		boolean old = needsUpdates();
		inputActive = JoystickUtils.readXLeftJoystick(joystickEvent) != 0 || JoystickUtils.readXRightJoystick(joystickEvent) != 0;
		if (old != needsUpdates()){
			setNeedsUpdates(!old);
		}
		float dualYAxis = JoystickUtils.readYLeftJoystick(joystickEvent);
		// Pushing left-stick y past 0.99 cocks the throw; the first event after it leaves that
		// zone records uncockedTime.
		if(dualYAxis > 0.99){
			cocked = true;
			uncocked = false;
		}else if(cocked && !uncocked){
			uncocked = true;
			uncockedTime = joystickEvent.getTimestamp();
		}
		if(cocked && uncocked){
			long currentTime = joystickEvent.getTimestamp();
			// If more than MAX_THROW_DURATION has passed since leaving the cocked zone, the throw
			// is cancelled rather than made.
			if(currentTime - uncockedTime > MAX_THROW_DURATION){
				cocked = false;
				uncocked = false;
			}else if(dualYAxis < -.99){
				SpinButtons.resetSpin();
				float horAngle = JoystickUtils.readXLeftJoystick(joystickEvent);
				// The angle is -|x|·x·π/40, so x = 0.5 gives about -0.0196 radians; the sign is
				// reversed, and small tilts are softened.
				float angle = -Math.abs(horAngle) * horAngle * .07853982f;
				// Faster push means more speed: e.g. 100 ms or less gives 1 - 0/600 = 1, 700 ms
				// gives 1 - 600/600 = 0, since the divisor is 600.
				float speedPercent = (Math.max(currentTime - uncockedTime, MIN_THROW_DURATION) - MIN_THROW_DURATION);
				speedPercent /= (MAX_THROW_DURATION - MIN_THROW_DURATION);
				speedPercent = 1 - speedPercent;
				cocked = false;
				uncocked = false;
				delegate.ballRolled(speedPercent, angle);
				arrowsView.hideArrows();
			}
		}
		return true;
	}
		
	protected void cancelUpdates(){
		super.cancelUpdates();
		if(inputActive){
			inputActive = false;
			// Updates are switched off only if nothing else in the superclass still needs them.
			if (!needsUpdates()){
				setNeedsUpdates(false);
			}
		}
	}

	public void updateCoordinates() {
		// The arrows are shown and re-added before the superclass updates its coordinates.
		arrowsView.showArrows();
		addSubview(arrowsView);
		super.updateCoordinates();
	}
}
