// Stand-in for Google Play services (games leaderboards): the board a score load was made on. The
// callers only pass it along.
package com.google.android.gms.games.leaderboard;

/**
 * Empty in this stub; the real one has getLeaderboardId and getDisplayName.
 */
public interface Leaderboard
{
}
