/*
 * Writes a single value for one view's property into an Animation's keyframes, either in every
 * sequence or in one sequence picked by object or by name. Each setter looks up the property's
 * keyframe time starting from -1, and when that comes back as positive infinity it writes at time
 * 0 instead. Float setters go through the shared tempFrame, so an existing keyframe keeps its
 * interpolation settings and only its value changes.
 */
package com.welronix.ui.animation;

import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.Property;

public class AnimationUtils {
	/**
	 * Scratch frame shared by all float setters; each call refills its type and map or copies them
	 * from a keyframe, then sets its value before passing it to addKeyFrame.
	 */
	private static final KeyFrame tempFrame = new KeyFrame(0.0f);
	
	public static void setPropertyInAllSequences(Animation animation, String viewIdentifier, Property property,
			String value) {
		AnimatedViewInfo view = animation.getView(viewIdentifier);
		for (AnimationSequence sequence: animation.getSequences()) {
			float time = sequence.getNextKeyFrame(view, property, -1);
			
			if (time == Float.POSITIVE_INFINITY) {
				time = 0;
			}
			sequence.addKeyFrame(view, property, time, value);
		}
	}
	
	public static void setPropertyInAllSequences(Animation animation, String viewIdentifier, Property property,
			float value) {
		AnimatedViewInfo view = animation.getView(viewIdentifier);
		for (AnimationSequence sequence: animation.getSequences()) {
			float time = sequence.getNextKeyFrame(view, property, -1);
			
			if (time == Float.POSITIVE_INFINITY) {
				time = 0;				
				// With no keyframe to copy settings from, the new keyframe is made linear.
				tempFrame.type = KeyFrame.Type.LINEAR;
				tempFrame.map = AnimationSequence.LINEAR_MAP;
			} else {
				// Copies the existing keyframe's settings into tempFrame so only the value is
				// replaced.
				sequence.getKeyFrame(view, property, time, tempFrame);
			}
			tempFrame.value = value;
			sequence.addKeyFrame(view, property, time, tempFrame);
		}
	}
	
	public static void setProperty(Animation animation, String sequenceName, String viewIdentifier, Property property,
			String value) {
		// The name-based overloads resolve the sequence and forward to the AnimationSequence
		// overloads.
		setProperty(animation, animation.getSequence(sequenceName), viewIdentifier, property, value);
	}
	
	public static void setProperty(Animation animation, String sequenceName, String viewIdentifier, Property property,
			int value) {
		setProperty(animation, animation.getSequence(sequenceName), viewIdentifier, property, value);
	}
	
	public static void setProperty(Animation animation, AnimationSequence sequence, String viewIdentifier,
			Property property, String value) {
		AnimatedViewInfo view = animation.getView(viewIdentifier);
		float time = sequence.getNextKeyFrame(view, property, -1);
		
		if (time == Float.POSITIVE_INFINITY) {
			time = 0;
		}
		sequence.addKeyFrame(view, property, time, value);
	}
	
	/**
	 * Int values go straight to addKeyFrame with no template frame, as String values do.
	 */
	public static void setProperty(Animation animation, AnimationSequence sequence, String viewIdentifier,
			Property property, int value) {
		AnimatedViewInfo view = animation.getView(viewIdentifier);
		float time = sequence.getNextKeyFrame(view, property, -1);
		
		if (time == Float.POSITIVE_INFINITY) {
			time = 0;
		}
		sequence.addKeyFrame(view, property, time, value);
	}
	
	public static void setProperty(Animation animation, String sequenceName, String viewIdentifier, Property property,
			float value) {
		setProperty(animation, animation.getSequence(sequenceName), viewIdentifier, property, value);
	}
	
	public static void setProperty(Animation animation, AnimationSequence sequence, String viewIdentifier,
			Property property, float value) {
		AnimatedViewInfo view = animation.getView(viewIdentifier);
		float time = sequence.getNextKeyFrame(view, property, -1);
		
		if (time == Float.POSITIVE_INFINITY) {
			time = 0;				
			tempFrame.type = KeyFrame.Type.LINEAR;
			tempFrame.map = AnimationSequence.LINEAR_MAP;
		} else {
			sequence.getKeyFrame(view, property, time, tempFrame);
		}
		tempFrame.value = value;
		sequence.addKeyFrame(view, property, time, tempFrame);
	}
	
	public static float getFloatProperty(Animation animation, String sequenceName, String viewIdentifier, Property property) {
		AnimationSequence sequence = animation.getSequence(sequenceName);
		// Reads the value at time 0 only.
		return sequence.getFloatProperty(animation.getView(viewIdentifier), property, 0);
	}
	
	public static void addSubstituteImage(Animation animation, String imageIdentifier, String substituteIdentifier) {
		// An existing size for the substitute is kept; otherwise it takes the size recorded for
		// imageIdentifier.
		if (!animation.hasImageSize(substituteIdentifier)) {
			animation.setImageSize(animation.getImageSize(imageIdentifier), substituteIdentifier);
		}
	}
}
