/*
 * Marks music as active on Robolectric's shadow AudioManager before HostedProgram starts, then
 * checks that Sound.isOtherAudioPlaying reports it. The program is stopped even if the assertion
 * fails.
 */
package com.welronix.system.sound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Music another app is playing when the program starts is seen from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class SoundTest
{
	@Test
	public void otherAppsMusicIsSeenAtStart() throws Exception
	{
		// The flag is set before start, so the check covers what the program sees at startup
		// rather than a later change.
		shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		HostedProgram program = HostedProgram.start();
		try
		{
			assertTrue(Sound.isOtherAudioPlaying());
		}
		finally
		{
			program.stop();
		}
	}
}
