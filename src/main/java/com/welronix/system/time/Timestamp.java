package com.welronix.system.time;

import android.os.SystemClock;

import com.welronix.util.Log;

/**
 * This class encapsulates the idea of a timestamp in a system
 */
public class Timestamp {

	/**
	 * An enumeration defining the different types of time representations used in this 
	 * class. These enumeration objects are used as {@link #getTimeType()} values for the
	 * current instance of {@link Timestamp}.
	 */
	public enum TimestampType {
		/**
		 * This represents a timestamp value returned from a server which has a valid date and time
		 * representation. This could be from a connection to an NTP server, for example.	
		 */
		SERVER_TIME,
		
		/**
		 * This represents a generic Epoch static time value returned by {@link System#currentTimeMillis()}
		 */
		WALL_CLOCK_TIME,
		
		/**
		 * This represents a time stamp which is counted in milliseconds to the timestamp defined by {@link Timestamp#getElapsedRealtimeTimestamp()}
		 */
		TIME_SINCE_NOW,
		
		/**
		 * A timestamp which represents the amount in ms which has elapsed since the boot of the system.
		 * 
		 * @see {@link SystemClock#elapsedRealtime()}
		 */
		ELAPSED_REALTIME;
	}
	
	/**
	 * This is the static value from which this timestamp object was initially created in ms.
	 */
	private long timestamp;
	
	/**
	 * Transient, so it is left out of Java serialization.
	 */
	private transient long elapsedRealtimeTimestamp;
	
	/**
	 * This is the type which was specified in the constructor which was used.
	 */
	private TimestampType timeType;
	
	/**
	 * @return
	 * 		Returns the result of {@link SystemClock#elapsedRealtime()} as of this 
	 * 		call packaged in a Timestamp object
	 */
	public static Timestamp elapsedRealtimeTimestamp() {
		return new Timestamp(SystemClock.elapsedRealtime(), TimestampType.ELAPSED_REALTIME);
	}
	
	/**
	 * @return
	 * 		Returns the result of {@link System#currentTimeMillis()} as of this
	 * 		call packaged in a Timestamp object
	 */
	public static Timestamp currentWallClockTimestamp() {
		return new Timestamp(System.currentTimeMillis(), TimestampType.WALL_CLOCK_TIME);
	}
	
	/**
	 * 
	 * @param timestamp
	 * 		A timestamp value in milliseconds
	 * @param timeType
	 * 		The {@link TimestampType} representing the units system mentioned in the first parameter
	 */
	public Timestamp(long timestamp, TimestampType timeType) {
		this(timestamp, 0, timeType);
	}
	
	/**
	 * This constructor is used internally by the convert method. For {@link TimestampType#ELAPSED_REALTIME}
	 * timestamps the elapsed realtime value is always taken from the timestamp parameter.
	 * 
	 * @param timestamp
	 * 		A timestamp value in milliseconds
	 * @param timestampOfTimeLessVersion
	 * 		The value of {@link #getElapsedRealtimeTimestamp()}; ignored for {@link TimestampType#ELAPSED_REALTIME} timestamps.
	 * @param timeType
	 * 		The {@link TimestampType} representing the units system mentioned in the first parameter
	 */
	public Timestamp(long timestamp, long timestampOfTimeLessVersion, TimestampType timeType) {
		this.timestamp = timestamp;
		this.elapsedRealtimeTimestamp = timestampOfTimeLessVersion;
		this.timeType = timeType;
		// For elapsed realtime timestamps the value is its own elapsed reference, overriding the
		// parameter.
		if (timeType == TimestampType.ELAPSED_REALTIME) {
			this.elapsedRealtimeTimestamp = timestamp;
		}
	}
	
	/**
	 * @return
	 * 		The timestamp as was passed within this object's constructor in milliseconds
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * @return
	 * 		The timestamp type originally as was passed within this object's constructor
	 */
	public TimestampType getTimeType() {
		return timeType;
	}
	
	/**
	 * @return
	 * 		The {@link TimestampType#ELAPSED_REALTIME} timestamp which was
	 * 		first passed into this Timestamp. 
	 */
	public long getElapsedRealtimeTimestamp() {
		return elapsedRealtimeTimestamp;
	}
	
	
	/**
	 * Converts this elapsed realtime timestamp relative to a reference point.
	 * 
	 * @param timestampOfActualNow
	 * 		The elapsed realtime value of the reference point
	 * @param elapsedRealTimeStamp
	 * 		The value of the reference point in the target time type
	 * @param timestampType
	 * 		The type of the resulting timestamp
	 * @return An instance of Timestamp representing either a conversion of this one or this one if its {@link #getTimeType()} is not
	 * 			{@link TimestampType#ELAPSED_REALTIME}.
	 */
	public Timestamp convert(long timestampOfActualNow, long elapsedRealTimeStamp, TimestampType timestampType) {
		if (timeType == TimestampType.ELAPSED_REALTIME) {
			long modifiedTimestamp;
			if (timestampType == TimestampType.TIME_SINCE_NOW) {
				// Positive result means the reference point is after this timestamp.
				modifiedTimestamp = timestampOfActualNow - timestamp;
			} else {
				// Shifts the reference value by how far this timestamp is from the reference
				// point, e.g. 50000 + 1500 - 1000 = 50500.
				modifiedTimestamp = elapsedRealTimeStamp + timestamp - timestampOfActualNow;
			}
			// The new timestamp keeps this elapsed value as its elapsed realtime reference.
			return new Timestamp(modifiedTimestamp, timestamp, timestampType);
		} else {
			Log.tagW("Timestamp", "Attempt to covert non-ElapsedRealtime timestamp");
			// Non-elapsed timestamps are returned unchanged.
			return this;
		}
	}
	
	public long check()
	{
		// we want seconds since 1970, but not too many bytes
		return timeType.ordinal() + 1 + timestamp / 1000L;
	}
		
	@Override
	public String toString()
	{
		return "Timestamp: " + timestamp + " - " + (timeType.ordinal() + 1);
	}
	
	@Override
	public int hashCode()
	{
		// Based on timestamp and type only; equal timestamps share these, so it stays consistent
		// with equals.
		return (int)check();
	}
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Timestamp))
			return false;
		Timestamp that = (Timestamp)o;
		return this.timestamp == that.timestamp && 
			this.timeType == that.timeType &&
			this.elapsedRealtimeTimestamp == that.elapsedRealtimeTimestamp;
	}
	
}
