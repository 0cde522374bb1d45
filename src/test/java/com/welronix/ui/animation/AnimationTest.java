package com.welronix.ui.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.Rotation3DAction;
import com.welronix.ui.action.RotationAxis3DAction;
import com.welronix.util.Axis3D;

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

		assertEquals(20f, sequence.getFloatProperty(box, AnimationSequence.Property.POSITION_X, 1f), 1e-4f);
		assertEquals(60f, sequence.getFloatProperty(box, AnimationSequence.Property.POSITION_Y, 0.75f), 1e-4f);
		assertEquals(30f, sequence.getFloatProperty(box, AnimationSequence.Property.POSITION_X, 5f), 1e-4f);
	}

	/** A quarter turn about z, saved halfway and loaded, and an eighth turn played twice, end where they should. */
	@Test
	public void rotationsEndAtTheirAngleAfterLoadingAndReplaying() throws Exception
	{
		float[] quarterTurn = { 0, -1, 0, 1, 0, 0, 0, 0, 1 }, rotation = new float[9];
		Object3D box = new Object3D();
		box.addAction(new Rotation3DAction(box, 2, (float) Math.PI / 2, 0, 0, 1));
		box.getActions().get(0).update(1f);
		Object3D loaded = PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(box));
		loaded.getActions().get(0).update(1f);
		loaded.getRotation(rotation);
		assertArrayEquals(quarterTurn, rotation, 1e-4f);

		Object3D wheel = new Object3D();
		Action eighthTurn = new RotationAxis3DAction(wheel, 1, (float) Math.PI / 4, Axis3D.Z, true);
		eighthTurn.update(1f);
		eighthTurn.rewind();
		eighthTurn.update(1f);
		wheel.getRotation(rotation);
		assertArrayEquals(quarterTurn, rotation, 1e-4f);
	}
}
