/*
 * Shows the chosen bowling ball rolling without end on a preview lane. setPreviewedBall disposes
 * the old BallDisplayer, clears the particles and gives the ball to a
 * BallPreviewPhysicsSimulation, which creates and throws a physics ball. It then builds a new
 * displayer bound to that physics ball and moves it through SETUP to BOWLING. Each update checks
 * whether the ball has passed the preview lane length; if so, it moves the simulation, the
 * particle systems and the displayer back. It then steps the physics and aims the camera at the
 * ball.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.ui.View;
import com.welronix.util.Point3D;

/**
 * Displays the bowling ball rolling around on the lane
 * 
 */
public class BallPreviewView extends View {
	private static final float FIELD_OF_VIEW = 0.03f;
	private static final float CAMERA_OFFSET_X = -0.375f;
	private static final float CAMERA_OFFSET_Y = 1f;
	private static final float CAMERA_OFFSET_Z = 12f;
	
	private BowlingBall previewedBall;
	private BallDisplayer displayer;
	private BallPreviewPhysicsSimulation simulation;
	private BallPreviewView3D previewView;
	private GameSoundsContext soundContext;
	private Vector3 tempVec = new Vector3();
	private Point3D tempPoint = new Point3D();
	
	public BallPreviewView(GameSoundsContext soundContext) {
		this.soundContext = soundContext;
		previewView = new BallPreviewView3D();
		previewView.setCameraTarget(0, Ball.BALL_RADIUS, 0, false);
		previewView.setBackgroundColor(0, 0, 0, 1);
		previewView.setFieldOfViewAngle(FIELD_OF_VIEW);
		previewView.setCameraLocation(CAMERA_OFFSET_X, CAMERA_OFFSET_Y-Ball.BALL_RADIUS, CAMERA_OFFSET_Z);
		previewView.setCameraRelative(true);
		previewView.setAlwaysResetViewport(true);
		addSubview(previewView);
		// The simulation's dynamics world is static, so constructing a simulation removes any
		// rigid bodies already in that world.
		simulation = new BallPreviewPhysicsSimulation();
	}
	
	public void setPositionAndSize(float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		previewView.setSize(width, height);
	}
	
	public void close() {
		if (displayer != null) {
			displayer.setState(BallDisplayer.BallState.DISPOSED);
		}
	}
	
	/**
	 * Changes the ball that is shown on the lane.
	 * @param newBall The ball to display, or null for no ball
	 */
	public void setPreviewedBall(BowlingBall newBall) {
		// This is an identity comparison, so passing the same instance again leaves the current
		// roll running instead of restarting it.
		if (previewedBall != newBall) {
			if (displayer != null) {
				displayer.setState(BallDisplayer.BallState.DISPOSED);
			}
			previewedBall = newBall;
			previewView.resetParticles();
			// This must run before the displayer is built, because getPhysicsBall only returns the
			// new ball after it; for null, it removes the physics ball and no new displayer is
			// made.
			simulation.setBowlingBall(previewedBall);
			if (previewedBall != null) {
				displayer = new BallDisplayer(previewedBall, simulation, previewView, soundContext);
				displayer.setPhysics(simulation.getPhysicsBall());
				// The simulation has already thrown the ball, so the displayer passes through
				// SETUP straight into BOWLING.
				displayer.setState(BallDisplayer.BallState.SETUP);
				displayer.setState(BallDisplayer.BallState.BOWLING);
			}
		}
	}
	
	protected boolean needsUpdates() {
		return true;
	}
	
	protected void update(float dt) {
		Ball physicsBall = simulation.getPhysicsBall();
		
		// Once the ball has rolled far enough, move it back so it keeps rolling
		// across the visible lane.
		if (physicsBall != null && physicsBall.getCenterOfMassPosition(tempVec).components[2] < -Lane.PREVIEW_LANE_LENGTH) {
			// This runs before stepping, so the step starts from the moved position. For example,
			// at z = -1.2 lane lengths, laneIndex truncates to -1 and z grows by 2 lengths to 0.8.
			simulation.teleportBallBackwards();
			previewView.swapParticleSystems();
			displayer.teleportBallBackwards();
		}
		if (physicsBall != null) {
			// Physics is stepped only while a ball exists.
			simulation.update(dt);
		}
		super.update(dt);
		if (physicsBall != null) {
			displayer.getBallLocation(tempPoint);
			// The camera follows the ball's x and z, but its target height stays at the ball
			// radius.
			previewView.setCameraTarget(tempPoint.x, Ball.BALL_RADIUS, tempPoint.z, false);
		}
	}

	/**
	 * @return The current ball being shown on the view
	 */
	public BowlingBall getPreviewedBall() {
		return previewedBall;
	}

}
