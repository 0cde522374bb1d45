/*
 * Builds a new SaveGame from player progress held in the older global stores. These include
 * currency and statistics, owned and unlocked items as inventory counts, preferences and
 * favorites, per-ball view state, quest events, daily spin, multiplayer challenge data, tournament
 * results and the current game state. loadSaveGameFromOldDataStructures works in one pass, each
 * step copying one legacy source into the matching part of the new GameData or MergeableData. It
 * returns the filled object; the discardable part is left as created.
 */
package com.welronix.pbachallenge.userdata.legacy;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CloudPreferences;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.CurrencyManager;
import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.gameservices.questevents.QuestProgressManager;
import com.welronix.pbachallenge.gameservices.questevents.TrackedEvent;
import com.welronix.pbachallenge.gameservices.questevents.UniqueTrackedEvent;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.FavoritesManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.GameStateManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.userdata.datastorage.DailySpinData;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.InventoryData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.userdata.datastorage.MultiplayerData;
import com.welronix.pbachallenge.userdata.datastorage.PreferencesData;
import com.welronix.pbachallenge.userdata.datastorage.QuestData;
import com.welronix.pbachallenge.userdata.datastorage.TournamentResultData;
import com.welronix.pbachallenge.userdata.datastorage.UniqueTrackedEventData;
import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Map;

public class SaveGameUpgrading {
	
	public static SaveGame loadSaveGameFromOldDataStructures() {
		// All three parts start new; only the fields copied below carry over, and everything else
		// keeps the new structures' defaults.
		SaveGame gameData = new SaveGame(new GameData(), new DiscardableData(), new MergeableData());
		
		// Statistics are filled by the stats object's own update call rather than copied field by
		// field here.
		gameData.gameData.stats.updateDataFromStatistics();
		gameData.gameData.currency.basicEarned.set(CurrencyManager.getTickets());
		gameData.gameData.currency.premiumEarned.set(CurrencyManager.getPins());
		// A negative previously reported pin total is skipped so the mergeable total keeps its
		// default; zero and above are copied.
		if (CurrencyManager.getPreviouslyReportedTapjoyPins() >= 0)
			gameData.mergeableData.setTapjoyTotal(CurrencyManager.getPreviouslyReportedTapjoyPins());
		
		InventoryData inventory = gameData.gameData.inventory;
		// Ownership is stored as an earned count of 1 keyed by each item's numeric identifier;
		// balls, locations, oil patterns and opponents all share this one inventory table.
		BowlingBall[] balls = BowlingBall.getBowlingBalls();
		for (BowlingBall b : balls) {
			if (b.owned())
				inventory.setEarned(b.getNumericIdentifier(), 1);
		}
		
		// Each unlocked string ID is looked up to get the numeric identifier used as the inventory
		// key.
		for (String locationID : Unlockables.getUnlockedItems(Unlockables.Type.LOCATION))
			inventory.setEarned(Location.getLocation(locationID).getNumericIdentifier(), 1);
		for (String oilPatternID : Unlockables.getUnlockedItems(Unlockables.Type.OIL_PATTERN))
			inventory.setEarned(OilPattern.oilPatternNamed(oilPatternID).getNumericIdentifier(), 1);
		for (String opponentID : Unlockables.getUnlockedItems(Unlockables.Type.OPPONENT))
			inventory.setEarned(ComputerPlayer.getPlayer(opponentID).getNumericIdentifier(), 1);

		// Identifiers 1 and 2 hold counts rather than ownership flags: the number of unlocked
		// favorite slots and the bonus maximum energy.
		inventory.setEarned(1, FavoritesManager.getInstance().getUnlockedFavoriteSlots());
		inventory.setEarned(2, EnergyManager.getBonusMaxEnergy());
		
		PreferencesData prefs = gameData.gameData.preferences;
		Dictionary circuitsSeenByType = CloudPreferences.getCircuitsSeenByType();
		// Each circuit type key is copied with its integer count.
		for (String key : circuitsSeenByType.keySet())
			prefs.setNumberOfCircuitsSeen(circuitsSeenByType.getInt(key), key);
		
		// The false flag reads the practice quickplay settings and true the multiplayer ones, each
		// copied into its own settings object.
		CloudPreferences.QuickplaySettings settings = CloudPreferences.getQuickplaySettings(false);
		prefs.practiceSettings.locationID = settings.locationID;
		prefs.practiceSettings.oilID = settings.oilID;
		prefs.practiceSettings.opponentID = settings.opponentID;
		
		settings = CloudPreferences.getQuickplaySettings(true);
		prefs.multiplayerSettings.locationID = settings.locationID;
		prefs.multiplayerSettings.oilID = settings.oilID;
		prefs.multiplayerSettings.opponentID = settings.opponentID;
		
		// Five favorite slots are copied; an empty slot is stored as 0, the same value
		// getBowlingBallID gives for a null ball.
		for (int i = 0; i < 5; i++) {
			BowlingBall b = FavoritesManager.getInstance().getBallForSlot(i);
			prefs.favoriteBalls.setFavorite(i, b == null ? 0 : b.getNumericIdentifier());
		}
		// The legacy player stores balls by string ID, converted here to numeric identifiers.
		prefs.ballID = getBowlingBallID(HumanPlayer.getSharedHumanPlayer().getBowlingBallLegacy());
		prefs.nonspecialBallID = getBowlingBallID(HumanPlayer.getSharedHumanPlayer().getNonspecialBowlingBallLegacy());
		
		gameData.gameData.playerAttributes.experience = HumanPlayer.getSharedHumanPlayer().getExperience();
		
		// Special balls are skipped; for the others the old unlocked flag becomes
		// specialUnlockConditionSatisfied and both last-viewed states are copied.
		for (BowlingBall b : balls) {
			if (b instanceof SpecialBall)
				continue;
			BowlingBallUserData oldData = b.getUserData();
			BowlingBallData newData = gameData.gameData.bowlingBalls.getBowlingBallData(b.getNumericIdentifier());
			newData.specialUnlockConditionSatisfied = oldData.unlocked();
			newData.ballStateOnDetailLastViewed = oldData.getBallStateOnDetailLastViewed();
			newData.ballStateOnProShopLastViewed = oldData.getBallStateOnProShopLastViewed();
		}
		
		QuestData questData = gameData.gameData.quests;
		Map<String, TrackedEvent> events = QuestProgressManager.getInstance().getTrackedEvents();
		for (String eventID : events.keySet()) {
			TrackedEvent event = events.get(eventID);
			// Only unique tracked events are carried over, with their completed uniques and keyed
			// by the event's own eventID; other event types are dropped.
			if (event instanceof UniqueTrackedEvent) {
				UniqueTrackedEventData newData = new UniqueTrackedEventData();
				newData.completedUniques = ((UniqueTrackedEvent)event).completedUniques;
				questData.putEventData(event.eventID, newData);
			}
		}
		
		DailySpinData spinData = gameData.gameData.dailySpin;
		spinData.canSpinAgain = CloudPreferences.getDailySpinCanSpinAgain();
		spinData.consecutiveSpunDays.set(CloudPreferences.getDailySpinConsecutiveSpunDays());
		spinData.lastSpunDay = CloudPreferences.getDailySpinLastSpunDay();
		spinData.spinCount.set(CloudPreferences.getDailySpinCount());
		
		MultiplayerData multiplayerData = gameData.gameData.multiplayer;
		// The legacy values are static fields of the same-named class in the game data package;
		// they are assigned directly, except invitedPlayerIDs, which is copied into a new list
		// when present.
		multiplayerData.challengeCompleted = com.welronix.pbachallenge.game.data.MultiplayerData.challengeCompleted;
		multiplayerData.challengeData = com.welronix.pbachallenge.game.data.MultiplayerData.challengeData;
		multiplayerData.challengeRewardAmounts = com.welronix.pbachallenge.game.data.MultiplayerData.challengeRewardAmounts;
		multiplayerData.challengeRewardTypes = com.welronix.pbachallenge.game.data.MultiplayerData.challengeRewardTypes;
		multiplayerData.consecutiveChallengesCompleted = com.welronix.pbachallenge.game.data.MultiplayerData.consecutiveChallengesCompleted;
		multiplayerData.dailyChallengeExpireTime = com.welronix.pbachallenge.game.data.MultiplayerData.dailyChallengeExpireTime;
		if (com.welronix.pbachallenge.game.data.MultiplayerData.invitedPlayerIDs != null)
			multiplayerData.invitedPlayerIDs = new ArrayList<String>(com.welronix.pbachallenge.game.data.MultiplayerData.invitedPlayerIDs);
		multiplayerData.multiplayerWinsToday = com.welronix.pbachallenge.game.data.MultiplayerData.multiplayerWinsToday;
		
		TournamentResultData tournamentResultData = gameData.gameData.tournamentResults;
		// Each tournament's best results and submission flags are copied into the entry getData
		// returns for the same ID.
		Map<String, TournamentData> results = TournamentData.getResults();
		for (String id : results.keySet()) {
			TournamentData oldData = results.get(id);
			com.welronix.pbachallenge.userdata.datastorage.TournamentData newData = tournamentResultData.getData(id);
			newData.achievementSubmitted = oldData.achievementSubmitted;
			newData.bestPlace = oldData.bestPlace;
			newData.bestRounds = oldData.bestRounds;
			newData.bestScore = oldData.bestScore;
			newData.challengeComplete = oldData.challengeComplete;
			newData.newCleared = oldData.newCleared;
			newData.scoreSubmitted = oldData.scoreSubmitted;
		}
		
		// The current game state is round-tripped through toData so the new save holds a
		// separately built GameState; if serialization fails the stack trace is printed and
		// currentGame stays unset.
		GameState currentState = GameStateManager.getInstance().getCurrentState();
		if (currentState != null) {
			try {
				gameData.gameData.currentGame = new GameState(currentState.toData());
			} catch (StateSaverException e) {
				e.printStackTrace();
			}
		}
		
		// The first build number and the legacy purchase flag go into the mergeable part.
		gameData.mergeableData.firstBuildNumber = Statistics.getFirstBuildNumber();
		gameData.mergeableData.madeLegacyInAppPurchase = Statistics.hasMadeInAppPurchase;
		
		return gameData;
	}
	
	/**
	 * Maps a legacy string ball ID to its numeric identifier, or 0 when the lookup gives null.
	 */
	private static int getBowlingBallID(String stringID) {
		return getBowlingBallID(BowlingBall.getBowlingBall(stringID));
	}
	
	private static int getBowlingBallID(BowlingBall bowlingBall) {
		return bowlingBall == null ? 0 : bowlingBall.getNumericIdentifier();
	}
}
