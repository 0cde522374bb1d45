/*
 * Shows a countdown for the current throw, reading remaining and warning times from a
 * ThrowTimerSource. It is centred horizontally just below the top bar's short height. Refreshing
 * starts when the view joins a window and reschedules itself with a delay of 1. Removal from the
 * window cancels the pending run via its saved receipt.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.ReflectionUtils;

public class ThrowTimer extends View implements GameScene.GameSceneView {
	ThrowTimerSource source;
	Animation animation;
	AnimationView animationView;
	AnimationSequence main;
	AnimationSequence flashing;
	
	/**
	 * Receipt of the pending updateTimer run. It is null when none is scheduled.
	 */
	Object runReceipt;
	
	public ThrowTimer(ThrowTimerSource source) {
		this.source = source;
		animation = Animation.load("throwTimer.animation", true);
		animationView = new AnimationView();
		main = animation.getSequence("main");
		flashing = animation.getSequence("flashing");
		animationView.setSequence(main);
		addSubview(animationView);
		sizeToFit();
		setAnchorPoint(0.5f, 0);
		setPosition(Director.screenSize.width / 2, TopBar.getSharedTopBar().getShortHeight());
	}
	
	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.HUD;
	}
	
	@Override
	public void willMoveToWindow(Window newWindow) {
		// Stopping updates on removal keeps updateTimer from rescheduling itself on a detached
		// view.
		if(newWindow == null) {
			cancelUpdates();
		} else {
			updateTimer();
		}
	}
	
	private void cancelUpdates() {
		Director.cancelRunOnMainThread(runReceipt);
		runReceipt = null;
	}
	
	private void updateTimer() {
		// Negative remaining time is clamped to 0, so the display never goes below zero and the
		// loop stops.
		float time = Math.max(source.getTimeRemaining(), 0);
		// Flashing starts one unit before the warning time. With a warning time of 5, a remaining
		// time of 6 flashes, while 6.5 shows the main sequence.
		if(time <= source.getWarningTime() + 1) {
			animationView.setSequence(flashing);
		} else {
			animationView.setSequence(main);
		}
		AnimationUtils.setPropertyInAllSequences(animation, "timer", AnimationSequence.Property.TEXT, StringUtils.formatTime(time, true));
		// reschedules itself every second until the time runs out
		if(time > 0) {
			runReceipt = Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "updateTimer"), 1);
		} else {
			runReceipt = null;
		}
	}
}
