package com.welronix.system.time;

import android.os.SystemClock;

import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class tracks the various timestamps that can be sent by different parallel time sources 
 * so that the most accurate timestamp can be used.
 *
 */
public class TimeManager {
	
	/**
	 * The source key holds the source constant whose reference changed.
	 */
	public static final String TIMESTAMP_CHANGED_NOTIFICATION = "CSTimeManagerTimestampChanged", TIMESTAMP_SOURCE_KEY = "source";
	
	public static final String SOURCE_NTP = "ntp";
	/**
	 * The leading space is part of the key; use the constant, not a literal.
	 */
	public static final String SOURCE_WALL_CLOCK = " wallClock";
	
	private static final TimeManager instance = new TimeManager();
	
	/**
	 * Maps a source constant to its latest reference; guarded by its own monitor, not by the
	 * manager's.
	 */
	private Map<String, ReferenceTimestamp> references;
	
	private boolean registeredForNTPNotifications = false, ntpClockRunning;
	
	private static class ReferenceTimestamp {
		Timestamp actualTimestamp;
		/**
		 * elapsedRealtime value captured at the same moment as actualTimestamp.
		 */
		long referenceTimestamp;
		
		public ReferenceTimestamp(Timestamp actualTimestamp, long referenceTimestamp) {
			this.actualTimestamp = actualTimestamp;
			this.referenceTimestamp = referenceTimestamp;
		}
	}
	
	private TimeManager() {
		references = new HashMap<String, ReferenceTimestamp>();
		
		// The wall clock reference always exists from construction, so conversions have a fallback
		// source.
		setActualTimestamp(Timestamp.currentWallClockTimestamp(), SystemClock.elapsedRealtime(), SOURCE_WALL_CLOCK);
	}
	
	/**
	 * 
	 * @return
	 * 		The shared TimeManager Singleton
	 */
	public static TimeManager getInstance() {
		return instance;
	}
	
	/**
	 * Starts receiving time updates from the shared {@link NTPNetworkClock}.
	 */
	public synchronized void startNTPTimeUpdates() {		
		if (!registeredForNTPNotifications) {
			registeredForNTPNotifications = true;
			NotificationCenter.getDefaultCenter().addObserver(this, "ntpTimeUpdated", NTPNetworkClock.TIME_UPDATED_NOTIFICATION, null);
			NotificationCenter.getDefaultCenter().addObserver(this, "ntpClockStopped", NTPNetworkClock.CLOCK_STOPPED_NOTIFICATION, null);
		}
		
		// Starts the shared clock only once until it stops or is stopped.
		if (!ntpClockRunning) {
			ntpClockRunning = true;
			NTPNetworkClock.getSharedNetworkClock().createAssociations();
		}
		
	}
	
	/**
	 * Stops the shared {@link NTPNetworkClock} if it was started by this manager.
	 */
	public synchronized void stopNTPTimeUpdates() {
		if (ntpClockRunning) {
			ntpClockRunning = false;
			NTPNetworkClock.getSharedNetworkClock().finishAssociations();
		}
		
	}
	
	/**
	 * Runs on the main thread, so the stored reference is made there using the latest offset.
	 */
	void ntpTimeUpdated(Notification note) {
		Director.runOnMainThread(new Runnable(){
			@Override
			public void run() {
				Timestamp timestamp = new Timestamp(System.currentTimeMillis() + NTPNetworkClock.getSharedNetworkClock().networkTimeOffset(), Timestamp.TimestampType.SERVER_TIME);
				setActualTimestamp(timestamp, SystemClock.elapsedRealtime(), SOURCE_NTP);
			}});
	}
	
	void ntpClockStopped(Notification note) {
		// Lets a later startNTPTimeUpdates restart the clock after it stopped itself.
		ntpClockRunning = false;
	}
	
	/**
	 * @return
	 * 		whether or not this manager has any timestamps with Server Time
	 */
	public boolean hasServerTime() {
		synchronized (references) {
			for (ReferenceTimestamp refTimestamp : references.values()) {
				if (refTimestamp.actualTimestamp.getTimeType() == Timestamp.TimestampType.SERVER_TIME) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * This method is the convert equivalent of {@link Timestamp#convert(long, long, com.welronix.system.time.Timestamp.TimestampType)} 
	 * but works as a wrapper around the latter method so that all of the internal logic of this class can be used and maintained.
	 * 
	 * @param timestamp
	 * 			The timestamp which will be converted based on the value of other tracked time stamps
	 * @param elapsedRealtimeTimestamp
	 * 			An elapsed realtime reference used for a {@link Timestamp.TimestampType#TIME_SINCE_NOW} conversion
	 * 			when no server time is available; may be null.
	 * @param timestampSourceToUse
	 * 			One of the constants defined in this class indicating which timestamp source should be used.
	 * @return
	 * 			the converted Timestamp, or the timestamp parameter itself if it is not an elapsed realtime timestamp
	 */
	public Timestamp convertAnyTimestamp(Timestamp timestamp, Long elapsedRealtimeTimestamp, String timestampSourceToUse) {
		if (timestamp == null) {
			return null;
		} else if (timestamp.getTimeType() == Timestamp.TimestampType.ELAPSED_REALTIME) {
			// Relative time is used only when there is no server time and a reference elapsed
			// value was given.
			if (hasServerTime() || elapsedRealtimeTimestamp == null) {
				return convertElapsedRealtime(timestamp, timestampSourceToUse);
			} else {
				return timestamp.convert(elapsedRealtimeTimestamp, 0, Timestamp.TimestampType.TIME_SINCE_NOW);
			}
		}
		return timestamp;
	}
	
	/**
	 * Converts an elapsed realtime timestamp using the given source, falling back to the wall clock source
	 * if the source is unknown.
	 */
	public Timestamp convertElapsedRealtime(Timestamp timestamp, String timestampSourceToUse) {
		if (timestamp == null) {
			return null;
		}
		ReferenceTimestamp refTimestamp;
		synchronized (references) {
			// Unknown sources fall back to the wall clock reference, present since construction
			// unless removed.
			if (!references.containsKey(timestampSourceToUse)) {
				timestampSourceToUse = SOURCE_WALL_CLOCK;
			}
			refTimestamp = references.get(timestampSourceToUse);
		}
		// Maps this elapsed value onto the reference, e.g. ref elapsed 1000, actual 50000,
		// timestamp 1500 gives 50500.
		return timestamp.convert(refTimestamp.referenceTimestamp, refTimestamp.actualTimestamp.getTimestamp(), refTimestamp.actualTimestamp.getTimeType());
	}
	
	/**
	 * 
	 * @param timestampSourceToUse
	 * 		One of the constants defined in this class indicating which timestamp source should be used.
	 * @return
	 * 		The current time converted based on the current value of the requested timestamp source
	 * @see {@link System#currentTimeMillis()}
	 */
	public long currentTimeMillis(String timestampSourceToUse) {
		return convertElapsedRealtime(Timestamp.elapsedRealtimeTimestamp(), timestampSourceToUse).getTimestamp();
	}
	
	/**
	 * This method will add the value of the parameter timestamp to the TimeManager to be used 
	 * in conversions.
	 * 
	 * @param timestamp
	 * 			The timestamp which is to be used when converting from this point forward
	 */
	public void setActualTimestamp(Timestamp timestamp, long referenceTimestamp, String timestampSource) {
		// Replaces any earlier reference for the same source.
		ReferenceTimestamp refTimestamp = new ReferenceTimestamp(timestamp, referenceTimestamp);
		synchronized (references) {
			references.put(timestampSource, refTimestamp);
		}
		Director.runOnMainThread(new Runnable(){
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(TIMESTAMP_CHANGED_NOTIFICATION, this, Collections.singletonMap(TIMESTAMP_SOURCE_KEY, timestampSource));
			}});
	}
	
	public void removeTimestamp(String source) {
		synchronized (references) {
			references.remove(source);
		}
	}
	
	public List<String> getAllTimeSources() {
		synchronized (references) {
			return new ArrayList<String>(references.keySet());
		}
	}

	public String anySourceForTimestampType(Timestamp.TimestampType timestampType) {
		synchronized (references) {
			for (String source : references.keySet()) {
				if (references.get(source).actualTimestamp.getTimeType() == timestampType) {
					return source;
				}
			}
		}
		return null;
	}
}
