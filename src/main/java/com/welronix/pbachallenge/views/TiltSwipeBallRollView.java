/*
 * Turns player input into bowling actions: either a finger swipe up the screen or a flick of the
 * device read from the accelerometer, chosen by the "controlsBowlMethod" preference. Touch moves
 * are stored in circular history buffers, from which calculateVelocities derives a finger
 * velocity; touchMoved uses it to reposition the ball and touchEnded turns it into power and
 * angle. While the view is on screen, update polls high-pass and low-pass filtered accelerometer
 * streams to detect a device flick. Touches that start over the spin buttons are held and
 * forwarded to them if the view is hidden.
 */
package com.welronix.pbachallenge.views;

import android.util.DisplayMetrics;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.system.Preferences;
import com.welronix.system.sensors.Accelerometer;
import com.welronix.system.sensors.AccelerometerDataProvider;
import com.welronix.system.sensors.HighpassFilter;
import com.welronix.system.sensors.LowpassFilter;
import com.welronix.system.sensors.RotationFilter;
import com.welronix.ui.Window;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.GLUtils;
import com.welronix.util.Point;

public class TiltSwipeBallRollView extends BallRollView {

	private float velocityX;
	private float velocityY;
	private float lastX;
	private float lastY;
	private long lastEventTimestamp;
	private Point frontLeft, frontRight, backLeft, backRight;
	private float laneEndY;
	
	/**
	 * A flick's peak acceleration between the minimum and maximum maps to power 0 to 1; the delay
	 * is the seconds after the peak before the throw fires, and the deadzone ignores small tilts
	 * when aiming.
	 */
	private static final float MINIMUM_THROW_ACCELERATION=1.0f;
	private static final float MAXIMUM_THROW_ACCELERATION=2.0f;
	private static final float ACCELEROMETER_THROW_DELAY=0.2f;
	private static final float FLICK_AIM_DEADZONE=0.1f;
	
	private TouchEvent capturedDownEvent;
	private Touch capturedDownTouch;
	
	private AccelerometerDataProvider highpassFilteredData;
	private AccelerometerDataProvider lowpassFilteredData;
	private boolean canBowlWithSwipe;
	private boolean wasOnScreen;
	/**
	 * Peak filtered acceleration of the current flick; zero means no flick is in progress, and it
	 * is reset to zero after each throw.
	 */
	private float greatestLimitExceedingValue;
	private float timeSinceLimitExceeded;
	
	/**
	 * Converts pixel velocities to density-independent units; for example, density 2 gives 0.5, so
	 * 2000 px/s becomes 1000.
	 */
	private static final float VELOCITY_SCALE_FACTOR;
	
	/**
	 * Swipe speed bounds in the scaled units per second; they are compared with the magnitude of
	 * the velocity.
	 */
	private static final float MAX_THROW_VELOCITY=2200;
	private static final float MIN_THROW_VELOCITY=600;
	private static final boolean DEBUG_DRAW_LANE=false;
	
	/**
	 * Circular buffers of the last 20 touch samples; timeHistory holds the interval before each
	 * sample, not an absolute time.
	 */
	private float xHistory[]=new float[20];
	private float yHistory[]=new float[20];
	private float timeHistory[]=new float[20];
	private int historyIndex;
	private boolean historyWraps;
	
	static {
		// Reads the display density once, when the class loads, so the application's window
		// manager must already be available at that point.
		DisplayMetrics metrics=new DisplayMetrics();
		MainApplication.getMainApplication().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		VELOCITY_SCALE_FACTOR=1/metrics.density;
	}
	
	public TiltSwipeBallRollView(AlleyView host) {
		super(host);
		setExclusiveTouch(true);
	}

	@Override
	public void updateCoordinates() {
		float[] modelView=alley.getModelView();
		float[] projection=alley.getProjection();
		int[] viewport={0, 0, (int)alley.getWidth(), (int) alley.getHeight()};
		float winPos[]=new float[3];
		// Projects the four lane corners at height 0, with z=0 at the near end and z=-LANE_LENGTH
		// at the far end; screen y is flipped because GL window coordinates start at the bottom,
		// while touches start at the top. setBallPosition reads these corners, so this must run
		// before any touch.
		GLUtils.gluProject(Lane.LANE_WIDTH*0.5f, 0, 0, modelView, projection, viewport, winPos);
		frontRight=new Point(winPos[0], viewport[3]-winPos[1]);
		GLUtils.gluProject(Lane.LANE_WIDTH*-0.5f, 0, 0, modelView, projection, viewport, winPos);
		frontLeft=new Point(winPos[0], viewport[3]-winPos[1]);
		GLUtils.gluProject(Lane.LANE_WIDTH*0.5f, 0, -Lane.LANE_LENGTH, modelView, projection, viewport, winPos);
		backRight=new Point(winPos[0], viewport[3]-winPos[1]);
		GLUtils.gluProject(Lane.LANE_WIDTH*-0.5f, 0, -Lane.LANE_LENGTH, modelView, projection, viewport, winPos);
		backLeft=new Point(winPos[0], viewport[3]-winPos[1]);
		
		// Touches with a larger y than this lie between the far end of the lane and the bowler.
		laneEndY=backRight.y;
	}
	
	@Override
	public void didMoveFromWindow(Window oldWindow) {
		super.didMoveFromWindow(oldWindow);
		checkOnScreenVisibilityChanged();
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		checkOnScreenVisibilityChanged();
		
		// If the view is hidden while a spin-button touch is held, the held down event is handed
		// to the spin buttons so they receive the touch from its start.
		if (!visible && capturedDownTouch != null) {
			SpinButtons.forwardTouch(capturedDownTouch, capturedDownEvent);
		}
	}
	
	private void checkOnScreenVisibilityChanged() {
		boolean onScreen=isVisibleOnScreen();
		if (onScreen!=wasOnScreen) {
			wasOnScreen=onScreen;
			if (onScreen) {
				// A value of 0 selects swipe bowling; any other value selects flick bowling.
				int value=Preferences.getSharedPreferences().getInt("controlsBowlMethod");
				canBowlWithSwipe=value==0;
				openAccelerometer();
			}
			else
				closeAccelerometer();
		}
	}
	
	private void openAccelerometer() {
		greatestLimitExceedingValue=0;
		if (Accelerometer.isSupported()) {
			if (highpassFilteredData==null) {
				// Both streams sample every 1/60 s and are created once and reused; high-pass
				// isolates sudden jolts to measure throw strength, and low-pass keeps the steady
				// tilt used for aiming.
				highpassFilteredData=Accelerometer.getFilteredDataProvider(1/60f, new HighpassFilter(5)).getFilteredDataProvider(new RotationFilter());
				lowpassFilteredData=Accelerometer.getFilteredDataProvider(1/60f, new LowpassFilter(5)).getFilteredDataProvider(new RotationFilter());
			}
			// needsUpdates depends on whether the high-pass stream is open, so it is compared
			// before and after, and the update flag is set only when it changes.
			boolean hadUpdates=needsUpdates();
			highpassFilteredData.open();
			lowpassFilteredData.open();
			boolean willHaveUpdates=needsUpdates();
			if (hadUpdates!=willHaveUpdates)
				setNeedsUpdates(willHaveUpdates);
		}
	}
	
	private void closeAccelerometer() {
		if (highpassFilteredData!=null) {
			boolean hadUpdates=needsUpdates();
			highpassFilteredData.close();
			lowpassFilteredData.close();
			boolean willHaveUpdates=needsUpdates();
			if (hadUpdates!=willHaveUpdates)
				setNeedsUpdates(willHaveUpdates);
		}
	}
	
	@Override
	protected boolean needsUpdates() {
		return (highpassFilteredData!=null && highpassFilteredData.isOpen())||super.needsUpdates();
	}

	@Override
	protected void update(float dt) {
		super.update(dt);
		
		if (highpassFilteredData!=null) {
			// Flick strength is the larger of the absolute Y and Z high-pass readings.
			float data = Math.max(Math.abs(highpassFilteredData.getY()), Math.abs(highpassFilteredData.getZ()));
			if (data>MINIMUM_THROW_ACCELERATION && data>greatestLimitExceedingValue) {
				// In swipe mode a flick is only reported as the wrong input; the peak stays at
				// zero, so no throw follows.
				if (canBowlWithSwipe)
					delegate.wrongInputMethodUsed();
				else {
					greatestLimitExceedingValue=data;
					timeSinceLimitExceeded=0;
				}
			}
			else if (greatestLimitExceedingValue>MINIMUM_THROW_ACCELERATION) {
				timeSinceLimitExceeded+=dt;
				if (timeSinceLimitExceeded>ACCELEROMETER_THROW_DELAY) {
					float power=(greatestLimitExceedingValue-MINIMUM_THROW_ACCELERATION)/(MAXIMUM_THROW_ACCELERATION-MINIMUM_THROW_ACCELERATION);
					if (power>1)
						power=1;
					// The aim comes from the sign-flipped low-pass tilt; for example, 0.55 becomes
					// (0.55-0.1)/0.9=0.5, then 0.5*π/40 ≈ 0.039 rad, and tilts within ±0.1 give 0.
					float x=-lowpassFilteredData.getX();
					if (x>FLICK_AIM_DEADZONE) {
						x=(x-FLICK_AIM_DEADZONE)/(1-FLICK_AIM_DEADZONE);
						x*=(float)(Math.PI/40);
					}
					else if (x<-FLICK_AIM_DEADZONE) {
						x=(x+FLICK_AIM_DEADZONE)/(1-FLICK_AIM_DEADZONE);
						x*=(float)(Math.PI/40);
					}
					else
						x=0;
					delegate.ballRolled(power, x);
					// The reset means the next throw needs a fresh peak above the minimum.
					greatestLimitExceedingValue = 0;
				}
			}
		}
	}
	
	@Override
	public boolean getHasContent() {
		return false;
	}
	
	@Override
	protected void doRender() {
		GLBridge.gl.prepareToDraw();
		
		// 2 = GL_LINE_LOOP
		GLBridge.gl.glDrawArrays(2, 0, 4);
	}

	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		// The touch is claimed even over the spin buttons; it is kept so that it can be forwarded
		// if the view is hidden.
		if (SpinButtons.pointWouldHitSpinButtons(touch.getPosition())) {
			capturedDownTouch=touch;
			capturedDownEvent=event;
		}
		else {
			capturedDownTouch=null;
			capturedDownEvent=null;
			Point position=touch.getPosition();
			lastX=position.x;
			lastY=position.y;
			historyIndex=0;
			historyWraps=false;
			// A touch that starts below the far end of the lane places the ball immediately.
			if (lastY>laneEndY)
				setBallPosition();
			lastEventTimestamp=event.getTimestamp();
		}
		return true;
	}
	
	
	@Override
	public boolean touchMoved(Touch touch, TouchEvent event) {
		if (!isVisible()) {
			if (capturedDownTouch!=null)
				SpinButtons.forwardTouch(touch, event);
		}
		else if (capturedDownTouch==null) {
			Point position=touch.getPosition();
			lastX=position.x;
			lastY=position.y;
			long timestamp=event.getTimestamp();
			float timeInterval=0;
			if (lastEventTimestamp!=0) {
				// Timestamps are scaled by 0.001, so they are treated as milliseconds and the
				// interval is stored in seconds.
				timeInterval=(timestamp-lastEventTimestamp)*0.001f;
				
			}
			lastEventTimestamp=timestamp;
			
			xHistory[historyIndex]=lastX;
			yHistory[historyIndex]=lastY;
			timeHistory[historyIndex]=timeInterval;
			historyIndex++;
			if (historyIndex>=xHistory.length) {
				historyIndex=0;
				historyWraps=true;
			}
			
			calculateVelocities();
			// Slow or mostly sideways movement below the lane end repositions the ball.
			if (velocityY<100) {
				// velocityY is the older y minus the newer y, so upward swipes are positive; slow
				// or sideways motion below the far end of the lane moves the ball instead of
				// throwing it.
				if (velocityY<=Math.abs(velocityX) && lastY>laneEndY) {
					setBallPosition();
				}
			}
		}
		return true;
	}

	@Override
	public boolean touchCanceled(Touch touch, TouchEvent event) {
		if (!isVisible() && capturedDownTouch!=null) {
			SpinButtons.forwardTouch(touch, event);
		}
		capturedDownEvent=null;
		capturedDownTouch=null;
		
		return true;
	}
	
	private void setBallPosition() {
		// The touch's fraction across the near edge is clamped to 0–1 and mapped to -W/2..W/2; a
		// touch midway between the front corners gives 0, the centre of the lane.
		float distance=(lastX-frontLeft.x)/(frontRight.x-frontLeft.x);
		if (distance<0)
			distance=0;
		else if (distance>1)
			distance=1;
		delegate.ballPositioned(Lane.LANE_WIDTH*(distance-0.5f));
	}

	@Override
	public boolean touchEnded(Touch touch, TouchEvent event) {
		if (!isVisible()) {
			if (capturedDownTouch!=null) {
				SpinButtons.forwardTouch(touch, event);
				capturedDownEvent=null;
				capturedDownTouch=null;
				return true;
			}
		}
		else if (capturedDownTouch!=null) {
			capturedDownEvent=null;
			capturedDownTouch=null;
			return true;
		}
		
		
		// The release point is recorded as a final move before the throw is judged; earlier
		// branches only consume held spin-button touches.
		touchMoved(touch, event);
		calculatePowerAndAngle();
		return true;
	}

	// Walks back through the touch history (up to 0.15s, or until movement stops) to estimate the finger's velocity.
	private void calculateVelocities() {
		// The walk starts at the newest sample and runs back to the oldest valid one. On reaching
		// a repeated y after movement, it steps forward to the last sample that moved. A break at
		// 0.15 s keeps the current sample.
		int oldestIndex=0;
		if (historyWraps)
			oldestIndex=historyIndex;
		int startIndex=historyIndex-1;
		if (startIndex<0)
			startIndex=xHistory.length-1;
		float previousHeight=yHistory[startIndex];
		boolean foundMovement=false;
		float elapsedTime=0;
		int loopIndex=startIndex;
		while (loopIndex!=oldestIndex) {
			if (yHistory[loopIndex]==previousHeight) {
				if (foundMovement) {
					loopIndex=(loopIndex+1)%xHistory.length;
					break;
				}
			}
			else {
				foundMovement=true;
				previousHeight=yHistory[loopIndex];
			}
			elapsedTime+=timeHistory[loopIndex];
			if (elapsedTime>=0.15f)
				break;
			loopIndex--;
			if (loopIndex<0)
				loopIndex=xHistory.length-1;
		}
		// Distances are the older sample minus the newest, so, for example, an upward move of 300
		// px over 0.15 s at density 2 gives velocityY 300*0.5/0.15=1000.
		float xDistance=xHistory[loopIndex]-xHistory[startIndex];
		float yDistance=yHistory[loopIndex]-yHistory[startIndex];
		// Spans shorter than about one 60 Hz frame count as no movement, which avoids huge
		// velocities from tiny intervals.
		if (elapsedTime<0.0166f) {
			velocityX=velocityY=0;
		}
		else {
			velocityX=VELOCITY_SCALE_FACTOR*xDistance/elapsedTime;
			velocityY=VELOCITY_SCALE_FACTOR*yDistance/elapsedTime;
		}
	}
	
	private void calculatePowerAndAngle() {
		calculateVelocities();
		
		float velocity=(float) Math.sqrt(velocityY*velocityY+velocityX*velocityX);
		// A throw needs a speed above 600 and must be mostly upward; for example, 1400 gives power
		// (1400-600)/1600=0.5. The slope is clamped to ±1, so the angle never exceeds π/40.
		if (velocity>MIN_THROW_VELOCITY && velocityY>Math.abs(velocityX)) {
			if (!canBowlWithSwipe)
				delegate.wrongInputMethodUsed();
			else {
				float power=(velocity-MIN_THROW_VELOCITY)/(MAX_THROW_VELOCITY-MIN_THROW_VELOCITY);
				if (power>1)
					power=1;
				float slope=velocityX/velocityY;
				if (slope>1)
					slope=1;
				else if (slope<-1)
					slope=-1;
				float angle = slope*(float)(Math.PI/40);
				delegate.ballRolled(power, angle);
			}
		}
		else
			delegate.ballNotRolled();
	}
}
