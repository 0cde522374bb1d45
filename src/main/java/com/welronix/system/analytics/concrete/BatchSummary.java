/*
 * Summarizes a run of adjacent batch IDs for one app instance: the batch ID range, a session
 * carried over from the previous summary, the three most recent sessions, counters for sessions,
 * actions, send attempts and client errors, and the three most recent error lines. A summary is
 * made either by the public constructor or by prepareToRead followed by read, and write emits the
 * same field order that read consumes. The lists returned by read and write hold per-session
 * values, continued session first, and check expects that layout. Only NORMAL summaries own a
 * Batch, which is loaded lazily from file, appended to by addAction and written back or deleted by
 * closeBatch. mergeIntoThis folds an adjacent summary into this one and widens the ID range.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.EndSessionAction;
import com.welronix.system.analytics.concrete.action.SetAppConfigAction;
import com.welronix.system.analytics.concrete.action.StartSessionAction;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.ObjectUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class BatchSummary {
	/**
	 * Caps for lastSessions and lastErrors; when a list is full, new entries evict index 0, so
	 * each list keeps the newest entries in chronological order.
	 */
	final static private int MAX_LAST_SESSIONS = 3;
	final static private int MAX_LAST_ERRORS = 3;

	private BatchType batchType;
	private long startBatchID;
	private long endBatchID;
	/**
	 * Copy of the session still open in the previous summary at construction time, so a session
	 * crossing batch boundaries is tracked; only its session ID, config ID and start time are
	 * copied.
	 */
	private Session continuedSession;
	private List<Session> lastSessions = new ArrayList<Session>();
	/**
	 * Counts every StartSessionAction, including sessions later evicted from lastSessions.
	 */
	private int sessionsStarted;
	private int actions;
	private int sendAttempts;
	private int clientErrors;
	private List<String> lastErrors = new ArrayList<String>();
	private BigInteger appInstanceID;
	private AppInstanceValues appInstanceValues;
	/**
	 * Set only for NORMAL summaries, by loadBatchIfNeeded; batchDirty is set by addAction and
	 * cleared when the batch is loaded or written.
	 */
	private Batch batch;
	private boolean batchDirty;

	/**
	 * The numeric id is the byte that write emits and read turns back into a type through getByID.
	 */
	public enum BatchType {
		NORMAL(1, "normal"), DROPPED(2, "dropped"), ERROR(3, "error"), NOT_YET_SENT(4, "not_yet_sent"), UNKNOWN(5, "unknown");

		private int id;
		private String name;

		BatchType(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * Linear scan; any unmatched id, such as 9, yields UNKNOWN rather than an exception.
		 */
		public static BatchType getByID(int id) {
			for (BatchType type : values())
				if (type.id == id)
					return type;
			return UNKNOWN;
		}

		public static BatchType getByName(String name) {
			for (BatchType type : values())
				if (type.name.equals(name))
					return type;
			return UNKNOWN;
		}
	}


	/**
	 * Leaves every field at its default so read can fill it; reached through prepareToRead.
	 */
	private BatchSummary() {
	}

	public Batch getBatch() {
		return batch;
	}

	/**
	 * Start and end are both set to startingAt, so a new summary covers exactly one batch ID until
	 * merged.
	 */
	public BatchSummary(BatchType type, long startingAt, BatchSummary previousSummary) {
		this();
		batchType = type;
		startBatchID = endBatchID = startingAt;
		appInstanceID = AppInstanceInfo.getCurrentAppInstanceInfo().getAppInstanceID();
		appInstanceValues = AppInstanceInfo.getCurrentAppInstanceInfo().getAppInstanceValues();

		if (previousSummary != null) {
			// Only a session without an end time is carried over; a previous session that was
			// already closed leaves continuedSession null.
			Session openSession = previousSummary.getCurrentOpenSession();
			if (openSession != null) {
				continuedSession = new Session();
				continuedSession.setAppSessionID(openSession.getAppSessionID());
				continuedSession.setAppConfigID(openSession.getAppConfigID());
				continuedSession.setStartTime(openSession.getStartTime());
			}
		}
	}

	/**
	 * Prefers continuedSession while it has no end time, else the newest last session if it has
	 * none; returns null when both are closed or absent.
	 */
	private Session getCurrentOpenSession() {
		Session returnSession = null;

		if (continuedSession != null && continuedSession.getEndTime() == null) {
			returnSession = continuedSession;
		} else if (lastSessions.size() > 0 && lastSessions.get(lastSessions.size() - 1).getEndTime() == null) {
			returnSession = lastSessions.get(lastSessions.size() - 1);
		}

		return returnSession;
	}

	public long getStartBatchID() {
		return startBatchID;
	}

	public long getEndBatchID() {
		return endBatchID;
	}

	public BatchType getBatchType() {
		return batchType;
	}

	public int getActionCount() {
		return actions;
	}

	public void incrementSendAttempts() {
		++sendAttempts;
	}

	public AppInstanceValues getAppInstanceValues() {
		return appInstanceValues;
	}

	public BigInteger getAppInstanceID() {
		return appInstanceID;
	}

	public boolean appInstanceIDIdentical(BigInteger otherAppInstanceID) {
		return ObjectUtil.isEqual(appInstanceID, otherAppInstanceID);
	}

	public void setAppInstanceID(BigInteger appInstanceID) {
		this.appInstanceID = appInstanceID;
	}

	/**
	 * Requires what canMergeWith tests and throws RuntimeException otherwise. For this 5-7, rhs
	 * 8-9 passes because 8 <= 7 + 1, while rhs 9-10 throws.
	 */
	public void mergeIntoThis(BatchSummary rhs) {
		if (!ObjectUtil.isEqual(appInstanceID, rhs.appInstanceID) || !ObjectUtil.isEqual(appInstanceValues, rhs.appInstanceValues))
			throw new RuntimeException("App Instances not the same: " + this + ", " + rhs);
		if (rhs.startBatchID > endBatchID + 1 || rhs.endBatchID < startBatchID - 1)
			throw new RuntimeException("Batches are not adjacent: " + this + ", " + rhs);

		// Starting with the continuedSession
		Session rhsContinuedSession = rhs.continuedSession;
		// A later rhs carries the tail of our open continued session, so the two copies are merged
		// into ours when their session IDs match.
		if (rhs.endBatchID > endBatchID) {
			// New later batch, keep our spot
			if (rhsContinuedSession != null && continuedSession != null && continuedSession.getEndTime() == null) {
				if (rhsContinuedSession.getAppSessionID() == continuedSession.getAppSessionID()) {
					// Session is still open, and it matches up.
					continuedSession = continuedSession.copyAndMergeAfterSessionStarted(rhsContinuedSession);
				}
			}
		} else {
			// rhs is an earlier batch
			if (continuedSession != null && rhsContinuedSession != null && rhsContinuedSession.getEndTime() == null) {
				if (continuedSession.getAppSessionID() == rhsContinuedSession.getAppSessionID()) {
					// Session is still open, and it matches up.
					rhsContinuedSession = rhsContinuedSession.copyAndMergeAfterSessionStarted(continuedSession);
				}
			}
		}

		// The merged continued session comes from whichever summary starts first; when rhs starts
		// no later, its possibly merged copy replaces ours.
		if (rhs.startBatchID <= startBatchID) {
			continuedSession = rhsContinuedSession;
		}

		// Moving on to sessions
		sessionsStarted += rhs.sessionsStarted;
		// For a later rhs, our newest open session is replaced by a merged copy when rhs continued
		// it, so it appears once; rhs's sessions are then appended with eviction. Ours [A,B,C
		// open] with rhs continuing C and holding [D] gives [A,B,C'] and then [B,C',D].
		if (rhs.endBatchID > endBatchID) {
			if (lastSessions.size() == 0) {
			} else {
				// New later batch, keep our spot
				Session ourSession = lastSessions.get(lastSessions.size() - 1);
				if (rhsContinuedSession != null && ourSession.getEndTime() == null) {
					if (rhsContinuedSession.getAppSessionID() == ourSession.getAppSessionID()) {
						lastSessions.remove(lastSessions.size() - 1);

						rhsContinuedSession = ourSession.copyAndMergeAfterSessionStarted(rhsContinuedSession);

						lastSessions.add(rhsContinuedSession);
					}
				}
			}
			// New later batch, keep our spot
			for (int i = 0; i < rhs.lastSessions.size(); ++i) {
				if (lastSessions.size() >= MAX_LAST_SESSIONS)
					lastSessions.remove(0);
				lastSessions.add(rhs.lastSessions.get(i));
			}
		} else {
			// rhs is an earlier batch
			for (int i = rhs.lastSessions.size() - 1; i >= 0 && lastSessions.size() < MAX_LAST_SESSIONS; --i) {
				Session rhsSession = rhs.lastSessions.get(i);
				if (i == rhs.lastSessions.size() - 1 && rhsSession.getEndTime() == null && continuedSession != null
						&& continuedSession.getAppSessionID() == rhsSession.getAppSessionID()) {
					rhsSession = rhsSession.copyAndMergeAfterSessionStarted(continuedSession);
				}
				lastSessions.add(0, rhsSession);
			}
		}

		// Counters add up whichever side is earlier.
		actions += rhs.actions;
		sendAttempts += rhs.sendAttempts;
		clientErrors += rhs.clientErrors;
		// Errors use the same order rules as sessions: append with eviction for a later rhs,
		// prepend newest first into free slots for an earlier one.
		if (rhs.endBatchID > endBatchID) {
			for (int i = 0; i < rhs.lastErrors.size(); ++i) {
				if (lastErrors.size() >= MAX_LAST_ERRORS)
					lastErrors.remove(0);
				lastErrors.add(rhs.lastErrors.get(i));
			}
		} else {
			for (int i = rhs.lastErrors.size() - 1; i >= 0 && lastErrors.size() < MAX_LAST_ERRORS; --i) {
				lastErrors.add(0, rhs.lastErrors.get(i));
			}
		}

		// The range widens to cover both sides; a gap cannot occur because adjacency was checked
		// above.
		startBatchID = Math.min(startBatchID, rhs.startBatchID);
		endBatchID = Math.max(endBatchID, rhs.endBatchID);
	}

	/**
	 * Same test as mergeIntoThis, without throwing: equal app instance data and ID ranges that
	 * overlap or touch.
	 */
	public boolean canMergeWith(BatchSummary rhs) {
		return ObjectUtil.isEqual(appInstanceID, rhs.appInstanceID)
				&& ObjectUtil.isEqual(appInstanceValues, rhs.appInstanceValues)
				&& (rhs.startBatchID <= endBatchID + 1 && rhs.endBatchID >= startBatchID - 1);
	}

	/**
	 * Copies only the range and app instance fields, leaving sessions, counters and errors
	 * untouched, so the result passes canMergeWith against rhs.
	 */
	public void setValuesToMergeWith(BatchSummary rhs) {
		startBatchID = rhs.startBatchID;
		endBatchID = rhs.endBatchID;
		appInstanceID = rhs.appInstanceID;
		appInstanceValues = rhs.appInstanceValues;
	}

	public static BatchSummary prepareToRead() {
		return new BatchSummary();
	}

	public Object read(ExtendedDataInputStream input) throws IOException {
		return internalRead(input);
	}

	/**
	 * Reads fields in the order write emits them. The returned list holds each Session.read
	 * result, continued session first and then the last sessions.
	 */
	private Object internalRead(ExtendedDataInputStream input) throws IOException {
		long tempLong;
		ArrayList<Object> returnVal = null;
		String tempUTF;
		Session tempSession;
		returnVal = new ArrayList<Object>();

		batchType = BatchType.getByID(input.readByte());
		appInstanceID = input.readUnsignedLong();
		// A stored zero means no ID, mirroring write, which stores zero for a null ID.
		if (appInstanceID.compareTo(BigInteger.ZERO) == 0)
			appInstanceID = null;
		appInstanceValues = new AppInstanceValues();
		appInstanceValues.read(input);

		startBatchID = input.readUnsignedInt();
		endBatchID = input.readUnsignedInt();

		// This leading unsigned int works as a presence marker: zero means no continued session,
		// otherwise it is handed to Session.read as the start of the record.
		tempLong = input.readUnsignedInt();
		if (tempLong != 0) {
			continuedSession = new Session();
			returnVal.add(continuedSession.read(tempLong, input, false, true));
		}

		sessionsStarted = (int)input.readUnsignedInt();

		// Start the process of loading the last X sessions
		tempLong = input.readUnsignedInt();
		for (int index = 0; index < MAX_LAST_SESSIONS && tempLong != 0; index++) {
			tempSession = new Session();
			returnVal.add(tempSession.read(tempLong, input, false, false));
			lastSessions.add(tempSession);
			if (tempSession.getStartTime() == null)
				AnalyticsLog.e("Null startTime for %dth last session of batch with ID: %d", new Exception(""), index, startBatchID);
			tempLong = input.readUnsignedInt();
			if (tempSession.getEndTime() == null && tempLong != 0)
				AnalyticsLog.e("Null endTime for %dth last session, but we have more last sessions to load for batch with ID: %d", new Exception(""), index, startBatchID);
		}

		// Get the other counters and start loading last errors.
		actions = (int) input.readUnsignedInt();
		sendAttempts = (int) input.readUnsignedInt();
		clientErrors = (int) input.readUnsignedInt();
		// The number of error strings is taken as min(3, clientErrors), so a count of 5 reads
		// three strings and a count of 2 reads two.
		for (int i = 0; i < Math.min(MAX_LAST_ERRORS, clientErrors); i++) {
			tempUTF = input.readUTF();
			lastErrors.add(tempUTF);
		}

		return returnVal;
	}

	/**
	 * currentTime is passed to each Session.write. appInstanceValues is written only for a null or
	 * zero ID or when writingToServer is true. The returned list has the same layout as read's.
	 */
	public Object write(ExtendedDataOutputStream output, Long currentTime, boolean writingToServer) throws IOException {
		ArrayList<Object> returnVal = null;
		returnVal = new ArrayList<Object>();

		output.writeByte(batchType.getID());
		output.writeUnsignedLong(appInstanceID != null ? appInstanceID : BigInteger.ZERO);
		if (appInstanceID == null || appInstanceID.compareTo(BigInteger.ZERO) == 0 || writingToServer)
			appInstanceValues.write(output);

		output.writeUnsignedInt(startBatchID);
		output.writeUnsignedInt(endBatchID);

		if (continuedSession != null) {
			returnVal.add(continuedSession.write(output, currentTime, false, true));
		} else {
			output.writeUnsignedInt(0);
		}

		output.writeUnsignedInt(sessionsStarted);

		for (Session session : lastSessions) {
			returnVal.add(session.write(output, currentTime, false, false));
		}
		// Null session to represent the end of sessions.
		output.writeUnsignedInt(0);

		output.writeUnsignedInt(actions);
		output.writeUnsignedInt(sendAttempts);
		output.writeUnsignedInt(clientErrors);
		for (String error : lastErrors)
			output.writeUTF(error);

		return returnVal;
	}

	@Override
	public String toString() {
		return "Batch " + startBatchID + "-" + endBatchID + " (" + appInstanceID + ")";
	}

	/**
	 * Folds each field into one long using fixed divisors and moduli. d must be the list from read
	 * or write for this summary; its first element is removed from the caller's list when a
	 * continued session exists, so the rest lines up with lastSessions.
	 */
	@SuppressWarnings("unchecked")
	public long check(Object d) {
		long result = 0;

		int convertedBatchType;
		List<Object> data = null;
		Object oContinuedSession = null;
		data = (List<Object>) d;

		if (continuedSession != null) {
			oContinuedSession = data.get(0);
			data.remove(0);
		}

		convertedBatchType = batchType.getID();
		result = (appInstanceID != null ? (appInstanceID.hashCode() / 7) : 317) + convertedBatchType + (startBatchID % 17) + (endBatchID % 15) + (continuedSession != null ? (continuedSession.check(oContinuedSession) / 3) : 105) + (sessionsStarted / 19) + lastSessionsCheck(data) + (actions % 18) + (sendAttempts % 23) + (clientErrors % 8) + lastErrorsCheck();

		return result;
	}

	/**
	 * Entry index of data is checked against lastSessions at the same index, weighted by position,
	 * so both lists must share one order.
	 */
	private long lastSessionsCheck(List<Object> data) {
		long result = 0;
		result = 831;
		if (lastSessions != null) {
			for (int index = 0; index < Math.min(MAX_LAST_SESSIONS, lastSessions.size()); index++) {
				result += (index * 13) + (lastSessions.get(index).check(data.get(index)) / 6);
			}
		}
		return result;
	}

	/**
	 * Position-weighted, so the same errors in a different order give a different value.
	 */
	private long lastErrorsCheck() {
		long result = 0;
		result = 29;
		if (lastErrors != null) {
			for (int index = 0; index < Math.min(MAX_LAST_ERRORS, lastErrors.size()); index++) {
				result += (lastErrors.get(index).hashCode() / 14) + (index * 17);
			}
		}
		return result;
	}

	/**
	 * Only NORMAL summaries accept actions, loading the batch first; a failed load returns false
	 * and adds nothing. Other types log an error and return true without storing the action.
	 */
	public boolean addAction(AnalyticsAction action) {
		Session currentOpenSession = null;
		Session currentSession = null;

		boolean loadedBatch = false;
		if(batchType == BatchType.NORMAL) {
			loadedBatch = loadBatchIfNeeded();
			if (loadedBatch) {
				batch.addAction(action);
				batchDirty = true;

				++actions;
				// The batch's own list is the authority, so a mismatched counter is logged and
				// reset to its size.
				if (actions != batch.getActions().size()) {
					AnalyticsLog.w("Summary %s had incorrect action count. Should have been %d but was %d", this, batch.getActions().size(), actions);
					actions = batch.getActions().size();
				}

				// Copies the session that ConcreteAnalytics reports as current, evicting the
				// oldest entry before appending.
				if (action instanceof StartSessionAction) {
					++sessionsStarted;
					if (lastSessions.size() >= MAX_LAST_SESSIONS)
						lastSessions.remove(0);
					Session session = new Session();
					currentSession = ConcreteAnalytics.getCurrentSession();
					session.setAppSessionID(currentSession.getAppSessionID());
					session.setAppConfigID(currentSession.getAppConfigID());
					session.setStartTime(currentSession.getStartTime());
					lastSessions.add(session);
				} else if (action instanceof EndSessionAction) {
					// End and config actions change only a session that is still open; otherwise
					// they are counted but touch no session.
					currentOpenSession = getCurrentOpenSession();
					if (currentOpenSession != null)
						currentOpenSession.setEndTime(action.getTimestamp());
				} else if (action instanceof SetAppConfigAction) {
					currentOpenSession = getCurrentOpenSession();
					if (currentOpenSession != null)
						currentOpenSession.setAppConfigID(((SetAppConfigAction)action).getAppConfigID());
				}
			}
		} else {
			AnalyticsLog.e("Trying to add analytics actions to a summary that does not have a batch. This summary is a %s", new Exception("Trying to add analytics actions to a summary that does not have a batch."), batchType.getName());
			loadedBatch = true;
		}

		return loadedBatch;
	}

	/**
	 * Every line raises clientErrors, while only the newest three lines are kept.
	 */
	public void addToLog(String line) {
		++clientErrors;
		if (lastErrors.size() >= MAX_LAST_ERRORS)
			lastErrors.remove(0);
		lastErrors.add(line);
	}

	/**
	 * Loads once; later calls return true without reloading until closeBatch clears batch.
	 * Non-NORMAL types log an error and return true.
	 */
	public boolean loadBatchIfNeeded() {
		boolean result = true;
		if (batchType == BatchType.NORMAL) {
			if (batch == null) {
				batch = new Batch(startBatchID);
				result = batch.loadFromFile();
				batchDirty = false;
			}
		} else {
			AnalyticsLog.e("Trying to load a batch in a BatchSummary that doesn't have a batch. This summary is a %s",
					new Exception("Trying to load a batch in a BatchSummary that doesn't have a batch."),
					batchType.getName());
		}
		return result;
	}

	public void writeBatchToFileIfDirty() {
		if (batchType == BatchType.NORMAL) {
			if (batch != null && batchDirty) {
				batch.writeToFile();
				batchDirty = false;
			}
		} else {
			AnalyticsLog.e("Trying to save a batch in a BatchSummary that doesn't have a batch. This summary is a %s",
					new Exception("Trying to save a batch in a BatchSummary that doesn't have a batch."),
					batchType.getName());
		}
	}

	/**
	 * shouldKeep writes pending changes; otherwise a NORMAL summary's file is removed. The
	 * in-memory batch is always released, so the next load rereads the file.
	 */
	public void closeBatch(boolean shouldKeep) {
		if (batch != null && shouldKeep) {
			writeBatchToFileIfDirty();
		} else if (!shouldKeep && batchType == BatchType.NORMAL)
			Batch.deleteFileIfExists(startBatchID);
		batch = null;
	}

	/**
	 * Checks each of the LastErrors and see if it contains the desired error string.
	 *
	 * @param error - Partial or full text of the desired error string to check for.
	 * @return true if there was a match, false if no match was found.
	 */
	public boolean hasSimilarError(String error) {
		// Matches only at the start of each stored line.
		for(String lastError:lastErrors) {
			if(lastError.startsWith(error)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a quantity to a message in the LastErrors collection.
	 *
	 * @param error - The full or partial text of the error string that
	 * needs to have a quantity added to it.
	 */
	public void addSimilarError(String error) {
		// Only the first matching line is rewritten, and clientErrors is unchanged. Error
		// "Timeout" on "Timeout: disk" gives "Timeout(2): disk"; a second call reads "(2)", with
		// lastParen 2 and startOfDetail 7 + 3 = 10, and gives "Timeout(3): disk".
		for(int i=0; i<lastErrors.size(); ++i) {
			String lastError = lastErrors.get(i);
			if(lastError.startsWith(error)) {
				int startOfDetail = error.length();
				String restOfMessage = lastError.substring(startOfDetail);
				int lastParen = restOfMessage.indexOf(")");

				int errorQuantity = 1;
				if (restOfMessage.indexOf("(") == 0 && lastParen != -1) {// check to see if it has a "|prefix |(1) |detail"
					startOfDetail += lastParen+1;
					String quantityMessage = restOfMessage.substring(1, lastParen);
					try {
						// A non-numeric count stays at 1 and is raised to 2.
						errorQuantity = Integer.parseInt(quantityMessage);
					} catch (NumberFormatException ignored) {}
				}
				errorQuantity++;
				String newError = error + "(" + errorQuantity + ")" + lastError.substring(startOfDetail);
				lastErrors.remove(i);
				lastErrors.add(i, newError);
				break;
			}
		}
	}

	/**
	 * Later addAction, load and save calls log an error instead of touching a batch.
	 */
	public void dropBatch() {
		batchType = BatchType.DROPPED;
		closeBatch(false);
	}

	public int getErrorCount() {
		return clientErrors;
	}

	/**
	 * Returns the live list, so changes by callers alter this summary.
	 */
	public List<String> getLastErrors() {
		return lastErrors;
	}

	public int getLastSessionsCount() {
		return lastSessions == null ? 0 : lastSessions.size();
	}

	/**
	 * These getters refer to index 0, the oldest retained session, and give null or 0 when there
	 * is none.
	 */
	public Object getFirstSessionEndTime() {
		return lastSessions != null && lastSessions.size() > 0 ? lastSessions.get(0).getEndTime() : null;
	}

	public long getFirstSessionAppConfigID() {
		return lastSessions != null && lastSessions.size() > 0 ? lastSessions.get(0).getAppConfigID() : 0;
	}

	public long getFirstSessionLengthInMillis() {
		return lastSessions != null && lastSessions.size() > 0 ? lastSessions.get(0).getLengthInMillis() : 0;
	}

	/**
	 * Affects only the continued session; the retained last sessions keep their lengths.
	 */
	public void setContinuedSessionLengthInMillisTo100() {
		if (continuedSession != null)
			continuedSession.setLengthInMillis(100);
	}

	public Object getContinuedSessionEndTime() {
		return continuedSession != null ? continuedSession.getEndTime() : null;
	}

	public long getContinuedSessionAppConfigID() {
		return continuedSession != null ? continuedSession.getAppConfigID() : 0;
	}

	public long getContinuedSessionLengthInMillis() {
		return continuedSession != null ? continuedSession.getLengthInMillis() : 0;
	}

	public void setBatchToNullForTest() {
		batch = null;
	}
}
