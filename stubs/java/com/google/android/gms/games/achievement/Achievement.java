// Stand-in for Google Play services (games achievements): an achievement as the local record
// holds it.
package com.google.android.gms.games.achievement;

/**
 * Holds only id, type, state and current steps; the Play Games interface also gives name,
 * description and total steps.
 */
public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String achievementId;
	private final int type;
	private final int state;
	private final int currentSteps;

	public Achievement(String achievementId, int type, int state, int currentSteps)
	{
		this.achievementId = achievementId;
		this.type = type;
		this.state = state;
		this.currentSteps = currentSteps;
	}

	public String getAchievementId()
	{
		return achievementId;
	}

	public int getType()
	{
		return type;
	}

	public int getState()
	{
		return state;
	}

	public int getCurrentSteps()
	{
		return currentSteps;
	}
}
