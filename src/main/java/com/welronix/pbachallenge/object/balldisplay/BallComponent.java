package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.ui.Object3D;
import com.welronix.util.Dictionary;

/**
 * A ball component is something attached to a ball.  Components get no update calls, only notifications
 * about what's going on.
 */
public class BallComponent extends Object3D {
	/**
	 * This will be passed the information from the store - a Dictionary of data about this ball component
	 * @param componentDictionary A Dictionary specifying what this ball component should be
	 */
	protected BallComponent(Dictionary componentDictionary, BallDisplayer aBallDisplayer) {
	}
	
	/**
	 * Called as the component is being attached to the model.
	 */
	public void willAddToModel(BumpMapPhysicsBoundModel model) {
	}
	
	/**
	 * Like willAddToModel, but called after the component has been attached.
	 */
	public void didAddToModel(BumpMapPhysicsBoundModel model) {
	}
	
	/**
	 * Called prior to node being removed
	 * @param model the model that the components are about to be removed from
	 */
	public void willRemoveFromModel(BumpMapPhysicsBoundModel model) {
	}
	
	/**
	 * Called after node is removed
	 * @param model the model that the components are now removed from
	 */
	public void didRemoveFromModel(BumpMapPhysicsBoundModel model) {
	}
	
	/**
	 * Tell the component what its new state is.
	 */
	public void ballTransitionedState(BallDisplayer.BallState oldState, BallDisplayer.BallState newState) {
	}
	
	/**
	 * Called when the ball is moved backwards for the preview.
	 */
	public void teleportBackwardsForPreview() {
	}
}
