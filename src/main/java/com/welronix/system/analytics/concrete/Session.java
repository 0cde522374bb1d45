/*
 * Holds one app session's ID, timestamps, foreground length and config ID, and serializes them in
 * one of three layouts picked by the full and isNewUserEvent flags. write converts each timestamp
 * through TimeManager before writing it and returns the converted start, latest and end timestamps
 * as an Object[]. read fills the fields from a stream in the same layout and returns an array of
 * the same shape, so check can be run on either side and the two checksums compared. Running time
 * is tracked through resumedTimestamp, and getTotalSessionMillis adds the live span to the stored
 * length.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.ObjectUtil;

import java.io.IOException;

public class Session {
	/**
	 * A count of seconds, not milliseconds, to match the divided clock value in newAppSessionID.
	 */
	private static long SESSION_ID_EPOCH = 1356069600L;  // Dec 21 2012 06:00 UTC
	
	/**
	 * Written as an unsigned int; a zero in that slot of the saved stream tells SessionManager's
	 * loader there is no session.
	 */
	private long appSessionID;

	private Timestamp startTime;
	private Timestamp latestTime; // The latest time (usually backgroundTime) associated with this session
	private Timestamp endTime;
	/**
	 * Holds only finished resume-to-pause spans; the span now running is added on demand from
	 * resumedTimestamp. As an int it holds at most about 24.8 days.
	 */
	private int lengthInMillis;
	private long appConfigID;
	/**
	 * Zero means the session is not running, which getTotalSessionMillis and SessionManager's
	 * pause and end logic test for.
	 */
	private long resumedTimestamp;	// SystemClock.elapsedRealtime when the session last resumed
	
	public Session() {
	}
	
	/**
	 * Copies field by field, so the Timestamp objects are shared with the source, not duplicated.
	 */
	public Session(Session session) {
		this();
		
		this.appSessionID = session.appSessionID;
		this.startTime = session.startTime;
		this.latestTime = session.latestTime;
		this.endTime = session.endTime;
		this.lengthInMillis = session.lengthInMillis;
		this.appConfigID = session.appConfigID;
		this.resumedTimestamp = session.resumedTimestamp;
	}

	/**
	 * Starts from a copy of this session and takes endTime, appConfigID and lengthInMillis from
	 * localSession only where they are set, so an unset local value never erases this one; e.g. a
	 * local length of 0 keeps this session's 5000.
	 */
	public Session copyAndMergeAfterSessionStarted(Session localSession) {
		Session newSession = new Session(this);
		

		if(localSession.getEndTime() != null) {
			newSession.setEndTime(localSession.getEndTime());
		}
		
		if(localSession.getAppConfigID() != 0) {
			newSession.setAppConfigID(localSession.getAppConfigID());
		}

		if(localSession.getLengthInMillis() != 0) {
			newSession.setLengthInMillis(localSession.getLengthInMillis());
		}

		return newSession;
	}

	
	public long getAppSessionID() {
		return appSessionID;
	}

	public void setAppSessionID(long appSessionID) {
		this.appSessionID = appSessionID;
	}


	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getLatestTime() {
		return latestTime;
	}

	public void setLatestTime(Timestamp latestTime) {
		this.latestTime = latestTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public int getLengthInMillis() {
		return lengthInMillis;
	}

	public void setLengthInMillis(int lengthInMillis) {
		this.lengthInMillis = lengthInMillis;
	}

	public void incrementLengthInMillis(int millis) {
		setLengthInMillis(lengthInMillis + millis);
	}

	public long getAppConfigID() {
		return appConfigID;
	}

	public void setAppConfigID(long appConfigID) {
		this.appConfigID = appConfigID;
	}

	public long getResumedTimestamp() {
		return resumedTimestamp;
	}

	public void setResumedTimestamp(long timestamp) {
		this.resumedTimestamp = timestamp;
	}
	

	
	/**
	 * The full layout expects the caller to have read the session ID from the stream already,
	 * because write puts it first; the other layouts read a config ID and then their timestamps. A
	 * zero config ID keeps the current value. The returned array uses start, latest, end order
	 * with nulls for fields the layout lacks, matching write so check agrees.
	 */
	public Object read(long sessionID, ExtendedDataInputStream in, boolean full, boolean isNewUserEvent) throws IOException {
		if(full) {
			this.setAppSessionID(sessionID);
			Timestamp startTime = in.readTimestamp();
			Timestamp latestTime = in.readTimestamp();
			Timestamp endTime = in.readTimestamp();
			this.setStartTime(startTime);
			this.setLatestTime(latestTime);
			this.setEndTime(endTime);
			// The stored unsigned value is narrowed back into the int length field.
			this.setLengthInMillis((int)in.readUnsignedInt());
			return new Object[]{startTime, latestTime, endTime};
		} else if(isNewUserEvent) {
			this.setAppSessionID(sessionID);
			long appConfigID = in.readUnsignedInt();
			if(appConfigID != 0) {
				this.setAppConfigID(appConfigID);
			}
			Timestamp endTime = in.readTimestamp();
			
			this.setEndTime(endTime);
			return new Object[]{null, null, endTime};
		} else {
			this.setAppSessionID(sessionID);
			long appConfigID = in.readUnsignedInt();
			if(appConfigID != 0) {
				this.setAppConfigID(appConfigID);
			}

			Timestamp startTime = in.readTimestamp();
			this.setStartTime(startTime);

			Timestamp endTime = in.readTimestamp();
			this.setEndTime(endTime);

			return new Object[]{startTime, null, endTime};
		}
	}

	/**
	 * Every timestamp goes through convertAnyTimestamp with the given time, and the converted
	 * values, not the fields, are written and returned. The field order in each branch must match
	 * the same branch of read.
	 */
	public Object write(ExtendedDataOutputStream out, Long time, boolean full, boolean isNewUserEvent) throws IOException {
		
		TimeManager timeManager = TimeManager.getInstance();
		if(full) {
			Timestamp startTime = timeManager.convertAnyTimestamp(this.getStartTime(), time, "analytics");
			Timestamp latestTime = timeManager.convertAnyTimestamp(this.getLatestTime(), time, "analytics");
			Timestamp endTime = timeManager.convertAnyTimestamp(this.getEndTime(), time, "analytics");
	
			out.writeUnsignedInt(this.getAppSessionID());
			out.writeTimestamp(startTime);
			out.writeTimestamp(latestTime);
			out.writeTimestamp(endTime);
			out.writeUnsignedInt(this.getLengthInMillis());
			return new Object[]{startTime, latestTime, endTime};
		} else if(isNewUserEvent) {
			out.writeUnsignedInt(this.getAppSessionID());
			out.writeUnsignedInt(this.getAppConfigID());
			
			Timestamp endTime = timeManager.convertAnyTimestamp(this.getEndTime(), time, "analytics");
			
			out.writeTimestamp(endTime);
			return new Object[]{null, null, endTime};
		} else {
			out.writeUnsignedInt(this.getAppSessionID());
			out.writeUnsignedInt(this.getAppConfigID());
			
			Timestamp startTime = timeManager.convertAnyTimestamp(this.getStartTime(), time, "analytics");
			Timestamp endTime = timeManager.convertAnyTimestamp(this.getEndTime(), time, "analytics");
			
			out.writeTimestamp(startTime);
			out.writeTimestamp(endTime);
			return new Object[]{startTime, null, endTime};
		}
	}
	
	/**
	 * Takes the timestamps from the read or write result array but appSessionID and lengthInMillis
	 * from this object, so it must run on the same Session. Nulls count as fixed constants: ID
	 * 300, no timestamps and length 27 give 100 + 123 + 223 + 456 + 1 = 903.
	 */
	public long check(Object writeResult) {
		Timestamp startTime = (Timestamp)((Object[])writeResult)[0];
		Timestamp latestTime = (Timestamp)((Object[])writeResult)[1];
		Timestamp endTime = (Timestamp)((Object[])writeResult)[2];
		long checksum = appSessionID / 3;
		checksum+=(startTime != null ? startTime.check() / 2 : 123);
		checksum+=(latestTime != null ? latestTime.check() / 4 : 223);
		checksum+=(endTime != null ? endTime.check() / 4 : 456);
		checksum+=lengthInMillis % 13;
		// Narrowed to int and widened back to long, which both writer and reader do the same way.
		return (int)checksum;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Session) {
			Session other = (Session)o;
			return      this.appSessionID == other.appSessionID &&
						this.lengthInMillis == other.lengthInMillis &&
						this.appConfigID == other.appConfigID &&
						this.resumedTimestamp == other.resumedTimestamp &&
						ObjectUtil.isEqual(this.startTime, other.startTime) &&
						ObjectUtil.isEqual(this.latestTime, other.latestTime) &&
						ObjectUtil.isEqual(this.endTime, other.endTime);
		}
		return false;	
	}

	@Override
	public String toString() {
		return "Session: " + appSessionID + " - " + startTime + " - " + endTime + " - " + latestTime + " - " + lengthInMillis + " - " + appConfigID;
	}
	
	/**
	 * Seconds since SESSION_ID_EPOCH, e.g. a clock 90 seconds past it gives ID 90; two sessions
	 * made in the same second get equal IDs.
	 */
	public static long newAppSessionID() {
		long currentTime = System.currentTimeMillis() / 1000;
		long sinceEpoch = currentTime - SESSION_ID_EPOCH;
		if(sinceEpoch <= 0) {
			// clock is before the session ID epoch, so use seconds since 1970 instead
			return currentTime;
		}
		return sinceEpoch;
	}
	

	/**
	 * Example: length 5000, resumed at elapsed 10000, now 12500 gives 5000 + 2500 = 7500.
	 */
	public int getTotalSessionMillis() {
		if(resumedTimestamp == 0)  // not running
			return lengthInMillis;
		
		return lengthInMillis + (int)(SystemClock.elapsedRealtime() - resumedTimestamp);  // resumedTimestamp is SystemClock.elapsedRealtime
	}
}
