/*
 * Shows a loading dialog centered on the screen while cloud saving is not ready, and blocks the
 * user until it is. The constructor builds the view from the "dialog" sequence. Appearing pushes a
 * focus layer and clears focus, and disappearing removes that same layer. popScene always returns
 * false, so the user cannot leave the scene.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Scene;

public class CloudSaveNotReadyScene extends Scene {

	private FocusLayer myLayer;

	/**
	 * A blocking scene that shows a centered cloud save loading dialog.
	 */

	public CloudSaveNotReadyScene() {
		// The "dialog" sequence of this animation becomes the scene's only subview.
		Animation cloudSaveWaitAnimation = Animation.load("dialog_cloud_save_loading.animation", true);
		AnimationView root = new AnimationView();
		AnimationDelegate delegate = new AnimationDelegate();
		root.setDelegate(delegate);
		AnimationSequence dialogSequence = cloudSaveWaitAnimation.getSequence("dialog");
		root.setSequence(dialogSequence);
		// The dialog is centered from its own size. For example, a 400-wide view on a 1280-wide
		// screen sits at x = (1280 - 400) / 2 = 440.
		root.setPosition((int) ((Director.screenSize.width - root.getWidth()) / 2), (int) ((Director.screenSize.height - root.getHeight()) / 2));
		addSubview(root);
	}

	@Override
	public void sceneDidAppear(boolean animated) {
		// Push a focus layer of our own and clear the focus.
		myLayer = FocusManager.getSharedManager().pushLayer();
		myLayer.setFocus((String) null, FocusDisplayer.NavigationType.PROGRAMMATIC);
	}
	
	@Override
	public void sceneWillDisappear(boolean animated) {
		// myLayer is only assigned in sceneDidAppear, so this relies on the scene having appeared
		// before it disappears.
		FocusManager.getSharedManager().removeLayer(myLayer);
	}

	/**
	 * This scene can't be popped.
	 */
	@Override
	public boolean popScene() {
		return false;	
	}
}
