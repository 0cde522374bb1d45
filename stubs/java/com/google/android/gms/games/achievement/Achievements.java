// Stand-in for Google Play services (games achievements). Achievements are defined on the game
// server, which is not reached: this device keeps in memory what the game submits (steps and
// unlocks per id) and loads answer from that record. Step totals are unknown here, so increments
// never unlock an achievement by themselves.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements
{
	public interface UpdateAchievementResult extends Result
	{
		String getAchievementId();
	}

	public interface LoadAchievementsResult extends Result
	{
		AchievementBuffer getAchievements();
	}

	private final Map<String, Achievement> record = new LinkedHashMap<String, Achievement>();

	public Achievements()
	{
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps)
	{
		Games.requireConnected(client);
		synchronized (record)
		{
			// Any id is accepted and recorded in this stub; the real service rejects ids the game
			// does not define.
			Achievement old = record.get(id);
			// A standard achievement turns incremental here; the real service refuses to increment
			// one.
			if (old == null || old.getState() != Achievement.STATE_UNLOCKED)
				record.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, (old == null ? 0 : old.getCurrentSteps()) + numSteps));
		}
		return updateResult(id);
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		unlock(client, id);
		return updateResult(id);
	}

	public void unlock(GoogleApiClient client, String id)
	{
		Games.requireConnected(client);
		synchronized (record)
		{
			Achievement old = record.get(id);
			record.put(id, new Achievement(id, old == null ? Achievement.TYPE_STANDARD : old.getType(), Achievement.STATE_UNLOCKED, old == null ? 0 : old.getCurrentSteps()));
		}
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		Games.requireConnected(client);
		final List<Achievement> loaded;
		synchronized (record)
		{
			loaded = new ArrayList<Achievement>(record.values());
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK, null);
			}

			@Override
			public AchievementBuffer getAchievements()
			{
				return new AchievementBuffer(loaded);
			}
		});
	}

	/**
	 * No activity answers this intent here: the achievements screen belongs to the services app.
	 */
	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		Games.requireConnected(client);
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	/**
	 * What this device recorded, for the program host to show.
	 */
	public List<Achievement> recorded()
	{
		synchronized (record)
		{
			return new ArrayList<Achievement>(record.values());
		}
	}

	private static PendingResult<UpdateAchievementResult> updateResult(final String id)
	{
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult()
		{
			@Override
			public Status getStatus()
			{
				// Always STATUS_OK in this stub; the real service answers an increment that
				// unlocks the achievement with STATUS_ACHIEVEMENT_UNLOCKED.
				return new Status(GamesStatusCodes.STATUS_OK, null);
			}

			@Override
			public String getAchievementId()
			{
				return id;
			}
		});
	}
}
