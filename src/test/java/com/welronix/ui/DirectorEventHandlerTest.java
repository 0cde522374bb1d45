/*
 * Starts the hosted program, waits for the first tutorial page, taps its Next button by its text,
 * and checks through the program's description that the next page replaced it. stop runs in
 * finally because the program starts only once in a JVM.
 */
package com.welronix.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A tap on the screen goes from GLView through the event handler and the Director's queue to the
 * window's hit testing and the button under it: the first tutorial's "Next" turns its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class DirectorEventHandlerTest
{
	@Test
	public void aTapClicksTheButtonUnderIt() throws Exception
	{
		HostedProgram program = HostedProgram.start();
		try
		{
			// Six seconds for the launch and the first tutorial page before the first description
			// is read.
			program.pass(6);
			String firstPage = program.describe();
			assertTrue(firstPage, firstPage.contains("Drag the bowler"));
			// tapText gives null when no view shows the text, so this also proves the button was
			// on screen.
			assertNotNull(firstPage, program.tapText("Next"));
			// One second for the tap to pass through the director's queue and the page to turn
			// before the second description.
			program.pass(1);
			String secondPage = program.describe();
			assertFalse(secondPage, secondPage.contains("Drag the bowler"));
			assertTrue(secondPage, secondPage.contains("Swipe up the screen"));
		}
		finally
		{
			program.stop();
		}
	}
}
