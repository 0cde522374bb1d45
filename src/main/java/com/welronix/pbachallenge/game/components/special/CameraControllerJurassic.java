/*
 * Customises camera moves for a themed alley: a follow-behind ball shot whose progress overshoots
 * and then settles near the end, a zoom from a fixed side position for computer throws, and the
 * pull-back shots after a bowl. The follow-behind action records the camera's z speed in a static
 * field on each frame it runs. The next post-bowl animation reads that speed so the pull-back
 * starts at it.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.ui.FieldOfViewAction;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.MoveCameraAction;
import com.welronix.ui.action.MoveCameraTargetAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.util.Point3D;

public class CameraControllerJurassic extends CameraController 
{
	/**
	 * Shared across instances: written by the follow-behind action and read by
	 * createPostBowlCameraAnimation.
	 */
	static float cameraSpeedZ = 0;  // remembered for next camera animation
	
	private static final float AI_CAMERA_TARGET_Z = -0.6426708f; 
	private static final float AI_INITIAL_Z_OFFSET = AI_CAMERA_TARGET_Z;
	
	private static final float AI_CAMERA_TARGET_X = 0;
	private static final float AI_CAMERA_TARGET_Y = 0.2f;
	private static final float AI_CAMERA_X = 2.037207f; 
	private static final float AI_CAMERA_Y = 0.5719064f; 
	private static final float AI_CAMERA_Z = 2.0f;
	private static final float AI_INITIAL_FOV = Units.degreesToRadians(26.212f);
	private static final float AI_FINAL_FOV = Units.degreesToRadians(10.0f);
	
	/**
	 * Defined so that adding FOLLOW_BALL_BALL_FINAL_Z back, as createPostAIBowlCameraAnimation
	 * does, gives a target z of exactly -15.867583.
	 */
	private static final float FOLLOW_BALL_FINAL_Z_OFFSET = (-15.867583f - FOLLOW_BALL_BALL_FINAL_Z);

	public CameraControllerJurassic(AlleyView alley)
	{
		super(alley);
	}
		
	// Pull the camera back to z = -2, easing in from the camera speed of the previous animation
	@Override
	public CameraAnimation createPostBowlCameraAnimation(Ball ball)
	{
		float locationX = view.getCameraLocationX();
		float locationY = view.getCameraLocationY();
		float locationZ = view.getCameraLocationZ();
		float targetX = view.getCameraTargetX();
		float targetY = view.getCameraTargetY();
		float targetZ = view.getCameraTargetZ();		
		float endingLocationZ = -2f;
		// Each row is a start and end pair for camera x, y, z, then target x, y, z; the camera
		// ends at (0, 1.5, -2) looking at (0, 1.5, -21).
		float points[][] = new float[][] { 
				{ locationX, 0, }, { locationY, 1.5f }, { locationZ, endingLocationZ },
				{ targetX, 0 }, { targetY, 1.5f }, { targetZ, -21f }
			};
		
		float timeCompositingPoints[];
		{
			// The time curve has control values 0, p2, 1, 1, so its starting slope is 3 times p2,
			// and dividing by 3 times the z distance matches the start speed to cameraSpeedZ. For
			// example, z from -12 to -2 at speed 15 gives 15 / 30 = 0.5. A speed of 60 gives 2,
			// which is clamped to 1, and a negative speed or a camera already at or beyond z = -2
			// gives 0.
			float p2_factor = (endingLocationZ - locationZ) <= 0 ? 0 : cameraSpeedZ / (3.0f * (endingLocationZ - locationZ));
			if (p2_factor < 0) p2_factor = 0;
			else if (p2_factor > 1) p2_factor = 1;
			
			timeCompositingPoints = new float[] { 0f, p2_factor, 1f, 1f };
		
		}
		
		
		Action action = new DistortTimeAction
			(
				new MoveCameraAction(view, 1.0f, points, BezierActionOffsetType.ABSOLUTE),
				1f,
				timeCompositingPoints
			);
		return new ActionCameraAnimation(action, view);
	}


	
	@Override
	public CameraAnimation createPostAIBowlCameraAnimation()
	{
		float startTargetZ = view.getCameraTargetZ();
		float startTargetY = view.getCameraTargetY();

		// Equals -15.867583 by the definition of FOLLOW_BALL_FINAL_Z_OFFSET.
		float endTargetZ = FOLLOW_BALL_FINAL_Z_OFFSET + FOLLOW_BALL_BALL_FINAL_Z;
		float endTargetY = AI_CAMERA_TARGET_Y;
		// The current field of view, used as the starting value of the first zoom.
		float endFOV = view.getFieldOfViewAngle();
		
		float alt_endTargetY = 0.8f;
		float alt_endFOV = Units.degreesToRadians(12f);
		
		float endCameraX = 3f;
		float endCameraY = 2f;
		float endCameraZ = 2f;
		
		// Three-point curves for target x, y and z: x stays 0, y moves from its current value to
		// AI_CAMERA_TARGET_Y, and z moves to endTargetZ.
		float targetPoints[][] = new float[][]{ { 0, 0, 0}, { startTargetY, AI_CAMERA_TARGET_Y, endTargetY }, { startTargetZ, endTargetZ, endTargetZ} };
		// Each row repeats its first and last values so the move eases in and out; the camera goes
		// from the fixed side position to (3, 2, 2) while the target rises from 0.2 to 0.8.
		float locationPoints[][] = new float[][] {
			{ AI_CAMERA_X, AI_CAMERA_X, endCameraX, endCameraX },
			{ AI_CAMERA_Y, AI_CAMERA_Y, endCameraY, endCameraY },
			{ AI_CAMERA_Z, AI_CAMERA_Z, endCameraZ, endCameraZ },
			{ targetPoints[0][0], targetPoints[0][0], targetPoints[0][0], targetPoints[0][0] },
			{ endTargetY, endTargetY, alt_endTargetY, alt_endTargetY },
			{ endTargetZ, endTargetZ, endTargetZ, endTargetZ}
		};
		// Widens from 10 to 12 degrees over the same five seconds.
		float fieldOfViewPoints[][] = new float[][] { { AI_FINAL_FOV, AI_FINAL_FOV, alt_endFOV, alt_endFOV } };
		
		// First a 0.3-second retarget and zoom to 10 degrees, then a 5-second move out.
		Action action = new SequenceAction(
				new CompositeAction (
						new MoveCameraTargetAction(view, 0.3f, targetPoints, false, false),
						new FieldOfViewAction(view, 0.3f, endFOV, AI_FINAL_FOV)
				),
				new CompositeAction(
						new MoveCameraAction(view, 5.0f,  locationPoints, BezierActionOffsetType.ABSOLUTE),
						new FieldOfViewAction(view, 5.0f, fieldOfViewPoints)
				)
		);

		return new ActionCameraAnimation(action, view);
	}
	
	@Override
	public CameraAnimation createFollowBallCameraAnimation(FollowBallAnimationStyle followStyle, BallDisplayer ballDisplayer)
	{
		CameraAnimation cameraAnimation;
		
		switch (followStyle)
		{
		case ZOOM_FROM_RIGHT:
			// Starts from the fixed side position and narrows the view from about 26 to 10
			// degrees.
			cameraAnimation = new ActionCameraAnimation(new CameraFollowAIBallAction(ballDisplayer, view, 
										new Point3D(AI_CAMERA_X, AI_CAMERA_Y, AI_CAMERA_Z), AI_INITIAL_FOV, AI_FINAL_FOV), view);
			break;
		case FOLLOW_BEHIND:
			cameraAnimation = new ActionCameraAnimation(new CameraFollowBallActionJurassic(ballDisplayer, view), view);
			break;
		default:
			// Other styles keep the base camera behaviour.
			cameraAnimation = super.createFollowBallCameraAnimation(followStyle, ballDisplayer);
			break;
		}
		return cameraAnimation;			
	}
		
	
	private static class CameraFollowBallActionJurassic extends CameraFollowBallAction
	{
		private static final float CURVE_S = 0.7f;
		private static final float CURVE_T = 0.9f;
		private static final float CURVE_P = 0.8f;

		public CameraFollowBallActionJurassic(BallDisplayer ballDisplayer,
				AlleyView alleyView)
		{
			super(ballDisplayer, alleyView);
		}

		// past CURVE_S, progress follows a parabola peaking at CURVE_P when progress reaches CURVE_T
		@Override
		protected void adjustCamera(float finalZLocation, float percentComplete, float deltaTime)
		{
			float adjustedPercent = percentComplete;
			float adjustedZ = finalZLocation;
			
			// At percentComplete 0.7 the parabola gives about 0.7, so it joins the unchanged part
			// without a jump; at 1.0 it ends at 0.775, just below the 0.8 peak.
			if (adjustedPercent > CURVE_S)
			{
				float a = -2.500003f;
				// With a about -2.5, this gives b = 4.5 and c = -1.225, which puts the vertex at
				// CURVE_T with height CURVE_P.
				float b = -2.0f * a * CURVE_T;
				float c = CURVE_P + (a * CURVE_T * CURVE_T);
				
				adjustedPercent = (a * adjustedPercent + b) * adjustedPercent + c;
				
				float zB = 0.0f; 
				// With zB at 0, the target z is simply the remapped progress times
				// FOLLOW_BALL_BALL_FINAL_Z, and it replaces finalZLocation in this range.
				adjustedZ = adjustedPercent * (FOLLOW_BALL_BALL_FINAL_Z - zB) + zB;
			}	
			
			float oldCameraZ = alley.getCameraLocationZ();
			super.adjustCamera(adjustedZ, adjustedPercent, deltaTime);
			// Speed is measured across the base adjustment; on the frame the action finishes it is
			// not updated, so the previous frame's speed is kept for the pull-back.
			if (isDone() == false)
			{
				float cameraZ = alley.getCameraLocationZ();
				cameraSpeedZ = (cameraZ - oldCameraZ) / deltaTime;
			}
			
		}
	}
}
