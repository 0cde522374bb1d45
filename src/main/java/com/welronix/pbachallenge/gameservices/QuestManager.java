package com.welronix.pbachallenge.gameservices;

import com.google.android.gms.games.quest.QuestUpdateListener;

import java.util.Collection;

/**
 * Platform-neutral access to quests and quest events.
 *
 * Call submitEvent for any event that should be tracked for quests.
 */

public abstract class QuestManager implements QuestUpdateListener{

	/**
	 * Notification names; QUEST_NAME_KEY, EVENT_ID_KEY and MILESTONE_ID_KEY are the keys callers
	 * use for the quest name, event and milestone.
	 */
	public static final String QUEST_ACCEPTED_NOTIFICATION = "QuestManagerQuestAccepted";
	public static final String QUEST_COMPLETED_NOTIFICATION = "QuestManagerQuestCompleted";
	//The key for the name of the quest passed in the notification
	public static final String QUEST_NAME_KEY = "name";
	//The key for name of the event or milestone that should have fired
	public static final String EVENT_ID_KEY = "event";
	public static final String MILESTONE_ID_KEY = "milestone";



	/**
	 * Single platform implementation set through setQuestManager; every static entry point checks
	 * it for null and does nothing while it is unset.
	 */
	protected static QuestManager instance = null;


	/**
	 * Platform-specific event IDs behind the static getters, which return an empty string when no
	 * manager is installed.
	 */
	protected abstract String getPinfallEventIdI();
	protected abstract String getPinSourceEventIdI();
	protected abstract String getPinSinkEventIdI();
	protected abstract String getTicketSourceEventIdI();
	protected abstract String getTicketSinkEventIdI();

	protected abstract void submitEventI(String eventID);
	/**
	 * increment is passed through unchanged; this class does not check its sign or size.
	 */
	protected abstract void submitEventI(String eventID, int increment);

	protected abstract void showQuestsInProgressI();
	protected abstract void showAvailableQuestsI();

	public static void setQuestManager(QuestManager questManager) {
		instance = questManager;
	}

	public static String getPinfallEventId() {
		return instance != null ? instance.getPinfallEventIdI() : "";
	}

	public static String getPinSourceEventId() {
		return instance != null ? instance.getPinSourceEventIdI() : "";
	}
	public static String getPinSinkEventId() {
		return instance != null ? instance.getPinSinkEventIdI() : "";
	}
	public static String getTicketSourceEventId() {
		return instance != null ? instance.getTicketSourceEventIdI() : "";
	}
	public static String getTicketSinkEventId() {
		return instance != null ? instance.getTicketSinkEventIdI() : "";
	}

	/**
	 * This will allow the quest manager to evaluate if an event should be used
	 *
	 * @param eventID The canonical name of the event.
	 */
	public static void submitEvent(String eventID) {
		if(instance != null) {
			instance.submitEventI(eventID);
		}
	}

	/**
	 * This will allow the quest manager to evaluate if an event should be used
	 *
	 * @param eventID The canonical name of the event.
	 */
	public static void submitEvent(String eventID, int increment) {
		if(instance != null) {
			instance.submitEventI(eventID, increment);
		}
	}

	public static void showQuestsInProgress() {
		if (instance != null) {
			instance.showQuestsInProgressI();
		}
	}

	public static void showAvailableQuests() {
		if (instance != null) {
			instance.showAvailableQuestsI();
		}
	}

	
	public static interface QuestEventStatusCallback {
		public void foundQuestEvent(String eventID, String eventName, boolean completed);
		public void finishedGettingQuestEvents();
	}

	/**
	 * When no manager is installed the callback is never invoked, not even
	 * finishedGettingQuestEvents, so callers must not wait on it.
	 */
	public static void getIDsForTrackedEvents(Collection<String> eventIDs, QuestEventStatusCallback callback) {
		if (instance != null) {
			instance.getIDsForTrackedEventsI(eventIDs, callback);
		}
	}

	protected abstract void getIDsForTrackedEventsI(Collection<String> eventIDs, QuestEventStatusCallback callback);
}
