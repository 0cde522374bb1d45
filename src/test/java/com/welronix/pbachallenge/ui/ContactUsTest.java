/*
 * Drives the hosted program through ShopProgram from the main menu to About and its contact form,
 * then types a message and submits it. It checks that the About view is back and that the server's
 * log gained a report carrying the typed text.
 */
package com.welronix.pbachallenge.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.StandInServer;
import com.welronix.pbachallenge.ui.proshop.ShopProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The contact form: About (showing the device's ANDROID_ID) and its "Contact Us", which
 * shows the crash reporter's form in front of the game; what the user types goes with its submit,
 * reaching the crash report server (the stand-in records it), after which the game is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ContactUsTest
{
	@Test
	public void contactFormIsSubmittedAndTheGameIsBack() throws Exception
	{
		ShopProgram shop = new ShopProgram();
		try
		{
			shop.toMainMenu();
			shop.tap("About");
			shop.assertShows("#deviceIDText \"U-ID: 3f9c2a71d04e8b56\"");
			shop.tap("Contact Us");
			shop.assertShows("activity CrashReporter", "EditText #2 hint \"Enter any additional comments here\"");
			shop.tap("#2");
			assertTrue(shop.program.type("The ball went through the pins."));
			shop.assertShows("EditText #2 \"The ball went through the pins.\"");
			shop.program.key("BACK");
			// The log's length before submitting, so only what the server logs afterwards is
			// searched.
			int logged = StandInServer.log().length();
			shop.tap("Submit");
			shop.assertShows("AboutView");
			assertFalse(shop.screen().contains("activity CrashReporter"));
			String report = "\"UserDescription\": \"The ball went through the pins.\"";
			// Polls up to 20 times at half a second, ten seconds of program time, since the report
			// may reach the server after the form has closed.
			for (int i = 0; i < 20 && !StandInServer.log().substring(logged).contains(report); i++)
				shop.program.pass(0.5);
			assertTrue(StandInServer.log(), StandInServer.log().substring(logged).contains(report));
		}
		finally
		{
			// Stops the program even when an assertion fails.
			shop.stop();
		}
	}
}
