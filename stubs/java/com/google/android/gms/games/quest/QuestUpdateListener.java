// Stand-in for Google Play services (games quests): told when a quest the player accepted is done.
package com.google.android.gms.games.quest;

public interface QuestUpdateListener
{
	void onQuestCompleted(Quest quest);
}
