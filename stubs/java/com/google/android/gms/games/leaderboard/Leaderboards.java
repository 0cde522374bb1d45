// Stand-in for Google Play services (games leaderboards). The boards live on the game server,
// which is not reached: this device keeps in memory the best score the game submits to each
// board (higher is better), so a board holds at most the local player, ranked first.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards
{
	/**
	 * Empty in this stub; the real result also gives getScoreData.
	 */
	public interface SubmitScoreResult extends Result
	{
	}

	public interface LoadScoresResult extends Result
	{
		Leaderboard getLeaderboard();

		LeaderboardScoreBuffer getScores();
	}

	private final Map<String, Long> bestScores = new HashMap<String, Long>();

	public Leaderboards()
	{
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		Games.requireConnected(client);
		synchronized (bestScores)
		{
			Long best = bestScores.get(leaderboardId);
			// Only a higher score replaces the best in this stub, while a real board may be set so
			// that lower is better.
			if (best == null || score > best)
				bestScores.put(leaderboardId, score);
		}
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
	{
		submitScore(client, leaderboardId, score);
		return new PendingResult<SubmitScoreResult>(new SubmitScoreResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK, null);
			}
		});
	}

	/**
	 * Span and collection make no difference: the board only ever holds the local player.
	 */
	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		Games.requireConnected(client);
		final List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
		Long best;
		synchronized (bestScores)
		{
			best = bestScores.get(leaderboardId);
		}
		if (best != null && maxResults > 0)
			scores.add(new LeaderboardScore(1, best, Games.Players.getCurrentPlayer(client)));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK, null);
			}

			@Override
			public Leaderboard getLeaderboard()
			{
				return new Leaderboard()
				{
				};
			}

			@Override
			public LeaderboardScoreBuffer getScores()
			{
				return new LeaderboardScoreBuffer(scores);
			}
		});
	}

	/**
	 * The best score recorded for each board, for the program host to show.
	 */
	public Map<String, Long> recorded()
	{
		synchronized (bestScores)
		{
			return new HashMap<String, Long>(bestScores);
		}
	}

	/**
	 * No activity answers this intent here: the leaderboard screens belong to the services app.
	 */
	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		Games.requireConnected(client);
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		Games.requireConnected(client);
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}
}
