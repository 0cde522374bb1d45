/*
 * Starts the hosted program, clicks through the controls tutorial's three steps and keeps the save
 * game that is current after them. Every later reading of scene or save goes through read, which
 * hands the callable to program.onDirector. Input goes the other way, from the test thread: tap
 * polls for its text and then lets a second pass, and the to... helpers chain taps to reach a
 * screen. stop must run once the test ends, since the program starts only once in a JVM.
 */
package com.welronix.pbachallenge.ui.proshop;

import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Rect;

import java.util.concurrent.Callable;

/**
 * A fresh install in its first game, past the controls tutorial (100 tickets, 5 pins, energy
 * 100/100), with the inputs and readings the shop's and practice's tests use. The program's
 * statics allow one start for each JVM, so each test is a class of its own.
 */
public class ShopProgram
{
	public final HostedProgram program;
	/**
	 * Captured once after the tutorial. pins and tickets read this object's balances, not
	 * whichever save is current at the time.
	 */
	public final SaveGame saveGame;

	public ShopProgram() throws Exception
	{
		program = HostedProgram.start();
		tap("Next");
		tap("Next");
		tap("OK");
		// Read only after the three taps, so the save is the one the first game uses.
		saveGame = read(SaveManager::getCurrentSaveGameOrNull);
	}

	/** Waits (at most 10 s) for the text (or "#id") to show, taps it and lets a second pass. */
	public void tap(String text) throws Exception
	{
		// tapText gives null while no matching view shows. Each miss passes 0.25 s, so 40 misses
		// cap the wait at about 10 s, and an ended program fails at once with the screen
		// description.
		for (int i = 0; program.tapText(text) == null; i++)
		{
			assertTrue("no \"" + text + "\" on the screen\n" + program.describe(), i < 40 && !program.hasEnded());
			program.pass(0.25);
		}
		// The full second after the tap lets the transition it started run before the next step
		// looks at the screen.
		program.pass(1);
	}

	/** From the first game to the main menu, once it has come in. */
	public void toMainMenu() throws Exception
	{
		tap("#button_pause");
		tap("Main Menu");
		// tap has already passed one second; the extra 1.5 s gives the main menu's scene time to
		// come in before the next tap searches it.
		program.pass(1.5);
	}

	/** From the first game to the practice setup, its OK tapped. */
	public void toPractice() throws Exception
	{
		toMainMenu();
		tap("Practice");
		tap("OK");
	}

	/** From the first game to the pro shop's ball screen, its tutorial's OK tapped. */
	public void toBallScreen() throws Exception
	{
		tap("#button_proshop");
		tap("Balls");
		tap("OK");
	}

	public String screen() throws Exception
	{
		return program.screen();
	}

	public void assertShows(String... texts) throws Exception
	{
		// Read once, so every text is checked against the same screen, and a failure shows that
		// screen.
		String screen = screen();
		for (String text : texts)
			assertTrue(text + "\n" + screen, screen.contains(text));
	}

	public <T> T read(Callable<T> callable) throws Exception
	{
		return program.onDirector(callable);
	}

	public int pins() throws Exception
	{
		return read(() -> saveGame.currency.premium.getBalance());
	}

	public int tickets() throws Exception
	{
		return read(() -> saveGame.currency.basic.getBalance());
	}

	/** Drags from the centre of one view to the centre of the other (by identifier). */
	public void drag(String from, String to) throws Exception
	{
		// Both centres are read before the swipe starts, so the swipe runs between two fixed
		// points.
		float[] fromCentre = centre(from), toCentre = centre(to);
		program.swipe(fromCentre[0], fromCentre[1], toCentre[0], toCentre[1], 0.5);
		program.pass(1);
	}

	private float[] centre(String identifier) throws Exception
	{
		return read(() ->
		{
			View view = find(Director.getKeyWindow(), identifier);
			// The view's own bounds are converted to the key window's coordinates, so frame.x and
			// frame.y are its top-left corner in the window.
			Rect frame = View.convertRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, Director.getKeyWindow(), new Rect());
			// The centre, less the director's touch offset. Example: a frame at x 100 and width 40
			// with a touch offset of 20 gives 100 + 20 - 20 = 100.
			return new float[] { frame.x + frame.width / 2 - Director.touchOffsetX(), frame.y + frame.height / 2 - Director.touchOffsetY() };
		});
	}

	/**
	 * Depth-first, returning the first visible view with the identifier. A hidden match is passed
	 * over, but its subviews are still searched. With no match it gives null, and centre then
	 * fails with a NullPointerException.
	 */
	private static View find(View view, String identifier)
	{
		if (identifier.equals(view.getID()) && view.isVisible())
			return view;
		// Copied to an array, so the walk does not iterate the live subview list.
		for (View subview : view.getSubviews().toArray(new View[0]))
		{
			View found = find(subview, identifier);
			if (found != null)
				return found;
		}
		return null;
	}

	public void stop()
	{
		program.stop();
	}
}
