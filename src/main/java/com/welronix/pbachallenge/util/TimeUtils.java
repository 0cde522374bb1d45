/*
 * Tracks game time, preferring a server time source, and formats countdowns and short dates.
 * initialize must run first: it records the launch uptime and restores a persisted boot time,
 * moving it forward after a device reboot and never letting it imply a time before the build date.
 * It listens for timestamp changes until a server source appears, with NTP updates as a fallback
 * after a delay. Countdown timers re-post themselves on the main thread and show a date instead of
 * a countdown while no server time exists.
 */
package com.welronix.pbachallenge.util;

import android.os.SystemClock;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * Posted once a server time source is first found, after NTP updates have been stopped.
	 */
	public static final String SERVER_TIME_RECEIVED_NOTIFICATION = "CSServerTimeReceivedNotification";

	private TimeUtils() {
		// do nothing - this is a utility class
	}

	public static final long MILLISECONDS_IN_SECOND = 1000;
	public static final long MILLISECONDS_IN_MINUTE = 60 * MILLISECONDS_IN_SECOND;
	public static final long MILLISECONDS_IN_HOUR = 60 * MILLISECONDS_IN_MINUTE;

	/**
	 * Uptime in milliseconds at initialize, the base for appRunningTime.
	 */
	private static long launchLocalTime;
	/**
	 * Estimated wall-clock time in milliseconds at device boot; adding elapsedRealtime gives a
	 * current-time estimate when no server time exists.
	 */
	private static long lastDeviceBootTime;

	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. d", Locale.US);

	public static String shortDateFromTimestamp(long unixTimestamp) {
		// Timestamps here are Unix seconds, so they are scaled to milliseconds for Date.
		return simpleDateFormat.format(new Date(MILLISECONDS_IN_SECOND * unixTimestamp));
	}

	public synchronized static String getDisplayExpirationDate(long unixExpirationDate) {
		return getDisplayCountdown(unixExpirationDate, null);
	}

	/**
	 * While the timer wants to continue and server time exists, shows the countdown and re-posts
	 * this method with a delay of 1. Without server time it shows the expiry date once and does
	 * not reschedule.
	 */
	public static void createCountdownTimer(final CountdownTimer timer) {
		if (timer.shouldContinueTimer()) {
			if (hasServerTime()) {
				String time = getDisplayCountdown(timer.getTimestamp(), timer.getNoTimeRemainingString());
				timer.setTime(time, false);
				Director.runOnMainThread(new Runnable() {

					public void run() {
						createCountdownTimer(timer);
					}
				}, 1);
			} else {
				timer.setTime(shortDateFromTimestamp(timer.getTimestamp()), true);
			}
		}
	}

	/**
	 * Splits the remaining milliseconds into fields. For example, 3,723,000 ms is 1 hour, 2
	 * minutes, 3 seconds, shown as "01:02:03". At 100 hours or more only whole days are shown, so
	 * 100 hours gives "4 days". A past timestamp returns noTimeLeftString, or "00:00:00" when that
	 * is null.
	 */
	public synchronized static String getDisplayCountdown(long timestamp, String noTimeLeftString) {
		String result;
		if (hasServerTime()) {
			long millis = timeUntilTimestamp(timestamp);

			if (millis < 0) {
				if (noTimeLeftString != null)
					return noTimeLeftString;
				else
					millis = 0;
			}

			long hours = millis / MILLISECONDS_IN_HOUR;
			millis -= hours * MILLISECONDS_IN_HOUR;
			long minutes = millis / MILLISECONDS_IN_MINUTE;
			millis -= minutes * MILLISECONDS_IN_MINUTE;
			long seconds = millis / MILLISECONDS_IN_SECOND;
			millis -= seconds * MILLISECONDS_IN_SECOND;

			if (hours >= 100) {
				// formatted as "X days"
				long days = hours / 24;
				hours -= days * 24;
				result = String.format(Locale.US, "%d days", days);
			} else {
				// formatted as HH:MM:SS
				result = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
			}

		} else {
			result = shortDateFromTimestamp(timestamp);
		}
		return result;
	}

	public interface CountdownTimer {
		public long getTimestamp();

		public String getNoTimeRemainingString();

		public void setTime(String time, boolean isDate);

		public boolean shouldContinueTimer();
	}

	/**
	 * Shows a countdown as TEXT in an animation view. The constructor starts the countdown at
	 * once, and cancel takes effect on the next scheduled tick.
	 */
	public static class AnimationCountdownTimer implements CountdownTimer {
		private Animation animation;
		private String sequenceName;
		private String viewName;
		private long timestamp;
		private String noTimeRemainingString;
		private boolean canceled;

		public AnimationCountdownTimer(Animation animation, String sequenceName, String viewName, long timestamp,
				String noTimeRemainingString) {
			this.animation = animation;
			this.sequenceName = sequenceName;
			this.viewName = viewName;
			this.timestamp = timestamp;
			this.noTimeRemainingString = noTimeRemainingString;
			TimeUtils.createCountdownTimer(this);
		}

		public void cancel() {
			canceled = true;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getNoTimeRemainingString() {
			return noTimeRemainingString;
		}

		public boolean shouldContinueTimer() {
			return !canceled;
		}

		/**
		 * A date gets the prefix "Until: ". A null sequenceName writes the text into every
		 * sequence of the animation.
		 */
		public void setTime(String time, boolean isDate) {
			if (isDate) {
				time = "Until: " + time;
			}
			if (sequenceName != null)
				AnimationUtils.setProperty(animation, sequenceName, viewName, AnimationSequence.Property.TEXT, time);
			else
				AnimationUtils.setPropertyInAllSequences(animation, viewName, AnimationSequence.Property.TEXT, time);
		}

	}

	public static void initialize() {
		launchLocalTime = SystemClock.elapsedRealtime();
		lastDeviceBootTime = Preferences.getSharedPreferences().getLong("bootTime");
		long lastUpTime = Preferences.getSharedPreferences().getLong("lastUptime");
		// elapsedRealtime restarts at boot, so a saved uptime larger than the current one means a
		// reboot happened. The old boot time plus the old uptime is the latest known wall time.
		if (lastUpTime > launchLocalTime) {
			// The last recorded uptime is greater than the current one, so the
			// device has rebooted; move the boot time forward by that uptime.
			setBootTime(lastDeviceBootTime + lastUpTime);
		}

		Date buildDate = MainApplication.getBuildDate();
		long buildTime = buildDate == null ? 0 : buildDate.getTime();
		// If the buildDate is 1,000,000 ms and the uptime is 5,000 ms, a boot time that puts now
		// below 1,000,000 is reset to 995,000.
		if (lastDeviceBootTime + SystemClock.elapsedRealtime() < buildTime) {
			// Our boot time implies a current time before the build date,
			// so we set our current time to the build time.
			setBootTime(buildTime - SystemClock.elapsedRealtime());
		}

		// Saves the uptime before each pause so the next launch can detect a reboot.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

			public void run() {
				Preferences.getSharedPreferences().set("lastUptime", SystemClock.elapsedRealtime());
			}
		});

		NotificationCenter.getDefaultCenter().addObserver(TimeUtils.class, "gotServerTime",
				"CSTimeManagerTimestampChanged", null);

		// Fall back to NTP time updates if no server time source
		// is available after 10 seconds
		Director.runOnBackgroundThread(new Runnable() {

			public void run() {
				if (TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME) == null)
					TimeManager.getInstance().startNTPTimeUpdates();
			}
		}, 10);
	}

	/**
	 * Registered by name in initialize. Once a server source exists, it stops listening and NTP
	 * updates, announces server time, and recalibrates the boot time, so that
	 * bestGuessCurrentTimestamp stays close to server time.
	 */
	static void gotServerTime(Notification note) {
		if (TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME) != null) {
			NotificationCenter.getDefaultCenter().removeObserver(TimeUtils.class,
					"CSTimeManagerTimestampChanged", null);
			TimeManager.getInstance().stopNTPTimeUpdates();
			NotificationCenter.getDefaultCenter().postNotification(SERVER_TIME_RECEIVED_NOTIFICATION, null);

			setBootTime(currentTime() - SystemClock.elapsedRealtime());
		}
	}

	public synchronized static long timeUntilTimestamp(long timestamp) {
		// Converts the seconds timestamp to milliseconds before subtracting, so the result is in
		// milliseconds and negative once the timestamp has passed.
		return timestamp * MILLISECONDS_IN_SECOND - currentTime();
	}

	public static long currentTime() {
		// With the cheat flag set, the device clock replaces server time.
		if (CheatCodes.useLocalTime)
			return System.currentTimeMillis();
		else
			return TimeManager.getInstance().currentTimeMillis(
					TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME));
	}

	public static Date currentDate() {
		return new Date(currentTime());
	}

	public static Date beginningOfDayForDate(Date date) {
		return beginningOfDayForDaysAfterDate(date, 0);
	}

	/**
	 * Sets the clock fields first and then adds days. For example, 15:42 on day N with daysAfter 1
	 * and 0:00:00 gives midnight at the start of day N+1.
	 */
	public static Date timeOfDayForDaysAfterDate(Date date, int daysAfter, int hour, int min, int sec) {
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, daysAfter);
		return cal.getTime();
	}

	public static Date beginningOfDayForDaysAfterDate(Date date, int daysAfter) {
		return timeOfDayForDaysAfterDate(date, daysAfter, 0, 0, 0);
	}

	public static boolean hasServerTime() {
		return TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME) != null;
	}

	/**
	 * Milliseconds since initialize, measured on the uptime clock, so wall-clock changes do not
	 * affect it.
	 */
	public static long appRunningTime() {
		return SystemClock.elapsedRealtime() - launchLocalTime;
	}

	/**
	 * Uses the cheat-flag device time first, then server time, then boot time plus uptime.
	 */
	public static long bestGuessCurrentTimestamp() {
		if (CheatCodes.useLocalTime)
			return System.currentTimeMillis();

		String serverTimeSource = TimeManager.getInstance().anySourceForTimestampType(
				Timestamp.TimestampType.SERVER_TIME);
		if (serverTimeSource != null)
			return TimeManager.getInstance().currentTimeMillis(serverTimeSource);

		return lastDeviceBootTime + SystemClock.elapsedRealtime();
	}

	/**
	 * Saves the current uptime with the boot time, so the reboot check in initialize compares
	 * against this moment.
	 */
	private static void setBootTime(long bootTime) {
		lastDeviceBootTime = bootTime;
		Preferences.getSharedPreferences().set("lastUptime", SystemClock.elapsedRealtime());
		Preferences.getSharedPreferences().set("bootTime", lastDeviceBootTime);
	}

	public static long getBootTime() {
		return lastDeviceBootTime;
	}
}
