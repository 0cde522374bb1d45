// Stand-in for Google Play services (games quests): a quest handed over in an Intent by the quests
// screen.
package com.google.android.gms.games.quest;

import android.os.Parcelable;

public interface QuestEntity extends Quest, Parcelable
{
}
