/*
 * Tracks and fetches the downloadable packages a venue location needs, all registered with the
 * remote package manager under one shared owner name. Availability and byte counts come from
 * per-package info looked up on Location. Downloads run on a background thread and report back
 * through a main-thread notification. The release methods drop packages held under that owner, and
 * one shared instance is exposed through getInstance.
 */
package com.welronix.pbachallenge.gamedata;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.RemotePackageManager;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

import java.util.HashSet;
import java.util.List;

public class VenuePackageLoader {
	public static final String VENUE_LOAD_FINISHED_NOTIFICATION = "PBAVenueLoadFinished";
	public static final String VENUE_LOAD_FAILED_NOTIFICATION = "PBAVenueLoadFailed";
	public static final String LOCATION_KEY = "location";

	private static VenuePackageLoader sharedInstance = new VenuePackageLoader();

	/**
	 * Owner tag passed to every package manager call, so packagesOwnedBy lists only the packages
	 * loaded through this class.
	 */
	private static final String PBA_VENUE_PACKAGE_OWNER = "pbavenues";

	public static VenuePackageLoader getInstance() {
		return sharedInstance;
	}

	/**
	 * True only when every required package already exists, and a location whose package list is
	 * null counts as loadable; once one package is missing, the && short-circuit skips
	 * packageExists for the rest.
	 */
	public boolean canLoadLocation(Location location) {
		List<String> requiredPackages = location.getRequiredPackages();
		if (requiredPackages == null)
			return true;
		boolean canLoad = true;
		for (String packageID : requiredPackages) {
			canLoad = canLoad && packageExists(packageID);
		}
		return canLoad;
	}

	/**
	 * Yields null when Location has no info for the ID.
	 */
	private String getPackageURL(String packageID) {
		Dictionary info = Location.getPackageInfo(packageID);
		return info == null ? null : info.getString("url");
	}

	private boolean packageExists(String packageID) {
		return RemotePackageManager.getSharedManager().packageExists(getPackageURL(packageID), PBA_VENUE_PACKAGE_OWNER);
	}

	/**
	 * A package with no info counts as zero bytes toward a location's size.
	 */
	private int getPackageSize(String packageID) {
		Dictionary info = Location.getPackageInfo(packageID);
		return info == null ? 0 : info.getInt("size");
	}

	public int sizeOfLocation(Location location) {
		int size = 0;
		List<String> requiredPackages = location.getRequiredPackages();
		for (String packageID : requiredPackages) {
			size += getPackageSize(packageID);
		}
		return size;
	}

	/**
	 * A present package counts its full size and an in-progress download counts its bytes so far.
	 * A package in any other download state counts as full, and one with no status counts as zero;
	 * e.g. packages of 100 and 50 bytes, the first present and the second downloading with 20
	 * done, give 120.
	 */
	public int downloadedBytesOfLocation(Location location) {
		int downloaded = 0;
		List<String> requiredPackages = location.getRequiredPackages();
		for (String packageID : requiredPackages) {
			int size = getPackageSize(packageID);
			if (packageExists(packageID)) {
				downloaded += size;
			} else {
				// The status is looked up by package URL, the same key loadPackage is given.
				RemotePackageManager.IncomingRemotePackageInfo info = RemotePackageManager.getSharedManager().getDownloadStatus(getPackageURL(packageID));
				if (info != null) {
					if (info.getState() == RemotePackageManager.IncomingRemotePackageInfo.State.DOWNLOADING) {
						downloaded += info.getDownloadedSize();
					} else {
						downloaded += size;
					}
				}
			}
		}
		return downloaded;
	}

	/**
	 * Packages load in list order and the loop stops at the first failure, so later packages are
	 * not attempted after one fails.
	 */
	public void download(final Location location) {
		Director.runOnBackgroundThread(new Runnable() {
			public void run() {
				boolean success = true;
				List<String> requiredPackages = location.getRequiredPackages();
				for (String packageID : requiredPackages) {
					if (!RemotePackageManager.getSharedManager().loadPackage(getPackageURL(packageID), PBA_VENUE_PACKAGE_OWNER)) {
						success = false;
						break;
					}
				}
				// The notification is posted on the main thread, and listeners find the location
				// under LOCATION_KEY.
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(success ? VENUE_LOAD_FINISHED_NOTIFICATION
						: VENUE_LOAD_FAILED_NOTIFICATION, VenuePackageLoader.this, Dictionary.dictionaryWithObjectsAndKeys(location, LOCATION_KEY));
			}
		});
	}

	public void unloadAll() {
		List<String> previousPackages = RemotePackageManager.getSharedManager().packagesOwnedBy(PBA_VENUE_PACKAGE_OWNER);
		if (previousPackages != null) {
			for (String packageID : previousPackages) {
				RemotePackageManager.getSharedManager().releasePackage(packageID, PBA_VENUE_PACKAGE_OWNER);
			}
		}
	}

	/**
	 * Releases each package owned by the venue owner whose ID is not in packagesToKeep.
	 */
	public void releasePackagesNotInSet(HashSet<String> packagesToKeep) {
		List<String> previousPackages = RemotePackageManager.getSharedManager().packagesOwnedBy(PBA_VENUE_PACKAGE_OWNER);
		if (previousPackages != null) {
			for (String aPackage : previousPackages) {
				if (!packagesToKeep.contains(aPackage)) {
					Log.d("Package %s is no longer used and is being deleted.", aPackage);
					RemotePackageManager.getSharedManager().releasePackage(aPackage, PBA_VENUE_PACKAGE_OWNER);
				}
			}
		}
	}

	/**
	 * Returns true when a download prompt was shown because packages are missing, and false when
	 * the location can load now. The callback is handed to the dialog only when both the target
	 * and the method name are given.
	 */
	public boolean promptToDownloadIfRequiredThenCall(SaveGame savedGame, Location location, Object callbackTarget, String callbackMethod) {
		boolean shouldReturn = false;
		if (!canLoadLocation(location)) {
			ReflectionUtils.MethodRunner callback = null;
			if (callbackTarget != null && callbackMethod != null) {
				callback = new ReflectionUtils.MethodRunner(callbackTarget, callbackMethod);
			}
			VenueDownloadPromptDialog prompt = new VenueDownloadPromptDialog(savedGame, location, 0, null, callback);
			prompt.display();
			shouldReturn = true;
		}
		return shouldReturn;
	}
}
