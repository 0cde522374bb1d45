// Stand-in for Google Play services (games quests). Quests are set up on the game server, which is
// not reached, so this device knows of none: loads answer an empty list and no quest is ever
// completed or claimed. The events the quests would count are kept by Events.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.Collections;

public class Quests
{
	public interface LoadQuestsResult extends Result
	{
		QuestBuffer getQuests();
	}

	public Quests()
	{
	}

	/**
	 * questSelectors, sortOrder and forceReload are ignored here, while the library's load filters
	 * and sorts the server's quests by them.
	 */
	public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder, boolean forceReload)
	{
		Games.requireConnected(client);
		return new PendingResult<LoadQuestsResult>(new LoadQuestsResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK, null);
			}

			@Override
			public QuestBuffer getQuests()
			{
				return new QuestBuffer(Collections.<Quest>emptyList());
			}
		});
	}

	public void claim(GoogleApiClient client, String questId, String milestoneId)
	{
		Games.requireConnected(client);
	}

	/**
	 * No quest ever completes here, so the listener is never called.
	 */
	public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener)
	{
		Games.requireConnected(client);
	}

	/**
	 * No activity answers this intent here: the quests screen belongs to the services app.
	 */
	public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors)
	{
		Games.requireConnected(client);
		// questSelectors is left out of the intent, while the library's quests screen filters by
		// it.
		return new Intent("com.google.android.gms.games.VIEW_QUESTS");
	}
}
