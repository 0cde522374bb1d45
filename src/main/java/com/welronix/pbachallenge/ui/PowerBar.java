/*
 * Draws a power meter from an animation file. It shows a value from 0 to 1 as the width of a fill
 * and a glow, between the widths the fillGlow sequence has at its start and at its end. A value
 * either snaps into place through the static sequence or animates through fillGlow. When a fill
 * ends, the delegate either settles on the static sequence or chains another fill toward a value
 * set in the meantime, then posts a finished notification. A bar can also be bound to an object's
 * getter by reflection; it refreshes on the object's change notification and schedules its own
 * refresh for when the next tick should appear.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerBar extends AnimationView {
	/**
	 * Scratch size shared by every instance, used to read the static sequence's size.
	 */
	private static final Size TEMP_SIZE = new Size();
	
	public static final String FILL_FINISHED_NOTIFICATION = "powerBarFillFinished";
	
	private Animation animation;
	private String style;
	private float value;
	/**
	 * True while fillGlow plays; the from and to values below let a restyle or a resize rebuild
	 * the same fill.
	 */
	private boolean animating;
	private float animationFromValue;
	private float animationToValue;
	
	private float fullWidth;
	private float emptyWidth;
	private float fullGlowWidth;
	private float emptyGlowWidth;
	
	/**
	 * Guards setPositionAndSize against re-entry, since stretching and resequencing inside it may
	 * set the size again.
	 */
	private boolean adjustingSize;
	
	private Object scheduledUpdate;
	
	private Object boundObject;
	private Method boundMethodValueFetcher;
	private float boundChargeTime;
	
	public PowerBar(String aStyle) {
		setInteractionEnabled(false);
		setStyle(aStyle);
		setDelegate(new PowerBarDelegate());
	}
	
	public void setStyle(String newStyle) {
		if (!newStyle.endsWith(".animation")) {
			newStyle += ".animation";
		}
		// Reads the fill and glow widths at time 0 and at the end of fillGlow, which become the
		// empty and full widths used for all value mapping. It keeps the old size and playback
		// time, so a restyle in the middle of a fill carries on from the same point.
		if (!newStyle.equals(style)) {
			Size oldSize = getSize();
			style = newStyle;
			float oldTime = getCurrentTime();
			animation = Animation.load(newStyle,true);
			AnimationSequence sequence = animation.getSequence("fillGlow");
			float fullTime = sequence.getDuration();
			AnimatedViewInfo fill = sequence.getView("powerbar_fill");
			AnimatedViewInfo glow = sequence.getView("powerbar_glow");
			emptyWidth = sequence.getFloatProperty(fill, AnimationSequence.Property.SIZE_X, 0);
			fullWidth = sequence.getFloatProperty(fill, AnimationSequence.Property.SIZE_X, fullTime);
			emptyGlowWidth = sequence.getFloatProperty(glow, AnimationSequence.Property.SIZE_X, 0);
			fullGlowWidth = sequence.getFloatProperty(glow, AnimationSequence.Property.SIZE_X, fullTime);
			if (animating) {
				fill(animationFromValue, animationToValue);
				setCurrentTime(oldTime);
			} else {
				updateStaticSequence();
			}
			setSize(oldSize);
		}
	}
	
	public float getValue() {
		return value;
	}
	
	/**
	 * A non-animated change made during a fill only updates value; the delegate then chains a fill
	 * to it when the current fill ends. An animated change starts from the width currently shown,
	 * so an interrupted fill does not jump.
	 */
	public void setValue(float newValue, boolean animate) {
		if (value != newValue) {
			if (!animate) {
				value = newValue;
				if (!animating) {
					updateStaticSequence();
				}
			} else {
				fill(getDisplayedValue(), newValue);
				value = newValue;
			}
		}
	}
	
	/**
	 * Maps the fill width at the current playback time back to a value. For example, with empty 10
	 * and full 110, a width of 60 gives 0.5.
	 */
	private float getDisplayedValue() {
		float v;
		if (animating) {
			AnimationSequence sequence = animation.getSequence("fillGlow");
			AnimatedViewInfo fill = animation.getView("powerbar_fill");
			v = (sequence.getFloatProperty(fill, AnimationSequence.Property.SIZE_X, getCurrentTime()) - emptyWidth) / (fullWidth - emptyWidth); 
		} else {
			v = value;
		}
		return v;
	}
	
	private void updateStaticSequence() {
		AnimationSequence sequence = animation.getSequence("static");
		// The width is truncated to whole units: with empty 10 and full 110, value 0.257 gives
		// 35.7, which is drawn as 35.
		sequence.setProperty(animation.getView("powerbar_fill"), AnimationSequence.Property.SIZE_X, 0, (float)(int)(value * (fullWidth - emptyWidth) + emptyWidth));
		animating = false;
		setSequence(sequence);
	}
	
	private void fill(float from, float to) {
		AnimationSequence sequence = animation.getSequence("fillGlow");
		
		AnimatedViewInfo fill = animation.getView("powerbar_fill");
		AnimatedViewInfo glow = animation.getView("powerbar_glow");
		
		float fullTime = sequence.getDuration();
		
		sequence.setProperty(fill, AnimationSequence.Property.SIZE_X, 0, (float)(int)((fullWidth - emptyWidth) * from + emptyWidth));
		sequence.setProperty(fill, AnimationSequence.Property.SIZE_X, fullTime, (float)(int)((fullWidth - emptyWidth) * to + emptyWidth));
		sequence.setProperty(glow, AnimationSequence.Property.SIZE_X, 0, (float)(int)((fullGlowWidth - emptyGlowWidth) * from + emptyGlowWidth));
		sequence.setProperty(glow, AnimationSequence.Property.SIZE_X, fullTime, (float)(int)((fullGlowWidth - emptyGlowWidth) * to + emptyGlowWidth));

		// If fillGlow is already playing, it is rewound to time zero rather than set again.
		if (getSequence() != sequence) {
			setSequence(sequence);
		} else {
			setCurrentTime(0);
		}
		animating = true;
		animationFromValue = from;
		animationToValue = to;
	}
	
	public boolean isAnimating() {
		return animating;
	}
	
	/**
	 * Only growth beyond the static sequence's size stretches the animation, and shrinking is
	 * clamped to zero. The added width goes into the full widths, so values still span the whole
	 * bar.
	 */
	@Override
	public void setPositionAndSize(float x, float y, float w, float h) {
		if (!adjustingSize) {
			adjustingSize = true;
			animation.getSequence("static").getSize(TEMP_SIZE);
			float dw = Math.max(w - TEMP_SIZE.width, 0);
			float dh = Math.max(h - TEMP_SIZE.height, 0);
			super.setPositionAndSize(x, y, w, h);
			if (dw != 0 || dh != 0) {
				setSequence(null);
				animation.stretchAnimation(dw, dh);
				fullWidth += dw;
				fullGlowWidth += dw;
				if (animating) {
					fill(animationFromValue, animationToValue);
				} else {
					updateStaticSequence();
				}
			}
			adjustingSize = false;
		} else {
			super.setPositionAndSize(x, y, w, h);
		}
	}
	
	private class PowerBarDelegate extends AnimationDelegate {
		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			if (sequence.getName().equals("fillGlow")) {
				// If value changed during the fill, a new fill runs from where this one ended to
				// the latest value.
				if (value == animationToValue) {
					updateStaticSequence();
				} else {
					fill(animationToValue, value);
				}
				NotificationCenter.getDefaultCenter().postNotification(FILL_FINISHED_NOTIFICATION, PowerBar.this);
			}
		}
	}
	
	// Returns the smallest increment that this powerBar can represent. I.e. if this returns 0.2, then the power bar can
	// represent values like 0, 0.2, 0.4, 0.6, 0.8, and 1.0. Values like 0.3 that are not exactly representable will
	// be rounded down.
	public float getResolution() {
		// This is one width unit as a fraction of the empty-to-full span; 100 units between empty
		// and full give 0.01.
		return 1/(fullWidth - emptyWidth);
	}
	
	/**
	 * Drops the old binding's observer and any pending refresh first. The method is looked up by
	 * name on obj; a null obj leaves the bar unbound and does not reset the value.
	 */
	public void bindToObject(Object obj, String methodName, String changeNotificationName, float timeToChargeFromEmptyToFull) {
		if (boundObject != null) {
			NotificationCenter.getDefaultCenter().removeObserver(this, null, boundObject);
			if (scheduledUpdate != null) {
				Director.cancelRunOnMainThread(scheduledUpdate);
				scheduledUpdate = null;
			}
		}
		boundObject = obj;
		boundMethodValueFetcher = ReflectionUtils.findMethod(boundObject, methodName);
		boundChargeTime = timeToChargeFromEmptyToFull;
		if (boundObject != null) {
			NotificationCenter.getDefaultCenter().addObserver(this, "boundValueChanged", changeNotificationName, boundObject);
			updateBoundPowerLevel(false);
		}
	}
	
	/**
	 * Notifications may arrive on any thread, so the update is reposted to the main thread before
	 * it touches the view.
	 */
	void boundValueChanged(final Notification note) {
		if (Director.isMainThread()) {
			updateBoundPowerLevel(true);
		} else {
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					boundValueChanged(note);
				}
			});
		}
	}
	
	void updateBoundPowerLevelStatic() {
		updateBoundPowerLevel(false);
	}
	
	private void updateBoundPowerLevel(boolean animate) {		
		if (scheduledUpdate != null) {
			Director.cancelRunOnMainThread(scheduledUpdate);
			scheduledUpdate = null;
		}
		float newValue = 0;
		if (boundMethodValueFetcher != null && boundObject != null) {
			try {
				// Any reflection failure leaves the new value at 0.
				newValue = PropertyListFetcher.convertToFloat(boundMethodValueFetcher.invoke(boundObject), 0.0f);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		setValue(newValue, animate);
		// At full charge or above, no refresh is scheduled.
		if (newValue < 1) {
			// Schedule an update for when the next tick would appear
			float resolution = getResolution();
			int ticks = (int)(newValue/resolution);
			// Time until the next tick at the charge rate: resolution 0.01, value 0.253 and a
			// charge time of 10 give 25 ticks and a delay of (0.26 - 0.253) * 10 = 0.07.
			float delay = ((ticks + 1)*resolution - newValue)*boundChargeTime;
			scheduledUpdate = Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "updateBoundPowerLevelStatic"), delay);
		}
	}
}
