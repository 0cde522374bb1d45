/*
 * Drives an accuracy meter whose selector node sweeps back and forth between two x positions,
 * following a cosine with a CYCLE_TIME period while animating. update advances the phase by frame
 * time. stop first catches the selector up to a supplied uptime, then freezes it and plays
 * "node_pressed"; when that sequence finishes, the delegate runs the callback given to stop. reset
 * restarts the sweep from x0, and getCurrentPosition reports the last fraction computed, from 0 to
 * 1.
 */
package com.welronix.pbachallenge.views;

import android.os.SystemClock;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class AccuracyWidget extends View {
	private static final float CYCLE_TIME = 1.5f; //how often it cycles
	private static final float TIME_MULTIPLIER = (float)(Math.PI * 2/CYCLE_TIME); //multiplied by time elapsed, gives us a value usable by cos() to give a cycle of CYCLE_TIME seconds.
	
	private float phase = 0f;
	private long lastUptime;
	private Animation animation;
	private float position;
	private boolean animating = true;
	
	private AnimationView selector;
	private float x0;
	private float x1;
	private Runnable runWhenStopAnimationFinishes;
	
	public AccuracyWidget() {
		super();
		this.animation = Animation.load("accuracy.animation", true);
		AnimationView animationView = new AnimationView();
		AnimationSequence meterSequence = animation.getSequence("meter");
		AnimatedViewInfo selectorInfo = animation.getView("node_static");
		// x0 and x1 are the selector's x at property index 0 and 1 of the meter sequence; position
		// 0 maps to x0 and position 1 maps to x1.
		x0 = meterSequence.getFloatProperty(selectorInfo, AnimationSequence.Property.POSITION_X, 0);
		x1 = meterSequence.getFloatProperty(selectorInfo, AnimationSequence.Property.POSITION_X, 1);
		animationView.setSequence(meterSequence);
		setSize(animationView.getWidth(), animationView.getHeight());
		addSubview(animationView.getView("accuracy_meter_png"));
		selector = (AnimationView) animationView.getView("node_static");
		addSubview(selector);
		selector.setDelegate(new AnimationDelegate() {
			public void didFinishSequence(AnimationView animationView,
					AnimationSequence sequence) {
				if (sequence.getName().equals("node_pressed")) {
					// The field is cleared before the callback runs, so each callback runs at most
					// once, and one that calls stop again keeps its new callback.
					Runnable run = runWhenStopAnimationFinishes;
					runWhenStopAnimationFinishes = null;
					if (run != null) {
						run.run();
					}
				}
			}
		});
	}
	
	protected boolean needsUpdates() {
		return super.needsUpdates() || animating;
	}
	
	protected void update(float dt) {
		super.update(dt);
		if(animating) {
			// Records when position was last advanced, so stop can add the time that has passed
			// since this frame.
			lastUptime = SystemClock.uptimeMillis();
			updatePosition(dt);
		}
	}
	
	private void updatePosition(float dt) {
		phase += dt*TIME_MULTIPLIER;
		// Keeps phase small by removing whole turns, for example 7.0 becomes about 0.717; cos is
		// periodic, so position is unchanged.
		if (phase > 2*Math.PI) {
			phase -= ((int)(phase/(2*Math.PI)))*Math.PI*2;
		}
		// Maps cos into 0 to 1: phase 0 gives position 1, and phase π gives 0.
		position = 0.5f + (float)Math.cos(phase)*0.5f;
		selector.setX(x0+(x1-x0)*position);
	}
	
	public void reset() {
		// Comparing needsUpdates before and after the change means setNeedsUpdates is called only
		// when the combined result actually flips.
		boolean wasNeedingUpdates = needsUpdates();
		animating = true;
		boolean nowNeedsUpdates = needsUpdates();
		if (nowNeedsUpdates != wasNeedingUpdates) {
			setNeedsUpdates(nowNeedsUpdates);
		}
		selector.setSequence(animation.getSequence("node_static"));
		selector.setX(x0);
		phase = 0;
	}
	
	public void stop(long uptime, Runnable runWhenStopped) {
		// Converts milliseconds to seconds; gaps of half a second or more, in either direction,
		// are skipped so the selector does not jump.
		float deltaTime = (uptime-lastUptime)*0.001f;
		if (Math.abs(deltaTime) < .5f) {
			updatePosition(deltaTime);
		}
		runWhenStopAnimationFinishes = runWhenStopped;
		boolean wasNeedingUpdates = needsUpdates();
		animating = false;
		boolean nowNeedsUpdates = needsUpdates();
		if (nowNeedsUpdates != wasNeedingUpdates) {
			setNeedsUpdates(nowNeedsUpdates);
		}
		selector.setSequence(animation.getSequence("node_pressed"));
	}
	
	public float getCurrentPosition() {
		return position;
	}
}
