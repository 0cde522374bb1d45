package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.scene.GameScene;

/**
 * GameSceneDecoration is an interface that should be used to mark the
 * decoration for a particular alley.  It informs the decoration when it
 * was loaded/unloaded from a GameScene so that it can set up any components
 * that may need to be added to the GameScene or clean up GameScene-dependent
 * resources.
 */
public interface GameSceneDecoration {
	/**
	 * Called when the decoration joins a scene; decorations that need the scene keep it from here
	 * on.
	 */
	public void decorationLoaded(GameScene gameScene);
	/**
	 * Called when the decoration leaves the scene; components added to the scene are removed here.
	 */
	public void decorationUnloaded(GameScene gameScene);
}
