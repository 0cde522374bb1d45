/*
 * Moves a Session through the app lifecycle and persists it, plus a running total of session time
 * across runs. appCreated ends any unfinished previous session at its last known time and starts a
 * new one; appResumed resumes the current session or, after a long enough background gap, ends it
 * and starts another; appPaused adds the foreground span to the length; appDestroyed ends the
 * session. Each step queues a matching action on the AnalyticsQueue and saves the session with a
 * checksum, and ending a session also adds its length to a separately checksummed total.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.action.BackgroundSessionAction;
import com.welronix.system.analytics.concrete.action.EndSessionAction;
import com.welronix.system.analytics.concrete.action.ResumeSessionAction;
import com.welronix.system.analytics.concrete.action.SetAppConfigAction;
import com.welronix.system.analytics.concrete.action.StartSessionAction;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

public class SessionManager {
	private static final String SESSION_STORE = "session.gz";
	private static final String TOTAL_SESSION_TIME_STORE = "sessionTime.gz";
	
	// Legacy Preferences store holding the total session time; read from here if the new store is missing
	private static final String OLD_TOTAL_SESSION_TIME_STORE = "AppInstanceInfo";
	
	/**
	 * Minimum gap between saves for the deferred save in updateLatestTime.
	 */
	private static final int SAVE_TIME_DELAY_SECONDS = 15;
	
	// If we foreground the app too soon after we background it, just resume the old session:
	private static final int NEW_SESSION_DELAY_SECONDS = 30;
	
	/**
	 * Loaded from SESSION_STORE on construction and null when no valid saved data exists; until
	 * appCreated runs it is the previous run's session.
	 */
	private Session currentSession;
	private AnalyticsQueue queue;
	/**
	 * Sum of lengths of ended sessions; the current one is added only when it ends.
	 */
	private long totalSessionMillis;
	/**
	 * Guarded by this object's lock so at most one deferred save is pending.
	 */
	private boolean saveScheduled;
	/**
	 * Elapsed-realtime of the last successful session save; set in saveCurrentSession and read by
	 * the deferred save.
	 */
	private long lastSave;
	
	public SessionManager(AnalyticsQueue queue) {
		this.queue = queue;
		currentSession = loadCurrentSession();
		loadTotalSessionTime();
	}

	public Session getCurrentSession() {
		return currentSession;
	}
	

	/**
	 * A previous session with no end time but a latest time is ended at that time; one with
	 * neither is only logged and never added to the total. Either way a new session then starts
	 * now.
	 */
	public void appCreated() {
		Session previousSession = currentSession;
		currentSession = null;
		
		if(previousSession != null && previousSession.getEndTime() == null) {
			if(previousSession.getLatestTime() != null) {
				// Typical case -- foreground, background, terminate
				endSession(previousSession, previousSession.getLatestTime());
			} else {
				Exception exception = new Exception("Previous session not backgrounded");
				AnalyticsLog.e("Previous session not backgrounded: %s", exception, previousSession);
			}
		}

		newSession(new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME));
	}


	/**
	 * Example: backgrounded at elapsed 100000 and resumed at 140000 is a 40000 ms gap, over 30000,
	 * so the old session ends at its latest time and a new one starts; resumed at 120000 the same
	 * session continues. A zero latest elapsed value also continues it.
	 */
	public void appResumed() {
		Timestamp currentTime = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
		if(currentSession == null) {
			Exception exception = new Exception("No current session on app resume");
			AnalyticsLog.e("No current session on app resume", exception);
			newSession(currentTime);
		} else if(currentSession.getLatestTime() != null && currentSession.getLatestTime().getElapsedRealtimeTimestamp() != 0 &&
				currentTime.getElapsedRealtimeTimestamp() - currentSession.getLatestTime().getElapsedRealtimeTimestamp() > 1000L * NEW_SESSION_DELAY_SECONDS) {
			endSession(currentSession, currentSession.getLatestTime());
			newSession(currentTime);
		} else {
			currentSession.setResumedTimestamp(currentTime.getElapsedRealtimeTimestamp());
			currentSession.setLatestTime(currentTime);
			
			ResumeSessionAction action = new ResumeSessionAction();
			action.setTimestamp(currentTime);
			queue.add(action);
		}
	}

	/**
	 * The latest time is set at once but the disk save is deferred by 15 seconds on the UI thread.
	 * The run saves whatever currentSession holds by then, and skips the save if one happened in
	 * the last 15 seconds: lastSave at 50000 and a run at 60000 gives 10000 < 15000, so nothing is
	 * written.
	 */
	public void updateLatestTime(Timestamp timestampBackgrounded) {
		if(currentSession != null) {
			currentSession.setLatestTime(timestampBackgrounded);
			synchronized(this) {
				if(!saveScheduled) {
					saveScheduled = true;
					Director.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized(SessionManager.this) {
								saveScheduled = false;
								if(SystemClock.elapsedRealtime() - lastSave < SAVE_TIME_DELAY_SECONDS * 1000L) {
									return; // Saved recently, so skip this save.
								}
							}
							// Runs outside the lock, so the file write does not block other
							// callers of updateLatestTime.
							saveCurrentSession(currentSession);
						}
					}, 15.0F);
				}
			}
		}
	}


	/**
	 * Adds the span since the last resume, e.g. resumed at 20000 and paused at 26500 adds 6500,
	 * then zeroes resumedTimestamp to mark the session stopped. A zero or non-earlier resume time
	 * is logged and adds nothing; this covers the fallback new session, whose resume time equals
	 * the current time.
	 */
	public void appPaused() {
		Timestamp currentTime = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
		if(currentSession == null) {
			Exception exception = new Exception("No current session on app pause");
			AnalyticsLog.e("No current session on app pause", exception);
			newSession(currentTime);
		}
		currentSession.setLatestTime(currentTime);
		
		if(currentSession.getResumedTimestamp() > 0 && currentSession.getResumedTimestamp() < currentTime.getElapsedRealtimeTimestamp()) {
			currentSession.incrementLengthInMillis((int)(currentTime.getElapsedRealtimeTimestamp() - currentSession.getResumedTimestamp()));
		} else {
			Exception exception = new Exception("Invalid resumedTimestamp on appPaused");
			AnalyticsLog.e("Invalid resumedTimestamp on appPaused: %d", exception, currentSession.getResumedTimestamp());
		}
		currentSession.setResumedTimestamp(0);
		saveCurrentSession(currentSession);

		// Integer division gives whole seconds: 6500 ms reports 6.
		BackgroundSessionAction action = new BackgroundSessionAction(currentSession.getLengthInMillis()/1000);
		action.setTimestamp(currentTime);
		queue.add(action);
	}
	
	
	/**
	 * Ends the session at its latest time, normally the pause time, and falls back to now only
	 * when none is recorded.
	 */
	public void appDestroyed() {
		if(currentSession == null) {
			Exception exception = new Exception("No current session on app destroy");
			AnalyticsLog.e("No current session on app destroy", exception);
		} else {
			Timestamp backgroundTime = currentSession.getLatestTime();
			if(backgroundTime == null) {
				backgroundTime = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
				Exception exception = new Exception("No backgroundedTime on app destroy");
				AnalyticsLog.e("No backgroundedTime on app destroy", exception);
			}
			endSession(currentSession, backgroundTime);
		}
	}
	
	/**
	 * ID, start, resume and latest times all come from startTime; the session is saved before
	 * StartSessionAction is queued, and SetAppConfigAction follows only when a config ID is known.
	 */
	private void newSession(Timestamp startTime) {
		Session session = new Session();
		session.setAppSessionID(Session.newAppSessionID());
		session.setStartTime(startTime);
		session.setResumedTimestamp(startTime.getElapsedRealtimeTimestamp());
		session.setLatestTime(startTime);

		
		StartSessionAction startSessionAction = new StartSessionAction(session.getAppSessionID());
		currentSession = session;
		saveCurrentSession(currentSession);
		queue.add(startSessionAction);
		
		if(AppInstanceInfo.getCurrentAppInstanceInfo() != null && AppInstanceInfo.getCurrentAppInstanceInfo().getAppConfigID() != null) {
			queue.add(new SetAppConfigAction(AppInstanceInfo.getCurrentAppInstanceInfo().getAppConfigID()));
		}
	}
	
	/**
	 * The running span is added only when endTime differs from the latest time and comes after the
	 * resume; e.g. resumed at 10000 and ended at 18000 adds 8000. Ending at the latest time, the
	 * usual path, adds nothing here. The total is updated before the session is saved with its end
	 * time, so a later appCreated sees it as ended.
	 */
	private void endSession(Session session, Timestamp endTime) {
		session.setEndTime(endTime);
		
		if(session.getResumedTimestamp() > 0) {
			// The session ended while still running, so count the time since it last resumed.
			if(!endTime.equals(session.getLatestTime()) && endTime.getElapsedRealtimeTimestamp() > session.getResumedTimestamp()) {
				session.incrementLengthInMillis((int)(endTime.getElapsedRealtimeTimestamp() - session.getResumedTimestamp()));
			}
		}
		session.setResumedTimestamp(0);
		
		incrementTotalSessionMillis(session.getLengthInMillis());
		
		EndSessionAction action = new EndSessionAction(session.getLengthInMillis()/1000);
		action.setTimestamp(endTime);
		queue.add(action);
		
		saveCurrentSession(session);
	}
	
	/**
	 * Returns null for a missing file, a version other than 1, a zero ID, a checksum mismatch or
	 * any exception. The ID is read here because read's full layout expects it from the caller.
	 */
	private static Session loadCurrentSession() {
		Session session = null;
		byte[] data = Store.readData(SESSION_STORE, Store.StoreLocationType.APPLICATION);
		if(data != null) {
			try {
				OrderedStateLoader loader = new OrderedStateLoader(data);
				ExtendedDataInputStream in = loader.getStream();
				int version = loader.getDataVersion();
				if(version != 1) {
					Exception exception = new Exception("Invalid session data version");
					AnalyticsLog.e("Invalid session data version: %d", exception, version);
					return null;
				}
				long appSessionID = in.readUnsignedInt();
				if(appSessionID > 0) {
					session = new Session();
					long checksum1 = session.check(session.read(appSessionID, in, true, false));
					long checksum2 = in.readLong();
					if(checksum1 != checksum2) {
						Exception exception = new Exception("session checksum failed");
						AnalyticsLog.e("session checksum failed: %s", exception, session);
						session = null;
					}
				}
			} catch(Exception e) {
				AnalyticsLog.e("Unable to read info from session file", e);
				session = null;
			}
		}
		return session;
	}
	
	/**
	 * A null session is saved as a lone zero ID, which loadCurrentSession reads as no session.
	 * Timestamps are converted against the current elapsed time, and lastSave changes only when
	 * the write succeeds.
	 */
	private void saveCurrentSession(Session session) {
		try {
			OrderedStateSaver saver = new OrderedStateSaver(1, 32);
			ExtendedDataOutputStream out = saver.getStream();
			if(session != null) {
				long checksum = session.check(session.write(out, SystemClock.elapsedRealtime(), true, false));
				out.writeLong(checksum);
			} else {
				out.writeUnsignedInt(0);
			}
			Store.writeData(saver.getData(), SESSION_STORE, Store.StoreLocationType.APPLICATION, true);
			lastSave = SystemClock.elapsedRealtime();
		} catch(Exception e) {
			AnalyticsLog.e("Unable to save session file", e);
		}
	}
	
	/**
	 * Prefers the new store and falls back to the legacy Preferences key. The legacy store is
	 * cleared only after a value was read from one of the two sources. A checksum mismatch is
	 * logged, but the loaded total is kept.
	 */
	private void loadTotalSessionTime() {
		boolean removeOldSessionTimeStore = true;
		if(Store.dataExists(TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION)) {
			byte[] data = Store.readData(TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION);
			try {
				if(data != null) {
					OrderedStateLoader loader = new OrderedStateLoader(data);
					int version = loader.getDataVersion();
					if(version == 1) {
						totalSessionMillis = loader.readLong();
						long checksum1 = loader.readLong();
						if(checksum1 != checkTotalSessionMillis()) {
							Exception exception = new Exception("sessionTime checksum failed");
							AnalyticsLog.e("sessionTime checksum failed: %d", exception, totalSessionMillis);
						}
					} else {
						Exception exception = new Exception("Invalid sessionTime data version");
						AnalyticsLog.e("Invalid sessionTime data version: %d", exception, version);
						removeOldSessionTimeStore = false;
						totalSessionMillis = 0L;
					}
				} else {
					removeOldSessionTimeStore = false;
				}
			} catch(Exception e) {
				AnalyticsLog.e("Unable to read info from sessionTime file", e);
				removeOldSessionTimeStore = false;
				totalSessionMillis = 0L;
			}
		} else if(Store.dataExists(OLD_TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION)) {
			try {
				Preferences preferences = Preferences.getPreferences(OLD_TOTAL_SESSION_TIME_STORE);
				totalSessionMillis = preferences.getLong("TotalSessionTime");
			} catch(Exception e) {
				AnalyticsLog.e("Unable to read from old session time file", e);
				removeOldSessionTimeStore = false;
				totalSessionMillis = 0L;
			}
		} else {
			// no session time info available
			removeOldSessionTimeStore = false;
		}

		try {
			if(removeOldSessionTimeStore && Store.dataExists(OLD_TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION)) {
				Store.writeData(null, OLD_TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION);
			}
		} catch(Exception e) {
			// Just log and continue.
			AnalyticsLog.e("Unable to delete old session time file", e);
		}
	}
	
	/**
	 * The in-memory total grows even when the save fails, and the whole value with its checksum is
	 * rewritten on every call.
	 */
	private void incrementTotalSessionMillis(int millis) {
		totalSessionMillis += millis;
		
		try {
			OrderedStateSaver saver = new OrderedStateSaver(1, 16);
			saver.write(totalSessionMillis);
			saver.write(checkTotalSessionMillis());
			Store.writeData(saver.getData(), TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION, true);
		} catch(Exception e) {
			AnalyticsLog.e("Unable to save session time file", e);
		}
	}
	
	/**
	 * Example: 7700 gives 3850 + 1100 + 0 = 4950.
	 */
	private long checkTotalSessionMillis() {
		return totalSessionMillis / 2 + totalSessionMillis / 7 + totalSessionMillis % 11;
	}
	
	/**
	 * @return total session time (in milliseconds)
	 */
	public long getTotalSessionMillis() {
		// Combines the total of ended sessions with the current session's stored length and any
		// span now running.
		return totalSessionMillis + (currentSession != null ?  currentSession.getTotalSessionMillis() : 0);
	}
}
