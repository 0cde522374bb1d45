package com.welronix.pbachallenge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles messages pushed from the server. Doesn't assume that Parse is in use.
 */
public class RemoteMessageReceiver extends BroadcastReceiver
{
	// Content
	private static final String TITLE = "title";
	private static final String BODY = "body";
	private static final String SUBJECT = "subject";
	private static final String NAME = "name";
	private static final String MESSAGE = "message";
	private static final String TEXT = "text";
	private static final String ALERT = "alert";

	// Scheduling
	private static final String MAX_EXTRA_DELAY = "maxextradelay";
	private static final String MIN_TIME_OF_DAY = "mintimeofday";
	private static final String MAX_TIME_OF_DAY = "maxtimeofday";

	// Default values for scheduling.
	private static final String DEFAULT_MIN_TIME_OF_DAY = "7:00 am";
	private static final String DEFAULT_MAX_TIME_OF_DAY = "9:00 pm";

	@Override
    public void onReceive(Context context, Intent intent)
    {
		try
		{
			// On SDK versions below 11 the message is dropped without a notification.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// If the process was started only for this broadcast, no default context exists
				// yet, so the receiver's context is installed.
				if(ConcreteApplication.getDefaultContext() == null)
				{
					ConcreteApplication.setDefaultContext(context);
					LocalNotification.setMainContext(context);
				}
				Log.tagI("RemoteMessageReceiver", "onReceive");

				// Random number to give the notification a unique ID so we do not clobber the pending ones.
				LocalNotification note = new LocalNotification(6000000 + new Random().nextInt((int) 1e6));
				// The ID falls in 6000000..6999999, so collisions with other pending remote
				// notifications are unlikely but possible.
				note.setSmallIcon("ic_stat_notify_app");
				note.setLargeIconName("ic_stat_notify_app");

				boolean hasContent;
				if(intent.hasExtra("com.parse.Data"))
				{
					String jsonData = intent.getStringExtra("com.parse.Data");
					hasContent = setupNotificationFromParse(note, jsonData);

					// Pass along the original data, and schedule the notification.
					note.setStringExtra("com.parse.Data", jsonData );
					note.setStringExtra("com.parse.Channel", intent.getStringExtra("com.parse.Channel") );
				}
				else
				{
					// Fields are copied into a Parse-shaped JSON extra so both delivery paths hand
					// the same structure to whatever opens the notification.
					hasContent = setupNotificationFromGCM(note, intent);
					
					try
        			{
						// copy the key data into a parse compatible structure
        				JSONObject jsonData = new JSONObject();
        				jsonData.putOpt("title", note.getTitle());
        				jsonData.putOpt("body", note.getBody());
        				jsonData.putOpt("msgID", intent.getStringExtra("msgID"));
        				jsonData.putOpt("award", intent.getStringExtra("award"));
        				note.setStringExtra("com.parse.Data", jsonData.toString() );
        			}
        			catch (JSONException ex) { } // ignore
				}
				if(hasContent)
				{
					note.schedule();
				}
			}
		}
		catch (Exception ex)
		{
			// Ignore exceptions. They terminate the app and do not provide any
			// useful information.
		}
    }

	private boolean setupNotificationFromGCM(LocalNotification note, Intent intent)
	{
		// The alert notification message has not arrived through parse
		Bundle b = intent.getExtras();
		// Each lookup ends in "", so title and body are never null and the isEmpty checks below
		// are safe.
		note.setTitle(firstNonNull(b.getString(TITLE), b.getString(SUBJECT), b.getString(NAME), ""));
		note.setBody(firstNonNull(b.getString(BODY), b.getString(MESSAGE), b.getString(TEXT), b.getString(ALERT), ""));

		// A missing extra delay reads as 0, meaning no random delay.
		long maxdelay = b.containsKey(MAX_EXTRA_DELAY) ? PropertyListFetcher.convertToLong(b.get(MAX_EXTRA_DELAY), 0) : 0;
		String mintimeofday = firstNonNull(b.getString(MIN_TIME_OF_DAY), DEFAULT_MIN_TIME_OF_DAY);
		String maxtimeofday = firstNonNull(b.getString(MAX_TIME_OF_DAY), DEFAULT_MAX_TIME_OF_DAY);
		note.setFireDate(fireDate(maxdelay, mintimeofday, maxtimeofday));
		return ! note.getTitle().isEmpty() || ! note.getBody().isEmpty();
	}

	/**
	 * Attempt to set up the notification in the passed-in note instance.
	 * @param note The notification to set up.
	 * @param jsonData JSON data for parsing.
	 * @return true if the notification has been set up, false if we should not display a notification.
	 */
	private boolean setupNotificationFromParse(LocalNotification note, String jsonData)
	{
		try
		{
			JSONObject obj = new JSONObject(jsonData);

			// Payloads carrying a title or alert get no notification from this receiver, so the
			// title branch below never picks a title.
			if(obj.has(TITLE) || obj.has(ALERT))
				; // Messages with a title or alert are not handled here
			else
			{
				String title = obj.has(TITLE) ? obj.getString(TITLE) :
					obj.has(SUBJECT) ? obj.getString(SUBJECT) :
					obj.has(NAME) ? obj.getString(NAME) : "";

				String body = obj.has(BODY) ? obj.getString(BODY) :
					obj.has(MESSAGE) ? obj.getString(MESSAGE) :
					obj.has(TEXT) ? obj.getString(TEXT) : "";

				if(!title.isEmpty() || !body.isEmpty())
				{
					note.setTitle(title);
					note.setBody(body);

					long maxdelay = 0;
					if(obj.has(MAX_EXTRA_DELAY))
					{
						maxdelay = PropertyListFetcher.convertToLong(obj.get(MAX_EXTRA_DELAY), 0);
					}

					String mintimeofday = obj.has(MIN_TIME_OF_DAY) ?  obj.getString(MIN_TIME_OF_DAY) : DEFAULT_MIN_TIME_OF_DAY;
					String maxtimeofday = obj.has(MAX_TIME_OF_DAY) ? obj.getString(MAX_TIME_OF_DAY) : DEFAULT_MAX_TIME_OF_DAY;

					note.setFireDate(fireDate(maxdelay, mintimeofday, maxtimeofday));
					return true;
				}
			}
		}
		catch (JSONException ignored)
		{
		}
		// Malformed JSON and skipped payloads both return false, so nothing is scheduled.
		return false;
	}

	/**
	 * Returns a fire time with a random delay of up to maxdelay ms, moved into the min..max
	 * time-of-day window, or null when the result is not more than one second ahead.
	 */
	private Date fireDate(long maxdelay, String mintimeofday, String maxtimeofday)
	{
		long fireTimeLong = System.currentTimeMillis();

		// potential to have an extrinsic delay
		long extraDelay = maxdelay > 0 ? Random.sharedRandom.nextLong(Math.max(maxdelay, 0)) : 0;
		fireTimeLong += extraDelay;

		try
		{
			// Accept the time formats used by PBA Challenge as per standard US Locale. Assume UTC
			DateFormat usTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
			usTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The window times parse as milliseconds from midnight in UTC, e.g. "7:00 am" gives
			// 25200000.
			Date mintimeofdayutc = usTimeFormat.parse(mintimeofday);
			Date maxtimeofdayutc = usTimeFormat.parse(maxtimeofday);

			// assume that 12:00:00 AM is handled and there are no questions about wrapping dates
			if(!mintimeofdayutc.after(maxtimeofdayutc))
			{
				// What time is the fire time in milliseconds since 12:00:00 AM for this current day?
				long min = mintimeofdayutc.getTime();
				long max = maxtimeofdayutc.getTime();
				Calendar c = Calendar.getInstance();
				// Milliseconds since local midnight; the window bounds are compared against this
				// local value.
				long sec = c.get(Calendar.HOUR_OF_DAY) * 3600000 + c.get(Calendar.MINUTE) * 60000 + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND);
				long day = c.getTimeInMillis() - sec;

				long fireTimeToday = sec + extraDelay;

				// fireTime is adjusted to be within the min/max time range
				if (fireTimeToday < min)
				{
					fireTimeToday = min + extraDelay;
				}
				else if(fireTimeToday > max)
				{
					long extra = fireTimeToday - max;
					// Overflow past max carries into the window from min; e.g. a window of 7:00 am
					// to 9:00 pm with 22:00 gives 8:00.
					fireTimeToday = min + extra;
				}

				// in case of wrapping, adjust by a random interval, so that very few people get at 12:00:00 AM
				// rather than the entire system notifying at that time
				if(fireTimeToday < min || fireTimeToday > max)
				{
					// Only reached when the carry still overshoots max. nextLong needs a positive
					// bound, so a zero extraDelay or an empty window ends in the catch and keeps
					// the unclamped time.
					fireTimeToday = min + Random.sharedRandom.nextLong( Math.min(max-min, extraDelay) );
				}

				// for wrapping
				if(fireTimeToday < sec)
				{
					// A slot earlier than now means the next day, 86400000 ms later.
					day = day + 86400000;
				}

				fireTimeLong = day + fireTimeToday;
			}
		}
		catch (Exception ex)
		{
			// Unexpected combination of time formats.
		}
		// Near-immediate or past times become null.
		return fireTimeLong > System.currentTimeMillis() + 1000 ? new Date(fireTimeLong) : null;
	}

	/**
	 * Returns the first non-null argument, or null when all are null or none are given.
	 */
	private static <T> T firstNonNull(T... objs)
	{
		for(T obj : objs)
			if(obj != null)
				return obj;
		return null;
	}
}
