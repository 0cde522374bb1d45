// Stand-in for Google Play services (games leaderboards): one score on a board.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
	private final long rank;
	private final long rawScore;
	private final Player scoreHolder;

	public LeaderboardScore(long rank, long rawScore, Player scoreHolder)
	{
		this.rank = rank;
		this.rawScore = rawScore;
		this.scoreHolder = scoreHolder;
	}

	/**
	 * Scores never change once made, so this one already is frozen.
	 */
	public LeaderboardScore freeze()
	{
		return this;
	}

	public long getRank()
	{
		return rank;
	}

	public long getRawScore()
	{
		return rawScore;
	}

	/**
	 * Display formats are set on the game server; here a score shows as its plain number.
	 */
	public String getDisplayScore()
	{
		return String.valueOf(rawScore);
	}

	public Player getScoreHolder()
	{
		return scoreHolder;
	}

	public String getScoreHolderDisplayName()
	{
		return scoreHolder.getDisplayName();
	}

	public Uri getScoreHolderIconImageUri()
	{
		return scoreHolder.getIconImageUri();
	}
}
