/*
 * Gathers the user facts that ad targeting and the player's name draw on. The name and birthday
 * are read from the logged-in Facebook user on every call, and getAge is built on
 * getBirthdayAsDate. The location is shared static state. startListeningForLocationChanges seeds
 * it with the network provider's last fix and registers a listener that overwrites it on each
 * update. getLocation returns whatever was stored last, even after
 * stopListeningForLocationChanges.
 */
package com.welronix.sauron;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.welronix.sauron.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * What is known about the user, for ad targeting and the player's name: the name and birthday of
 * the logged-in Facebook user, and the last coarse location while listening. The app collects no
 * gender, politics, marital status or education, so those are always null.
 */
public class UserInfoHelper {
	/**
	 * Updates come at most every ten minutes (10 * 60 * 1000 = 600000 ms) and only after a move of
	 * 1000 metres; both limits are passed to requestLocationUpdates.
	 */
	private static final long LOCATION_MIN_TIME_MS = 10 * 60 * 1000;
	private static final float LOCATION_MIN_DISTANCE_M = 1000;

	/**
	 * Written by the listener on the main looper and by startListeningForLocationChanges, and kept
	 * at its last value after listening stops.
	 */
	private static Location location;

	/**
	 * Only location changes matter here; provider status callbacks do nothing, so a disabled
	 * provider leaves the old location in place.
	 */
	private static final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Null when no Facebook user is logged in.
	 */
	public static String getName() {
		FacebookInterface.FacebookUser user = FacebookInterface.getLoggedInUser();
		return user == null ? null : user.getName();
	}

	/**
	 * The Facebook birthday (MM/dd/yyyy); null when unknown or given without a year.
	 */
	public static Date getBirthdayAsDate() {
		FacebookInterface.FacebookUser user = FacebookInterface.getLoggedInUser();
		if (user == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over, and a birthday without a year, such as 03/15, fails to parse and gives null.
		format.setLenient(false);
		try {
			return format.parse(user.getBirthday());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Whole years since the birthday; 0 when the birthday is unknown.
	 */
	public static int getAge() {
		Date birthday = getBirthdayAsDate();
		if (birthday == null)
			return 0;
		Calendar born = Calendar.getInstance();
		born.setTime(birthday);
		Calendar now = Calendar.getInstance();
		// Example: a user born 1990-12-20 gets 34 from the year difference on 2024-06-01, then day
		// 153 comes before day 355, so the birthday has not come yet this year and the age is 33.
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR))
			age--;
		return age;
	}

	public static String getGender() {
		return null;
	}

	public static String getPolitical() {
		return null;
	}

	public static String getMaritalStatus() {
		return null;
	}

	public static String getEducation() {
		return null;
	}

	/**
	 * The last known coarse location, or null.
	 */
	public static Location getLocation() {
		return location;
	}

	/**
	 * Does nothing unless the app holds the coarse location permission and the device has a
	 * network location provider.
	 */
	public static void startListeningForLocationChanges() {
		// The permission check comes first so that no location call is made without
		// ACCESS_COARSE_LOCATION.
		Context context = ConcreteApplication.getConcreteApplication();
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null || manager.getProvider(LocationManager.NETWORK_PROVIDER) == null)
			return;
		// Seeding with the last known fix gives getLocation a value before the first update
		// arrives; a null fix keeps whatever was stored before.
		Location lastKnown = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastKnown != null)
			location = lastKnown;
		// Updates are delivered on the main looper, so this may be called from any thread.
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_TIME_MS, LOCATION_MIN_DISTANCE_M,
				locationListener, Looper.getMainLooper());
	}

	public static void stopListeningForLocationChanges() {
		Context context = ConcreteApplication.getConcreteApplication();
		// Only unregisters the shared listener; location keeps its last value.
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null)
			manager.removeUpdates(locationListener);
	}
}
