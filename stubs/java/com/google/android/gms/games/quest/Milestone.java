// Stand-in for Google Play services (games quests): a step of a quest.
package com.google.android.gms.games.quest;

public interface Milestone
{
	String getMilestoneId();

	String getEventId();

	int getState();

	byte[] getCompletionRewardData();
}
