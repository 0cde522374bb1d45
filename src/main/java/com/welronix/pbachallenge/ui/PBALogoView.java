/*
 * Shows the main-menu logo animation over a full-screen black backdrop that dims the scene behind
 * it. show() inserts the view into the game scene, plays the "logoIn" sequence and fades the
 * backdrop to 0.4 opacity. hide() plays "logoOut" and fades the backdrop back to 0. The view
 * removes itself from its parent only when "logoOut" finishes. The backdrop is repositioned
 * whenever the view's frame or window changes, so it keeps covering the whole screen.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Point;

public class PBALogoView extends View implements GameScene.GameSceneView {
	public final SaveGame saveGame;
	private Animation animation;
	private AnimationView animationView;
	private boolean onScreen;
	private PBALogoViewDelegate delegate;
	
	private View darkView;
	private Point tmpPoint = new Point();
	
	private class PBALogoViewDelegate extends AnimationDelegate {
		@Override
		public void didFinishSequence(AnimationView animationView,
				AnimationSequence sequence) {
			// Removal waits for the out animation to finish, so hide() can play it first.
			if (sequence.getName().equals("logoOut"))
				PBALogoView.this.removeFromParent();
		}
	}
	
	public PBALogoView(SaveGame saveGame) {
		this.saveGame = saveGame;
		animation = Animation.load("PBALogo_mainMenu.animation", true);
		// In this mode, the "button_info" view is taken out of the loaded animation before
		// anything displays it.
		if (MainApplication.getMainApplication().isSuperclean()) {
			animation.removeView(animation.getView("button_info"));
		}
		delegate = new PBALogoViewDelegate();
		animationView = new AnimationView();
		animationView.setDelegate(delegate);
		animationView.setSequence(animation.getSequence("logoIn"));
		addSubview(animationView);
		// Sizes the view to the animation view only, because the backdrop is added afterwards.
		sizeToFit();
		setInteractionEnabled(false);
		darkView = new View();
		darkView.setBackgroundColor(0, 0, 0, 1);
		darkView.setOpacity(0f);
		darkView.setInteractionEnabled(false);
		// Index 0 puts the backdrop behind the animation view, so it dims only what lies under the
		// logo.
		insertSubview(darkView, 0);
	}
	
	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.MENU;
	}
	
	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		positionDarkView();
	}
	
	@Override
	public void didMoveFromWindow(Window oldWindow) {
		super.didMoveFromWindow(oldWindow);
		positionDarkView();
	}
	
	private void positionDarkView() {
		if (darkView != null && getWindow() != null) {
			// Finds this view's origin in window coordinates. For example, with the view at (100,
			// 50), the backdrop is placed at (-100, -50) in local coordinates and sized to the
			// screen, so it starts at the window's origin.
			View.convertPoint(tmpPoint.set(0, 0), this, getWindow(), tmpPoint);
			darkView.setPositionAndSize(-tmpPoint.x, -tmpPoint.y, Director.screenSize.width, Director.screenSize.height);
		}
	}
	
	public float getAnimationTime() {
		// Returns the length of whichever sequence is currently set. show() and hide() set their
		// sequence first, so each fade matches the in or out animation.
		return animationView.getSequence().getDuration();
	}
	
	public boolean isOnScreen() {
		return onScreen;
	}

	public void show() {
		if (!onScreen) {
			// Index 1 places the logo just above the scene's bottom-most subview rather than on
			// top of all of them.
			saveGame.gameScene.insertSubview(this, 1);
			onScreen = true;
			animationView.setSequence(animation.getSequence("logoIn"));
			darkView.removeAllActions();
			darkView.addAction(new FadeAction(darkView, getAnimationTime(), 0.4f));
		}
	}

	public void hide() {
		if (onScreen) {
			// The view stays attached until "logoOut" finishes. show() during that time inserts it
			// again and restarts "logoIn".
			onScreen = false;
			animationView.setSequence(animation.getSequence("logoOut"));
			darkView.removeAllActions();
			darkView.addAction(new FadeAction(darkView, getAnimationTime(), 0f));
		}
	}

}
