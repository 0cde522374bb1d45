package com.welronix.pbachallenge.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.GameHelper;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

/** A game saved through the save backing is the game the next launch opens. */
@RunWith(RobolectricTestRunner.class)
public class SaveManagerTest
{
	@Test
	public void savedGameIsReopenedByTheNextLaunch() throws Exception
	{
		Robolectric.buildActivity(MainApplication.class).get();
		// The save manager works on the director's thread; this test stands in for it.
		setStatic(Director.class, "directorThread", Thread.currentThread());
		// Services as MainApplication.onCreate starts them for this build; the stand-ins post their results.
		GoogleGameServicesInterface.initialize(GameHelper.CLIENT_ALL);

		SaveManager.getInstance().reopen();
		shadowOf(Looper.getMainLooper()).idle();
		SaveGame played = SaveManager.getCurrentSaveGameOrNull();
		played.gameData.playerAttributes.experience = 4321;
		assertEquals(SaveManager.SaveResult.SAVED, SaveManager.getInstance().saveData());

		// The next launch: a new save manager over a new backing.
		setStatic(SaveManager.class, "instance", null);
		setField(ServicesManager.class, ServicesManager.getInstance(), "saveBacking", null);
		SaveManager.getInstance().reopen();
		shadowOf(Looper.getMainLooper()).idle();
		SaveGame reopened = SaveManager.getCurrentSaveGameOrNull();
		assertNotSame(played, reopened);
		assertEquals(4321, reopened.gameData.playerAttributes.experience);
	}

	/**
	 * Old-format stats: quickplay ball counts carry over as quickplay counts, and a best score and
	 * a longest streak merge with another device's as maxima.
	 */
	@Test
	public void oldStatsKeepTheirMeaning() throws Exception
	{
		Robolectric.buildActivity(MainApplication.class).get();
		setStatic(Director.class, "directorThread", Thread.currentThread());
		BowlingBall ball = BowlingBall.getBowlingBalls()[0];
		Statistics.bowlingBallsUsedInQuickplayGames.incrementIntValue(ball.getIdentifier(), 3);
		StatsData stats = new StatsData();
		stats.updateDataFromStatistics();
		assertEquals(3, stats.getGamesBowlingBallUsed(ball.getNumericIdentifier(), StatsData.GAME_TYPE_QUICKPLAY));

		Statistics.bestGameScore = 250;
		Statistics.multiplayerMaxConsecutiveChallengesCompleted = 7;
		for (String name : new String[] { "markDirty", "writeToDictionary" })
		{
			Method method = Statistics.class.getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(null);
		}
		// The cloud copy, as another device left it.
		Field base = ChangeTracker.class.getDeclaredField("baseState");
		base.setAccessible(true);
		((Dictionary) base.get(Statistics.dictionary)).put("bestGameScore", 260);
		((Dictionary) base.get(Statistics.dictionary)).put("multiplayerMaxChallengesCompleted", 9);
		assertEquals(260, Statistics.dictionary.getInt("bestGameScore"));
		assertEquals(9, Statistics.dictionary.getInt("multiplayerMaxChallengesCompleted"));
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception
	{
		setField(owner, null, name, value);
	}

	private static void setField(Class<?> owner, Object target, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
