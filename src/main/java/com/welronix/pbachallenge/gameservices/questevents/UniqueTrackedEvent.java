/*
 * Counts a completion only if each attribute the definition marks unique is new for this
 * milestone: opponent, location, oil pattern, ball, tournament or game. Completed values live in
 * the save game's quest data under the milestone id. evaluate reads them first, and appends the
 * current values only after the base evaluate has submitted the event. completedUniques and the
 * save/load methods serve the change-tracker storage and are separate from those save-game lists.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import android.util.SparseArray;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.RemoteParticipant;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TrackedEventData;
import com.welronix.pbachallenge.userdata.datastorage.UniqueTrackedEventData;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

public class UniqueTrackedEvent extends TrackedEvent {
	
	@Deprecated
	public final SparseArray<List<Object>> completedUniques = new SparseArray<List<Object>>();
	
	private final String milestoneID;

	public UniqueTrackedEvent(EventInfo info, String id, String milestoneId) {
		super(info, id);
		this.milestoneID = milestoneId;
		// Creates one list per tracked bit, which loadUnique relies on finding.
		addUniquesArray(EventInfo.UNIQUE_OPPONENT);
		addUniquesArray(EventInfo.UNIQUE_LOCATION);
		addUniquesArray(EventInfo.UNIQUE_OIL);
		addUniquesArray(EventInfo.UNIQUE_BALL);
		addUniquesArray(EventInfo.UNIQUE_TOURNAMENT);
		addUniquesArray(EventInfo.UNIQUE_GAME);
	}

	@Deprecated
	private void addUniquesArray(int uniques) {
		if ((eventInfo.uniquesBits & uniques) != 0) {
			completedUniques.put(uniques, new ArrayList<Object>());
		}
	}

	/**
	 * Looks up the milestone's data in the save game. If there is none, or it is of another type,
	 * fresh UniqueTrackedEventData is stored in its place, so completeUnique later finds that type
	 * there. The lookup uses contains, so ids match by equals.
	 */
	private boolean isUniqueCompleted(SaveGame saveGame, int type, Object obj) {
		TrackedEventData statData = saveGame.gameData.quests.getEventData(milestoneID);
		if (!(statData instanceof UniqueTrackedEventData)) {
			if (statData != null) {
				Asserts.CSAssert(true, "quest tracked event data saved in game is of unexpected type; expected UniqueTrackedEventData but got a %s (%s)", 
						statData.getClass(), statData);
			}
			statData = new UniqueTrackedEventData();
			saveGame.gameData.quests.putEventData(milestoneID, statData);
		}
		
		UniqueTrackedEventData data = (UniqueTrackedEventData) statData;
		List<Object> uniques = data.completedUniques.get(type);
		return uniques != null ? uniques.contains(obj) : false;
	}
	
	private boolean tracksUnique(int unique) {
		return (eventInfo.uniquesBits & unique) != 0;
	}
	
	@Override
	public final boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary data) {
		// Ids stay null for attributes that are not tracked, and completeUnique skips them.
		String opponentID = null, locationID = null, oilID = null, ballID = null, tournamentID = null;
		Object gameID = null;
		
		// Checks run in a fixed order and return at the first attribute that is missing or already
		// completed, so the trigger is never evaluated for a repeat. Example: with opponent and
		// game tracked and this opponent already recorded, false is returned before the game id is
		// read.
		if (tracksUnique(EventInfo.UNIQUE_OPPONENT)) {
			opponentID = getOpponentID(context);
			if (opponentID == null || isUniqueCompleted(saveGame, EventInfo.UNIQUE_OPPONENT, opponentID)) {
				return false;
			}
		}
		if (tracksUnique(EventInfo.UNIQUE_LOCATION)) {
			final Game game = context.game();
			Location location = game.getLocation();
			locationID = location.getIdentifier();
			if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_LOCATION, locationID)) {
				return false;
			}
		}
		if (tracksUnique(EventInfo.UNIQUE_OIL)) {
			final Game game = context.game();
			OilPattern pattern = game.getOilPattern();
			oilID = pattern.getName();
			if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_OIL, oilID)) {
				return false;
			}
		}
		if (tracksUnique(EventInfo.UNIQUE_BALL)) {
			final Game game = context.game();
			BowlingBall ball = game.getHumanPlayer().getBowlingBall(saveGame);
			if (ball == null) {
				return false;
			}
			ballID = ball.getIdentifier();
			if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_BALL, ballID)) {
				return false;
			}
		}
		if (tracksUnique(EventInfo.UNIQUE_TOURNAMENT)) {
			Tournament tournament = context.tournament();
			// When tournament uniqueness is required, a game outside any tournament cannot count.
			// A missing ball above is treated the same way.
			if (tournament == null) {
				return false;
			}
			tournamentID = tournament.getIdentifier();
			if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_TOURNAMENT, tournamentID)) {
				return false;
			}
		}
		if (tracksUnique(EventInfo.UNIQUE_GAME)) {
			final Game game = context.game();
			gameID = game.getGameID();
			if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_GAME, gameID)) {
				return false;
			}
		}
		
		// Values are recorded only after the base evaluate has returned true, and only for tracked
		// bits whose ids are not null.
		boolean completed = super.evaluate(event, saveGame, context, data);
		if (completed) {
			completeUnique(saveGame, EventInfo.UNIQUE_OPPONENT, opponentID);
			completeUnique(saveGame, EventInfo.UNIQUE_LOCATION, locationID);
			completeUnique(saveGame, EventInfo.UNIQUE_OIL, oilID);
			completeUnique(saveGame, EventInfo.UNIQUE_BALL, ballID);
			completeUnique(saveGame, EventInfo.UNIQUE_TOURNAMENT, tournamentID);
			completeUnique(saveGame, EventInfo.UNIQUE_GAME, gameID);
		}
		return completed;
	}
	
	/**
	 * A remote opponent uses its player id, falling back to its participant id; any other
	 * non-human opponent uses its player id. Null when there is no non-human player or no
	 * participant, which makes evaluate return false.
	 */
	private String getOpponentID(GameContext context) {
		String opponentID = null;
		if (tracksUnique(EventInfo.UNIQUE_OPPONENT)) {
			final Game game = context.game();
			Player opponent = game.getNonHumanPlayer();
			if (opponent != null) {
				if (opponent instanceof RemotePlayer) {
					final RemoteParticipant participant = ((RemotePlayer)opponent).getParticipant();
					if (participant != null) {
						opponentID = participant.getPlayerID();
						if (opponentID == null) {
							opponentID = participant.getParticipantID();
						}
					}
				} else {
					opponentID = opponent.getPlayerID();
				}
			}
		}
		return opponentID;
	}

	/**
	 * Appends to this bit's list in the milestone's save data, creating the list if absent. There
	 * is no duplicate check here, since evaluate has already returned early for a recorded value.
	 */
	private void completeUnique(SaveGame saveGame, int type, Object obj) 
	{
		if (obj == null || !tracksUnique(type)) {
			return;
		}
		
		TrackedEventData statData = saveGame.gameData.quests.getEventData(milestoneID);
		UniqueTrackedEventData data = (UniqueTrackedEventData) statData;	
		List<Object> uniques = data.completedUniques.get(type);
		if (uniques == null) {
			uniques = new ArrayList<Object>();
			data.completedUniques.put(type, uniques);
		}
		uniques.add(obj);
	}
	
	@Override
	@Deprecated
	public boolean hasSavableData() {
		// Always true, so saveTrackedEvent writes this milestone even when every list is empty.
		return true;
	}
	
	@Override
	@Deprecated
	public void save(ChangeTracker changeTracker) {
		super.save(changeTracker);
		// Each bit maps to a fixed change-tracker key, and load uses the same keys; renaming one
		// here leaves stored data unread.
		saveUnique(changeTracker, EventInfo.UNIQUE_OPPONENT, "completedOpponents");
		saveUnique(changeTracker, EventInfo.UNIQUE_LOCATION, "completedLocations");
		saveUnique(changeTracker, EventInfo.UNIQUE_OIL, "completedOils");
		saveUnique(changeTracker, EventInfo.UNIQUE_BALL, "completedBalls");
		saveUnique(changeTracker, EventInfo.UNIQUE_TOURNAMENT, "completedTournaments");
		saveUnique(changeTracker, EventInfo.UNIQUE_GAME, "completedGames");
	}

	@Override
	@Deprecated
	public void load(ChangeTracker changeTracker) {
		super.load(changeTracker);
		loadUnique(changeTracker, EventInfo.UNIQUE_OPPONENT, "completedOpponents");
		loadUnique(changeTracker, EventInfo.UNIQUE_LOCATION, "completedLocations");
		loadUnique(changeTracker, EventInfo.UNIQUE_OIL, "completedOils");
		loadUnique(changeTracker, EventInfo.UNIQUE_BALL, "completedBalls");
		loadUnique(changeTracker, EventInfo.UNIQUE_TOURNAMENT, "completedTournaments");
		loadUnique(changeTracker, EventInfo.UNIQUE_GAME, "completedGames");
	}
	
	@Deprecated
	private void saveUnique(ChangeTracker changeTracker, int unique, String key) {
		if (tracksUnique(unique)) {
			changeTracker.addToSetAsIncrement(key, completedUniques.get(unique));
		}
	}
	
	@Deprecated
	private void loadUnique(ChangeTracker changeTracker, int unique, String key) {
		if (tracksUnique(unique) && changeTracker.containsKey(key)) {
			List<?> saved = changeTracker.getList(key);
			List<Object> uniques = completedUniques.get(unique);
			for (Object obj : saved) {
				if (!uniques.contains(obj)) {
					uniques.add(obj);
				}
			}
		}
	}
}
