/*
 * Describes bowling venues by wrapping per-venue dictionaries read from alleys.plist and answering
 * rendering, camera, audio and availability questions from them, with built-in fallbacks for
 * missing keys. A static initializer loads the plist, releases venue packages that are no longer
 * listed, and builds default camera setups. getLocation then creates each Location lazily and
 * caches it by identifier. Every Location overlays its entry from the Sauron app config onto its
 * own dictionary: once at construction, and again for all cached instances when the
 * configuration-loaded notification arrives. The cache-building and config-applying methods
 * synchronize on Location.class.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.sauron.Sauron;
import com.welronix.system.Preferences;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides information about different alleys.
 */
public class Location {
	
	/**
	 * Camera placement made of a position, a look-at target and a field of view. The copy
	 * constructor duplicates both points, so the copy can be edited without touching the source.
	 * The no-argument form leaves the points null until they are assigned.
	 */
	public static class CameraInfo {
		public CameraInfo(Point3D position, Point3D target, float fov, boolean targetRelative) {
			this.position = position;
			this.target = target;
			this.fov = fov;
			this.targetRelative = targetRelative;
		}
		public CameraInfo(CameraInfo copy) {
			this.position = new Point3D(copy.position);
			this.target = new Point3D(copy.target);
			this.fov = copy.fov;
			this.targetRelative = copy.targetRelative;
		}
		public CameraInfo() {
		}
		public Point3D position;
		public Point3D target;
		public float fov;
		public boolean targetRelative;
	}
	
	/**
	 * Set while this class is subscribed to the configuration notification, so that later cache
	 * misses do not subscribe again.
	 */
	private static boolean registeredForSauronLoaded;
	/**
	 * Becomes true once the notification handler has run. After that, getLocation never subscribes
	 * again, because each new Location applies the config in its own constructor.
	 */
	private static boolean sauronLoaded;

	/**
	 * Per-venue dictionaries keyed by venue identifier, and package descriptions keyed by package
	 * name, both taken from alleys.plist.
	 */
	private static Dictionary alleys;
	private static Dictionary packages;
	/**
	 * Cache of created Locations. Only venues that have been requested appear here, not every key
	 * in alleys.
	 */
	private static HashMap<String, Location> locations;
	
	/**
	 * Shared fallback camera setups. Callers read fields from them or copy their points rather
	 * than handing them out, so they stay unchanged.
	 */
	static CameraInfo defaultVenueStartCamera;
	static CameraInfo defaultAICamera;
	static CameraInfo defaultAIFollowEndCamera;
	static CameraInfo defaultAIPostBowlCamera;
	
	static {
		Dictionary venuesDictionary = Dictionary.getDictionaryNamed("alleys.plist");
		alleys = venuesDictionary.getDictionary("alleys");
		packages = venuesDictionary.getDictionary("packages");
		
		// Clean up unused packages
		HashSet<String> packagesToKeep = new HashSet<String>();
		// Only entries that are themselves dictionaries contribute a url; anything else under
		// packages is ignored. Loaded packages whose url is not in this set are then released.
		for (Object packageObject : packages.values()) {
			if (packageObject instanceof Dictionary) {
				packagesToKeep.add(((Dictionary)packageObject).getString("url"));
			}
		}
		VenuePackageLoader.getInstance().releasePackagesNotInSet(packagesToKeep);
		
		locations = new HashMap<String, Location>();
		defaultVenueStartCamera = new CameraInfo(new Point3D(6.0078874f, 0.7677658f, -8.90839f), new Point3D(0.0f, 2.3220172f, -17.909922f), 0.4f, false);
		defaultAICamera = new CameraInfo(new Point3D(2.037207f, 0.5719064f, 4.316171f), new Point3D(0, 0f, -0.6426708f), 0.457485696f, false);
		defaultAIFollowEndCamera = new CameraInfo(new Point3D(2.037207f, 0.5719064f, 4.316171f), new Point3D(0, 0.2f, 3.2887795f), 0.078557272f, false);
		defaultAIPostBowlCamera = new CameraInfo(new Point3D(3.000000f, 2.0f, 4.316171f), new Point3D(0, 0.8f, -15.867583f), 0.1f, false);
	}

	/**
	 * Returns the cached Location for the identifier, or builds it from the alleys dictionary. An
	 * unknown identifier logs a warning and returns null without caching anything, so a later
	 * lookup tries again.
	 */
	public synchronized static Location getLocation(String alleyName) {
		Location ret = locations.get(alleyName);
		if (ret == null) {
			Dictionary locationDictionary = alleys.getDictionary(alleyName, false);
			if (locationDictionary == null) {
				Log.w("No information is available for venue with ID \"%s\"", alleyName);
				return null;
			}
			ret = new Location(alleyName, locationDictionary);
			locations.put(alleyName, ret);
			
			// The first creation subscribes to the configuration-loaded notification. If a
			// configuration is already present, the handler is called at once; it unsubscribes and
			// applies the overlay to every cached venue.
			if (!registeredForSauronLoaded && !sauronLoaded) {
				registeredForSauronLoaded = true;
				NotificationCenter.getDefaultCenter().addObserver(Location.class, "sauronConfigLoaded", "SauronConfigurationLoadedNotification", null);
				if (Sauron.getConfig() != null) {
					sauronConfigLoaded(null);
				}
			}
		}
		return ret;
	}
	
	/**
	 * The array holds only cached venues. After a fresh start it contains just the_dive, if that
	 * entry exists, plus whatever getLocation has already created.
	 */
	public static Location[] getAllLocations() {
		getLocation("the_dive"); // Make sure we've loaded at least one
		Location[] ret = new Location[locations.size()];
		ret = locations.values().toArray(ret);
		return ret;
	}
	
	public static Dictionary getPackageInfo(String name) {
		return packages.getDictionary(name);
	}
	
	/**
	 * Removing the observer first keeps this from firing twice. The sauronLoaded guard turns a
	 * repeated call into a no-op, and clearing registeredForSauronLoaded records that no
	 * subscription is left.
	 */
	private static synchronized void sauronConfigLoaded(Notification ignored) {
		NotificationCenter.getDefaultCenter().removeObserver(Location.class, "SauronConfigurationLoadedNotification", null);
		if (!sauronLoaded) {
			sauronLoaded = true;
			registeredForSauronLoaded = false;
			applySauronConfigToAllLocations();
		}
	}
	
	private static synchronized void applySauronConfigToAllLocations() {
		Dictionary sauronConfig = Sauron.getAppConfig();
		if (sauronConfig != null) {
			for (Location l : locations.values()) {
				l.applySauronConfig();
			}
		}
	}
	
	/**
	 * Copies this venue's entry from the app config's alleys dictionary over info with putAll, so
	 * config values replace plist values key by key. Keys absent from the config keep their plist
	 * values. It locks on the class, as the static callers do.
	 */
	private void applySauronConfig() {
		synchronized (Location.class) {
			Dictionary sauronConfig = Sauron.getAppConfig();
			if (sauronConfig != null) {
				Dictionary alleys = sauronConfig.getDictionary("alleys", false);
				if (alleys != null) {
					Dictionary myInfo = alleys.getDictionary(getIdentifier(), false);
					if (myInfo != null) {
						info.putAll(myInfo);
					}
				}
			}
		}
	}
	
	/**
	 * Counts only cached venues, as getAllLocations does, after making sure the_dive is loaded.
	 */
	public synchronized static int getAvailableLocationCount(SaveGame saveGame) {
		getLocation("the_dive"); // Make sure we've loaded at least one
		int ret = 0;
		for (Location l : locations.values()) {
			if (l.isAvailable(saveGame)) {
				ret++;
			}
		}
		return ret;
	}
	
	/**
	 * Collects the idNumber values of available cached venues. The order follows the HashMap's
	 * iteration, not any venue ordering.
	 */
	public synchronized static int[] getAvailableLocations(SaveGame saveGame) {
		getLocation("the_dive"); // Make sure we've loaded at least one
		int[] ret = null;
		ArrayList<Integer> available = new ArrayList<Integer>();
		for (Location l : locations.values()) {
			if (l.isAvailable(saveGame)) {
				available.add(l.getNumericIdentifier());
			}
		}

		ret = new int[available.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = available.get(i);
		}
		
		return ret;
	}

	private String[] strikeSounds;
	private String identifier;
	private Dictionary info;
	
	/**
	 * The config overlay is applied immediately, so a Location created after the configuration
	 * arrives needs no notification.
	 */
	public Location(String identifier, Dictionary venueDictionary) {
		this.identifier = identifier;
		info = venueDictionary;
		applySauronConfig();
	}
	
	public Dictionary getInfo() {
		return info;
	}
	
	public String getName() {
		return info.getString("name");
	}
	
	public List<String> getRequiredPackages() {
		return info.getList("packages");
	}
	
	/**
	 * Falls back to defaultValue both when customGameComponents is absent and when it lacks the
	 * key.
	 */
	public String getCustomGameComponent(String key, String defaultValue) {
		Dictionary customComponents = info.getDictionary("customGameComponents", false);
		if (customComponents != null) {
			return customComponents.getString(key, defaultValue);
		}
		return defaultValue;
	}
	
	public List<String> getExtraComponents() {
		return info.getList("extraGameComponents");
	}
	
	public String getQuickplayImageName() {
		return info.getString("quickplayImage", "location_quickplay_pba.ctx");
	}
	
	public String getBannerImageName() {
		return info.getString("bannerImage");
	}
	
	public String getRequiredOil() {
		return info.getString("requiredOil");
	}
	
	public static Set<String> getLocationIdentifiers() {
		return alleys.keySet();
	}
	
	@Override
	public String toString() {
		return identifier;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public RGBAColor getPinAmbientColor() {
		return info.getColor("pinAmbientColor", 0.35f, 0.35f, 0.35f, 1.0f);
	}
	
	public RGBAColor getPinDiffuseColor() {
		return info.getColor("pinDiffuseColor", 0.65f, 0.65f, 0.65f, 1.0f);
	}
	
	public RGBAColor getPinSpecularColor() {
		return info.getColor("pinSpecularColor", 1f, 1f, 1f, 1.0f);
	}

	/**
	 * Ball colors default to the matching pin color, which has its own default. For example, with
	 * neither key set, the ball ambient color is 0.35, 0.35, 0.35, 1.
	 */
	public RGBAColor getBallAmbientColor() {
		return info.getColor("ballAmbientColor", getPinAmbientColor());
	}
	
	public RGBAColor getBallDiffuseColor() {
		return info.getColor("ballDiffuseColor", getPinDiffuseColor());
	}
	
	public RGBAColor getBallSpecularColor() {
		return info.getColor("ballSpecularColor", getPinSpecularColor());
	}
	
	/**
	 * The intro and AI start views fetch their dictionary with the flag true and always go through
	 * loadCameraInfo. The follow-end and after-bowl views pass false and check for null to build a
	 * derived fallback.
	 */
	public CameraInfo getMenuCameraView() {
		Dictionary cameraDictionary = info.getChildDictionary("camera.intro", true);
		return loadCameraInfo(cameraDictionary, defaultVenueStartCamera);
	}
	
	public CameraInfo getAICameraStartView() {
		Dictionary cameraDictionary = info.getChildDictionary("camera.AIStartView", true);
		return loadCameraInfo(cameraDictionary, defaultAICamera);
	}
	
	/**
	 * Without its own dictionary, this reuses the venue's AI start camera position and swaps in
	 * the default follow-end fov and target. getAICameraStartView returns a fresh object, so
	 * changing it leaves the defaults intact.
	 */
	public CameraInfo getAICameraFollowEndView() {
		Dictionary cameraDictionary = info.getChildDictionary("camera.AIFollowEndView", false);
		CameraInfo ret;
		if (cameraDictionary == null) {
			ret = getAICameraStartView();
			ret.fov = defaultAIFollowEndCamera.fov;
			ret.target = new Point3D(defaultAIFollowEndCamera.target);
		} else {
			ret = loadCameraInfo(cameraDictionary, defaultAIFollowEndCamera);
		}
		return ret;
	}
	
	public CameraInfo getAICameraAfterBowlView() {
		Dictionary cameraDictionary = info.getChildDictionary("camera.AIPulledOutView", false);
		CameraInfo ret;
		if (cameraDictionary == null) {
			ret = getAICameraStartView();
			ret.position.x = defaultAIPostBowlCamera.position.x;
			ret.position.y = defaultAIPostBowlCamera.position.y;
			ret.target.x = defaultAIPostBowlCamera.target.x;
			ret.target.y = defaultAIPostBowlCamera.target.y;
			// The target sits 19.156363 further along negative z than the follow-end target. With
			// no venue override, the follow-end z is 3.2887795, which gives -15.867583, the
			// default post-bowl target z.
			ret.target.z = getAICameraFollowEndView().target.z - 19.156363f;
			ret.fov = defaultAIPostBowlCamera.fov;
		} else {
			ret = loadCameraInfo(cameraDictionary, defaultAIPostBowlCamera);
		}
		return ret;
	}
	
	/**
	 * Each of the eight values falls back separately to defaultInfo, so a venue can override just
	 * x or just fov. The result always gets new Point3D objects.
	 */
	private CameraInfo loadCameraInfo(Dictionary cameraDictionary, CameraInfo defaultInfo) {
		float venueStartCameraX = cameraDictionary.getFloat("x", defaultInfo.position.x);
		float venueStartCameraY = cameraDictionary.getFloat("y", defaultInfo.position.y);
		float venueStartCameraZ = cameraDictionary.getFloat("z", defaultInfo.position.z);
		float venueStartCameraTargetX = cameraDictionary.getFloat("targetX", defaultInfo.target.x);
		float venueStartCameraTargetY = cameraDictionary.getFloat("targetY", defaultInfo.target.y);
		float venueStartCameraTargetZ = cameraDictionary.getFloat("targetZ", defaultInfo.target.z);

		CameraInfo ret = new CameraInfo();
		ret.position = new Point3D(venueStartCameraX, venueStartCameraY, venueStartCameraZ);
		ret.target = new Point3D(venueStartCameraTargetX, venueStartCameraTargetY, venueStartCameraTargetZ);
		ret.fov = cameraDictionary.getFloat("fov", defaultInfo.fov);
		ret.targetRelative = cameraDictionary.getBoolean("targetRelative", defaultInfo.targetRelative);
		return ret;
	}
	
	/**
	 * A venue is available when it is not marked hidden and its quickplay store item exists and is
	 * not hidden. An unlock for this identifier in the save game makes it available regardless.
	 */
	public boolean isAvailable(SaveGame saveGame) {
		StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> si = QuickplayItemsStore.getStore(Unlockables.Type.LOCATION).getStoreItem(saveGame, identifier);
		return (!info.getBoolean("hidden") && (si != null && !si.isHidden())) || Unlockables.isUnlocked(saveGame, Unlockables.Type.LOCATION, identifier);
	}
	
	/**
	 * Maps the low, medium and high keywords to their ambience files, defaulting to medium. Any
	 * other value is returned unchanged.
	 */
	public String getAmbientMusic() {
		String ambience = info.getString("ambientSounds", "medium");
		if ("low".equals(ambience)) {
			ambience = "ambience_intensity_low.ogg";
		} else if ("high".equals(ambience)) {
			ambience = "ambience_intensity_high.ogg";
		} else if ("medium".equals(ambience)) {
			ambience = "ambience_intensity_med.ogg";
		}
		return ambience;
	}
	
	public String[] getStrikeSounds() {
		// The default table has 13 slots, indices 0 to 12, with empty strings where there is no
		// sound. It is built once per Location and then reused.
		if (strikeSounds == null) {
			strikeSounds = new String[]{ "strikespare.ogg", "", "", 
					"turkey2.ogg", "pig_oinks.ogg", "", "", "", "", "", "", "", "300.ogg" };
		}
		// Overrides are written into the cached array on every call, so they persist in it. Each
		// key must parse as an integer, otherwise parseInt throws NumberFormatException; indices
		// outside 0 to 12 are skipped.
		Dictionary customPinSounds = info.getDictionary("strikeSounds");
		if (customPinSounds != null) {
			for (String key : customPinSounds.keySet()) {
				int i = Integer.parseInt(key);
				if (i >= 0 && i < strikeSounds.length) {
					strikeSounds[i] = customPinSounds.getString(key);
				}
			}
		}
		return strikeSounds;
	}
	
	public String getAlleySoundSet() {
		return info.getString("ballSounds");
	}
	
	public List<Dictionary> getExtraBallParticles() {
		return info.getList("ballParticles");
	}
	
	public Point3D getGravity() {
		return info.getPoint3D("gravity");
	}
	
	public boolean hasWalls() {
		return info.getBoolean("hasWalls", true);
	}
	
	public Texture2D getAlleyTexture() {
		return TextureManager.getTexture(getInfo().getString("texture"));
	}
	
	/**
	 * Uses the alley texture when the venue has no laneTexture entry.
	 */
	public Texture2D getLaneTexture() {
		String laneTexture = getInfo().getString("laneTexture");
		return laneTexture != null ? TextureManager.getTexture(laneTexture) : getAlleyTexture();
	}
	
	public int getNumericIdentifier() {
		return info.getInt("idNumber");
	}
	
	/**
	 * Tries the venue saved under gameLastVenue, then falls back to generic when the preference is
	 * missing or names an unknown venue. The result is null only if generic is unknown too.
	 */
	public static Location getLastLocation() {
		String lastLocation = Preferences.getSharedPreferences().getString("gameLastVenue");
		Location ret = null;
		if (lastLocation != null) {
			ret = Location.getLocation(lastLocation);
		}
		if (ret == null) {
			ret = Location.getLocation("generic");
		}
		return ret;
	}
}
