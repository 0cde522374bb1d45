/*
 * Runs one hosted program through background, foreground and background again, reading the host's
 * list of scheduled alarms and posted notifications after each step. stop sits in finally, so the
 * program is ended even when an assertion fails.
 */
package com.welronix.pbachallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Leaving the program and coming back: the come-back alarms are set on leaving, cancelled on
 * return, and fired by the OS they post their notifications. (One program per JVM: the quit
 * question is in QuitTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class LifecycleTest
{
	@Test
	public void leavingSetsTheComeBackAlarmsAndReturningCancelsThem() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		try
		{
			program.background();
			List<String> alarms = program.alarms();
			// The list's text is the failure message, so a wrong count shows every entry. Each
			// entry's second space-separated field is read as seconds, and the first must be 2 ×
			// 24 × 3600 = 172800, within 2.
			assertEquals(alarms.toString(), 3, alarms.size());
			// the first in two days, to the notifications' receiver
			assertEquals(alarms.get(0), 2 * 24 * 3600, Long.parseLong(alarms.get(0).split(" ")[1]), 2);
			assertTrue(alarms.get(0), alarms.get(0).contains("LocalAlarmReceiver"));

			program.foreground();
			// Returning must leave no alarm scheduled at all.
			assertEquals(0, program.alarms().size());

			// Away again: the OS fires the alarms and each posts its notification.
			program.background();
			// fire reports how many alarms went off, and each one should yield exactly one
			// notification, hence 3 and 3.
			assertEquals(3, program.fire());
			assertEquals(3, program.notifications().size());
		}
		finally
		{
			program.stop();
		}
	}
}
