/*
 * Drives the HUD readout during a throw through named views in one animation. Every property is
 * written into all of the animation's sequences, so switching between "active" and "inactive"
 * keeps the arrows, hook bars and speed texts. maxSpeed keeps rising across setDisplayedProperties
 * calls until clearMaxSpeed resets it for the next throw.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

/**
 * HUD readout shown while a ball is bowled: the ball's hook rating as arrows, the hook being put
 * on the ball, and the ball's speed with the highest speed of the throw.
 */
public class HookIndicator extends View implements GameScene.GameSceneView {
	/** Arrows "arrow0" to "arrow4"; a hook rating of 10 lights all of them. */
	private static final int ARROW_COUNT = 5;
	/**
	 * Ratings at or above this light every arrow, because the loop stops at ARROW_COUNT.
	 */
	private static final float MAX_HOOK_RATING = 10;

	private Animation animation;
	private AnimationView animationView;
	/**
	 * The highest speed seen so far, in mph. It is 0 after construction and after clearMaxSpeed.
	 */
	private float maxSpeed;

	public HookIndicator() {
		animation = Animation.load("hookIndicator.animation", true);
		animationView = new AnimationView();
		animationView.setSequence(animation.getSequence("inactive"));
		addSubview(animationView);
		sizeToFit();
		setAnchorPoint(0.5f, 1);
		// The anchor (0.5, 1) is placed at the horizontal centre of the screen and at
		// screenSize.height.
		setPosition(Director.screenSize.width / 2, Director.screenSize.height);
		setInteractionEnabled(false); // a readout: touches reach the throwing view behind it
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.HUD;
	}

	public void setActive(boolean active) {
		animationView.setSequence(animation.getSequence(active ? "active" : "inactive"));
	}

	public void configureArrows(float hookRating) {
		// e.g. a rating of 6 lights 3 of the 5 arrows
		int lit = Math.round(hookRating / MAX_HOOK_RATING * ARROW_COUNT);
		// Rounding is half up: a rating of 7 gives 3.5 and lights 4 arrows. Unlit arrows are
		// dimmed to 0.25 alpha rather than hidden.
		for (int i = 0; i < ARROW_COUNT; i++) {
			AnimationUtils.setPropertyInAllSequences(animation, "arrow" + i, AnimationSequence.Property.COLOR_ALPHA, i < lit ? 1f : 0.25f);
		}
	}

	/**
	 * @param hookInput the hook put on the ball, -1 (left) to 1 (right)
	 * @param ballSpeed the ball's speed in meters per second
	 */
	public void setDisplayedProperties(float hookInput, float ballSpeed) {
		float mph = Units.metersPerSecondToMPH(ballSpeed);
		maxSpeed = Math.max(maxSpeed, mph);
		// Only one side lights at a time. A hookInput of -0.4 sets hookLeft to 0.4 alpha and
		// hookRight to 0.
		AnimationUtils.setPropertyInAllSequences(animation, "hookLeft", AnimationSequence.Property.COLOR_ALPHA, Math.max(0, -hookInput));
		AnimationUtils.setPropertyInAllSequences(animation, "hookRight", AnimationSequence.Property.COLOR_ALPHA, Math.max(0, hookInput));
		// The speed is shown with one decimal, for example 8.94 m/s shown as about "20.0 mph".
		AnimationUtils.setPropertyInAllSequences(animation, "speed", AnimationSequence.Property.TEXT, String.format("%.1f mph", mph));
		AnimationUtils.setPropertyInAllSequences(animation, "maxSpeed", AnimationSequence.Property.TEXT, String.format("%.1f mph", maxSpeed));
	}

	public void clearMaxSpeed() {
		maxSpeed = 0;
		// The label is blanked instead of showing 0.0 until the next speed arrives.
		AnimationUtils.setPropertyInAllSequences(animation, "maxSpeed", AnimationSequence.Property.TEXT, "");
	}
}
