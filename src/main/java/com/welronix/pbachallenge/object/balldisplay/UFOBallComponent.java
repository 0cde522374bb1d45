/*
 * Makes a ball model spin a full turn about its vertical axis every SPIN_TIME seconds and wobble,
 * tilting by a small fixed angle about a horizontal axis that circles once every WOBBLE_TIME
 * seconds.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.util.Dictionary;

public class UFOBallComponent extends BallComponent {

	private static final float SPIN_TIME = 1;
	private static final float WOBBLE_TIME = 4;
	private static final float WOBBLE_TILT = 0.049087387f;

	BumpMapPhysicsBoundModel model;
	float spinTime;
	float wobbleTime;
	private BallDisplayer displayer;

	public UFOBallComponent(Dictionary config, BallDisplayer aDisplayer) {
		super(config, aDisplayer);
		displayer = aDisplayer;
	}

	@Override
	public boolean needsUpdates() {
		return true;
	}

	@Override
	public void didAddToModel(BumpMapPhysicsBoundModel boundModel) {
		model = boundModel;
	}

	@Override
	public void didRemoveFromModel(BumpMapPhysicsBoundModel boundModel) {
		model = null;
	}

	@Override
	public void update(float dt) {
		// The position follows the physics transform only while the ball is bound, and update
		// relies on the model set by didAddToModel.
		if (displayer.isBallBoundToPhysics()) {
			model.updatePositionFromTransform();
		}

		spinTime += dt;
		wobbleTime += dt;

		if (spinTime > SPIN_TIME) {
			// This wraps the timer back into [0, SPIN_TIME) while keeping the remainder. For
			// example, 2.3 becomes 0.3.
			spinTime -= SPIN_TIME * ((int) (spinTime / SPIN_TIME));
		}
		if (wobbleTime > WOBBLE_TIME) {
			wobbleTime -= WOBBLE_TIME * ((int) (wobbleTime / SPIN_TIME));
		}
		// The rotation is rebuilt from scratch each frame, so spin and tilt set absolute angles
		// instead of piling up.
		model.resetRotation();
		model.rotateY((spinTime / SPIN_TIME) * ((float) Math.PI * 2));
		float time = (wobbleTime / WOBBLE_TIME) * ((float) Math.PI * 2);
		// The axis (cos, 0, sin) of -time sweeps around the horizontal plane, so the direction of
		// the tilt circles the ball.
		float x = (float) Math.cos(-time);
		float y = (float) Math.sin(-time);

		model.rotateParentRad(WOBBLE_TILT, x, 0, y);
	}
}
