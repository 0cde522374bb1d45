/*
 * Turns a press-and-hold into repeated clicks. The press fires click() at once, then a
 * self-rescheduling main-thread timer fires it again, first after initialRepeatInterval and then
 * every repeatInterval, until release or removal from a window cancels it.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.Director;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;

public class RepeatingButton extends PBAAnimationButton {
	private float initialRepeatInterval = 1;
	private float repeatInterval = .5f;
	
	private int repeatIndex;
	private boolean blockClick;
	/**
	 * Counts clicks in the current hold, including the first one; cancelRepeat resets it to 0.
	 */
	private int clickCount;
	
	public RepeatingButton(String animationName) {
		super(animationName);
	}
	
	public RepeatingButton(PLStateLoader obj) {
		super(obj);
	}
	
	public RepeatingButton(Animation anAnimation) {
		super(anAnimation);
	}
	
	@Override
	public void didMoveFromWindow(Window oldWindow) {
		super.didMoveFromWindow(oldWindow);
		if (oldWindow != null) {
			cancelRepeat();
		}
	}

	@Override
	protected void stateChanged(int oldState, int newState) {
		super.stateChanged(oldState, newState);
		// bit 2 marks the pressed state
		boolean wasDown = (oldState & STATE_CLICKED) != 0;
		boolean isDown = (newState & STATE_CLICKED) != 0;
		// Only the up-to-down and down-to-up edges act, so other state changes while held neither
		// restart nor stop the timer.
		if (!wasDown && isDown) {
			click();
			scheduleRepeat(initialRepeatInterval);
		} else if (wasDown && !isDown) {
			cancelRepeat();
		}
	}
	
	public void setRepeatIntervals(float first, float successive) {
		initialRepeatInterval = first;
		repeatInterval = successive;
	}
	
	private void cancelRepeat() {
		clickCount = 0;
		repeatIndex++;
	}
	
	private void scheduleRepeat(float delay) {
		// Captured before posting, so a release or cancel before the delay invalidates this run by
		// bumping repeatIndex; a live run reschedules itself with the same index.
		final int myRepeatIndex = repeatIndex;
		Director.runOnMainThread(new Runnable() {
			public void run() {
				if (myRepeatIndex != repeatIndex) {
					return;
				}
				click();
				scheduleRepeat(repeatInterval);
			}
		}, delay);
	}
	
	@Override
	public boolean touchEnded(Touch t, TouchEvent withEvent) {
		// While set, click() returns false without counting, so any click reached during the
		// superclass's release handling is dropped.
		blockClick = true;
		super.touchEnded(t, withEvent);
		blockClick = false;
		return true;
	}
	
	@Override
	public boolean click() {
		if (!blockClick) {
			clickCount++;
			return super.click();
		}
		else {
			return false;
		}
	}
	
	public int getClickCount() {
		return clickCount;
	}
}
