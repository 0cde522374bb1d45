/*
 * Builds and switches the alley camera's animations. Each create method reads the view's current
 * camera or a Location's stored camera views and wraps the result in one of two kinds of
 * animation: StaticCameraAnimation for a fixed pose, or ActionCameraAnimation for a timed action
 * on the AlleyView. setCurrentAnimation deactivates the previous animation before activating the
 * new one, so animations set through it don't stack on the view. Action animations are wrapped in
 * ResumableCameraAction, which snapshots the camera after every step so that a paused animation
 * can be reactivated from where it left off. The follow-ball actions place the camera each frame
 * from the ball's z, and the post-bowl path starts from the exact pose where behind-the-ball
 * following ends.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.ui.FieldOfViewAction;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.MoveCameraAction;
import com.welronix.ui.action.MoveCameraTargetAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.View3D;
import com.welronix.util.Point3D;

public class CameraController {
	public static final float FOLLOW_BALL_BALL_START_Z = 0;
	public static final float FOLLOW_BALL_BALL_FINAL_Z = -Lane.LANE_LENGTH;
	/**
	 * The offset is chosen so that FOLLOW_BALL_FINAL_Z works out to -15.867583 whatever the lane
	 * length: -LANE_LENGTH + (-15.867583 + LANE_LENGTH). The offset is also how far ahead of the
	 * ball's z the following camera sits at progress 1.
	 */
	private static final float FOLLOW_BALL_FINAL_Z_OFFSET = -15.867583f - FOLLOW_BALL_BALL_FINAL_Z;
	private static final float FOLLOW_BALL_FINAL_Z = FOLLOW_BALL_BALL_FINAL_Z+FOLLOW_BALL_FINAL_Z_OFFSET;
	/**
	 * The follow target starts at the same z as SETUP_CAMERA_TARGET_Z, so following begins from
	 * the setup pose's target.
	 */
	private static final float FOLLOW_BALL_INITIAL_TARGET_Z = -17.03461f;
	private static final float FOLLOW_BALL_FINAL_TARGET_Z = -19.884771f;

	private static final float POST_BOWL_FINAL_CAMERA_Y = 0.9f;
	private static final float POST_BOWL_FINAL_CAMERA_Z = -14.5f;
	private static final float POST_BOWL_FINAL_X = 1.1311636f;
	private static final float POST_BOWL_FINAL_TARGET_X = -0.718439f;
	/**
	 * Equals SETUP_CAMERA_Y - 0.1255903, the height CameraFollowBallAction reaches at progress 1,
	 * so the post-bowl path begins at that height without a jump.
	 */
	private static final float FOLLOW_BALL_FINAL_Y = 0.4840732f;
	private static final float SETUP_FOV = 0.4f;

	private static final float POST_BOWL_DURATION = 3;
	private static final float VENUE_INTRO_DURATION = 2.8666666f;
	private static final float JUMP_TO_SLOT_MACHINE_DURATION = 0.75f;
	private static final float SETUP_CAMERA_Y = 0.6096635f;
	private static final float SETUP_CAMERA_Z = 3.5529394f;
	private static final float SETUP_CAMERA_TARGET_Z = -17.03461f;
	
	/**
	 * The animation last passed to setCurrentAnimation; null until then, or after null is passed.
	 */
	private CameraAnimation currentAnimation;
	protected AlleyView view;
	
	public CameraController(AlleyView alley) {
		view = alley;
	}
	public CameraAnimation createMenuCameraAnimation(Location location) {
		return new StaticCameraAnimation(location.getMenuCameraView());
	}
	/**
	 * Flies from the location's menu view over VENUE_INTRO_DURATION seconds. For a local human the
	 * camera ends at the same pose createSetupCameraAnimation uses, and the field of view is left
	 * unchanged. Otherwise it ends at the location's AI start view, and the field of view is
	 * animated from the menu value to that view's value.
	 */
	public CameraAnimation createMenuToGameAnimationForLocation(Location location, boolean firstPlayerIsLocalHuman) {
		Location.CameraInfo menuView = location.getMenuCameraView();
		float[][] cameraPath;
		Action cameraAction;
		if (firstPlayerIsLocalHuman) {
			// Rows are one coordinate each in absolute units: position x/y/z, then target x/y/z.
			// Each row holds the start value twice and then the end value twice. The end pose is
			// the setup pose: camera (0, SETUP_CAMERA_Y, SETUP_CAMERA_Z), target (0, 0,
			// SETUP_CAMERA_TARGET_Z).
			cameraPath = new float[][] { 
					// Position  
					{ menuView.position.x, menuView.position.x, 0, 0 }, 
					{ menuView.position.y, menuView.position.y, SETUP_CAMERA_Y, SETUP_CAMERA_Y }, 
					{ menuView.position.z, menuView.position.z, SETUP_CAMERA_Z, SETUP_CAMERA_Z }, 
					// Target
					{ menuView.target.x, menuView.target.x, 0, 0 }, 
					{ menuView.target.y, menuView.target.y, 0, 0 }, 
					{ menuView.target.z, menuView.target.z, SETUP_CAMERA_TARGET_Z, SETUP_CAMERA_TARGET_Z },
			};
			cameraAction = new MoveCameraAction(view, VENUE_INTRO_DURATION, cameraPath, BezierActionOffsetType.ABSOLUTE);
		} else {
			Location.CameraInfo setupInfo = location.getAICameraStartView();
			cameraPath = new float[][] {
					// Position
					{menuView.position.x,menuView.position.x,setupInfo.position.x,setupInfo.position.x},
					{menuView.position.y,menuView.position.y,setupInfo.position.y,setupInfo.position.y},
					{menuView.position.z,menuView.position.z,setupInfo.position.z,setupInfo.position.z},
					// Target
					{menuView.target.x,menuView.target.x,setupInfo.target.x,setupInfo.target.x},
					{menuView.target.y,menuView.target.y,setupInfo.target.y,setupInfo.target.y},
					{menuView.target.z,menuView.target.z,setupInfo.target.z,setupInfo.target.z},
			};
			// `and` joins the move with a field-of-view change of the same duration, so the zoom
			// runs alongside the fly-in.
			cameraAction =	new MoveCameraAction(view, VENUE_INTRO_DURATION, cameraPath, BezierActionOffsetType.ABSOLUTE).
						 and(new FieldOfViewAction(view, VENUE_INTRO_DURATION,menuView.fov, setupInfo.fov));
		}
		return new ActionCameraAnimation(cameraAction, view);
	}
	/**
	 * Fixed setup pose: camera at x 0 looking toward negative z at (0, 0, SETUP_CAMERA_TARGET_Z),
	 * with a non-relative target and SETUP_FOV.
	 */
	public CameraAnimation createSetupCameraAnimation() {
		return new StaticCameraAnimation(new Point3D(0, SETUP_CAMERA_Y, SETUP_CAMERA_Z),// Camera Position
				new Point3D(0, 0, SETUP_CAMERA_TARGET_Z), // Target
				false, SETUP_FOV);
	}
	/**
	 * Uses the AI start view, the same pose the AI branch of the menu-to-game fly-in ends at.
	 */
	public CameraAnimation createRemoteSetupCameraAnimation() {
		return new StaticCameraAnimation(view.getAlleyLocation().getAICameraStartView());
	}

	/**
	 * FOLLOW_BEHIND tracks the ball from behind, while ZOOM_FROM_RIGHT moves between the
	 * location's AI views. The default branch can't be reached with the two current styles; it
	 * asserts and returns null.
	 */
	public CameraAnimation createFollowBallCameraAnimation(FollowBallAnimationStyle animationStyle, BallDisplayer withBall) {
		ActionCameraAnimation animation;
		switch (animationStyle) {
		case FOLLOW_BEHIND:
			animation = new ActionCameraAnimation(new CameraFollowBallAction(withBall, view), view);
			break;
		case ZOOM_FROM_RIGHT:
			animation = new ActionCameraAnimation(new CameraFollowAIBallAction(withBall, view), view);
			break;
		default:
			Asserts.CSAssert(false);
			animation = null;
			break;
		}
		return animation;
	}
	/**
	 * Continues from where behind-the-ball following stopped. If the camera hasn't yet reached
	 * FOLLOW_BALL_FINAL_Z, a catch-up move to that end pose is run first, so the 3-second path
	 * starts from the pose it expects.
	 */
	public CameraAnimation createPostBowlCameraAnimation(Ball ball) {
		Action finishAction = null;
		float initialCameraZ = view.getCameraLocationZ();
		if (initialCameraZ > FOLLOW_BALL_FINAL_Z) {
			float initialCameraY = view.getCameraLocationY();
			float initialTargetZ = view.getCameraTargetZ();
			// Lane-end z minus camera z, divided by the ball's z velocity. For example, with a
			// lane-end z of -18, a camera z of -14 and a velocity of -16, this gives (-18 - -14) /
			// -16 = 0.25 s.
			float finalTime = (FOLLOW_BALL_BALL_FINAL_Z - initialCameraZ) / ball.getLinearVelocity(new float[3])[2];
			// Only catch-ups shorter than 0.33 s are animated. A zero velocity gives an infinite
			// or NaN time, and a velocity pointing the other way gives a negative one; both fail
			// this test, and no catch-up is added.
			if (finalTime > 0 && finalTime < 0.33f) {
				float[][] finalPathPoints = new float[][] {
						// Position
						{ 0, 0 }, { initialCameraY, FOLLOW_BALL_FINAL_Y }, { initialCameraZ, FOLLOW_BALL_FINAL_Z }, 
						// Target
						{ 0, 0 }, { 0, 0 }, { initialTargetZ, FOLLOW_BALL_FINAL_TARGET_Z }, };
				finishAction = new MoveCameraAction(view, finalTime, finalPathPoints, BezierActionOffsetType.ABSOLUTE);
			}
		}
		Vector3 ballPosition = new Vector3();
		ball.getCenterOfMassPosition(ballPosition);
		// Positive x puts the camera at +POST_BOWL_FINAL_X with its target at negative x, across
		// the centre line. An x of 0 or less mirrors both values.
		boolean right = ballPosition.components[0] > 0;
		float finalCameraX, finalTargetX;
		if (right) {
			finalCameraX = POST_BOWL_FINAL_X;
			finalTargetX = POST_BOWL_FINAL_TARGET_X;
		} else {
			finalCameraX = -POST_BOWL_FINAL_X;
			finalTargetX = -POST_BOWL_FINAL_TARGET_X;
		}
		// The first two points are exactly the behind-the-ball end pose: x 0, y
		// FOLLOW_BALL_FINAL_Y, z -15.867583 (= FOLLOW_BALL_FINAL_Z), target z
		// FOLLOW_BALL_FINAL_TARGET_Z. The last two points are the side pose, reached over
		// POST_BOWL_DURATION.
		float[][] pathPoints = new float[][]{
			{0,0,finalCameraX,finalCameraX},
			{FOLLOW_BALL_FINAL_Y,FOLLOW_BALL_FINAL_Y,POST_BOWL_FINAL_CAMERA_Y, POST_BOWL_FINAL_CAMERA_Y},
			{-15.867583f, -15.867583f, POST_BOWL_FINAL_CAMERA_Z, POST_BOWL_FINAL_CAMERA_Z},
			{0,0,finalTargetX,finalTargetX},
			{0,0,0,0},
			{FOLLOW_BALL_FINAL_TARGET_Z, FOLLOW_BALL_FINAL_TARGET_Z, -20.145096f, -20.145096f}
		};
		Action pathAction = new MoveCameraAction(view, POST_BOWL_DURATION, pathPoints, BezierActionOffsetType.ABSOLUTE);
		if (finishAction != null) {
			// `then` runs the catch-up first and the side move after it.
			pathAction = finishAction.then(pathAction);
		}
		return new ActionCameraAnimation(pathAction, view);
	}
	/**
	 * Runs in two stages. First, for 0.3 s, the target slides from its current y/z to the AI
	 * follow-end target while the field of view goes from its current value to the follow-end
	 * value. Then, for 5 s, the camera moves from the AI start position to the after-bowl view
	 * while the field of view goes to that view's value.
	 */
	public CameraAnimation createPostAIBowlCameraAnimation() {
		Location.CameraInfo menuCamera = view.getAlleyLocation().getAICameraStartView();
		Location.CameraInfo bowlingInfo = view.getAlleyLocation().getAICameraFollowEndView();
		Location.CameraInfo postBowlInfo = view.getAlleyLocation().getAICameraAfterBowlView();
		float currentTargetZ = view.getCameraTargetZ();
		float currentTargetY = view.getCameraTargetY();
		float followBowlFinalTargetX = bowlingInfo.target.x;
		float followBowlInitialTargetY = bowlingInfo.target.y;
		// CameraFollowAIBallAction adds the ball's z to the follow-end target. Adding the lane-end
		// ball z here therefore gives the absolute target where AI following stopped.
		float followBowlInitialTargetZ = bowlingInfo.target.z+FOLLOW_BALL_BALL_FINAL_Z;
		float followBowlInitialFOV = view.getFieldOfViewAngle();
		
		float finalPosX = postBowlInfo.position.x;
		float finalPosY = postBowlInfo.position.y;
		float finalPosZ = postBowlInfo.position.z;
		
		float finalTargetX = postBowlInfo.target.x;
		float finalTargetY = postBowlInfo.target.y;
		float finalTargetZ = postBowlInfo.target.z;
		
		float finalFOV = postBowlInfo.fov;
		// Previous target to new target. This is absolute positioning. 
		float[][] followBallTargetPathPoints = new float[][] { 
				// X Value
				{ 0, 0, 0 }, 
				// Y Value
				{ currentTargetY, followBowlInitialTargetY, followBowlInitialTargetY },
				// Z Value
				{ currentTargetZ, followBowlInitialTargetZ, followBowlInitialTargetZ } };
		// Starting point to pulled out point. This is absolute positioning.
		float[][] cameraPositionPath = new float[][]{
				// Position X
				{menuCamera.position.x, menuCamera.position.x, finalPosX, finalPosX},
				// Postion Y
				{menuCamera.position.y, menuCamera.position.y, finalPosY, finalPosY},
				// Position Z
				{menuCamera.position.z, menuCamera.position.z, finalPosZ, finalPosZ},
				// Target X
				{followBowlFinalTargetX, followBowlFinalTargetX, finalTargetX, finalTargetX},
				// Target Y
				{followBowlInitialTargetY, followBowlInitialTargetY, finalTargetY, finalTargetY},
				// Target Z
				{followBowlInitialTargetZ, followBowlInitialTargetZ, finalTargetZ, finalTargetZ},
		};
		float[][] fovPath = new float[][] {
				// FOV
				{bowlingInfo.fov, bowlingInfo.fov, finalFOV, finalFOV},
		};
		float targetFollowDuration = 0.3f;
		float zoomOutDuration = 5;
		Action followTargetWhileZooming = new CompositeAction(
				// Follow the target
				new MoveCameraTargetAction(view, targetFollowDuration, followBallTargetPathPoints, false, false),
				// Zoom the camera
				new FieldOfViewAction(view, targetFollowDuration, followBowlInitialFOV, bowlingInfo.fov));
		Action followAITarget = new MoveCameraAction(view, zoomOutDuration, cameraPositionPath, BezierActionOffsetType.ABSOLUTE);
		Action zoomOut = new FieldOfViewAction(view, zoomOutDuration, fovPath);
		// The short target-and-zoom step finishes before the long move and the second zoom begin;
		// those two run together.
		return new ActionCameraAnimation(new SequenceAction(followTargetWhileZooming, new CompositeAction(followAITarget, zoomOut)), view);
	}
	/**
	 * Over JUMP_TO_SLOT_MACHINE_DURATION, moves from the current pose to a fixed one 3 ft up and
	 * 30 ft toward negative z, looking level toward -55 ft. Units.feetToM converts the feet to
	 * scene units. Each row has three control points rather than four.
	 */
	public CameraAnimation createLookAtSlotMachineCameraAnimation() {		
		float startX = view.getCameraLocationX();
		float startY = view.getCameraLocationY();
		float startZ = view.getCameraLocationZ();
		
		float startTargetX = view.getCameraTargetX();
		float startTargetY = view.getCameraTargetY();
		float startTargetZ = view.getCameraTargetZ();
		
		float finalCameraX = 0;
		float finalCameraY = Units.feetToM(3);
		float finalCameraZ = Units.feetToM(-30);
		float finalTargetX = 0;
		float finalTargetY = Units.feetToM(3);
		float finalTargetZ = Units.feetToM(-55);
		
		float[][] movePathPoints = new float[][] {
				// Position
	        	{startX,finalCameraX,finalCameraX},{startY,finalCameraY,finalCameraY},
				{startZ,finalCameraZ,finalCameraZ},
				// Target
				{startTargetX, finalTargetX, finalTargetX},{startTargetY,finalTargetY,finalTargetY},
				{startTargetZ, finalTargetZ, finalTargetZ},
		};
		Action gotoSlotMachineAction = new MoveCameraAction(view, JUMP_TO_SLOT_MACHINE_DURATION, movePathPoints, BezierActionOffsetType.ABSOLUTE);

		return new ActionCameraAnimation(gotoSlotMachineAction, view);
	}
	/**
	 * Over 5 seconds, returns from the current pose and field of view to the given location's menu
	 * view, moving and zooming together.
	 */
	public CameraAnimation createGameOverCameraAnimation(Location location) {
		Point3D cameraPosition = view.getCameraLocation();
		Point3D cameraTarget = view.getCameraTarget();
		
		Location.CameraInfo menuCamera = location.getMenuCameraView();
		
		float[][] cameraPath = new float[][] {
				// Position
				{ cameraPosition.x, cameraPosition.x, menuCamera.position.x, menuCamera.position.x }, 
				{ cameraPosition.y, cameraPosition.y, menuCamera.position.y, menuCamera.position.y }, 
				{ cameraPosition.z, cameraPosition.z, menuCamera.position.z, menuCamera.position.z }, 
				// Target
				{ cameraTarget.x, cameraTarget.x, menuCamera.target.x, menuCamera.target.x }, 
				{ cameraTarget.y, cameraTarget.y, menuCamera.target.y, menuCamera.target.y }, 
				{ cameraTarget.z, cameraTarget.z, menuCamera.target.z, menuCamera.target.z }, };

		Action pan = new MoveCameraAction(view, 5, cameraPath, BezierActionOffsetType.ABSOLUTE);
		Action fieldOfView = new FieldOfViewAction(view, 5, view.getFieldOfViewAngle(), menuCamera.fov);

		Action compositionAction = fieldOfView.and(pan);
		return new ActionCameraAnimation(compositionAction, view);
	}
	/**
	 * Per-frame follow action that places the camera from the ball's current z. It reports an
	 * infinite duration and an elapsed time of 0, and ends only when the ball passes
	 * FOLLOW_BALL_BALL_FINAL_Z.
	 */
	public static class CameraFollowBallAction extends Action {
		private BallDisplayer ballDisplayer;
		protected AlleyView alley;
		/**
		 * Filled by each update rather than allocated per frame.
		 */
		private Point3D ballLocation;
		public CameraFollowBallAction(BallDisplayer withBall, AlleyView onView) {
			ballDisplayer = withBall;
			alley = onView;
			ballLocation = new Point3D();
		}
		@Override
		public void update(float dt) {
			ballDisplayer.getBallLocation(ballLocation);
			float z = ballLocation.z;
			// Past the lane end, z is clamped so that progress doesn't exceed 1, and the action
			// marks itself done. The camera still gets this final placement.
			if (z < FOLLOW_BALL_BALL_FINAL_Z) {
				z = FOLLOW_BALL_BALL_FINAL_Z;
				setDone();
			}
			// The start z is 0, so this is z / FOLLOW_BALL_BALL_FINAL_Z: 0 at the start, 0.5
			// halfway down the lane, 1 at the end.
			float progress = (z-FOLLOW_BALL_BALL_START_Z)/(FOLLOW_BALL_BALL_FINAL_Z-FOLLOW_BALL_BALL_START_Z);
			adjustCamera(z, progress, dt);
		}
		/**
		 * @param z - The z position of the ball.
		 * @param progress - How far along we're lerping from one value to another.
		 */
		protected void adjustCamera(float z, float progress, float dt) {
			// Lerping the camera's position, move it forward as the ball moves forward.
			alley.setCameraLocation(0, SETUP_CAMERA_Y-0.1255903f*progress, (FOLLOW_BALL_FINAL_Z_OFFSET-SETUP_CAMERA_Z)*progress+z+SETUP_CAMERA_Z);
			// The line above puts the camera at (0, SETUP_CAMERA_Y, SETUP_CAMERA_Z) when progress
			// and z are 0, and at (0, 0.4840732, -15.867583) when progress is 1. This line moves
			// the target z linearly; for example, progress 0.5 gives (-17.03461 + -19.884771) / 2
			// ≈ -18.46.
			alley.setCameraTarget(0, 0, FOLLOW_BALL_INITIAL_TARGET_Z + progress * (FOLLOW_BALL_FINAL_TARGET_Z-FOLLOW_BALL_INITIAL_TARGET_Z), false);
		}
		@Override
		public float getDuration() {
			return Float.POSITIVE_INFINITY;
		}
		@Override
		public float getElapsed() {
			return 0;
		}		
	}
	/**
	 * Moves the camera between the location's AI start and follow-end views, and adds the ball's z
	 * to the lerped target so that the view tracks the ball.
	 */
	public static class CameraFollowAIBallAction extends CameraFollowBallAction {
		Location.CameraInfo followStart, followEnd;
		/**
		 * Builds new CameraInfo objects from the location's views, then gives both the same
		 * cameraPosition point. The lerped position is therefore always that point, and only the
		 * target and field of view change.
		 */
		public CameraFollowAIBallAction(BallDisplayer withBall, AlleyView onView, Point3D cameraPosition, float startFOV, float endFOV) {
			super(withBall, onView);
			followStart = new Location.CameraInfo(onView.getAlleyLocation().getAICameraStartView());
			followEnd = new Location.CameraInfo(onView.getAlleyLocation().getAICameraFollowEndView());
			followStart.position = cameraPosition;
			followEnd.position = cameraPosition;
			followStart.fov = startFOV;
			followEnd.fov = endFOV;
		}
		public CameraFollowAIBallAction(BallDisplayer withBall, AlleyView onView) {
			super(withBall, onView);
			followStart = onView.getAlleyLocation().getAICameraStartView();
			followEnd = onView.getAlleyLocation().getAICameraFollowEndView();
		}
		/**
		 * Static, so a single buffer is shared by every instance. Within one call it holds the
		 * lerped position first and then the target.
		 */
		private static final Point3D tempOut = new Point3D();
		@Override
		protected void adjustCamera(float z, float progress, float dt) {
			alley.setCameraLocation(Point3D.lerp(followStart.position, followEnd.position, progress, tempOut));
			float fovProgress = (1-progress); // lerping from one to zero, so reverse it.
			// For example, progress 0.5 gives 1 - 0.25 = 0.75 of the field-of-view change.
			fovProgress = 1-(fovProgress*fovProgress); // Ease out: fast at the beginning, slows down as it goes.
			alley.setFieldOfViewAngle(followStart.fov+(followEnd.fov-followStart.fov)*fovProgress);
			Point3D.lerp(followStart.target, followEnd.target, progress, tempOut);
			tempOut.z += z;
			alley.setCameraTarget(tempOut);
			alley.setTargetRelative(false); // The target is the lerped target offset by the ball's z.
		}
	}
	/**
	 * We want an easy way to pause the camera from running and change between using the
	 * CameraController and the Actions. Hence the wrapping class.
	 */
	private static class ResumableCameraAction extends Action {
		Action wrapped;
		View3D view;
		ActionCameraAnimation cameraAnimation;
		/**
		 * The camera state after the most recent step, restored by resume().
		 */
		Point3D lastPosition;
		Point3D lastTarget;
		float lastFOV;
		boolean lastTargetRelative;
		/**
		 * Taking the snapshot here means that an animation activated before its first step
		 * restores the pose the camera had when it was built.
		 */
		public ResumableCameraAction(Action wrap, View3D theView, ActionCameraAnimation parent) {
			wrapped = wrap; 
			view = theView;
			lastPosition = new Point3D();
			lastTarget = new Point3D();
			updateLastValues();
			cameraAnimation = parent;
		}
		@Override
		public void update(float dt) {
			// Once wrapped is done, later updates do nothing, so onFinished fires only on the step
			// that finishes it.
			if (!wrapped.isDone()) {
				wrapped.update(dt);
				// The snapshot follows every step, so resume() can put the camera back where this
				// action left it even if another animation moved it in between.
				updateLastValues();
				if (wrapped.isDone()) {
					cameraAnimation.onFinished();
				}
			}
		}
		private void updateLastValues() {
			view.getCameraLocation(lastPosition);
			view.getCameraTarget(lastTarget);
			lastFOV = view.getFieldOfViewAngle();
			lastTargetRelative = view.isTargetRelative();
		}
		@Override
		public boolean isDone() {
			return wrapped.isDone();
		}

		@Override
		public float getElapsed() {
			return wrapped.getElapsed();
		}

		@Override
		public float getDuration() {
			return wrapped.getDuration();
		}

		public void resume() {
			view.setCameraLocation(lastPosition);
			view.setCameraTarget(lastTarget);
			view.setFieldOfViewAngle(lastFOV);
			view.setTargetRelative(lastTargetRelative);
			// update(0) reapplies the wrapped action at its current time without advancing it. If
			// the action is already done, nothing further happens.
			update(0);
		}
	}
	public CameraAnimation getCurrentAnimation() { return currentAnimation; }
	/**
	 * The old animation is deactivated before the new one is activated. StaticCameraAnimation
	 * reports finished inside activate, so a finish delegate must be set before this call to be
	 * notified.
	 */
	public void setCurrentAnimation(CameraAnimation newAnimation) {
		if (currentAnimation != null) {
			currentAnimation.deactivate(view);
		}
		currentAnimation = newAnimation;
		if (currentAnimation != null) {
			currentAnimation.activate(view);
		}
	}
	public static abstract class CameraAnimation {
		public interface OnFinishDelegate {
			public void cameraFinishedAnimation(CameraAnimation animation);
		}
		private OnFinishDelegate onFinishDelegate;
		public void setOnFinishDelegate(OnFinishDelegate delegate) {
			onFinishDelegate = delegate;
		}
		public OnFinishDelegate getOnFinishDelegate() { return onFinishDelegate; }
		/**
		 * Called by subclasses when they finish. Nothing happens if no delegate is set.
		 */
		protected final void onFinished() {
			if (onFinishDelegate != null) {
				onFinishDelegate.cameraFinishedAnimation(this);
			}
		}
		protected abstract void activate(AlleyView view);
		protected abstract void deactivate(AlleyView view);
		public boolean isFinished() { return false; }
		public void skipAnimation() {}
	}
	public static class StaticCameraAnimation extends CameraAnimation {
		private Location.CameraInfo cameraInfo;
		
		public StaticCameraAnimation(Point3D position, Point3D target, boolean targetRelative, float fov) {
			cameraInfo = new Location.CameraInfo();
			cameraInfo.position = position;
			cameraInfo.target = target;
			cameraInfo.targetRelative = targetRelative;
			cameraInfo.fov = fov;
		}
		/**
		 * Keeps the given CameraInfo reference, so later changes to that object show on the next
		 * activate.
		 */
		public StaticCameraAnimation(Location.CameraInfo info) {
			cameraInfo = info;
		}
		@Override
		public void activate(AlleyView view) {
			// Applies the whole pose in one step, then reports finished straight away.
			view.setCameraLocation(cameraInfo.position);
			view.setCameraTarget(cameraInfo.target);
			view.setTargetRelative(cameraInfo.targetRelative);
			view.setFieldOfViewAngle(cameraInfo.fov);
			onFinished();
		}
		@Override
		public void deactivate(AlleyView view) {}

		@Override
		public boolean isFinished() {
			return true;
		}
	}
	/**
	 * Runs an Action on the view each frame. Deactivation removes it, and reactivation restores
	 * the last stored pose and re-adds it.
	 */
	public static class ActionCameraAnimation extends CameraAnimation {
		ResumableCameraAction cameraAction;
		public ActionCameraAnimation(Action action, View3D view) {
			cameraAction = new ResumableCameraAction(action, view, this);
		}
		@Override
		public void activate(AlleyView view) {
			cameraAction.resume();
			// An action that has already finished isn't re-added, but the resume above still
			// restores its final pose.
			if (!cameraAction.isDone()) {
				view.addAction(cameraAction);
			}
		}
		@Override
		public void deactivate(AlleyView view) {
			view.removeAction(cameraAction);
		}
		@Override
		public boolean isFinished() {
			return cameraAction.isDone();
		}
		@Override
		public void skipAnimation() {
			cameraAction.finish();
		}
	}
	public static enum FollowBallAnimationStyle {
		FOLLOW_BEHIND,ZOOM_FROM_RIGHT
	}
}
