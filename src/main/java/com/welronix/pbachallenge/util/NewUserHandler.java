/*
 * Keeps a persisted games-played count that only ever rises, cached in a static field that is
 * loaded from shared preferences when the class is first used.
 */
package com.welronix.pbachallenge.util;

import com.welronix.system.Preferences;

public class NewUserHandler
{
	public static final int NEW_USER_THRESHOLD = 5;
	/**
	 * -1 means no count has been stored yet.
	 */
	private static int gamesPlayed = -1;

	static
	{
		// The -1 default makes an absent preference read back as that sentinel.
		Preferences.getSharedPreferences().setDefault("gamesPlayed", -1);
		gamesPlayed = Preferences.getSharedPreferences().getInt("gamesPlayed");
	}

	public static int getGamesPlayed()
	{
		if (gamesPlayed == -1)
			setGamesPlayed(0);
		return gamesPlayed;
	}

	// Call after a new game is started
	public static void newGameStarted()
	{
		if (gamesPlayed == -1)
		{
			setGamesPlayed(0);
		}
		setGamesPlayed(gamesPlayed + 1);
	}

	public static void gamesPlayedLoadedFromStats(int gamesPlayed)
	{
		setGamesPlayed(gamesPlayed);
	}

	// Only ever raises the stored count
	private static void setGamesPlayed(int games)
	{
		// Lower values are ignored, so stats reporting 3 while 7 is cached leave 7.
		if (games > gamesPlayed)
		{
			gamesPlayed = games;
			Preferences.getSharedPreferences().set("gamesPlayed", gamesPlayed);
		}
	}
}
