/*
 * Reads an animation resource and samples its one sequence at three times. The samples check
 * linear interpolation, interpolation through a curve map, and holding the last key after the
 * sequence ends.
 */
package com.welronix.ui.animation;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

/** A sequence read from an .animation file gives the values between its key frames by time. */
public class AnimationTest
{
	@Test
	public void keyFramesAreInterpolatedByTime() throws Exception
	{
		// slide.animation (written by plistlib): "box" moves x 10 -> 30 over 0..2 s linearly, and y 0 -> 100
		// over 0..1 s through the curve map [0, 0.2, 1].
		InputStream input = getClass().getResourceAsStream("slide.animation");
		Animation animation = Animation.read(input, false, 1);
		AnimationSequence sequence = animation.getSequence("slide");
		AnimatedViewInfo box = animation.getView("box");

		// x at 1 s is halfway through 0..2 s: 10 + 0.5 * 20 = 20.
		assertEquals(20f, sequence.getFloatProperty(box, AnimationSequence.Property.POSITION_X, 1f), 1e-4f);
		// y at 0.75 s: the map [0, 0.2, 1] is halfway between 0.2 and 1 at that time, which gives
		// 0.6 of the move, so y is 60.
		assertEquals(60f, sequence.getFloatProperty(box, AnimationSequence.Property.POSITION_Y, 0.75f), 1e-4f);
		// At 5 s, past the last key, x holds at 30.
		assertEquals(30f, sequence.getFloatProperty(box, AnimationSequence.Property.POSITION_X, 5f), 1e-4f);
	}
}
