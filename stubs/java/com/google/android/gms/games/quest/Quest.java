// Stand-in for Google Play services (games quests): a quest, as set up on the game server.
package com.google.android.gms.games.quest;

public interface Quest
{
	String getQuestId();

	String getName();

	int getState();

	Milestone getCurrentMilestone();

	/**
	 * A copy that stays valid after the buffer it came from is closed.
	 */
	Quest freeze();
}
