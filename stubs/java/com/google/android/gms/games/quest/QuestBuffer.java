// Stand-in for Google Play services (games quests).
package com.google.android.gms.games.quest;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class QuestBuffer extends DataBuffer<Quest>
{
	public QuestBuffer(List<Quest> quests)
	{
		super(quests);
	}
}
