/*
 * Abstract base for input views that roll the ball down an alley. It takes the alley's size, holds
 * the delegate that receives roll results, ball choice and input-mode switches, and reports the
 * ball-roll scene layer.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.ui.View;

public abstract class BallRollView extends View implements GameScene.GameSceneView {
	
	public static interface Delegate {
		public void ballRolled(float speed, float angle);
		public void ballNotRolled();
		public void resetBall();
		public void useBall(BowlingBall ball);
		public BowlingBall getBall();
		public float getBallPosition();
		public void ballPositioned(float position);
		public void wrongInputMethodUsed();
		public void changeToMultistepBallRollView();
		public void changeToGamePadBallRollView();
	}
	
	protected AlleyView alley;
	protected Delegate delegate;
	/**
	 * π/40 radians, about 0.0785, the same factor the game-pad view applies to stick x.
	 */
	protected static final float MAX_ANGLE = (float)(Math.PI/40);
	
	protected BallRollView(AlleyView alley) {
		this.alley = alley;
		setSize(alley.getSize());
	}
	
	/**
	 * Does nothing here; the game-pad subclass overrides it to show its arrows.
	 */
	public void updateCoordinates() {
		
	}
	
	public void setDelegate(Delegate newDelegate) {
		this.delegate = newDelegate;
	}

	public Delegate getDelegate() {
		return delegate;
	}

	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.BALL_ROLL_VIEW;
	}	
}
