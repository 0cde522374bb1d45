/*
 * Loads every quest event definition from store data into allEvents, keyed by event id. It then
 * keeps trackedEvents, keyed by milestone id, in step with what the quest service reports, through
 * sign-in, quest-accepted and quest-completed notifications. Game code calls sendEventToQuests,
 * and matching tracked events submit their event id to the quest manager. cleanupQuestData trims
 * the save game's quest data to the tracked milestones, waiting until the first fetch of tracked
 * events has finished. The trackedEvents map also serves as the lock for every access to it in
 * this class.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class QuestProgressManager {
	
	/**
	 * Created by getInstance on first use.
	 */
	private static QuestProgressManager instance;	
	
	/**
	 * Keyed by the configured id, not the dictionary key. A later definition with the same id
	 * replaces an earlier one.
	 */
	private Map<String, EventInfo> allEvents = new HashMap<String, EventInfo>();
	/**
	 * Several milestones can share one event id, so values may repeat across keys.
	 */
	private Map<String, TrackedEvent> trackedEvents = new HashMap<String, TrackedEvent>();
	@Deprecated
	private ChangeTracker trackedEventsChangeTracker;

	/**
	 * Save game whose cleanup was asked for before tracked events finished loading. It is used and
	 * cleared once loading finishes, and also cleared on sign-out.
	 */
	private SaveGame saveGameToCleanUpOnEventsLoaded;
	/**
	 * Set when the quest service finishes reporting tracked events; reset on sign-out.
	 */
	private boolean trackedEventsLoaded;
	
	public static QuestProgressManager getInstance() {
		if (instance == null)
			instance = new QuestProgressManager();
		
		return instance;
	}
	
	private QuestProgressManager() {
		Dictionary eventsDict = StoreData.getStoreData().getDictionary("questEvents", true);
		Dictionary challengeTriggerEvents = eventsDict.getDictionary("challengeTriggerEvents", true);
		Dictionary specialTriggerEvents = eventsDict.getDictionary("specialTriggerEvents", true);
		
		// Challenge events default uniqueGame to on, special events to off. Special events are
		// read second, so one sharing an id with a challenge event replaces it.
		readEvents(challengeTriggerEvents, allEvents, ChallengeTriggerEventInfo.FACTORY, true);
		readEvents(specialTriggerEvents, allEvents, SpecialTriggerEventInfo.FACTORY, false);
		
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "questAccepted", "QuestManagerQuestAccepted", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "questCompleted", "QuestManagerQuestCompleted", null);
		// If the player is already signed in when the singleton is built, the fetch of tracked
		// events starts here rather than waiting for a notification.
		if (ServicesManager.getInstance().getSignedIn()) {
			authenticationChanged(null);
		}
	}

	/**
	 * Each entry must carry an id and a trigger dictionary; otherwise it is logged and skipped.
	 * The six unique booleans become bits in one int passed to the factory.
	 */
	private static void readEvents(Dictionary events, Map<String, EventInfo> allEvents, EventInfoFactory factory, boolean defaultUniqueGame) {
		for (String eventName : events.keySet()) {
			Dictionary eventDict = events.getDictionary(eventName);
			
			String id = eventDict.getString("id", null);
			if (id == null) {
				Log.tagW("QuestProgressManager", "No ID for quest event %s", eventName);
				continue;
			}
			Dictionary triggerDict = eventDict.getDictionary("trigger", false);
			if (triggerDict == null) {
				Log.tagW("QuestProgressManager", "No trigger for quest event %s", eventName);
				continue;
			}
			int uniqueOpponent = eventDict.getBoolean("uniqueOpponent", false) ? EventInfo.UNIQUE_OPPONENT : 0;
			int uniqueLocation = eventDict.getBoolean("uniqueLocation", false) ? EventInfo.UNIQUE_LOCATION : 0;
			int uniqueOil = eventDict.getBoolean("uniqueOil", false) ? EventInfo.UNIQUE_OIL : 0;
			int uniqueBall = eventDict.getBoolean("uniqueBall", false) ? EventInfo.UNIQUE_BALL : 0;
			int uniqueTournament = eventDict.getBoolean("uniqueTournament", false) ? EventInfo.UNIQUE_TOURNAMENT : 0;
			// Only uniqueGame has a caller-chosen default; the other five default to off.
			int uniqueGame = eventDict.getBoolean("uniqueGame", defaultUniqueGame) ? EventInfo.UNIQUE_GAME : 0;
			
			// Example: uniqueOpponent and uniqueBall set, uniqueGame defaulted on, gives 0x1 | 0x8
			// | 0x20 = 0x29.
			int uniqueBits = uniqueOpponent | uniqueLocation | uniqueOil | uniqueBall | uniqueTournament | uniqueGame;
			
			EventInfo eventInfo = factory.createEventInfo(eventName, uniqueBits, triggerDict);
			if (eventInfo != null) {
				allEvents.put(id, eventInfo);
			}
		}
	}

	/**
	 * On sign-in, it asks the quest manager which of the known event ids are in quests and
	 * reconciles trackedEvents through the callback. On sign-out, it marks tracked events unloaded
	 * and drops any pending cleanup.
	 */
	void authenticationChanged(Notification note) {
		if (ServicesManager.getInstance().getSignedIn()) {
			Collection<String> allEventIDs = allEvents.keySet();
			QuestManager.getIDsForTrackedEvents(allEventIDs, new QuestManager.QuestEventStatusCallback() {
				@Override
				public void foundQuestEvent(String eventID, String milestoneId,	boolean active) {
					// once the quest service no longer reports an event as
					// active, we should stop tracking it.
					synchronized (trackedEvents) {
						TrackedEvent existingEvent = trackedEvents.get(milestoneId);
						EventInfo event = allEvents.get(eventID);
						// An active milestone that is already tracked is left as is. An inactive
						// one is removed whether or not it was tracked.
						if (active && existingEvent == null) {
							addTrackedEvent(event, eventID, milestoneId);
						} else if (!active) {
							removeTrackedEvent(milestoneId);
						}
					}
				}

				@Override
				public void finishedGettingQuestEvents() {
					// The flag is set before the cleanup is posted, so the cleanupQuestData run on
					// the main thread passes its loaded check instead of deferring again.
					trackedEventsLoaded = true;
					if (saveGameToCleanUpOnEventsLoaded != null) {
						// Go back to the main thread before cleaning up the quest data
						Director.runOnMainThread(new Runnable() {
							public void run() {
								cleanupQuestData(saveGameToCleanUpOnEventsLoaded);
								saveGameToCleanUpOnEventsLoaded = null;
							}
						});
					}
				}
			});
		} else {
			trackedEventsLoaded = false;
			saveGameToCleanUpOnEventsLoaded = null;
		}
	}
	
	/**
	 * Keeps only the save game's quest data whose milestone is currently tracked. Before the first
	 * fetch finishes, the save game is stored and cleaned once loading completes. A second call
	 * before then replaces the stored one. A null save game is ignored.
	 */
	public void cleanupQuestData(SaveGame saveGame) {
		if (saveGame == null)
			return;
		
		saveGame.checkThread();
		
		if (!trackedEventsLoaded) {
			// If we haven't gotten the list of quests yet, we'll need to figure
			// out which quest data remains valid later
			saveGameToCleanUpOnEventsLoaded = saveGame;
			return;
		}
		
		synchronized (trackedEvents) {
			saveGame.gameData.quests.retainOnlyQuestsWithMilestoneIDs(trackedEvents.keySet());
		}
	}
	
	@Deprecated
	public void initializeWithData(ChangeTracker changeTracker) {
		loadAllTrackedEvents(changeTracker, false);
	}
	
	@Deprecated
	public void reinitializeWithData(ChangeTracker changeTracker) {
		loadAllTrackedEvents(changeTracker, true);
	}
	
	/**
	 * With clear set, it empties trackedEvents and restarts the quest-service fetch first. It then
	 * loads each milestone stored under the trackedEvents change tracker.
	 */
	@Deprecated
	private void loadAllTrackedEvents(ChangeTracker changeTracker, boolean clear) {
		synchronized (trackedEvents) {
			if (clear) {
				trackedEvents.clear();
			}
		}
		
		if (clear) {
			// force a quest refresh
			authenticationChanged(null);
		}
		
		synchronized (trackedEvents) {
			// Kept in a field because saveData, saveTrackedEvent and loadTrackedEvent all read
			// milestones from it.
			trackedEventsChangeTracker = changeTracker.getChangeTracker("trackedEvents");
			
			for (String milestoneID : trackedEventsChangeTracker.keySet()) {
				loadTrackedEvent(milestoneID);
			}
		}
	}
	
	@Deprecated
	public void saveData(ChangeTracker changeTracker) {
		synchronized (trackedEvents) {
			if (trackedEventsChangeTracker == null) {
				trackedEventsChangeTracker = changeTracker.getChangeTracker("trackedEvents");
			}
			for (String milestoneID : trackedEvents.keySet()) {
				saveTrackedEvent(milestoneID);
			}
		}
	}
	
	/**
	 * The notification's user info carries milestone and event keys. Unknown event ids are
	 * ignored, and an already tracked milestone gets a fresh tracked event in its place.
	 */
	void questAccepted(Notification note) {
		String milestoneId = (String)note.getUserInfo().get("milestone");
		String eventId = (String)note.getUserInfo().get("event");
		
		EventInfo event = allEvents.get(eventId);
		if (event != null) {
			addTrackedEvent(event, eventId, milestoneId);
		}
	}
	
	void questCompleted(Notification note) {
		String milestoneId = (String)note.getUserInfo().get("milestone");
		removeTrackedEvent(milestoneId);
	}

	/**
	 * Any unique bit selects UniqueTrackedEvent, which needs the milestone id to find its save
	 * data; otherwise a plain TrackedEvent is used. The put replaces any earlier entry for the
	 * milestone.
	 */
	private TrackedEvent addTrackedEvent(EventInfo event, String id, String milestoneId) {
		final TrackedEvent trackedEvent;
		if (event.uniquesBits != 0) {
			trackedEvent = new UniqueTrackedEvent(event, id, milestoneId);
		} else {
			trackedEvent = new TrackedEvent(event, id);
		}
		
		synchronized (trackedEvents) {
			trackedEvents.put(milestoneId, trackedEvent);
		}
		
		return trackedEvent;
	}
	
	@Deprecated
	private void saveTrackedEvent(String milestoneId) {
		synchronized (trackedEvents) {
			TrackedEvent trackedEvent = trackedEvents.get(milestoneId);
			// The eventID is stored beside the event's own data so that loadTrackedEvent can
			// rebuild the entry.
			if (trackedEvent != null && trackedEvent.hasSavableData()) {
				ChangeTracker changeTracker = trackedEventsChangeTracker.getChangeTracker(milestoneId);
				trackedEvent.save(changeTracker);
				if (changeTracker != null) {
					changeTracker.setVersionedValue("eventID", trackedEvent.eventID);
				}
			}
		}
	}
	
	@Deprecated
	private void loadTrackedEvent(String milestoneId) {
		synchronized (trackedEvents) {
			TrackedEvent trackedEvent = trackedEvents.get(milestoneId);
			ChangeTracker changeTracker = trackedEventsChangeTracker.getChangeTracker(milestoneId);
			// A milestone that is not yet tracked is rebuilt from its stored eventID. If that id
			// is absent or no longer names a loaded event, the saved data is skipped.
			if (trackedEvent == null) {
				Object eventIdObj = changeTracker.getVersionedObject("eventID");
				EventInfo event = allEvents.get(eventIdObj);
				if (eventIdObj == null || event == null) {
					return;
				}
				trackedEvent = addTrackedEvent(event, eventIdObj.toString(), milestoneId);
			}
			trackedEvent.load(changeTracker);
		}
	}
	
	private void removeTrackedEvent(String milestoneId) {
		synchronized (trackedEvents) {
			trackedEvents.remove(milestoneId);
		}
	}
	
	public void sendEventToQuests(SaveGame saveGame, GameContext context, Dictionary data, SpecialTrigger.Event event) {
		if (!ServicesManager.getInstance().getSignedIn()) {
			return;
		}
		
		// Event ids already evaluated are skipped, so milestones sharing an event id cause one
		// evaluation. For example, milestones A and B on event e1 evaluate e1 once, for whichever
		// comes first in the map's order.
		HashSet<String> eventIDsAlreadyEvaluated = new HashSet<String>();
		// Iterates over a copy of trackedEvents taken under its lock.
		ArrayList<TrackedEvent> trackedSnapshot;
		synchronized (trackedEvents) {
			trackedSnapshot = new ArrayList<TrackedEvent>(trackedEvents.values());
		}
		for (TrackedEvent tracked : trackedSnapshot) {
			if (eventIDsAlreadyEvaluated.contains(tracked.eventID)) {
				continue;
			}
			eventIDsAlreadyEvaluated.add(tracked.eventID);
			tracked.evaluate(event, saveGame, context, data);
		}
	}

	/**
	 * Returns the live map, which every other access in this class reads or changes only while
	 * holding its lock.
	 */
	public Map<String, TrackedEvent> getTrackedEvents() {
		return trackedEvents;
	}
}
