/*
 * Tracks the device's active network type and posts REACHABILITY_CHANGED_NOTIFICATION when it
 * changes. startNotifier and stopNotifier are reference-counted. The first start registers a
 * connectivity broadcast receiver and reads the current type, and the last stop unregisters it.
 * While the count is positive, pause and resume hooks unregister and re-register the receiver.
 * getCurrentConnectionType returns the cached type while the notifier runs and re-queries the
 * system otherwise. getApproximateSpeedOfCurrentConnection maps that type to a fixed figure.
 */
package com.welronix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.util.NotificationCenter;

public class Reachability {
	
	public static final int TYPE_UNKNOWN = 0;

	/**
	 * Values 1 to 15 match Android's TelephonyManager network type numbers, because
	 * determineCurrentConnectionType stores NetworkInfo.getSubtype() directly.
	 */
	public static final int TYPE_GPRS = 1;
	public static final int TYPE_EDGE = 2;
	public static final int TYPE_UMTS = 3;
	public static final int TYPE_CDMA = 4;
	public static final int TYPE_EVDO_0 = 5;
	public static final int TYPE_EVDO_A = 6;
	public static final int TYPE_1xRTT = 7;
	public static final int TYPE_HSDPA = 8;
	public static final int TYPE_HSUPA = 9;
	public static final int TYPE_HSPA = 10;
	public static final int TYPE_IDEN = 11;
	public static final int TYPE_EVDO_B = 12;
	public static final int TYPE_LTE = 13;
	public static final int TYPE_EHRPD = 14;
	public static final int TYPE_HSPAP = 15;

	/**
	 * Negative values mark non-cellular states, so they cannot coincide with subtype numbers.
	 */
	public static final int TYPE_NONE = -2;
	public static final int TYPE_WIFI = -1;
	
	public static final String REACHABILITY_CHANGED_NOTIFICATION = "kNetworkReachabilityChangedNotification";
	
	private static int notifierRunningCount = 0;
	private static BroadcastReceiver receiver;
	private static boolean pauseResumeListenersInstalled;
	private static int currentConnectionType = TYPE_UNKNOWN;

	/**
	 * Any type without a case, such as a subtype above 15, gets the default of 1000. The default
	 * sits in the middle of the switch but still applies only when no case matches.
	 */
	public static int getApproximateSpeedOfCurrentConnection() {
		int connectionType = getCurrentConnectionType();
		switch (connectionType) {
			case Reachability.TYPE_NONE:
				return 0;
			case Reachability.TYPE_UNKNOWN:
				return 1;
			case Reachability.TYPE_IDEN:
				return 25;
			case Reachability.TYPE_CDMA:
				return 14;
			case Reachability.TYPE_GPRS:
			case Reachability.TYPE_EDGE:
				return 56;
			case Reachability.TYPE_EVDO_0:
				return 20;
			case Reachability.TYPE_1xRTT:
				return 60;
			case Reachability.TYPE_EVDO_A:
				return 500;
			case Reachability.TYPE_EHRPD:
				return 1000;
			case Reachability.TYPE_HSDPA:
			case Reachability.TYPE_HSPA:
				return 700;
			case Reachability.TYPE_LTE:
				return 2000;
			case Reachability.TYPE_HSPAP:
				return 3000;
			case Reachability.TYPE_EVDO_B:
				return 5000;
			case Reachability.TYPE_WIFI:
				return 1024;
			default:
				return 1000;
			case Reachability.TYPE_UMTS:
			case Reachability.TYPE_HSUPA:
				return 384;
		}
	}

	/**
	 * Only the first start registers the receiver and refreshes the type; nested starts just raise
	 * the count.
	 */
	public static void startNotifier() {
		synchronized (Reachability.class) {
			notifierRunningCount++;
			if (notifierRunningCount == 1) {
				doStartNotifier();
				determineCurrentConnectionType();
			}
		}
	}
	
	public static void stopNotifier() {
		synchronized (Reachability.class) {
			notifierRunningCount--;
			if (notifierRunningCount == 0) {
				doStopNotifier();
			}
		}
	}
	
	/**
	 * The pause and resume hooks are installed once and check the count. Pausing with no active
	 * starts therefore does nothing, and resuming re-registers only while a start is still held.
	 * The receiver is rebuilt here when doStopNotifier has cleared it.
	 */
	private static void doStartNotifier() {
		if (!pauseResumeListenersInstalled) {
			pauseResumeListenersInstalled = true;
			ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
				
				@Override
				public void run() {
					synchronized (Reachability.class) {
						if (notifierRunningCount > 0) {
							doStopNotifier();
						}
					}
				}
			});
			
			ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {				
				@Override
				public void run() {
					synchronized (Reachability.class) {
						if (notifierRunningCount > 0) {
							doStartNotifier();
						}
					}
				}
			});
		}
		
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					determineCurrentConnectionType();
				}
			};
		}
		 ConcreteApplication.getConcreteApplication().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Clearing the field makes doStartNotifier build and register a fresh receiver next time.
	 */
	private static void doStopNotifier() {
		if (receiver != null) {
			ConcreteApplication.getConcreteApplication().unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * When the notifier is not running, this re-query may itself post a change notification.
	 */
	public static int getCurrentConnectionType() {
		if (notifierRunningCount <= 0) {
			// Since the notifier is not running, we cannot trust the value of currentConnectionType.
			determineCurrentConnectionType();
		}
		return currentConnectionType;
	}
	
	/**
	 * No active network gives UNKNOWN, an active but unconnected one gives NONE, WiFi gives WIFI,
	 * and anything else gives its subtype. The result is compared and a change posted only when a
	 * connectivity manager exists; otherwise UNKNOWN is stored with no notification.
	 */
	private static void determineCurrentConnectionType() {
		int connectionType = TYPE_UNKNOWN;
		
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			connectionType = TYPE_UNKNOWN;
		} else {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			
			if (networkInfo == null) {
				connectionType = TYPE_UNKNOWN;
			} else if (!networkInfo.isConnected()) {
				connectionType = TYPE_NONE;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				connectionType = TYPE_WIFI;
			} else {
				// Anything other than WiFi is reported by its network subtype
				connectionType = networkInfo.getSubtype();
			}
			
			if (connectionType != currentConnectionType) {
				// Updated before posting, so observers that call getCurrentConnectionType while
				// the notifier runs read the new value.
				currentConnectionType = connectionType;
				NotificationCenter.getDefaultCenter().postNotification(REACHABILITY_CHANGED_NOTIFICATION, null);
			}
		}
		
		currentConnectionType = connectionType;
	}
	

	
}
