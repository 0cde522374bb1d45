/*
 * Overlays animated control hints on the game scene. Drag arrows sit at the alley origin. A swipe
 * hint sits over the ball or a flick hint sits below the top bar, chosen by the saved bowl method.
 * A turn hint shows unless the hook method is 1. Each position comes from projecting a 3D point
 * through the alley's model-view and projection matrices, using a static viewport filled from the
 * alley bounds, so initScreen must run before any projection. Hints leave by fading and then
 * detaching. The turn hint instead waits for its sequence to loop after
 * hideTurnAndRemoveFromParent, and then also detaches the whole overlay.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.gl.GLUtils;
import com.welronix.util.Point3D;

public class InteractiveControlsTutorial extends View implements GameScene.GameSceneView {
	private AnimationView arrowsView = new AnimationView();
	private AnimationView swipeView = new AnimationView();
	private AnimationView flickView = new AnimationView();
	private AnimationView tiltView = new AnimationView();
	private Animation tutorialAnimation = Tutorials.getAnimation();
	private InteractiveControlsTutorialDelegate delegate;
	private boolean showingArrows;
	/**
	 * Viewport as x, y, width, height, shared by every instance and the static helpers; each
	 * constructor call and each makeSingleSwipeOrFlickView swipe call overwrites it with the
	 * current alley bounds.
	 */
	private static int[] screen = new int[4];
	/**
	 * Scratch output for gluProject, reused by every projection; indices 0 and 1 receive window x
	 * and y.
	 */
	private static float[] tempFloat = new float[4];
	private GameController controller;
	private SaveGame saveGame;

	public InteractiveControlsTutorial(SaveGame saveGame, GameController aController) {
		arrowsView.setSequence(tutorialAnimation.getSequence("controlDrag"));
		swipeView.setSequence(tutorialAnimation.getSequence("controlSwipe"));
		flickView.setSequence(tutorialAnimation.getSequence("controlFlick"));
		tiltView.setSequence(tutorialAnimation.getSequence("controlTurn"));
		delegate = new InteractiveControlsTutorialDelegate();
		tiltView.setDelegate(delegate);

		setSize(Director.screenSize);
		setInteractionEnabled(false);
		controller = aController;
		this.saveGame = saveGame;
		// Fills the static viewport before any positioning call projects through it.
		initScreen(saveGame);
	}

	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.INTERACTIVE_TUTORIALS;
	}

	private static void initScreen(SaveGame saveGame) {
		AlleyView alley = saveGame.gameScene.getAlley();
		screen[0] = (int) alley.getX();
		screen[1] = (int) alley.getY();
		screen[2] = (int) alley.getWidth();
		screen[3] = (int) alley.getHeight();
	}

	public void showArrows() {
		positionArrows();
		addSubview(arrowsView);
		arrowsView.setOpacity(1);
		showingArrows = true;
		// Clears a pending fade-and-remove left by an earlier hideArrows, so a quick hide then
		// show does not detach the re-added arrows; the opacity reset above undoes a partial fade.
		arrowsView.removeAllActions();
	}

	private void positionArrows() {
		AlleyView alley = saveGame.gameScene.getAlley();
		// Projects the alley's world origin into window coordinates.
		GLUtils.gluProject(0, 0f, 0f, alley.getModelView(), alley.getProjection(), screen, tempFloat);
		// GL window y grows upward, so subtracting from the viewport height gives top-down view
		// coordinates; with height 600 and projected y 450 the view y is 150.
		float y = screen[3] - tempFloat[1];
		// Centers the arrows on the projected point by backing off half their width and height.
		arrowsView.setPosition((int) (tempFloat[0] - arrowsView.getWidth() * 0.5f),
				(int) (y - arrowsView.getHeight() * 0.5f));
	}

	public void hideArrows() {
		// The flag keeps repeated calls from queuing more than one fade.
		if (showingArrows) {
			showingArrows = false;
			arrowsView.addAction(new SequenceAction(new FadeAction(arrowsView, 0.25f, 0f),
					new CommonAction.RemoveFromParentAction(arrowsView)));
		}
	}

	public void showSwipeOrFlick() {
		// 0 selects the swipe hint and any other value the flick hint; the other hint is detached
		// first so only one shows.
		int method = Preferences.getSharedPreferences().getInt("controlsBowlMethod");
		if (method == 0) {
			flickView.removeFromParent();
			positionSwipe();
			addSubview(swipeView);
		}
		else {
			swipeView.removeFromParent();
			positionFlick();
			addSubview(flickView);
		}
	}

	public void positionSwipe() {
		positionSwipe(swipeView, controller);
	}

	private static void positionSwipe(View swipeView, GameController controller) {
		AlleyView alley = controller.saveGame.gameScene.getAlley();

		Point3D ballLocation = controller.getBallController().getBallDisplayer().getBallLocation(new Point3D());
		GLUtils.gluProject(ballLocation.x, ballLocation.y, ballLocation.z, alley.getModelView(), alley.getProjection(),
				screen, tempFloat);
		float y = screen[3] - tempFloat[1];
		// Centered horizontally on the ball but lifted by the full height, so the hint sits wholly
		// above the ball.
		swipeView.setPosition((tempFloat[0] - swipeView.getWidth() * 0.5f), y - swipeView.getHeight());
	}

	public void hideSwipeAndFlick() {
		hideArrows();
		if (swipeView.getSuperview() != null) {
			swipeView.addAction(new SequenceAction(new FadeAction(swipeView, 0.25f, 0f),
					new CommonAction.RemoveFromParentAction(swipeView)));
		}
		if (flickView.getSuperview() != null) {
			flickView.addAction(new SequenceAction(new FadeAction(flickView, 0.25f, 0f),
					new CommonAction.RemoveFromParentAction(flickView)));
		}
	}

	public void showOrHideTurnIfNecessary() {
		// Only the value 1 hides the turn hint; every other value positions and shows it.
		if (Preferences.getSharedPreferences().getInt("controlsHookMethod") == 1) {
			tiltView.removeFromParent();
		}
		else {
			positionTurn();
			addSubview(tiltView);
		}
	}

	private void positionTurn() {
		positionUpperView(tiltView);
	}

	private void positionFlick() {
		positionUpperView(flickView);
	}

	private static void positionUpperView(View view) {
		// Horizontally centered, just below the top bar, rather than at the ball location.
		View topBar = TopBar.getSharedTopBar();
		float height = topBar.getY() + topBar.getHeight();
		// With screen width 1280, view width 200, top bar bottom 80 and view height 90, x is 540
		// and y is 80 + 29.7 truncated to 109; only y is cast to int.
		view.setPosition((Director.screenSize.width - view.getWidth()) * 0.5f, (int) (height + view.getHeight() * 0.33f));
	}

	public void hideTurnAndRemoveFromParent() {
		// Deferred: the turn hint finishes its current cycle, and the delegate detaches it at the
		// next loop.
		delegate.removeTiltOnLoop = true;
	}

	public boolean showingArrows() {
		return showingArrows;
	}

	public boolean showingSwipeOrFlick() {
		// Being in a superview counts as showing, so a hint still mid-fade counts until its remove
		// action runs.
		return swipeView.getSuperview() != null || flickView.getSuperview() != null;
	}

	public static AnimationView makeSingleSwipeOrFlickView(GameController controller) {
		SingleRunAnimationView view;
		int method = Preferences.getSharedPreferences().getInt("controlsBowlMethod");
		if (method == 0) {
			view = new SingleRunAnimationView("controlSwipe");
			// The viewport is refilled here because no tutorial instance may have been built to
			// fill it.
			initScreen(controller.saveGame);
			positionSwipe(view, controller);
		}
		else {
			view = new SingleRunAnimationView("controlFlick");
			positionUpperView(view);
		}
		return view;
	}

	/**
	 * Plays its sequence once, acting as its own delegate. It removes itself when the sequence
	 * either finishes or is about to loop, whichever happens first.
	 */
	private static class SingleRunAnimationView extends AnimationView implements GameScene.GameSceneView, AnimationView.Delegate {
		private AnimationSequence mySequence;

		public SingleRunAnimationView(String animationToDisplay) {
			Animation tutorialAnimation = Tutorials.getAnimation();
			mySequence = tutorialAnimation.getSequence(animationToDisplay);
			setDelegate(this);
			setSequence(mySequence);
		}

		@Override
		public View willLoadView(AnimationView animationView, AnimatedViewInfo view) {
			return null;
		}

		@Override
		public View didLoadView(AnimationView animationView, View loadedView, AnimatedViewInfo view) {
			return null;
		}

		@Override
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo animatedView, View view) {
		}

		@Override
		public GameScene.GameSceneLayers getGameSceneLayer() {
			return GameScene.GameSceneLayers.INTERACTIVE_TUTORIALS;
		}

		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			// Identity check on the sequence loaded in the constructor ignores any other sequence.
			if (sequence == mySequence) {
				this.removeFromParent();
			}
		}

		@Override
		public void willLoopSequence(AnimationView animationView, AnimationSequence sequence) {
			if (sequence == mySequence) {
				this.removeFromParent();
			}
		}

	}

	private class InteractiveControlsTutorialDelegate extends AnimationDelegate {
		boolean removeTiltOnLoop;

		@Override
		public void willLoopSequence(AnimationView animationView, AnimationSequence sequence) {
			// While the flag is false the turn hint keeps looping; once set, the tilt view and the
			// overlay both detach at the next loop.
			if (removeTiltOnLoop) {
				InteractiveControlsTutorial.this.tiltView.removeFromParent();
				InteractiveControlsTutorial.this.removeFromParent();
			}
		}
	}
}
