/*
 * Enumerates the lane oil patterns with their display names, image names, oil length in meters,
 * quickplay order and numeric item ID. It also turns each pattern's 32 by 32 map texture into a
 * friction grid that is sampled by position. The grid is loaded lazily on the first getFrictionAt
 * call. The name lookup and the item ID list are built lazily into static caches.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.CompressedTextureReader;

import java.util.HashMap;

public enum OilPattern {
	BLOCK("block", "House Pattern", "oil_quickplay_housePattern.ctx", "oil_large_housePattern.ctx", Units.feetToM(40), 0, 3000),
	SHARK("shark", "Shark", "oil_quickplay_shark.ctx", "oil_large_shark.ctx", Units.feetToM(43), 5, 3005),
	CHEETAH("cheetah", "Cheetah", "oil_quickplay_cheetah.ctx", "oil_large_cheetah.ctx", Units.feetToM(35), 3, 3003),
	VIPER("viper", "Viper", "oil_quickplay_viper.ctx", "oil_large_viper.ctx", Units.feetToM(37), 4, 3004),
	CHAMELEON("chameleon", "Chameleon", "oil_quickplay_chameleon.ctx", "oil_large_chameleon.ctx", Units.feetToM(39), 1, 3001),
	SCORPION("scorpion", "Scorpion", "oil_quickplay_scorpion.ctx", "oil_large_scorpion.ctx", Units.feetToM(41), 2, 3002),
	US_OPEN("usopen", "US Open", "oil_quickplay_usOpen.ctx", "oil_large_usOpen.ctx", Units.feetToM(40), 9, 3009),
	WSOB("wsob", "World Championship", "oil_quickplay_worldChampionship.ctx", "oil_large_worldChampionship.ctx", Units.feetToM(41), 10, 3010),
	BADGER("badger", "Badger", "oil_quickplay_badger.ctx", "oil_large_badger.ctx", Units.feetToM(52), 6, 3006),
	WOLF("wolf", "Wolf", "oil_quickplay_wolf.ctx", "oil_large_wolf.ctx", Units.feetToM(32), 7, 3007),
	BEAR("bear", "Bear", "oil_quickplay_bear.ctx", "oil_large_bear.ctx", Units.feetToM(40), 8, 3008),
	CANDY_CORN("candycorn", "Candy Corn", "oil_quickplay_candycorn.ctx", "oil_large_candycorn.ctx", Units.feetToM(40), 9, 3011);
	
	/**
	 * Lookup from each pattern's short name to the pattern, built on first use by oilPatternNamed.
	 */
	private static HashMap<String, OilPattern> nameToPattern;
	
	static int[] itemIDs;
	
	private float[] patternData;
	private String name;
	private String displayName;
	private String quickplayImageName;
	private String pregameImageName;
	private float length;
	private int quickplayOrder;
	private int numericID;
	
	OilPattern(String name, String displayName, String quickplayImageName, String pregameImageName, float length, int quickplayOrder, int numericID) {
		this.name = name;
		this.displayName = displayName;
		this.quickplayImageName = quickplayImageName;
		this.length = length;
		this.pregameImageName = pregameImageName;
		this.quickplayOrder = quickplayOrder;
		this.numericID = numericID;
	}
	
	public float getLength() {
		return length;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Maps lane coordinates to a 32 by 32 cell: rows run from z = 0 down to z = -length, and
	 * columns span the lane width centred on x = 0. For example, z = -length/2 and x = 0 give row
	 * 16, column 16. Points outside the grid return 1.0. The int cast truncates toward zero, so a
	 * z up to one cell above zero still lands in row 0.
	 */
	public float getFrictionAt(float x, float z) {
		if (patternData == null) {
			load();
		}
		int y = (int) (-32*z/length);
		float ret = 1.0f;
		if (y <= 31 && y >= 0) {
			int xPos = (int) (32*x/Lane.LANE_WIDTH)+16;
			if (xPos <= 31 && xPos >= 0) {
				ret = patternData[(y)*32+xPos];
			}
		}
		return ret;
	}
	
	public String getOilTextureName() {
		return name+"_display.ctx";
	}
	
	/**
	 * Reads one byte per cell from the map texture and cubes it into the 0 to 1 range; a byte of
	 * 128 becomes about 0.126. Rows are flipped, so image row 0 is stored as grid row 31.
	 */
	private void load() {
		CompressedTextureReader reader = new CompressedTextureReader(name+"_map.ctx");
		
		byte[] imageData = reader.getImageDataInternalFormat();
		
		patternData = new float[32*32];
		for (int y = 0 ; y < 32 ; y++) {
			for (int x = 0 ; x < 32 ; x++) {
				float value = (float)(imageData[y*32+x] & 0xff);
				// Cube the value and scale it from a [0, 255] range into a [0, 1] range.
				value = value * value * value / (255.0f*255.0f*255.0f);
				patternData[(31-y)*32+x] = value;
			}
		}
	}
	
	/**
	 * Matches the short name first, then the enum constant name through valueOf. A name matching
	 * neither yields null.
	 */
	public static OilPattern oilPatternNamed(String patternName) {
		if (nameToPattern == null) {
			nameToPattern = new HashMap<String, OilPattern>();
			for (OilPattern pattern : OilPattern.values()) {
				nameToPattern.put(pattern.name, pattern);
			}
		}
		OilPattern ret = nameToPattern.get(patternName);
		if (ret == null) {
			ret = null;
			try {
				ret = OilPattern.valueOf(patternName);
			} catch (IllegalArgumentException e) {
				// We'll stay with null
			}
		}
		return ret;
	}
	
	public static OilPattern[] getAllOilPatterns() {
		// Called only to build nameToPattern. The returned array follows HashMap iteration order,
		// not declaration order or quickplay order.
		oilPatternNamed(""); // force load
		OilPattern[] ret = new OilPattern[nameToPattern.size()];
		ret = nameToPattern.values().toArray(ret);
		return ret;
	}
	
	public String getQuickplayImageName() {
		return quickplayImageName;
	}
	
	public String getPreGameImageName() {
		return pregameImageName;
	}
	
	public int getQuickplayOrder() {
		return quickplayOrder;
	}
	
	public int getNumericIdentifier() {
		return numericID;
	}
	
	/**
	 * Builds the numeric IDs once in declaration order and returns the same cached array on each
	 * call.
	 */
	public static int[] getItemIDs() {
		if (itemIDs == null) {
			OilPattern[] values = OilPattern.values();
			int[] ret = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				ret[i] = values[i].numericID;
			}
			itemIDs = ret;
		}
		return itemIDs;
	}
}
