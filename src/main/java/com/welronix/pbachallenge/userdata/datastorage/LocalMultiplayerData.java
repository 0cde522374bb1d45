/*
 * Carries multiplayer stats from one SaveGame to another by keeping a snapshot of the stats taken
 * at the last switch alongside the live stats object. switchTo adds the change since that snapshot
 * onto the new save's stats, then takes a new snapshot and follows the new save. update writes the
 * in-progress game flag and score into the live stats and reports whether either changed.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class LocalMultiplayerData extends ReflectionPLSavable {

	private StatsData baseStats;
	private StatsData currentStats;
	
	public LocalMultiplayerData(SaveGame saveGame) {
		super((PLStateLoader)null);
		// Keep a copy of the starting stats so the changes made since can be counted later
		baseStats = (StatsData)ReflectionPLSavable.fromData(saveGame.gameData.stats.toData());
		// This is the save's own stats object, not a copy, so later changes to that save's stats
		// are seen here.
		currentStats = saveGame.gameData.stats;
	}
	
	public LocalMultiplayerData(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	public void switchTo(SaveGame newSaveGame) {
		StatsData newStats = newSaveGame.gameData.stats;
		// The snapshot is taken before the carried changes are added, so the next switch carries
		// them again along with anything new: e.g. 2 wins carried onto a save with 5 makes it 7
		// against a snapshot of 5, so the following switch carries 2 plus any further wins.
		StatsData newBaseStats = (StatsData)ReflectionPLSavable.fromData(newStats.toData());
		// Copy our changes (relative to last switch) to the new SaveGame
		newStats.multiplayerGamesWon += currentStats.multiplayerGamesWon - baseStats.multiplayerGamesWon;
		newStats.multiplayerGamesLost += currentStats.multiplayerGamesLost - baseStats.multiplayerGamesLost;
		newStats.multiplayerGamesForfeit += currentStats.multiplayerGamesForfeit - baseStats.multiplayerGamesForfeit;
		newStats.multiplayerGamesWonDueToForfeit += currentStats.multiplayerGamesWonDueToForfeit - baseStats.multiplayerGamesWonDueToForfeit;
		newStats.completedMultiplayerGamesWonDueToForfeit += currentStats.completedMultiplayerGamesWonDueToForfeit - baseStats.completedMultiplayerGamesWonDueToForfeit;
		newStats.multiplayerGamesTied += currentStats.multiplayerGamesTied - baseStats.multiplayerGamesTied;
		newStats.multiplayerGamesStarted += currentStats.multiplayerGamesStarted - baseStats.multiplayerGamesStarted;
		newStats.totalMultiplayerScore += currentStats.totalMultiplayerScore - baseStats.totalMultiplayerScore;
		newStats.totalMultiplayerForfeitScore += currentStats.totalMultiplayerForfeitScore - baseStats.totalMultiplayerForfeitScore;
		newStats.totalMultiplayerOpponentForfeitScore += currentStats.totalMultiplayerOpponentForfeitScore - baseStats.totalMultiplayerOpponentForfeitScore;
		// The in-progress flag and score are copied as values, not as differences.
		newStats.multiplayerGameInProgress = currentStats.multiplayerGameInProgress;
		newStats.inProgressMultiplayerGameScore = currentStats.inProgressMultiplayerGameScore;
		
		// And reset state
		baseStats = newBaseStats;
		currentStats = newSaveGame.gameData.stats;
	}
	
	public boolean update(boolean inMultiplayerGame, int score) {
		// Store the in-progress state if it changed
		if (currentStats.multiplayerGameInProgress != inMultiplayerGame ||
				currentStats.inProgressMultiplayerGameScore != score) {
			// These writes go straight into the current save's stats object; the return value is
			// true only when this call changed the flag or the score.
			currentStats.multiplayerGameInProgress = inMultiplayerGame;
			currentStats.inProgressMultiplayerGameScore = score;
			
			return true;
		} else {
			return false;
		}
	}
}
