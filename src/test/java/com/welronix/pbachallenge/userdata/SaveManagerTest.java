/*
 * Checks that a saved game persists across two launches within one test. It constructs the
 * activity, makes the test thread stand as the director's thread, starts the game services, then
 * reopens a game, changes it and saves it. It then clears the save manager's singleton and the
 * services manager's save backing by reflection, so the second reopen cannot hand back the first
 * object. After each reopen, idling the main looper runs the results the services posted.
 */
package com.welronix.pbachallenge.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.GameHelper;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.ui.Director;

/** A game saved through the save backing is the game the next launch opens. */
@RunWith(RobolectricTestRunner.class)
public class SaveManagerTest
{
	@Test
	public void savedGameIsReopenedByTheNextLaunch() throws Exception
	{
		// Only constructs the activity; its lifecycle is not run, which is why the services are
		// started by hand below.
		Robolectric.buildActivity(MainApplication.class).get();
		// The save manager works on the director's thread; this test stands in for it.
		setStatic(Director.class, "directorThread", Thread.currentThread());
		// Services as MainApplication.onCreate starts them for this build; the stand-ins post their results.
		GoogleGameServicesInterface.initialize(GameHelper.CLIENT_ALL);

		SaveManager.getInstance().reopen();
		// reopen does not finish on its own. Idling the main looper runs what the services posted,
		// and only after that is a current save expected.
		shadowOf(Looper.getMainLooper()).idle();
		SaveGame played = SaveManager.getCurrentSaveGameOrNull();
		played.gameData.playerAttributes.experience = 4321;
		// The result must already be SAVED here, before the state of this launch is dropped below.
		assertEquals(SaveManager.SaveResult.SAVED, SaveManager.getInstance().saveData());

		// The next launch: a new save manager over a new backing.
		setStatic(SaveManager.class, "instance", null);
		// With both cleared, getInstance builds a fresh save manager, and the next reopen cannot
		// reuse the first launch's backing.
		setField(ServicesManager.class, ServicesManager.getInstance(), "saveBacking", null);
		SaveManager.getInstance().reopen();
		shadowOf(Looper.getMainLooper()).idle();
		SaveGame reopened = SaveManager.getCurrentSaveGameOrNull();
		// A different object that still carries 4321 shows the value came back through the
		// backing, not from the first manager's memory.
		assertNotSame(played, reopened);
		assertEquals(4321, reopened.gameData.playerAttributes.experience);
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception
	{
		setField(owner, null, name, value);
	}

	/**
	 * getDeclaredField finds only fields declared on owner itself, not inherited ones.
	 * setAccessible lifts the access check. A null target sets a static field.
	 */
	private static void setField(Class<?> owner, Object target, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
